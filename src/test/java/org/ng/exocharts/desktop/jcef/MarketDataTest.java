/*
 * Drives the market-data chain that JcefShellMain.buildMarketData joins: synthetic trade messages
 * go straight into BybitFeed.onText, and every frame the chain emits lands in `frames` as a run of
 * little-endian doubles. A loopback HttpServer answers the kline and recent-trade REST calls, and
 * its address reaches the code under test through the flowprint.bybitRest system property. Each
 * test builds the chain afresh and @AfterEach stops it, so the static feed, engine and composite
 * fields read through JcefShellMain belong to one test at a time. Frames are told apart by their
 * first double, which of() filters on. The last tests reach the tick tape recorder, some of it by
 * reflection.
 */
package org.ng.exocharts.desktop.jcef;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

/** The market-data chain as JcefShellMain joins it, with the exchange's REST side on loopback. */
class MarketDataTest {
    /**
     * Stands in for the socket argument that onText requires; every call on it returns null.
     */
    static final WebSocket WS = (WebSocket) java.lang.reflect.Proxy.newProxyInstance(
            WebSocket.class.getClassLoader(), new Class<?>[]{WebSocket.class}, (p, m, a) -> null);
    /**
     * Floors the clock to whole minutes and steps back ten. For example, 1,000,000,123 ms becomes
     * 16,666 minutes, then 16,656 minutes, which is 999,360,000 ms. Every candle and trade time in
     * these tests sits at or after this minute.
     */
    static final long M0 = (System.currentTimeMillis() / 60_000L - 10) * 60_000L;
    static HttpServer server;
    /**
     * Static and shared by all tests, so checks use contains rather than equality. A copy-on-write
     * list is used because the server's handler threads add to it while tests read it.
     */
    static final List<String> queries = new CopyOnWriteArrayList<>();
    /**
     * JUnit makes a new instance for each test, so each test starts with no frames.
     */
    final List<byte[]> frames = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void exchange() throws Exception {
        // Port 0 takes any free port, and a backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            // When a request has no query string, Java records the text "null" after the '?'.
            String q = ex.getRequestURI().getPath() + "?" + ex.getRequestURI().getQuery();
            queries.add(q);
            // Only a kline request without end= gets candles: two rows, newest first, each as
            // start, open, high, low, close, volume, turnover. Recent-trade requests get three
            // trades, also newest first. Every other request, including a kline page with end=,
            // gets an empty list.
            String list = q.contains("/kline") && !q.contains("end=")
                    ? "[\"" + (M0 + 60_000) + "\",\"101\",\"103\",\"100.5\",\"102\",\"7\",\"714\"],"
                      + "[\"" + M0 + "\",\"100\",\"102\",\"99\",\"101\",\"5\",\"505\"]"
                    : q.contains("/recent-trade") ? recent(M0 + 90_000, "104.5", "3", "Sell") + "," + recent(M0 + 30_000, "103", "2", "Buy")
                      + "," + recent(M0 + 5_000, "90", "1", "Buy") : "";
            // Both answers share one envelope with retCode 0, so only the list inside it differs.
            byte[] body = ("{\"retCode\":0,\"result\":{\"list\":[" + list + "]}}").getBytes(StandardCharsets.UTF_8);
            // Passing the exact length means the response is sent with a fixed length rather than
            // chunked.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // The port is only known once the server is bound, so the property is set here.
        System.setProperty("flowprint.bybitRest", "http://127.0.0.1:" + server.getAddress().getPort());
        int closed;
        // Takes a free port and closes it, so normally nothing is listening where the feed will
        // try to connect.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        System.setProperty("flowprint.wsUrl", "ws://127.0.0.1:" + closed);   // the feed only retries
    }

    @AfterAll
    static void close() {
        server.stop(0);
        System.clearProperty("flowprint.bybitRest");
        System.clearProperty("flowprint.wsUrl");
    }

    @AfterEach
    void stop() { JcefShellMain.stopMarketData(); }

    /**
     * Builds one element of a publicTrade message: T time, s symbol, S side, v size, p price.
     */
    static String trade(long t, String p, String v, String side) {
        return "{\"T\":" + t + ",\"s\":\"BTCUSD\",\"S\":\"" + side + "\",\"v\":\"" + v + "\",\"p\":\"" + p + "\",\"i\":\"x\"}";
    }

