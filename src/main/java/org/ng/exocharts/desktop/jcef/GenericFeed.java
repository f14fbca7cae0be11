package org.ng.exocharts.desktop.jcef;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.LongPredicate;

/**
 * Public-market trade feed for a generic symbol. Connects directly to one of
 * the four sources' public WebSockets.
 *
 * <p>Pipeline per source:</p>
 * <pre>
 *   WS &rarr; handleMessage &rarr; onTrade(ts, price, size, isBuy)
 *               &rarr; engine.onTrade() &rarr; send binary frame
 * </pre>
 */
public final class GenericFeed {

    /**
     * Each constant holds its socket endpoint. Only the BINANCE URL has a %s placeholder, which
     * connect() fills with the lowercased symbol.
     */
    public enum Source {
        BINANCE    (System.getProperty("flowprint.binanceStream", "wss://stream.binance.com:9443") + "/ws/%s@aggTrade"),
        COINBASE   (System.getProperty("flowprint.coinbaseStream", "wss://ws-feed.exchange.coinbase.com")),
        HYPERLIQUID(System.getProperty("flowprint.hyperliquidStream", "wss://api.hyperliquid.xyz") + "/ws"),
        /** Bybit spot v5 public trades. */
        BYBIT_SPOT (System.getProperty("flowprint.bybitStream", "wss://stream.bybit.com") + "/v5/public/spot");

        final String wsUrl;
        Source(String wsUrl) { this. wsUrl = wsUrl; }

        /** Sources that need a periodic text-ping keep-alive
         *  ({@code {"op":"ping"}}). */
        boolean needsPing() { return this == BYBIT_SPOT; }
    }

    /**
     * Sent verbatim every 15 s by the ping loop, and only for sources whose needsPing() is true.
     */
    private static final String BYBIT_PING = "{\"op\":\"ping\"}";
    private final Source         source;
    private final String         symbol;
    private final CandleEngine   engine;
    private final Consumer<byte[]> directSend;
    private final BiConsumer<Integer,Integer> progress;
    private volatile boolean suspendLogs;
    public volatile Consumer<TradeEvt> onTrade;
    /** Trade size at or above which a {@link #onBigTrade} event fires. */
    public volatile double bigTradeMin = 500_000d;
    /** [ts ms, price, signed size (+buy/-sell)]. */
    public volatile Consumer<double[]> onBigTrade;

    /**
     * Set by connect() and set to null by the listener on close or error. isConnected() and the
     * ping loop read it.
     */
    private WebSocket webSocket;
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final AtomicInteger reconnectAttempt = new AtomicInteger();
    /** Trades whose timestamp this predicate accepts are discarded before
     *  reaching {@code onTrade} and the candle engine. Null = nothing suppressed. */
    public volatile LongPredicate liveCutOff;
    /** Visibility latch — when true, drop every trade before it reaches
     *  {@link #onTrade} AND before it advances {@link CandleEngine}.
     *  Coexists with {@link #liveCutOff}: that one suppresses a selected range,
     *  this one suppresses all of it. */
    public volatile boolean suspended;

    /**
     * Holds CONNECTING, LIVE, FAIL or RECONNECTING, as set within this class.
     */
    public volatile String state = "CONNECTING";

    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build();

    /** Keep-alive thread for sources that need a periodic text ping. */
    private Thread pingThread;

    public GenericFeed(Source source, String symbol, CandleEngine engine,
                       Consumer<byte[]> directSend, BiConsumer<Integer,Integer> progress) {
        this.source     = source;
        this.symbol     = symbol;
        this.engine     = engine;
        this.directSend = directSend;
        this.progress   = progress;
    }

    public void start() { connect(); }

