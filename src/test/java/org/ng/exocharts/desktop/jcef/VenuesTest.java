/*
 * Tests each venue end to end as the instrument chooser starts it. One loopback HTTP server
 * answers every venue's history and trade REST calls with the same two one-minute candles, at M0
 * and M0+60 s. The stream URLs point at a closed port, so the live feeds connect to nothing, and
 * trades are fed straight into the feed's WebSocket listener, which is built by reflection. Every
 * request is logged in `asked` to check which path each venue asked for. Emitted frames land in
 * `frames`, are decoded with MarketDataTest.doubles and are picked by opcode and open time.
 */
package org.ng.exocharts.desktop.jcef;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

/** Bybit spot, Binance, Coinbase and Hyperliquid as the instrument chooser joins them, REST on loopback. */
class VenuesTest {
    /**
     * T = M0 + 125,000 ms falls in the minute that opens at M0 + 120,000, which is the candle the
     * venue test reads back.
     */
    static final long M0 = MarketDataTest.M0, T = M0 + 125_000;
    static HttpServer server;
    /**
     * Holds the URI plus the request body of every call, and is shared by all tests.
     */
    static final List<String> asked = new CopyOnWriteArrayList<>();
    /**
     * An instance field, so under JUnit's default of one instance per test method each test starts
     * with an empty list.
     */
    final List<byte[]> frames = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void exchange() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Quoted candle rows of time, open, high, low, close and volume: a is M0, 100, 102, 99,
        // 101, 5 and b is M0+60 s, 101, 103, 100.5, 102, 7.
        String b = "\"" + (M0 + 60_000) + "\",\"101\",\"103\",\"100.5\",\"102\",\"7\"", a = "\"" + M0 + "\",\"100\",\"102\",\"99\",\"101\",\"5\"";
        server.createContext("/", ex -> {
            String q = ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            asked.add(q);
            // The kline path returns b before a, and an empty list once the request has end=,
            // which ends paging. /klines returns the rows oldest first without quotes. /candles
            // uses seconds with low, high, open, close, for example 99, 102, 100, 101 for a.
            // candleSnapshot without coin BTC gets null, and /trades gets two trades newest first,
            // or [] once before= is present.
            String body = q.contains("/v5/market/kline") ? "{\"result\":{\"list\":[" + (q.contains("end=") ? "" : "[" + b + ",\"0\"],[" + a + ",\"0\"]") + "]}}"
                    : q.contains("/klines") ? "[[" + a.replace("\"", "") + ",0],[" + b.replace("\"", "") + ",0]]"
                    : q.contains("/candles") ? "[[" + (M0 + 60_000) / 1000 + ",100.5,103,101,102,7],[" + M0 / 1000 + ",99,102,100,101,5]]"
                    // Slip 3: without a coin Hyperliquid refuses the request.
                    : q.contains("candleSnapshot") ? (q.contains("\"coin\":\"BTC\"") ? "[" + hl(M0, "100", "102", "99", "101") + "," + hl(M0 + 60_000, "101", "103", "100.5", "102") + "]" : null)
                    : q.contains("/trades") ? (q.contains("before=") ? "[]" : "[" + cb(M0 + 40_000, 8, "buy") + "," + cb(M0 + 30_000, 7, "sell") + "]")
                    : "{}";
            byte[] out = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A null body becomes status 422, and -1 tells HttpExchange that no body follows.
            ex.sendResponseHeaders(body == null ? 422 : 200, out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        int closed;
        // The port is taken and released at once, so nothing listens on it.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        for (String v : List.of("bybit", "binance", "coinbase", "hyperliquid")) {
            // All four venues share the one REST base.
            System.setProperty("flowprint." + v + "Rest", "http://127.0.0.1:" + server.getAddress().getPort());
            System.setProperty("flowprint." + v + "Stream", "ws://127.0.0.1:" + closed);   // feeds only retry
        }
    }

    @AfterAll
    static void close() throws Exception {
        // Stops whatever feed the last test started, then resets the active instrument to bybit
        // without starting it.
        JcefShellMain.stopMarketData();
        use("bybit");
        server.stop(0);
        for (String v : List.of("bybit", "binance", "coinbase", "hyperliquid")) {
            System.clearProperty("flowprint." + v + "Rest");
            System.clearProperty("flowprint." + v + "Stream");
        }
    }

    static String hl(long t, String o, String h, String l, String c) {
        // Covers t to t + 59,999 and gives volume 5 for the candle opening at "100" and 7
        // otherwise.
        return "{\"t\":" + t + ",\"T\":" + (t + 59_999) + ",\"s\":\"BTC\",\"i\":\"1m\",\"o\":\"" + o + "\",\"c\":\"" + c
                + "\",\"h\":\"" + h + "\",\"l\":\"" + l + "\",\"v\":\"" + (o.equals("100") ? 5 : 7) + "\",\"n\":2}";
    }

    static String cb(long t, int id, String side) {
        // The time is written as an ISO instant; price is 103 and size is 2.
        return "{\"time\":\"" + Instant.ofEpochMilli(t) + "\",\"trade_id\":\"" + id + "\",\"price\":\"103\",\"size\":\"2\",\"side\":\"" + side + "\"}";
    }

    static JcefShellMain.Instrument instrument(String exchange) {
        // Throws when no instrument has that exchange.
        return JcefShellMain.INSTRUMENTS.stream().filter(i -> i.exchange().equals(exchange)).findFirst().orElseThrow();
    }

    /** Sets the active instrument without starting anything. */
    static void use(String exchange) throws Exception {
        // Writes the private static field directly, so nothing is started.
        var f = JcefShellMain.class.getDeclaredField("instrument");
        f.setAccessible(true);
        f.set(null, instrument(exchange));
    }

    /** The socket listener a connected GenericFeed gets. */
    static WebSocket.Listener listener(GenericFeed feed) throws Exception {
        // Builds the nested Listener class by reflection through its constructor that takes the
        // feed.
        var c = Class.forName(GenericFeed.class.getName() + "$Listener").getDeclaredConstructor(GenericFeed.class);
        c.setAccessible(true);
        return (WebSocket.Listener) c.newInstance(feed);
    }

    double[] frame(int opcode, long openMs) {
        // Returns the last frame with this opcode, and, unless openMs is negative, whose third
        // value equals openMs; it throws when none matches.
        return frames.stream().map(MarketDataTest::doubles).filter(d -> d[0] == opcode && (openMs < 0 || d[2] == openMs))
                .reduce((x, y) -> y).orElseThrow();
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "bybitspot|/v5/market/kline?category=spot&symbol=BTCUSDT&interval=1&limit=1000|true|{\"topic\":\"publicTrade.BTCUSDT\",\"ts\":1,\"data\":[{\"T\":{t},\"s\":\"BTCUSDT\",\"S\":\"Buy\",\"v\":\"3\",\"p\":\"104.5\"}]}",
        "binance|/api/v3/klines?symbol=BTCUSDT&interval=1m&limit=1000|false|{\"e\":\"aggTrade\",\"E\":1,\"s\":\"BTCUSDT\",\"a\":1,\"p\":\"104.5\",\"q\":\"3\",\"T\":{t},\"m\":true}",
        // Slip 2: Coinbase's candle rows are the inner arrays. Its side is the maker's.
        "coinbase|/products/BTC-USD/candles?granularity=60&start=|true|{\"type\":\"match\",\"trade_id\":1,\"product_id\":\"BTC-USD\",\"size\":\"3\",\"price\":\"104.5\",\"side\":\"sell\",\"time\":\"{iso}\"}",
        "hyperliquid|\"req\":{\"coin\":\"BTC\",\"interval\":\"1m\"|false|{\"channel\":\"trades\",\"data\":[{\"coin\":\"BTC\",\"side\":\"A\",\"px\":\"104.5\",\"sz\":\"3\",\"time\":{t},\"tid\":1}]}"})
    void aChosenVenueLoadsItsHistoryAndStreamsItsTradesIntoCandles(String exchange, String request, boolean buy, String message) throws Exception {
        JcefShellMain.chooseInstrument(instrument(exchange), frames::add, t -> {});
        GenericFeed feed = JcefShellMain.genericFeed;
        long until = System.currentTimeMillis() + 5_000;
        while (feed.liveCutOff.test(T) && System.currentTimeMillis() < until) Thread.sleep(10);

        // The choice is saved under the key "instrument".
        assertEquals(exchange, JcefShellMain.loadUiStateRaw("instrument", null));
        assertTrue(asked.stream().anyMatch(q -> q.contains(request)), asked.toString());
        double[] replay = frame(978, -1);
        // One leading value and two candles of 69 values each; the second candle starts 69 places
        // after the first, at 71 versus 2.
        assertEquals(1 + 2 * 69, replay.length);
        assertArrayEquals(new double[]{M0, 100, 102, 99, 101}, new double[]{replay[2], replay[13], replay[14], replay[15], replay[16]});
        assertArrayEquals(new double[]{M0 + 60_000, 101, 103, 100.5, 102}, new double[]{replay[71], replay[82], replay[83], replay[84], replay[85]});

        // {t} becomes T in milliseconds and {iso} becomes the same instant in ISO form.
        listener(feed).onText(MarketDataTest.WS, message.replace("{t}", "" + T).replace("{iso}", "" + Instant.ofEpochMilli(T)), true);
        double[] full = frame(2, M0 + 120_000);
        // The first two values split the size 3 by side, with the second holding buys; then come
        // open 102 (the prior close), high 104.5, low 102 and close 104.5.
        assertArrayEquals(new double[]{buy ? 0 : 3, buy ? 3 : 0, 102, 104.5, 102, 104.5}, Arrays.copyOfRange(full, 11, 17));
    }

