/*
 * Runs paper-trading jobs through a TradingService.Paper while checking the engine that
 * JcefShellMain.paper() returns, which the service's orders reach. Before each test that shared
 * engine is reset to a 10,000 balance, a 0.5 tick and a last price of 60,000. Prices then move
 * only through direct onTick calls, so fills, TP/SL, TWAP groups, events and persistence can be
 * traced tick by tick. The dock and sidebar tests build real Swing panels on the EDT and find
 * their parts by type, label or column count.
 */
package org.ng.exocharts.desktop.jcef;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.IllegalComponentStateException;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ContainerEvent;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Paper jobs through TradingService.Paper, the active engine and the dock, as the program joins them. */
class PaperTradingTest {

    static final String SYM = "BTCUSD";
    /**
     * A fresh service for each test instance, yet its orders land on the shared engine in `eng`.
     */
    final TradingService svc = new TradingService.Paper();
    PaperEngine eng;

    @BeforeEach
    void freshAccountAt60k() {
        // A process-wide engine that other tests also use, so the reset below is needed to start
        // from a known state.
        eng = JcefShellMain.paper();
        eng.reset(10_000);
        eng.onTickSize(SYM, 0.5);
        // Seeds a last price so that market orders, and req() without a price, have 60,000 to work
        // from.
        eng.onTick(SYM, 60_000, null);
    }

    /** An order as the sidebar sends it: on a USD symbol the qty is the notional at refPrice. */
    TradingService.OrderRequest req(String type, boolean buy, double coins, double price, double trigger) {
        TradingService.OrderRequest r = new TradingService.OrderRequest();
        r.symbol = SYM; r.type = type; r.isBuy = buy; r.price = price; r.trigger = trigger;
        // Stop and market requests pass price 0, so they take the last price. A stop at trigger
        // 61,000 is still sized at 60,000.
        r.refPrice = price > 0 ? price : eng.lastPrice(SYM);
        // For example, 0.1 coin at 60,000 gives a qty of 6,000.
        r.qty = coins * r.refPrice;
        return r;
    }

    // ── orders ──

    @Test
    void marketOrderFillsAtLastPriceAndZeroSizeIsRefused() {
        assertNull(svc.placeOrder(req("Market", true, 0.1, 0, 0)));
        TradingService.PositionView p = svc.positions().get(0);
        assertEquals(60_000, p.entry, 1e-9);
        assertEquals(0.1, p.size, 1e-9);
        // The fill charges the fee on the 6,000 notional: 6,000 × EASY_FEE_PCT / 100.
        assertEquals(10_000 - 60_000 * 0.1 * PaperEngine.EASY_FEE_PCT / 100, svc.wallet().balance, 1e-9);
        eng.onTick(SYM, 61_000, null);
        // 0.1 × the 1,000 move from 60,000 to 61,000 is 100.
        assertEquals(100, svc.positions().get(0).upnl, 1e-6);
        assertEquals("Size must be > 0", svc.placeOrder(req("Market", true, 0, 0, 0)));
    }

    @Test
    void limitOrderRestsThenFillsWhenPriceReachesIt() {
        assertNull(svc.placeOrder(req("Limit", true, 0.1, 59_000, 0)));
        // 59,500 is still above the 59,000 buy limit, so the order keeps resting.
        eng.onTick(SYM, 59_500, null);
        assertEquals(1, svc.openOrders().size());
        assertTrue(svc.positions().isEmpty());
        eng.onTick(SYM, 59_000, null);
        assertTrue(svc.openOrders().isEmpty());
        assertEquals(59_000, svc.positions().get(0).entry, 1e-9);
        assertEquals(0.1, svc.positions().get(0).size, 1e-9);
    }

    @Test
    void stopOrderTriggersWhenPriceCrossesIt() {
        assertNull(svc.placeOrder(req("Stop", true, 0.1, 0, 61_000)));
        eng.onTick(SYM, 60_500, null);
        assertTrue(svc.positions().isEmpty());
        eng.onTick(SYM, 61_000, null);
        assertTrue(svc.openOrders().isEmpty());
        assertEquals(61_000, svc.positions().get(0).entry, 1e-9);
    }