    /**
     * closed is set first so that a queued retry, or a failure callback arriving during shutdown,
     * does nothing. The interrupt wakes the ping thread from its 15 s sleep so it exits at once.
     */
    public void stop() {
        closed.set(true);
        Thread t = pingThread;
        if (t != null) t.interrupt();
        WebSocket ws = this.webSocket;
        if (ws != null) {
            try { ws.sendClose(WebSocket.NORMAL_CLOSURE, "bye"); }
            catch (Throwable ignored) {}
        }
    }

    private void connect() {
        if (closed.get()) return;
        // Binance encodes the pair in the URL; the others subscribe post-open.
        String url = switch (source) {
            case BINANCE -> String.format(Source.BINANCE.wsUrl, symbol.toLowerCase(Locale.ROOT));
            default      -> source.wsUrl;
        };
        try {
            // Blocks until the handshake completes or fails. The field must be set before
            // subscribe(), which sends through it.
            webSocket = http.newWebSocketBuilder()
                    .connectTimeout(Duration.ofSeconds(15))
                    .buildAsync(URI.create(url), new Listener())
                    .get();
            // Coinbase/Hyperliquid/Bybit need a subscribe frame after open; Binance is
            // already subscribed via URL.
            subscribe();
            // Reached only if the subscribe send did not throw. A throw there also takes the retry
            // path.
            reconnectAttempt.set(0);
            state = "LIVE";
            System.out.println("[generic] " + source.name().toLowerCase(Locale.ROOT) + " connected (" + symbol + ")");
        } catch (Exception e) {
            state = "FAIL";
            System.err.println("[generic] " + source.name().toLowerCase(Locale.ROOT) + " connect failed: " + e + " — retry in 5s");
            // Report the failure with its root cause rather than the wrapper exception.
            FeedDiagnostics.note("GENERIC",
                    source.name().toLowerCase(Locale.ROOT) + " WS " + url + " connect failed: "
                            + FeedDiagnostics.rootMsg(e), true);
            reconnect();
        }
    }

    /** Send the per-source subscribe payload, if any — plus optional per-source keep-alive. */
    private void subscribe() {
        String msg = switch (source) {
            case BINANCE    -> "";   // subscribed via URL stream name
            case COINBASE   -> "{\"type\":\"subscribe\",\"product_ids\":[\""
                               + symbol + "\"],\"channels\":[\"trades\"]}";
            case HYPERLIQUID -> "{\"method\":\"subscribe\",\"subscription\":{\"type\":\"trades\",\"coin\":\""
                               + symbol + "\"}}";
            case BYBIT_SPOT  -> "{\"op\":\"subscribe\",\"args\":[\"publicTrade." + symbol + "\"]}";
        };
        // BINANCE's empty payload means no frame is sent. The send is waited for, and the ping
        // loop waits for LIVE, so a ping cannot take the socket's one outstanding send from it.
        if (!msg.isEmpty()) webSocket.sendText(msg, true).join();
        if (source.needsPing()) startPingLoop();
    }

    /** Spawn the per-source ping daemon, sending {@code op:ping} every 15s.
     *  Idempotent across reconnects: an existing loop is reused (the
     *  {@code closed} guard inside the loop ends it on {@link #stop()}). */
    private synchronized void startPingLoop() {
        // Reused across reconnects. Each tick reads the current webSocket field, so the loop
        // follows a replaced socket.
        if (pingThread != null) return;
        pingThread = new Thread(() -> {
            while (!closed.get()) {
                try { Thread.sleep(15_000); } catch (InterruptedException e) { return; }
                // Skips the send in the gap between a dropped socket and the next successful
                // connect, whose subscribe is sent before the state turns LIVE.
                WebSocket ws = closed.get() ? null : webSocket;
                if (ws == null || ws.isOutputClosed() || !"LIVE".equals(state)) continue;
                try { ws.sendText(BYBIT_PING, true); }
                catch (Throwable ignored) {}
            }
        }, "exo-generic-ping-" + source.name().toLowerCase(Locale.ROOT));
        pingThread.setDaemon(true);
        pingThread.start();
    }