    /**
     * Builds one row of the recent-trade REST reply, with the time and the numbers as strings.
     */
    static String recent(long t, String p, String v, String side) {
        return "{\"execId\":\"x\",\"symbol\":\"BTCUSD\",\"price\":\"" + p + "\",\"size\":\"" + v
                + "\",\"side\":\"" + side + "\",\"time\":\"" + t + "\",\"isBlockTrade\":false}";
    }

    /**
     * Wraps the trades in a snapshot on topic publicTrade.BTCUSD and calls onText directly, as the
     * last part of a message.
     */
    static void send(BybitFeed f, String... trades) {
        f.onText(WS, "{\"topic\":\"publicTrade.BTCUSD\",\"type\":\"snapshot\",\"ts\":1,\"data\":["
                + String.join(",", trades) + "]}", true);
    }

    /**
     * Integer division drops any trailing bytes that are not a whole double.
     */
    static double[] doubles(byte[] b) {
        double[] d = new double[b.length / 8];
        ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asDoubleBuffer().get(d);
        return d;
    }

    /**
     * Keeps the order of emission, so get(0) is the first frame with that opcode.
     */
    List<double[]> of(int opcode) {
        List<double[]> out = new ArrayList<>();
        for (byte[] f : frames) if (doubles(f)[0] == opcode) out.add(doubles(f));
        return out;
    }

    @Test
    void tradesBecomeCandleAndCompositeFrames() throws Exception {
        // The chain is rebuilt with frames::add as its sink, and JcefShellMain.feed then holds the
        // new feed.
        JcefShellMain.buildMarketData(frames::add);
        BybitFeed feed = JcefShellMain.feed;
        send(feed, trade(M0 + 1_000, "100.0", "2", "Buy"));
        double[] full = of(2).get(0);
        assertEquals(M0, full[2]);
        assertArrayEquals(new double[]{0, 2, 100, 100, 100, 100}, java.util.Arrays.copyOfRange(full, 11, 17));
        assertEquals(1, of(20).size());
        assertEquals(1, of(25).size());

        Thread.sleep(300); // past the composite flush interval
        // The 300 print is about three times the last price. The next two assertions show that it
        // reaches neither the engine close nor the feed's last price.
        send(feed, trade(M0 + 2_000, "99.5", "3", "Sell"), trade(M0 + 3_000, "300", "1", "Buy"));
        double[] partial = of(3).get(of(3).size() - 1);
        assertEquals(-32761, partial[1]);
        assertEquals(99.5, JcefShellMain.engine.c, "the 3x price is stopped by the sanity gate");
        assertEquals(99.5, feed.lastPrice);

        // These frames come after a flush rather than with each trade, so the test polls for up to
        // 2 s.
        long until = System.currentTimeMillis() + 2_000;
        while ((of(21).isEmpty() || of(26).isEmpty()) && System.currentTimeMillis() < until) Thread.sleep(20);
        double[] cpr = of(21).get(0);
        // 60 id, 5 sell, 6 buy, 8 high, 9 low, 10 close, 11 delta/low/high
        assertArrayEquals(new double[]{-32761, 60, 1, 5, 3, 6, 2, 8, 100, 9, 99.5, 10, 99.5, 11, -1, -1, 2},
                java.util.Arrays.copyOfRange(cpr, 1, 18));
        assertEquals(1, of(26).size());
        double[] cpl = of(20).get(0);
        assertEquals(-32760, cpl[1]);
        // The frame is keyed to the start of the UTC day: M0 / 86,400,000 drops the time of day.
        assertEquals(M0 / 86_400_000L * 86_400_000L, cpl[2]);
    }

    @Test
    void aFirstTradeAfterTheStartMinuteOpensItsCandleAtItsPrice() {
        JcefShellMain.buildMarketData(frames::add);
        // One second past the engine's next minute, so the first trade does not fall in the start
        // minute. The candle still opens at the trade's price and starts at t floored to the
        // minute.
        long t = JcefShellMain.engine.next + 1_000;
        send(JcefShellMain.feed, trade(t, "100.0", "2", "Buy"));
        double[] full = of(2).get(0);
        assertEquals(t / 60_000 * 60_000, full[2]);
        assertArrayEquals(new double[]{0, 2, 100, 100, 100, 100}, java.util.Arrays.copyOfRange(full, 11, 17));
    }