    // ── TP / SL ──

    @Test
    void takeProfitClosesAndCancelsLeftoverReduceOnlyOrders() {
        TradingService.OrderRequest r = req("Market", true, 0.1, 0, 0);
        r.tp = 62_000; r.sl = 58_000;
        assertNull(svc.placeOrder(r));
        // A reduce-only sell of 0.05 at 63,000, which stays above the TP.
        TradingService.OrderRequest ro = req("Limit", false, 0.05, 63_000, 0);
        ro.reduceOnly = true;
        assertNull(svc.placeOrder(ro));
        eng.onTick(SYM, 62_000, null);
        assertTrue(svc.positions().isEmpty());
        assertTrue(svc.openOrders().isEmpty(), "reduce-only order left resting after TP");
        // Ticking on to 63,000 shows that no cancelled order fills afterwards.
        eng.onTick(SYM, 63_000, null);
        assertTrue(svc.positions().isEmpty());
        assertEquals("TP", eng.historySnapshot().get(0).reason);
        // A TP/SL change on the closed position is refused, not reported as done.
        assertEquals("No position", svc.setTpSl(SYM, 64_000, 0));
    }

    @Test
    void reduceOnlyOrderLargerThanThePositionLeftOnlyClosesIt() {
        assertNull(svc.placeOrder(req("Market", true, 0.1, 0, 0)));
        TradingService.OrderRequest ro = req("Limit", false, 0.1, 62_000, 0);
        ro.reduceOnly = true;
        assertNull(svc.placeOrder(ro));
        // A market sell halves the position to 0.05, so the resting reduce-only order of 0.1 is
        // now twice its size.
        assertNull(svc.placeOrder(req("Market", false, 0.05, 0, 0)));
        assertEquals(0.05, svc.positions().get(0).size, 1e-9);
        eng.onTick(SYM, 62_000, null);
        assertTrue(svc.positions().isEmpty(), "the reduce-only fill opened a short");
        // The newest history entry holds only the 0.05 that was left.
        assertEquals(0.05, eng.historySnapshot().get(0).size, 1e-9);
    }

    @Test
    void limitTpAndStopLimitSlRestReduceOnlyOrdersAtTheirLevels() {
        // {tp, tpMode, sl, slMode, slLimit, trigger tick, expected resting price}
        double[][] cases = {{62_000, 1, 0, 0, 0, 62_000, 62_000}, {0, 0, 58_000, 2, 57_500, 58_000, 57_500}};
        // Each case opens a long, ticks the trigger, finds the resting reduce-only order at the
        // expected price, fills it, and returns to 60,000 for the next case.
        for (double[] c : cases) {
            TradingService.OrderRequest r = req("Market", true, 0.1, 0, 0);
            r.tp = c[0]; r.tpMode = (int) c[1]; r.sl = c[2]; r.slMode = (int) c[3]; r.slLimit = c[4];
            assertNull(svc.placeOrder(r));
            eng.onTick(SYM, c[5], null);
            TradingService.OrderView o = svc.openOrders().get(0);
            assertTrue(o.reduceOnly);
            assertEquals(c[6], o.price, 1e-9);
            eng.onTick(SYM, c[6], null);
            assertTrue(svc.positions().isEmpty());
            assertTrue(svc.openOrders().isEmpty());
            eng.onTick(SYM, 60_000, null);
        }
    }

    // ── TWAP ──

