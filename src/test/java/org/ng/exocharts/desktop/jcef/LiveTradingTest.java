/*
 * Runs TradingService.Bybit and ExchangeAccountManager against a loopback HttpServer that answers
 * like the exchange's v5 REST API. The server recomputes each request's HMAC-SHA256 signature from
 * the headers and payload, and answers a mismatch with the exchange's error. Otherwise it returns
 * a canned result for the path and logs the path and payload in seen, where tests read back the
 * JSON each call sent. Tests cover polling after setActive, the bodies of order and position
 * writes, the paper sidebar showing the live position, and the stored connections
 * TradingService.all builds. They also cover the account window's verify and masked-password
 * paths, reached by reflection on an instance made without a constructor.
 */
package org.ng.exocharts.desktop.jcef;

import com.formdev.flatlaf.extras.components.FlatButton;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** Live Bybit trading and the accounts window against a loopback server that checks each signature. */
class LiveTradingTest {
    static final String KEY = "key-1", SECRET = "secret-1";
    /**
     * Canned results by path for the default category; each test copies them into results and may
     * override entries.
     */
    static final Map<String, String> RESULTS = Map.of(
            "/v5/position/list", "{\"list\":[{\"symbol\":\"BTCUSDT\",\"side\":\"Buy\",\"size\":\"0.5\",\"avgPrice\":\"60000\","
                    + "\"unrealisedPnl\":\"12.5\",\"leverage\":\"10\",\"takeProfit\":\"0\",\"stopLoss\":\"0\",\"positionIdx\":0}]}",
            "/v5/order/realtime", "{\"list\":[{\"symbol\":\"BTCUSDT\",\"orderId\":\"o1\",\"side\":\"Sell\",\"orderStatus\":\"New\","
                    + "\"orderType\":\"Limit\",\"price\":\"65000\",\"qty\":\"0.2\",\"reduceOnly\":false,\"createdTime\":\"2\"}]}",
            "/v5/account/wallet-balance", "{\"list\":[{\"totalInitialMargin\":\"3000\",\"coin\":[{\"coin\":\"USDT\","
                    + "\"walletBalance\":\"10000\",\"equity\":\"10012.5\",\"availableToWithdraw\":\"7012.5\"}]}]}",
            "/v5/account/info", "{\"unifiedMarginStatus\":\"UTA2_0\",\"marginMode\":\"REGULAR_MARGIN\"}",
            "/v5/user/query-api", "{\"readOnly\":0,\"permissions\":{\"ContractTrade\":[\"Order\",\"Position\"],"
                    + "\"Spot\":[\"SpotTrade\"]},\"userID\":42,\"expiredAt\":0,\"createdAt\":1}");

    HttpServer server;
    String base;
    /** The result per path; a GET for category=inverse reads "inverse <path>" (an empty list if unset). */
    final Map<String, String> results = new HashMap<>(RESULTS);
    /** "path payload" of every request, signed or not. */
    final List<String> seen = new CopyOnWriteArrayList<>();

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 picks a free port, and base is built from it once the server starts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // A GET is signed over its raw query string and a POST over its body, so payload is
            // exactly what the signature covered.
            String q = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
            String payload = ex.getRequestMethod().equals("GET") ? q : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Headers h = ex.getRequestHeaders();
            String path = ex.getRequestURI().getPath();
            seen.add(path + " " + payload);
            // The signature is valid only when the key header matches and X-BAPI-SIGN equals the
            // hex HMAC of timestamp, key, receive window and payload, concatenated.
            boolean ok = KEY.equals(h.getFirst("X-BAPI-API-KEY")) && hmac(h.getFirst("X-BAPI-TIMESTAMP") + KEY
                    + h.getFirst("X-BAPI-RECV-WINDOW") + payload).equals(h.getFirst("X-BAPI-SIGN"));
            // Any request whose query names the inverse category looks up its result under an
            // "inverse " prefix.
            String cat = q.contains("category=inverse") ? "inverse " : "";
            // As on Bybit, the linear position list needs a symbol or a settle coin.
            boolean missing = path.equals("/v5/position/list") && q.contains("category=linear") && !q.matches(".*(symbol|settleCoin)=.*");
            // A bad signature is reported before a missing parameter; an unset path answers {} in
            // the default category and an empty list for inverse.
            byte[] out = (!ok ? "{\"retCode\":10004,\"retMsg\":\"error sign!\"}"
                    : missing ? "{\"retCode\":10001,\"retMsg\":\"Missing some parameters that must be filled in, symbol or settleCoin\"}"
                    : "{\"retCode\":0,\"retMsg\":\"OK\",\"result\":" + results.getOrDefault(cat + path, cat.isEmpty() ? "{}" : "{\"list\":[]}") + "}")
                    .getBytes(StandardCharsets.UTF_8);
            // Every reply has status 200, and failures are signalled only through retCode and
            // retMsg.
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stopServer() {
        // Sets the paper service back as active so that a live account from one test does not leak
        // into the next.
        TradingService.Registry.set(new TradingService.Paper());
        server.stop(0);
    }