    @Test
    void theCompositeDaySnapshotKeepsItsValuesWhileTradesArrive() {
        JcefShellMain.buildMarketData(frames::add);
        send(JcefShellMain.feed, trade(M0 + 1_000, "100.0", "2", "Buy"));
        // A snapshot taken before the second trade must stay as it was: buy 2, close 100 and no
        // 101 cluster. A fresh snapshot sums both buys, 2 + 3 = 5.
        LqdHistoryImport.Minute day = JcefShellMain.composite.daySnapshot();
        send(JcefShellMain.feed, trade(M0 + 2_000, "101.0", "3", "Buy"));
        assertEquals(2, day.buyVol);
        assertEquals(100, day.c);
        assertNull(day.clusters.get(101.0));
        assertEquals(5, JcefShellMain.composite.daySnapshot().buyVol);
    }

    @Test
    void liveTradesTickEveryPaperEngineSoOrdersFillAtTheFeedsPrice() {
        // The nanoTime suffix keeps account names unique across runs. A null result means the
        // account was created.
        assertNull(JcefShellMain.createPaperAccount("Ticked " + System.nanoTime(), 10_000));
        JcefShellMain.buildMarketData(frames::add);
        PaperEngine active = JcefShellMain.paper();
        // The newest account is the last one in the list, and it is not the active one.
        PaperEngine other = JcefShellMain.paperEngineForIdx(JcefShellMain.paperAccountList().size() - 1);
        assertNotSame(active, other);
        active.reset(10_000);
        send(JcefShellMain.feed, trade(M0 + 1_000, "60000.3", "2", "Buy"));
        assertEquals(60000.3, other.lastPrice("BTCUSD"), "an inactive account gets the tick too");

        TradingService.OrderRequest r = new TradingService.OrderRequest();
        // 600 USD notional at 60000.3 is about 0.00999995 coin, which the size check accepts as
        // 0.01 within 1e-4.
        r.symbol = "BTCUSD"; r.qty = 600; r.refPrice = 60000.3;
        assertNull(TradingService.active().placeOrder(r));
        PaperEngine.Position p = active.position("BTCUSD");
        assertEquals(0.01, p.size, 1e-4);
        assertEquals(0, p.entryPrice % 0.5, 1e-9, "fills land on the instrument's 0.5 tick");
        assertEquals(60000.3, p.entryPrice, 1.0);
        send(JcefShellMain.feed, trade(M0 + 2_000, "61000", "1", "Sell"));
        // About 0.01 coin times the roughly 1,000 move to 61000, which gives 10. The 0.6 tolerance
        // covers the entry snapping to a 0.5 tick.
        assertEquals(10, TradingService.active().positions().get(0).upnl, 0.6);
        assertNull(active.closePosition("BTCUSD"));
    }

    @Test
    void klinePageBecomesHistoryFramesAndSeedsTheEngine() throws Exception {
        CandleEngine engine = new CandleEngine(60_000L, 0.5, null, null);
        List<String> texts = new ArrayList<>();
        // run() is called on the test thread, so its frames and texts exist by the next line.
        new KlineBackfill(engine, null, frames::add, texts::add).run();

        assertTrue(queries.contains("/v5/market/kline?category=inverse&symbol=BTCUSD&interval=1&limit=1000"), queries.toString());
        assertEquals(List.of("loadMainData"), texts);
        double[] replay = of(978).get(0), initial = of(1).get(0);
        // Two candles of 69 doubles each after the opcode. The M0 candle comes first, reversed
        // from the server's newest-first order: slot 2 is M0, and slot 71 starts the second block.
        assertEquals(1 + 2 * 69, replay.length);
        // The initial frame carries the same 138 values as the replay.
        assertArrayEquals(java.util.Arrays.copyOfRange(replay, 1, 139), java.util.Arrays.copyOfRange(initial, 1, 139));
        assertArrayEquals(new double[]{-32760, M0, 0, M0 + 60_000, M0 + 59_999, 1},
                java.util.Arrays.copyOfRange(replay, 1, 7));
        assertArrayEquals(new double[]{100, 102, 99, 101}, java.util.Arrays.copyOfRange(replay, 13, 17));
        assertEquals(M0 + 60_000, replay[71]);
        assertEquals(-32768, replay[138]);
        // The engine is seeded from the newer row: start M0+60,000, close 102, and a matching that
        // row's volume of 7.
        assertEquals(M0 + 60_000, engine.tt);
        assertEquals(102, engine.c);
        assertEquals(7, engine.a);

        // The backfill also writes a disk cache. After its header, the count is 2 and the first
        // candle starts at M0.
        try (DataInputStream in = new DataInputStream(new FileInputStream(LqdHistoryImport.cacheTarget("BTCUSD", "bybit")))) {
            assertEquals(0x45584831, in.readInt());
            assertEquals(4, in.readInt());
            assertEquals(0L, in.readLong());
            assertEquals(2, in.readInt());
            assertEquals(M0, in.readLong());
        }
    }