    @Test
    void aMessageInFragmentsIsParsedOnceWhole() throws Exception {   // slip 1
        CandleEngine engine = new CandleEngine(60_000L, 0.01, null, null);
        WebSocket.Listener l = listener(new GenericFeed(GenericFeed.Source.BINANCE, "BTCUSDT", engine, frames::add, null));
        // The price is split as "10" and "4.5" across two fragments; only one frame may result,
        // with price 104.5 and size 3.
        l.onText(MarketDataTest.WS, "{\"e\":\"aggTrade\",\"E\":1,\"s\":\"BTCUSDT\",\"p\":\"10", false);
        l.onText(MarketDataTest.WS, "4.5\",\"q\":\"3\",\"T\":" + T + ",\"m\":false}", true);
        assertEquals(1, frames.size());
        assertEquals(104.5, engine.c);
        assertEquals(3, engine.a);
    }

    @Test
    void coinbaseGapTradesKeepTheLiveFeedsSides() throws Exception {   // slip 4
        // Saves the active exchange and restores it after the fetch.
        String before = JcefShellMain.activeExchange();
        use("coinbase");
        // The window is M0 to M0 + 120,000; the server answers the first page newest first and the
        // before= page with [].
        List<TradeEvt> got = KlineBackfill.fetchRecentTrades(HttpClient.newHttpClient(), M0, M0 + 120_000);
        use(before);
        // The trades come back oldest first, with their times held in `ticker`.
        assertEquals(List.of(M0 + 30_000, M0 + 40_000), got.stream().map(t -> t.ticker).toList());
        assertTrue(got.get(0).isBuy, "a sell maker is a taker buy");
        assertFalse(got.get(1).isBuy);
    }
}