    @Test
    void twapStartsAsRunningGroupAndCancels() {
        // The sidebar passes (coins, minutes, leverage); 30 minutes are 60 slots of 30 s.
        assertNull(svc.placeTwap(SYM, true, 0.1, 30, 1));
        PaperEngine.Group g = eng.groupsSnapshot().get(0);
        // 30 minutes × 2 slots a minute is 60.
        assertEquals(60, g.suborders);
        assertEquals(1, g.leverage);
        TradingService.OrderView row = svc.openOrders().stream()
                .filter(o -> o.id.startsWith("paper-grp-")).findFirst().orElseThrow();
        assertEquals("TWAP", row.type);
        assertNull(svc.cancelOrder(row.id));
        assertEquals("Cancelled", eng.group(g.id).status);
        assertTrue(svc.openOrders().isEmpty());
    }

    @Test
    void twapMarginCountsASameSidePositionAndTheClampedLeverage() {
        assertNull(svc.placeOrder(req("Market", true, 0.1, 0, 0)));   // $6,000 held at 1x
        // Another 6,000 on top of the 6,000 held, plus fees, is more than the 10,000 balance.
        assertTrue(String.valueOf(svc.placeTwap(SYM, true, 0.1, 30, 1)).startsWith("Insufficient margin"));
        // 500x is above the engine's maximum of 125x, at which the group would trade.
        assertTrue(String.valueOf(svc.placeTwap(SYM, false, 30, 30, 500)).startsWith("Insufficient margin"));
        assertTrue(eng.groupsSnapshot().isEmpty());
    }

    @Test
    void twapWithACarryOverAtItsDeadlineFinishes(@TempDir Path dir) throws Exception {
        // Restored past its deadline (10 slots plus 2 of grace) with a carry-over that its last,
        // slippage-capped suborder left.
        long now = System.currentTimeMillis();
        Path store = dir.resolve("paper.json");
        // pendingQty is the 0.005 that separates filled 0.095 from the total 0.1. A start 13 slots
        // back is one slot past the 12-slot deadline.
        Files.writeString(store, "{\"groups\":[{\"id\":1,\"symbol\":\"" + SYM + "\",\"kind\":\"TWAP\",\"isBuy\":true"
                + ",\"totalQty\":0.1,\"filledQty\":0.095,\"qtyPerSub\":0.01,\"pendingQty\":0.005,\"suborders\":10"
                + ",\"subordersDone\":10,\"startedMs\":" + (now - 13 * 30_000) + ",\"nextFireMs\":" + (now - 30_000)
                + ",\"status\":\"Running\"}]}");
        PaperEngine back = PaperEngine.load(store);
        Thread.sleep(2_500);   // the TWAP scheduler ticks every second
        assertEquals("Done", back.groupsSnapshot().get(0).status);
    }

    // ── engine events ──

    @Test
    void engineEventsReachTheListenerOnceWhenItPlacesAnOrder() {
        List<EngineEvent> heard = new ArrayList<>();
        // The listener places a second order from inside the first event, which makes the engine
        // handle a nested call.
        eng.setEngineListener(evt -> {
            heard.add(evt);
            if (heard.size() == 1) svc.placeOrder(req("Market", true, 0.05, 0, 0));
        });
        try {
            assertNull(svc.placeOrder(req("Market", true, 0.1, 0, 0)));
        } finally {
            // Removed in finally so the shared engine does not call this listener in later tests.
            eng.setEngineListener(null);
        }
        // Opened and filled, then the listener's add filled: three events, each heard once.
        assertEquals(3, heard.size());
    }

    // ── restart ──