    @Test
    void dayFilesAllOlderThanTheDecodeWindowLeaveTheHistoryToTheKlines() throws Exception {
        // Thirty whole UTC days back, so both day files are older than the window that is decoded.
        long old = (System.currentTimeMillis() / HistoryTest.DAY - 30) * HistoryTest.DAY;
        List<Path> files = new ArrayList<>();
        for (long d : new long[]{old, old + HistoryTest.DAY}) {
            files.add(HistoricalDataLoader.daoDirFor("BTCUSD").resolve(HistoryTest.name(d)));
            HistoryTest.dayFile(files.get(files.size() - 1), new double[]{d + 1_000, 100, 1});
        }
        try {
            CandleEngine engine = new CandleEngine(60_000L, 0.5, null, null);
            List<String> texts = new ArrayList<>();
            // The history start comes from the klines, M0+60,000, not from the day files.
            assertEquals(M0 + 60_000, JcefShellMain.loadHistory(engine,
                    new KlineBackfill(engine, null, frames::add, texts::add), frames::add, texts::add));
            assertEquals(M0 + 60_000, engine.tt);
            assertEquals(102, engine.c);
        } finally {
            // The files are deleted even when an assertion fails, so later runs do not load them.
            for (Path f : files) Files.delete(f);
        }
    }

    @Test
    void aStreamGapIsFilledFromRecentTrades() {
        JcefShellMain.buildMarketData(frames::add);
        BybitFeed feed = JcefShellMain.feed;
        send(feed, trade(M0 + 10_000, "100", "1", "Buy"));
        // A trade 100 s after the last one leaves a gap, which makes the feed fetch recent trades.
        send(feed, trade(M0 + 110_000, "105", "1", "Buy"));

        assertTrue(queries.contains("/v5/market/recent-trade?category=inverse&symbol=BTCUSD&limit=1000"), queries.toString());
        CandleEngine e = JcefShellMain.engine;
        assertEquals(M0 + 60_000, e.tt);
        // The replayed sell of 3 at M0+90,000 and the live buy of 1 at 105 make up the new
        // minute's sell 3 and buy 1.
        assertEquals(3, e.clusters.get(104.5)[0], "the replayed sell is in the new minute");
        assertEquals(3, e.b);
        assertEquals(1, e.a);
        // The first minute closed with the replayed buy at 103 in it.
        double[] closed = of(2).stream().filter(f -> f[2] == M0).reduce((x, y) -> y).orElseThrow();
        assertEquals(103, closed[16]);
        // Slot 12 holds 3: the live buy of 1 plus the replayed buy of 2. The row at 90, time
        // M0+5,000, leaves both checked slots unchanged.
        assertEquals(3, closed[12]);
    }

    @Test
    void aReconnectKeepsOnePingEvery18Seconds() throws Exception {
        JcefShellMain.buildMarketData(frames::add);
        BybitFeed feed = JcefShellMain.feed;
        List<String> sent = new CopyOnWriteArrayList<>();
        // Records each sendText call and answers with a completed future; every other method
        // returns null.
        WebSocket socket = (WebSocket) java.lang.reflect.Proxy.newProxyInstance(WebSocket.class.getClassLoader(),
                new Class<?>[]{WebSocket.class}, (p, m, a) -> {
                    if (!m.getName().equals("sendText")) return null;
                    sent.add(a[0].toString());
                    return CompletableFuture.completedFuture(p);
                });
        feed.start();
        feed.start();   // as each reconnect does
        feed.onOpen(socket);
        // Just past one 18 s interval, so a second timer left over from the second start() would
        // show up as two pings.
        Thread.sleep(18_500);
        assertEquals(1, sent.stream().filter(t -> t.contains("\"ping\"")).count(), sent.toString());
    }

