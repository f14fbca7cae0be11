/*
 * Exercises JcefShellMain's paper-account manager and UI-state store against the real data folder.
 * Accounts are created, renamed, switched and deleted by their index in paperAccountList, and the
 * test checks what paper-accounts.json and each account's file hold afterwards. Account methods
 * return null on success and a message when they refuse a change. The tests share this static
 * state, so each finds its own account by name or by position instead of assuming a fresh list. A
 * further test maps paper order ids back to engine ids.
 */
package org.ng.exocharts.desktop.jcef;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class JcefShellMainTest {

    private static JsonObject manifest() throws Exception {
        // Reads the manifest that a restart would load.
        return JsonParser.parseString(Files.readString(JcefShellMain.DATA_DIR.resolve("paper-accounts.json")))
                .getAsJsonObject();
    }

    private static int indexOf(String name) {
        List<JcefShellMain.PaperAccountInfo> l = JcefShellMain.paperAccountList();
        // Returns the index of the first account with exactly this name, or -1.
        for (int i = 0; i < l.size(); i++) if (l.get(i).name.equals(name)) return i;
        return -1;
    }

    @Test
    void paperAccountsAreCreatedRenamedSwitchedDeletedAndPersisted() throws Exception {
        assertNotNull(JcefShellMain.paper());
        // The name is trimmed before it is stored, since indexOf then finds Swing A.
        assertNull(JcefShellMain.createPaperAccount("  Swing A ", 2500));
        int a = indexOf("Swing A");
        assertTrue(a > 0);
        assertEquals(2500, JcefShellMain.paperEngineForIdx(a).balance(), 1e-9);

        assertNull(JcefShellMain.renamePaperAccount(a, "Swing B"));
        assertEquals("Swing B", JcefShellMain.paperAccountAt(a).name);

        JcefShellMain.switchPaperAccount(a);
        assertEquals(a, JcefShellMain.paperActiveIndex());
        // After the switch, paper() returns that very engine instance.
        assertSame(JcefShellMain.paperEngineForIdx(a), JcefShellMain.paper());
        assertEquals("Swing B", TradingService.active().displayName());

        // What a restart reads back: names, order, active index, and the engine's own file.
        JsonObject m = manifest();
        assertEquals(a, m.get("active").getAsInt());
        // Each manifest entry names the file under the paper folder that holds the account's
        // engine.
        String file = m.getAsJsonArray("accounts").get(a).getAsJsonObject().get("file").getAsString();
        assertEquals("Swing B", m.getAsJsonArray("accounts").get(a).getAsJsonObject().get("name").getAsString());
        Path store = JcefShellMain.DATA_DIR.resolve("paper").resolve(file);
        assertEquals(2500, PaperEngine.load(store).balance(), 1e-9);

        int before = JcefShellMain.paperAccountList().size();
        assertNull(JcefShellMain.deletePaperAccount(a));
        assertEquals(before - 1, JcefShellMain.paperAccountList().size());
        assertEquals(-1, indexOf("Swing B"));
        assertFalse(Files.exists(store));
        // The active index stays in range after the delete, and an index past the end gives null.
        assertTrue(JcefShellMain.paperActiveIndex() < JcefShellMain.paperAccountList().size());
        assertNull(JcefShellMain.paperAccountAt(JcefShellMain.paperAccountList().size()));
    }

    @Test
    void aDeletedAccountsTwapStopsAndItsFileStaysGone() throws Exception {
        assertNull(JcefShellMain.createPaperAccount("Twap " + System.nanoTime(), 10_000));
        // A new account is appended at the end of the list.
        int a = JcefShellMain.paperAccountList().size() - 1;
        PaperEngine e = JcefShellMain.paperEngineForIdx(a);
        Path store = JcefShellMain.DATA_DIR.resolve("paper").resolve(JcefShellMain.paperAccountAt(a).file);
        // A tick size and a price give the engine a market for the TWAP.
        e.onTickSize("BTCUSD", 0.5);
        e.onTick("BTCUSD", 60_000, null);
        assertNull(e.placeTwap("BTCUSD", true, 0.1, 30, 1, 0, 0, false));
        assertNull(JcefShellMain.deletePaperAccount(a));
        // The sleep spans two scheduler ticks, so the asserts show whether any tick fired or saved
        // after the delete.
        Thread.sleep(2_500);   // the TWAP scheduler ticks every second, firing sub-orders and saving
        assertFalse(Files.exists(store));
        assertEquals("Cancelled", e.groupsSnapshot().get(0).status);
        assertNull(e.position("BTCUSD"));
    }

    @Test
    void badAccountChangesAreRefusedWithAMessage() {
        // Refused: a blank name, a zero balance, and a name that differs from an existing one only
        // by case.
        assertNotNull(JcefShellMain.createPaperAccount("   ", 1000));
        assertNotNull(JcefShellMain.createPaperAccount("Zero", 0));
        String first = JcefShellMain.paperAccountList().get(0).name;
        assertNotNull(JcefShellMain.createPaperAccount(first.toUpperCase(), 1000));
        String name = "Other " + System.nanoTime();
        assertNull(JcefShellMain.createPaperAccount(name, 1000));
        int other = indexOf(name);
        // Renaming to another account's name or to an empty name is refused.
        assertNotNull(JcefShellMain.renamePaperAccount(other, first));
        assertNotNull(JcefShellMain.renamePaperAccount(other, ""));
        while (JcefShellMain.paperAccountList().size() > 1) assertNull(JcefShellMain.deletePaperAccount(0));
        // After deleting from the front down to one account, deleting the last one is refused, and
        // paper() still returns an engine.
        assertNotNull(JcefShellMain.deletePaperAccount(0));
        assertNotNull(JcefShellMain.paper());
    }

    @Test
    void paperOrderIdsMapBackToEngineIds() {
        TradingService.Paper svc = new TradingService.Paper();
        PaperEngine eng = JcefShellMain.paper();
        eng.onTickSize("BTCUSD", 0.5);
        eng.onTick("BTCUSD", 60_000, null);
        TradingService.OrderRequest r = new TradingService.OrderRequest();
        r.symbol = "BTCUSD"; r.type = "Limit"; r.price = 50_000; r.qty = 500; r.refPrice = 60_000;
        // The service places the order into JcefShellMain.paper()'s engine, as the snapshot below
        // shows.
        assertNull(svc.placeOrder(r));
        String id = svc.openOrders().get(0).id;
        // tradingIdOf turns the service's string id back into the engine's numeric id.
        assertEquals(eng.openOrdersSnapshot().get(0).id, JcefShellMain.tradingIdOf(id));
        for (String other : new String[]{null, "", "paper-grp-3", "paper-BTCUSD", "live|x|1"}) {
            // Null, empty, group, symbol-only and live ids all map to 0.
            assertEquals(0, JcefShellMain.tradingIdOf(other));
            if (other == null || !other.startsWith("paper-grp-")) assertNull(svc.cancelOrder(other));
        }
        assertNull(svc.cancelOrder(id));
        assertTrue(svc.openOrders().isEmpty());
    }

    @Test
    void uiStateSurvivesInItsFile() throws Exception {
        // A unique key, so a file left by an earlier run cannot already hold it.
        String key = "tradingMarginMode." + System.nanoTime();
        // An unset key returns the given default.
        assertEquals("Cross", JcefShellMain.loadUiStateRaw(key, "Cross"));
        JcefShellMain.storeUiStateRaw(key, "Isolated");
        assertEquals("Isolated", JcefShellMain.loadUiStateRaw(key, "Cross"));
        // The value is stored as a key=value line in ui-state.properties.
        assertTrue(Files.readString(JcefShellMain.DATA_DIR.resolve("ui-state.properties"))
                .contains(key + "=Isolated"));
    }
}