    @Test
    void positionsAndRestingOrdersWithTpSlModesSurviveReload() {
        TradingService.OrderRequest r = req("Market", true, 0.1, 0, 0);
        r.tp = 62_000; r.tpMode = 1; r.sl = 58_000; r.slMode = 2; r.slLimit = 57_500;
        assertNull(svc.placeOrder(r));
        TradingService.OrderRequest l = req("Limit", true, 0.05, 59_000, 0);
        l.tp = 61_000; l.tpMode = 1; l.sl = 57_000; l.slMode = 2; l.slLimit = 56_500;
        assertNull(svc.placeOrder(l));
        // The state is written and then read into a separate engine, so `back` shows only what
        // survives the store.
        eng.saveNow();
        PaperEngine back = PaperEngine.load(eng.storePath());
        PaperEngine.Position p = back.position(SYM);
        assertEquals(0.1, p.size, 1e-9);
        assertEquals(1, p.tpMode);
        assertEquals(2, p.slMode);
        assertEquals(57_500, p.slLimit, 1e-9);
        PaperEngine.Order o = back.openOrdersSnapshot().get(0);
        assertEquals(59_000, o.price, 1e-9);
        assertEquals(1, o.tpMode);
        assertEquals(2, o.slMode);
        assertEquals(56_500, o.slLimit, 1e-9);
        // A filled resting order is logged with its modes.
        eng.onTick(SYM, 59_000, null);
        List<PaperEngine.Order> log = eng.orderLogSnapshot();
        assertEquals(2, log.get(log.size() - 1).slMode);
        assertEquals(56_500, log.get(log.size() - 1).slLimit, 1e-9);
    }

    // ── dock cards ──

    @Test
    void dockFieldsWithThousandsSeparatorsParse() {
        // Spaces and thousands commas are ignored, and text that is not a number parses to 0.
        assertEquals(70_000, TradingDock.parse(" 70,000 "), 1e-9);
        assertEquals(1_234.5, TradingDock.parse("1,234.5"), 1e-9);
        assertEquals(0, TradingDock.parse("abc"), 1e-9);
    }

    @Test
    void dockOrderCardAmendsAndTableShowsTheNewPrice() throws Throwable {
        onEdt(() -> {
            JPanel dock = buildDock();
            TradingDock.showSection("orders");
            assertNull(svc.placeOrder(req("Limit", true, 0.1, 59_000, 0)));
            TradingDock.refresh();
            // The orders table is the one with 14 columns, and column 5 shows the price with a
            // thousands comma.
            JTable orders = table(dock, 14);
            assertEquals("59,000", orders.getValueAt(0, 5));
            orders.setRowSelectionInterval(0, 0);
            Container card = button(dock, "Amend").getParent();
            // The first text field on the card holding the Amend button is the price.
            all(card, JTextField.class).get(0).setText("58,500");
            button(dock, "Amend").doClick();
            assertEquals(58_500, eng.openOrdersSnapshot().get(0).price, 1e-9);
            assertEquals("58,500", orders.getValueAt(0, 5));
        });
    }

    @Test
    void dockPositionCardAppliesTpTypedAcrossAPnlTickKeepingSlAndClosesPosition() throws Throwable {
        onEdt(() -> {
            JPanel dock = buildDock();
            TradingService.OrderRequest r = req("Market", true, 0.1, 0, 0);
            r.sl = 58_000;
            assertNull(svc.placeOrder(r));
            TradingDock.showSection("positions");
            // Selecting the row in the 11-column positions table fills the card: field 0 is TP and
            // field 1 is SL.
            table(dock, 11).setRowSelectionInterval(0, 0);
            List<JTextField> tpSl = all(button(dock, "Apply").getParent(), JTextField.class);
            assertEquals("58,000", tpSl.get(1).getText());
            tpSl.get(0).setText("62,000");
            eng.onTick(SYM, 60_500, null);
            TradingDock.refresh();   // the uPnL moved: the table is rebuilt, the typed TP stays
            button(dock, "Apply").doClick();
            assertEquals(62_000, eng.position(SYM).takeProfit, 1e-9);
            assertEquals(58_000, eng.position(SYM).stopLoss, 1e-9);
            eng.onTick(SYM, 61_000, null);
            // Closing at the last tick of 61,000 puts that price in the history as the exit.
            button(dock, "Close Position").doClick();
            assertTrue(svc.positions().isEmpty());
            assertEquals(61_000, svc.history().get(0).exit, 1e-9);
        });
    }

    // ── sidebar ──