    /** The tape recorder once its writer holds the tape. */
    static BybitFeed.TickRecorder tape() throws Exception {
        BybitFeed.TickRecorder tape = BybitFeed.TickRecorder.INSTANCE;
        tape.start();
        var enabled = BybitFeed.TickRecorder.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        long until = System.currentTimeMillis() + 2_000;
        while (!enabled.getBoolean(tape) && System.currentTimeMillis() < until) Thread.sleep(10);
        return tape;
    }

    static Path tapeFile(String symbol) {
        // The tape is laid out as one .bin file per symbol and UTC day under localTapeRoot.
        return JcefShellMain.localTapeRoot().resolve(symbol).resolve(LocalDate.now(ZoneOffset.UTC) + ".bin");
    }

    @Test
    void tradesTapedFromTwoThreadsAtOnceAreEachKeptOnce() throws Exception {
        BybitFeed.TickRecorder tape = tape();
        Path file = tapeFile("TWOFEEDS");
        int each = 200_000;
        List<Thread> feeds = new ArrayList<>();
        for (long k = 1; k <= 2; k++) {
            // The two threads use disjoint time ranges from 1,000,000 and 2,000,000, so a
            // duplicate or overwritten record shows up as a repeated time.
            long base = k * 1_000_000;
            feeds.add(new Thread(() -> { for (int i = 0; i < each; i++) tape.record("TWOFEEDS", base + i, 100, 1, true); }));
        }
        for (Thread t : feeds) t.start();
        for (Thread t : feeds) t.join();
        // 399,000 records of 21 bytes each, which is 8,379,000 bytes.
        long handed = (2L * each - 1_000) * 21;   // the last full buffer waits for the next trade
        long until = System.currentTimeMillis() + 20_000;
        while ((!Files.exists(file) || Files.size(file) < handed) && System.currentTimeMillis() < until) Thread.sleep(50);
        try {
            ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file)).order(ByteOrder.LITTLE_ENDIAN);
            assertTrue(b.remaining() >= handed, "" + b.remaining());
            Set<Long> seen = new HashSet<>();
            while (b.remaining() >= 21) {
                long ts = b.getLong();
                // Each 21-byte record holds the time, then price 100 stored as the long
                // 10,000,000,000, then 5 more bytes that are skipped.
                assertEquals(10_000_000_000L, b.getLong());
                b.position(b.position() + 5);
                assertTrue(seen.add(ts), "taped twice or in another's place: " + ts);
            }
        } finally {
            Files.delete(file);
        }
    }

    @Test
    void theTapeWriterRestsWhileNoTradeWaits() throws Exception {
        tape().record("RESTING", M0, 100, 1, true);
        Path file = tapeFile("RESTING");
        long until = System.currentTimeMillis() + 6_000;
        while ((!Files.exists(file) || Files.size(file) < 21) && System.currentTimeMillis() < until) Thread.sleep(50);
        Files.delete(file);
        Thread.sleep(5_500);   // past the next flush age, with nothing left to write
        Thread writer = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("BybitTapeRecorder")).findFirst().orElseThrow();
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        long cpu = threads.getThreadCpuTime(writer.getId());
        Thread.sleep(500);
        assertTrue(threads.getThreadCpuTime(writer.getId()) - cpu < 50_000_000L, "the writer spins");
    }

    @Test
    void aStalledUploadCommandEndsAtItsTimeout() throws Exception {
        // runCmd is a private static method. It is called with 1 and `sleep 5`, and its exception
        // comes back wrapped as the cause of InvocationTargetException.
        var run = BybitFeed.TickRecorder.class.getDeclaredMethod("runCmd", int.class, String[].class);
        run.setAccessible(true);
        long t0 = System.currentTimeMillis();
        var e = assertThrows(InvocationTargetException.class, () -> run.invoke(null, 1, new String[]{"sleep", "5"}));
        assertEquals("timeout: sleep 5", e.getCause().getMessage());
        assertTrue(System.currentTimeMillis() - t0 < 4_000);
    }
}