    static String hmac(String text) {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            // Two lowercase hex digits per byte of the HMAC-SHA256 under the test secret, the form
            // the server compares against.
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The body of the first request to {@code path}. */
    JsonObject body(String path) {
        // Entries read "path payload", so the body starts after the path and one space; only the
        // first matching request is parsed.
        for (String s : seen) if (s.startsWith(path + " ")) return JsonParser.parseString(s.substring(path.length() + 1)).getAsJsonObject();
        throw new AssertionError("no request to " + path + " in " + seen);
    }

    @Test
    void activatingALiveAccountMirrorsPositionsOrdersAndWallet() throws Exception {
        TradingService.Bybit live = new TradingService.Bybit("Main", KEY, SECRET, base);
        CountDownLatch polled = new CountDownLatch(1);
        // setActive starts polling, and its callback releases the latch, which the test waits on
        // for up to five seconds.
        TradingService.setActive(live, c -> polled.countDown());
        assertTrue(polled.await(5, TimeUnit.SECONDS));
        TradingService.PositionView p = live.positions().get(0);
        // A linear position's sizeUsd is 0.5 × 60 000 = 30 000, and leverage comes back as the
        // integer 10.
        assertEquals(List.of("BTCUSDT", true, 0.5, 60000.0, 30000.0, 12.5, 10),
                List.of(p.symbol, p.isBuy, p.size, p.entry, p.sizeUsd, p.upnl, p.leverage));
        TradingService.OrderView o = live.openOrders().get(0);
        // Order ids take the form live|symbol|orderId.
        assertEquals(List.of("live|BTCUSDT|o1", false, "Limit", 65000.0, 0.2), List.of(o.id, o.isBuy, o.type, o.price, o.qty));
        TradingService.WalletView w = live.wallet();
        assertEquals(List.of("USDT", 10000.0, 10012.5, 7012.5, 3000.0, 1.0, 1.0),
                List.of(w.coin, w.balance, w.equity, w.available, w.marginUsed, w.openOrdersCount, w.openPositionsCount));
    }

    @Test
    void inverseRowsAndAUnifiedWalletAreMirroredAndAnInversePositionCloses() throws Exception {
        // The server reads inverse entries only for queries that name the inverse category.
        results.put("inverse /v5/position/list", "{\"list\":[{\"symbol\":\"BTCUSD\",\"side\":\"Sell\",\"size\":\"1200\",\"avgPrice\":\"60000\",\"positionIdx\":0}]}");
        results.put("inverse /v5/order/realtime", "{\"list\":[{\"symbol\":\"BTCUSD\",\"orderId\":\"o2\",\"side\":\"Buy\",\"orderStatus\":\"New\","
                + "\"orderType\":\"Limit\",\"price\":\"58000\",\"qty\":\"500\"}]}");
        // A unified account leaves the coin's availableToWithdraw empty; the totals are the account's.
        results.put("/v5/account/wallet-balance", "{\"list\":[{\"totalEquity\":\"10012.5\",\"totalInitialMargin\":\"3000\",\"coin\":[{\"coin\":\"USDT\","
                + "\"walletBalance\":\"10000\",\"equity\":\"10012.5\",\"availableToWithdraw\":\"\"}]}]}");
        TradingService.Bybit live = new TradingService.Bybit("Main", KEY, SECRET, base);
        CountDownLatch polled = new CountDownLatch(1);
        TradingService.setActive(live, c -> polled.countDown());
        assertTrue(polled.await(5, TimeUnit.SECONDS));
        // Inverse quantities are dollars.
        TradingService.PositionView p = live.positions().get(1);
        // Inverse sizes are in dollars, so the 1200 passes through unchanged as sizeUsd.
        assertEquals(List.of("BTCUSD", false, 1200.0, 1200.0), List.of(p.symbol, p.isBuy, p.size, p.sizeUsd));
        TradingService.OrderView o = live.openOrders().get(1);
        assertEquals(List.of("live|BTCUSD|o2", 500.0), List.of(o.id, o.sizeUsd));
        // With availableToWithdraw empty, available is 10 012.5 equity − 3 000 initial margin = 7
        // 012.5, and the counts now include the inverse rows.
        assertEquals(List.of(7012.5, 2.0, 2.0), List.of(live.wallet().available, live.wallet().openOrdersCount, live.wallet().openPositionsCount));
        // Clearing seen makes body find the close order rather than any earlier request.
        seen.clear();
        assertNull(live.closePosition("BTCUSD"));
        JsonObject close = body("/v5/order/create");
        // Closing the 1200 short sends a reduce-only market buy of the full size in the inverse
        // category.
        assertEquals(List.of("inverse", "BTCUSD", "Buy", "Market", "1200", true), List.of(close.get("category").getAsString(), close.get("symbol").getAsString(),
                close.get("side").getAsString(), close.get("orderType").getAsString(), close.get("qty").getAsString(), close.get("reduceOnly").getAsBoolean()));
    }

    @Test
    void ordersAndPositionChangesGoOutAsSignedCalls() throws Exception {
        TradingService.Bybit live = new TradingService.Bybit("Main", KEY, SECRET, base);
        TradingService.OrderRequest r = new TradingService.OrderRequest();
        r.symbol = "BTCUSDT"; r.isBuy = false; r.type = "Stop-Limit"; r.price = 59000; r.trigger = 59500; r.qty = 0.25; r.tp = 50000;
        assertNull(live.placeOrder(r));
        // The BTCUSD symbol inside the id sends the cancel in the inverse category.
        assertNull(live.cancelOrder("live|BTCUSD|o9"));
        // The zero argument is left out of the amend body, which carries only price and qty.
        assertNull(live.amendOrder("live|BTCUSDT|o1", 64000, 0, 0.3));
        // A zero stop-loss goes out as an empty string.
        assertNull(live.setTpSl("BTCUSDT", 70000, 0));
        assertNull(live.setLeverage("BTCUSDT", 25));
        JsonObject create = body("/v5/order/create");
        // orderLinkId differs on each call, so only its 32-character length is checked, and it is
        // removed before the rest is compared.
        assertEquals(32, create.remove("orderLinkId").getAsString().length());
        // Stop-Limit goes out as orderType Limit with triggerPrice, triggerDirection 2, triggerBy
        // LastPrice and timeInForce GTC.
        assertEquals(JsonParser.parseString("{\"category\":\"linear\",\"symbol\":\"BTCUSDT\",\"side\":\"Sell\",\"orderType\":\"Limit\","
                + "\"qty\":\"0.25\",\"price\":\"59000\",\"triggerPrice\":\"59500\",\"triggerDirection\":2,\"triggerBy\":\"LastPrice\",\"takeProfit\":\"50000\","
                + "\"timeInForce\":\"GTC\"}"), create);
        assertEquals(JsonParser.parseString("{\"category\":\"inverse\",\"symbol\":\"BTCUSD\",\"orderId\":\"o9\"}"), body("/v5/order/cancel"));
        assertEquals(JsonParser.parseString("{\"category\":\"linear\",\"symbol\":\"BTCUSDT\",\"orderId\":\"o1\",\"price\":\"64000\",\"qty\":\"0.3\"}"),
                body("/v5/order/amend"));
        assertEquals(JsonParser.parseString("{\"category\":\"linear\",\"symbol\":\"BTCUSDT\",\"takeProfit\":\"70000\",\"stopLoss\":\"\"}"),
                body("/v5/position/trading-stop"));
        // Only buyLeverage is checked, and it is sent as the string 25.
        assertEquals("25", body("/v5/position/set-leverage").get("buyLeverage").getAsString());

        // Close sends a reduce-only market order against the polled position (the writes refreshed it).
        long until = System.currentTimeMillis() + 5000;
        while (live.positions().isEmpty() && System.currentTimeMillis() < until) Thread.sleep(20);
        seen.clear();
        assertNull(live.closePosition("BTCUSDT"));
        JsonObject close = body("/v5/order/create");
        // The close is a reduce-only market sell of the whole polled 0.5.
        assertEquals(List.of("Sell", "Market", "0.5", true), List.of(close.get("side").getAsString(),
                close.get("orderType").getAsString(), close.get("qty").getAsString(), close.get("reduceOnly").getAsBoolean()));
    }

    @Test
    void sidebarShowsAndReducesTheLivePositionNotThePaperOne() throws Throwable {
        JcefShellMain.paper().reset(10_000);   // no paper position on the live account's symbol
        TradingService.Bybit live = new TradingService.Bybit("Main", KEY, SECRET, base);
        CountDownLatch polled = new CountDownLatch(1);
        TradingService.setActive(live, c -> polled.countDown());
        assertTrue(polled.await(5, TimeUnit.SECONDS));
        List<String> toasts = new ArrayList<>();
        PaperTradingTest.onEdt(() -> {
            // Builds the order sidebar for BTCUSDT in USDT and collects its toasts in the list.
            JPanel bar = PaperTradingTest.buildSidebar("BTCUSDT", "USDT", toasts);
            JLabel row = PaperTradingTest.all(bar, JLabel.class).stream()
                    .filter(l -> "CURRENT POSITION".equals(l.getText())).findFirst().orElseThrow();
            // The value label sits beside the CURRENT POSITION label, in the same parent.
            assertEquals("0.5 BTC", ((JLabel) row.getParent().getComponent(1)).getText());
            // Reduce-Only on the short side sizes the order at the whole live long.
            PaperTradingTest.button(bar, "Short Sell").doClick();
            PaperTradingTest.button(bar, "Reduce-Only").doClick();
            // The size spinner is the first child of the BTC unit button's parent.
            assertEquals(0.5, (Double) ((JSpinner) PaperTradingTest.button(bar, "BTC").getParent().getComponent(0)).getValue(), 1e-9);
            // On the long side the same order would grow the live long.
            PaperTradingTest.button(bar, "Long Buy").doClick();
            PaperTradingTest.button(bar, "Buy Long").doClick();
            // Exactly one toast appears, the Reduce-Only rejection.
            assertEquals(List.of("✗ Rejected: Reduce-Only, would increase long."), toasts);
        });
    }

    @Test
    void aBadSignatureIsRefusedWithTheExchangeMessage() {
        TradingService.Bybit wrong = new TradingService.Bybit("Main", KEY, "not-the-secret", base);
        TradingService.OrderRequest r = new TradingService.OrderRequest();
        r.symbol = "BTCUSD"; r.qty = 100;
        // The server rejects the signature made with the wrong secret, and placeOrder returns its
        // retMsg text.
        assertEquals("error sign!", wrong.placeOrder(r));
    }

    @Test
    void liveAccountsAreTheWindowsStoredConnections() throws Exception {
        Path file = JcefShellMain.DATA_DIR.resolve("api-connections.json");
        ExchangeAccountManager.Store st = new ExchangeAccountManager.Store();
        // Three stored connections: a complete one, one with no region, and one with no key or
        // secret.
        for (String[] a : new String[][]{{"Main", KEY, SECRET, base}, {"Unset", "k2", "s2", ""}, {"Bybit Main", "", "", base}}) {
            ExchangeAccountManager.Account acc = new ExchangeAccountManager.Account();
            acc.name = a[0]; acc.apiKey = a[1]; acc.apiSecret = a[2]; acc.region = a[3];
            st.bybit.add(acc);
        }
        System.setProperty("flowprint.bybitRest", "http://127.0.0.1:9");
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, new Gson().toJson(st));
            // The connection without key or secret is left out, and the one with an empty region
            // takes flowprint.bybitRest as its REST base.
            assertEquals(List.of("Main " + base, "Unset http://127.0.0.1:9"), live());
            // The legacy list is still read when the window has not written one.
            Files.writeString(file, "{\"accounts\":[{\"name\":\"Old\",\"apiKey\":\"k3\",\"apiSecret\":\"s3\","
                    + "\"region\":\"API Testnet (api-testnet.bybit.com)\"}]}");
            // A file in the older accounts format, with no bybit list, is still read, and its
            // region label maps to the testnet REST base.
            assertEquals(List.of("Old https://api-testnet.bybit.com"), live());
        } finally {
            System.clearProperty("flowprint.bybitRest");
            Files.deleteIfExists(file);
        }
    }

    private static List<String> live() {
        List<String> out = new ArrayList<>();
        // Lists only the Bybit services, as each one's name and REST base.
        for (TradingService s : TradingService.all()) if (s instanceof TradingService.Bybit b) out.add(b.name + " " + b.restBase);
        return out;
    }

    /** The dialog cannot exist headless: the window is allocated without it, so a toast fails on the missing dialog. */
    static Object windowWithoutDialog() throws Exception {
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        // allocateInstance creates the window without running any constructor, so its dialog is
        // never built.
        return unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, ExchangeAccountManager.class);
    }

    @Test
    void saveVerifiesTheTypedKeySecretAndRegion() throws Exception {
        // The toast after the verification fails on the missing dialog; what the verification stored is checked.
        Object window = windowWithoutDialog();
        // runBybitVerify is private, so it is found by its parameter types and made accessible.
        Method verify = ExchangeAccountManager.class.getDeclaredMethod("runBybitVerify", ExchangeAccountManager.Account.class,
                JTextField.class, JTextField.class, JPasswordField.class, String.class, FlatButton.class);
        verify.setAccessible(true);
        ExchangeAccountManager.Account acc = new ExchangeAccountManager.Account();   // a new connection: nothing stored yet
        SwingUtilities.invokeAndWait(() -> {
            // Exceptions thrown on the event thread, such as the toast failing on the missing
            // dialog, are dropped rather than printed.
            Thread.currentThread().setUncaughtExceptionHandler((t, e) -> { });
            try {
                JTextField key = new JTextField(KEY);
                // Passes the account, the name, key and secret fields, the region base and the
                // save button.
                verify.invoke(window, acc, new JTextField("Main"), key, new JPasswordField(SECRET), base, new FlatButton());
                key.setText("typed while saving");   // not verified, so not saved
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        // The verification completes after invokeAndWait returns, so the test polls onceConnected
        // for up to five seconds.
        long until = System.currentTimeMillis() + 5000;
        while (!acc.onceConnected && System.currentTimeMillis() < until) Thread.sleep(20);
        // User ID 42 and the ContractTrade permissions come from the query-api reply, where
        // readOnly 0 gives false.
        assertEquals(List.of(true, "Main", KEY, SECRET, base, "42", true, false),
                List.of(acc.onceConnected, acc.name, acc.apiKey, acc.apiSecret, acc.region, acc.exchangeUserId, acc.canTradeLinear, acc.readOnly));
    }

    @Test
    void theDxFeedPageMasksTheStoredPassword() throws Exception {
        Field storeField = ExchangeAccountManager.class.getDeclaredField("store");
        storeField.setAccessible(true);
        Object before = storeField.get(null);
        ExchangeAccountManager.Store st = new ExchangeAccountManager.Store();
        st.dxFeedUser = "dx-user"; st.dxFeedPass = "dx-pass";
        // The static store is swapped for one holding known credentials and is restored in
        // finally.
        storeField.set(null, st);
        try {
            Method build = ExchangeAccountManager.class.getDeclaredMethod("buildDxFeedForm");
            build.setAccessible(true);
            List<String> fields = new ArrayList<>();
            collectFields((java.awt.Container) build.invoke(windowWithoutDialog()), fields);
            // The password field holds the stored text; only its JPasswordField type masks it.
            assertEquals(List.of("JTextField dx-user", "JPasswordField dx-pass"), fields);
        } finally {
            storeField.set(null, before);
        }
    }

    private static void collectFields(java.awt.Container c, List<String> out) {
        for (java.awt.Component k : c.getComponents()) {
            // JPasswordField extends JTextField, so it is caught here under its own class name,
            // and the walk goes into any other container.
            if (k instanceof JTextField f) out.add(f.getClass().getSimpleName() + " " + f.getText());
            else if (k instanceof java.awt.Container in) collectFields(in, out);
        }
    }
}