    @Test
    void sidebarPostOnlyBoxFollowsTheTimeInForceDropdown() throws Throwable {
        onEdt(() -> {
            JPanel bar = buildSidebar(SYM, "USD", new ArrayList<>());
            button(bar, "Limit").doClick();
            JCheckBox postOnly = (JCheckBox) button(bar, "Post-Only");
            postOnly.doClick();
            // The limit price field's dropdown: a time in force replaces Post-Only, and the box shows it.
            AbstractButton dropdown = button((Container) all(bar, JTextField.class).stream()
                    .map(t -> t.getClientProperty("JTextField.trailingComponent")).filter(c -> c != null)
                    .findFirst().orElseThrow(), "▾");
            popupItem(dropdown, "IOC").doClick();
            assertFalse(postOnly.isSelected());
            popupItem(dropdown, "Post-Only").doClick();
            assertTrue(postOnly.isSelected());
        });
    }

    // ── helpers ──

    static JPanel buildSidebar(String symbol, String quote, List<String> toasts) {
        // A fixed host: tick 0.5, qty step 0.001, last price 60,000, no bid/ask and no goto or
        // replay mode. Toasts are collected into the list the caller passes.
        return TradingSidebar.create(new TradingSidebar.Host() {
            @Override public String symbol() { return symbol; }
            @Override public double tickSize() { return 0.5; }
            @Override public double qtyStep() { return 0.001; }
            @Override public int priceDigits() { return 1; }
            @Override public int qtyDigits() { return 3; }
            @Override public String base() { return "BTC"; }
            @Override public String quote() { return quote; }
            @Override public double[] bidAsk() { return null; }
            @Override public double lastPrice() { return 60_000; }
            @Override public boolean gotoMode() { return false; }
            @Override public boolean replayMode() { return false; }
            @Override public void toast(String kind, String text) { toasts.add(text); }
            @Override public void onStructureChanged() { }
        });
    }

    /** The item {@code text} of the menu a dropdown builds; showing it fails headless, after its items are added. */
    static JCheckBoxMenuItem popupItem(AbstractButton dropdown, String text) {
        List<JCheckBoxMenuItem> items = new ArrayList<>();
        // Listens for every container addition in the process, so the menu's items are caught as
        // they are added.
        AWTEventListener grab = e -> {
            if (e.getID() == ContainerEvent.COMPONENT_ADDED && ((ContainerEvent) e).getChild() instanceof JCheckBoxMenuItem it)
                items.add(it);
        };
        Toolkit.getDefaultToolkit().addAWTEventListener(grab, AWTEvent.CONTAINER_EVENT_MASK);
        // The headless failure comes after the items exist, so it is swallowed. The listener is
        // removed whatever happens.
        try { dropdown.doClick(); } catch (IllegalComponentStateException headless) {
        } finally { Toolkit.getDefaultToolkit().removeAWTEventListener(grab); }
        return items.stream().filter(i -> text.equals(i.getText())).findFirst().orElseThrow();
    }

    /** The engine hands view refreshes to the EDT, so the dock is driven there too. */
    static void onEdt(Runnable r) throws Throwable {
        // Unwraps the cause so that a failed assertion inside r is reported as itself.
        try { SwingUtilities.invokeAndWait(r); } catch (InvocationTargetException e) { throw e.getCause(); }
    }

    static JPanel buildDock() {
        return TradingDock.build(new TradingDock.Host() {
            // Any toast fails the test, so an error the dock reports cannot go unnoticed.
            @Override public void toast(String level, String message) { fail(message); }
            @Override public void onStructureChanged() { TradingDock.refresh(); }
        });
    }

    /**
     * Tables are told apart only by column count, and the first match in tree order wins.
     */
    static JTable table(Container root, int columns) {
        return all(root, JTable.class).stream().filter(t -> t.getColumnCount() == columns).findFirst().orElseThrow();
    }

    static AbstractButton button(Container root, String text) {
        return all(root, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    /**
     * Searches depth first in getComponents order, including nested containers, and a match is
     * also searched inside.
     */
    static <T> List<T> all(Container root, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) out.add(type.cast(c));
            if (c instanceof Container k) out.addAll(all(k, type));
        }
        return out;
    }
}