    /** {@code true} while a reconnect task is queued but not yet fired.
     *  Compare-and-set in {@link #reconnect} coalesces concurrent failure
     *  paths (connect-failed catch, Listener.onClose/onError) into one retry. */
    private final AtomicBoolean reconnectPending = new AtomicBoolean(false);

    /** Reconnect with a fixed 5s backoff, coalescing concurrent failure
     *  paths. Only one retry can be in flight at a time; subsequent
     *  reconnect() calls while a retry is pending are silently no-ops. */
    private void reconnect() {
        if (closed.get()) return;
        // Only the first caller in a burst schedules a retry. For example, onError followed by
        // onClose yields one connect 5 s later.
        if (!reconnectPending.compareAndSet(false, true)) return;
        CompletableFuture.delayedExecutor(5, TimeUnit.SECONDS).execute(() -> {
            // Cleared before connect() so that a connect failing inside this task can queue the
            // next retry instead of being absorbed by the pending flag.
            reconnectPending.set(false);
            if (!closed.get()) connect();
        });
    }

    // ── WebSocket listener ─────────────────────────────────────────────────

    private final class Listener implements WebSocket.Listener {
        private final StringBuilder textBuffer = new StringBuilder();
        @Override public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            textBuffer.append(data);
            if (last) {
                String message = textBuffer.toString();
                textBuffer.setLength(0);
                handleMessage(message);
            }
            return WebSocket.Listener.super.onText(ws, data, last);
        }
        @Override public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
            System.out.println("[WS] " + new Date() + " " + source.name().toLowerCase(Locale.ROOT)
                    + " disconnected (code " + code + " " + reason + ")");
            webSocket = null;
            state = "RECONNECTING";
            reconnect();
            return null;
        }
        @Override public void onError(WebSocket ws, Throwable e) {
            System.err.println("[WS] " + source.name().toLowerCase(Locale.ROOT) + " error: " + e);
            webSocket = null;
            state = "RECONNECTING";
            reconnect();
        }
    }

    // ── per-source message parsing ────────────────────────────────────────

    private void handleMessage(String message) {
        try {
            switch (source) {
                case BINANCE    -> parseBinance(message);
                case COINBASE   -> parseCoinbase(message);
                case HYPERLIQUID -> parseHyperliquid(message);
                case BYBIT_SPOT -> parseBybitSpot(message);
            }
        } catch (RuntimeException e) {
            // A bad frame is dropped and the socket stays open. The message is muted while
            // suspendLogs is set.
            if (!suspendLogs) System.err.println("[generic] parse error: " + e.getMessage());
        }
    }

    /** Binance aggTrade: {"e":"aggTrade","T":ts_ms,"p":price,"q":qty,"m":bool}
     *  — {@code m=true} means the buyer is the market-maker, so the trade is a SELL. */
    private void parseBinance(String m) {
        if (!m.contains("\"aggTrade\"")) return;
        long ts      = num(m, "\"T\":");
        double price = Double.parseDouble(str(m, "\"p\":\"", '"'));
        double qty   = Double.parseDouble(str(m, "\"q\":\"", '"'));
        // A frame with no "m" field counts as a buy.
        boolean buy  = !m.contains("\"m\":true");
        onTrade(ts, price, qty, buy);
    }

    /** Coinbase match: {"type":"match"|"last_match","product_id":"BTC-USD",
     *  "time":"ISO","price":"...","size":"...","side":"buy"|"sell"} — the
     *  pair rides IN the message (not the URL), so the client filters on it. */
    private void parseCoinbase(String m) {
        if (!m.contains("\"product_id\":\"" + symbol + "\""))           return;
        if (!(m.contains("\"type\":\"match\"") || m.contains("\"type\":\"last_match\""))) return;
        // If the time key is missing, str returns "0", which Instant.parse rejects. handleMessage
        // catches that and drops the rest of the frame.
        long ts      = Instant.parse(str(m, "\"time\":\"", '"')).toEpochMilli();
        double price = Double.parseDouble(str(m, "\"price\":\"", '"'));
        double qty   = Double.parseDouble(str(m, "\"size\":\"", '"'));
        boolean buy  = m.contains("\"side\":\"sell\"");   // maker's side; a sell maker means a taker buy
        onTrade(ts, price, qty, buy);
    }

    /** Hyperliquid trades: {"channel":"trades","data":[{"coin":"BTC","side":"B",
     *  "px":"...","sz":"...","time":ts_ms,...}, ...]}. Array may carry several trades. */
    private void parseHyperliquid(String m) {
        if (!m.contains("\"channel\":\"trades\"")) return;
        int dataAt = m.indexOf("\"data\":[");
        if (dataAt < 0) return;
        // 8 is the length of "data":[, so splitting starts just inside the array.
        for (String t : splitObjects(m.substring(dataAt + 8))) {
            long ts      = num(t, "\"time\":");
            double price = Double.parseDouble(str(t, "\"px\":\"", '"'));
            double qty   = Double.parseDouble(str(t, "\"sz\":\"", '"'));
            boolean buy  = t.contains("\"side\":\"B\"");
            onTrade(ts, price, qty, buy);
        }
    }

    /** Bybit V5 spot {@code publicTrade} topic. Frame shape:
     *  {@code {"topic":"publicTrade.BTCUSDT","type":"snapshot","ts":ms,
     *  "data":[{"T":ts_ms,"s":"BTCUSDT","S":"Buy"|"Sell","v":"qty","p":"price"},
     *  ...]}}. A frame may carry several trades. */
    private void parseBybitSpot(String m) {
        if (!m.contains("\"publicTrade.")) return;
        int dataAt = m.indexOf("\"data\":[");
        if (dataAt < 0) return;
        for (String t : splitObjects(m.substring(dataAt + 8))) {
            long ts;
            double price, qty;
            try {
                ts    = num(t, "\"T\":");
                price = Double.parseDouble(str(t, "\"p\":\"", '"'));
                qty   = Double.parseDouble(str(t, "\"v\":\"", '"'));
            } catch (NumberFormatException ignored) { continue; }
            boolean buy = t.contains("\"S\":\"Buy\"");
            onTrade(ts, price, qty, buy);
        }
    }

    private void onTrade(long ts, double price, double qty, boolean buy) {
        // num and str yield 0 for a missing key, so this drops trades lacking a time, price or
        // size, as well as zero or negative values.
        if (price <= 0 || qty <= 0 || ts <= 0) return;
        LongPredicate cutOff = liveCutOff;
        // The cut-off and suspension checks both run before any listener or engine call, so a
        // dropped trade leaves no trace in candles or big-trade events.
        if (cutOff != null && cutOff.test(ts)) return;
        if (suspended) return;   // drop everything while suspended (see field doc)
        TradeEvt evt = new TradeEvt();
        evt.ticker = ts;  evt.price = price;  evt.size = qty;  evt.isBuy = buy;
        Consumer<TradeEvt> tradeListener = onTrade;
        if (tradeListener != null) tradeListener.accept(evt);
        // The engine may return null or an empty array when it has nothing to send.
        byte[] frame = engine.onTrade(price, qty, buy, ts);
        if (frame != null && frame.length > 0 && directSend != null) directSend.accept(frame);
        // The threshold is compared against raw quantity, not price times quantity. The sign
        // carries the side: a sell of 600000 gives -600000 in slot 2. Millisecond timestamps
        // convert to double exactly below 2^53.
        if (qty >= bigTradeMin && onBigTrade != null)
            onBigTrade.accept(new double[]{ts, price, buy ? qty : -qty});
    }

    // ── tiny indexOf-based extractors ──

    /** Extracts the longest prefix of {@code [0-9.eE+-]+} after {@code key} and
     *  truncates to a long. Decimal exponents are tolerated by the prefix-walk
     *  (without it, {@code "T":1.7e12} would silently truncate to {@code 1}). */
    private static long num(String m, String key) {
        int at = m.indexOf(key);
        if (at < 0) return 0;
        int start = at + key.length();
        int end = start;
        while (end < m.length() && "0123456789.eE+-".indexOf(m.charAt(end)) >= 0) end++;
        // The value is parsed as a double and then cast, so fractions truncate toward zero. An
        // empty match throws and returns 0.
        try { return (long) Double.parseDouble(m.substring(start, end)); }
        catch (NumberFormatException e) { return 0; }
    }

    /**
     * Returns the text between key and the next term character, or "0" if either is absent, so
     * parseDouble then gives 0 instead of throwing.
     */
    private static String str(String m, String key, char term) {
        int at = m.indexOf(key);
        if (at < 0) return "0";
        int start = at + key.length();
        int end = m.indexOf(term, start);
        return end < 0 ? "0" : m.substring(start, end);
    }

    /** Splits a JSON array's contents into top-level object substrings. Very small
     *  parser — handles nested {} via brace counting and stops at the array's
     *  close bracket. */
    private static List<String> splitObjects(String arrayBody) {
        // The input starts just inside the array. Scanning stops at the first ']' outside any
        // object or string, so [{..},{..}]} yields two entries.
        List<String> out = new ArrayList<>();
        int depth = 0, start = -1;
        boolean inStr = false;
        for (int i = 0; i < arrayBody.length(); i++) {
            char c = arrayBody.charAt(i);
            if (inStr) {
                // Skips the escaped character so that an escaped quote does not end the string.
                if (c == '\\') i++;
                else if (c == '"') inStr = false;
                continue;
            }
            // Braces and brackets inside string values are not counted.
            if (c == '"') inStr = true;
            else if (c == '{') { if (depth++ == 0) start = i; }
            else if (c == '}') {
                // The start >= 0 check keeps a stray closing brace from emitting a substring.
                if (--depth == 0 && start >= 0) { out.add(arrayBody.substring(start, i + 1)); start = -1; }
            } else if (c == ']' && depth == 0) break;
        }
        return out;
    }

    // ── status accessors ─────────────────────────

    public boolean isConnected() { return webSocket != null && !closed.get(); }
    public Source  source()      { return source; }

    /** One-shot HTTP probe of the source's reachability endpoint. Returns
     *  {@code true} only for an HTTP 200 response; any other status, network
     *  failure or timeout counts as unreachable. */
    public static boolean endpointReachable(Source source) {
        // Builds a fresh client for each call and blocks the caller for up to the 8 s request
        // timeout.
        try {
            String url = switch (source) {
                case BINANCE     -> System.getProperty("flowprint.binanceRest", "https://api.binance.com") + "/api/v3/ping";
                case COINBASE    -> System.getProperty("flowprint.coinbaseRest", "https://api.exchange.coinbase.com") + "/time";
                case HYPERLIQUID -> System.getProperty("flowprint.hyperliquidRest", "https://api.hyperliquid.xyz") + "/info";
                case BYBIT_SPOT  -> KlineBackfill.bybitRest() + "/v5/market/time";
            };
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(8));
            // Hyperliquid's info endpoint takes a POST with a JSON body. The other endpoints get a
            // plain GET.
            if (source == Source.HYPERLIQUID) {
                b.header("Content-Type", "application/json")
                 .POST(HttpRequest.BodyPublishers.ofString("{\"type\":\"allMids\"}"));
            }
            HttpResponse<String> resp = HttpClient.newHttpClient()
                    .send(b.build(), HttpResponse.BodyHandlers.ofString());
            return resp.statusCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    /** Progress callback supplied at construction. */
    BiConsumer<Integer,Integer> progressHook() { return progress; }
}
