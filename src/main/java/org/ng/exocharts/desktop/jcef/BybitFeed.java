/*
 * Streams live trades and open-interest updates for one inverse symbol over a WebSocket, filters
 * each trade through a sanity gate, and fans it out to a persistent binary tape, the candle engine
 * and optional listeners. start() opens the socket and once arms a ping and a silence watchdog on
 * one shared scheduler. onOpen subscribes, and onText reassembles fragments and dispatches
 * complete messages to handleMessage. onClose, onError, the watchdog and the simulated drop all
 * end in scheduleReconnect, which calls start() again after a backoff delay. The volatile
 * webSocket field is the shared "connected" marker: every failure path clears it so the delayed
 * reconnect knows to run. PublicTradeJson is a string-scanning parser, and TickRecorder is a
 * process-wide singleton whose per-symbol buffers are drained by one writer thread into
 * per-UTC-day files.
 */
package org.ng.exocharts.desktop.jcef;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.LongPredicate;

/*
 * BybitFeed - direct public WebSocket to Bybit's INVERSE stream.
 *
 *   wss://stream.bybit.com/v5/public/inverse
 *   subscribe  {op:subscribe, args:[ publicTrade.<symbol>, tickers.<symbol> ]}
 *   heartbeat  {op:ping} every 18s
 *   trade data v5: {T:<ms epoch>,p:price,v:size,S:Buy|Sell}
 *
 * Robustness:
 *   - reconnect on a fixed backoff schedule, reset once a subscribe
 *     confirmation arrives; no give-up until stop().
 *   - heartbeat watchdog: no message for 30s => abort + reconnect
 *     (covers the half-open "connected but silent" state).
 *   - parse failures never kill the stream (per-message try/catch).
 *   - state + reconnect counter exposed for diagnostics.
 *
 * Output: trades go to the CandleEngine, the tape recorder and the
 * optional onTrade/onBigTrade/onTradeGap callbacks.
 */
public final class BybitFeed implements WebSocket.Listener {

    private static final String URL = "wss://stream.bybit.com/v5/public/inverse";
    /** The inverse symbol this feed subscribes to and records under. */
    private final String symbol;
    private final String TOPIC;           // publicTrade.<this symbol>
    private final boolean primary;        // only the primary instance drives STATE
    private final String TICKERS_TOPIC;   // tickers.<this symbol>
    private final String SUBSCRIBE;       // op:subscribe args for this symbol
    private static final String PING = "{\"op\":\"ping\"}";
    /** Backoff schedule (ms): 2,2,5,5,10,10, then 30 forever. */
    private static final long[] BACKOFF_MS = {2_000, 2_000, 5_000, 5_000, 10_000, 10_000, 30_000};
    /** Jump between consecutive live trades (ms) that triggers onTradeGap. */
    private static final long TRADE_GAP_MS = 90_000;
    /**
     * The watchdog checks this every 5 s, so silence is detected between 30 and 35 s after the
     * last message, never earlier.
     */
    private static final long HEARTBEAT_TIMEOUT_MS = 30_000;
    /** WS endpoint for the trades stream; -Dflowprint.wsUrl overrides the default. */
    private static final String WS_URL = System.getProperty("flowprint.wsUrl", URL);
    /** Fault injection to exercise the reconnect and gap paths:
     *  -Dflowprint.dropAfterMs=N: N ms after start, abort the live socket.
     *  -Dflowprint.dropFailForMs=M: for M ms after the drop every reconnect
     *                         attempt goes to an unreachable address. */
    private static final long DROP_AFTER_MS    = Long.getLong("flowprint.dropAfterMs", 0L);
    /**
     * Zero keeps connectUrl on the real endpoint even when a drop is armed, so the drop alone
     * still exercises an immediate successful reconnect.
     */
    private static final long DROP_FAIL_MS     = Long.getLong("flowprint.dropFailForMs", 0L);
    /**
     * Wall-clock ms of the simulated drop; zero means not armed. It is set once in start(), so
     * later reconnects never re-arm it.
     */
    private volatile long simDropAtMs;
    private final CandleEngine engine;
    /**
     * Receives each framed engine update; route() filters out null and empty frames before calling
     * it.
     */
    private final Consumer<byte[]> directSend;
    // One HttpClient for the lifetime of the feed.
    private final HttpClient http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10)).build();
    // One daemon scheduler for the feed's whole lifetime (reconnects, pings, watchdog).
    private final ScheduledExecutorService scheduler =
        Executors.newSingleThreadScheduledExecutor(runnable -> {
            // A daemon thread, so the scheduler never keeps the JVM alive on its own.
            Thread thread = new Thread(runnable, "BybitFeed-scheduler");
            thread.setDaemon(true);
            return thread;
        });
    /**
     * Set once by stop() and never reset; start, the connect-failure handler, scheduleReconnect
     * and the scheduled tasks all check it, so nothing reconnects after stop.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /** Set by the first start(), which arms the ping and watchdog; guarded by start's lock. */
    private boolean heartbeatArmed;

    // Persistent tape recorder: captures every accepted raw tick,
    // independent of the candle engine.
    private final TickRecorder recorder = TickRecorder.INSTANCE;

    // Drops implausible ticks before they reach the tape or the engine.
    private final LqdHistoryImport.TickSanityGate sanityGate;

    // Observability. STATE is process-global; only the primary instance writes it.
    public static final AtomicReference<String> STATE = new AtomicReference<>("INIT");
    /**
     * Non-primary feeds never touch STATE, so several per-symbol feeds cannot overwrite each
     * other's status in the one global flag.
     */
    private void setState(String s) { if (primary) STATE.set(s); }

    /** While true, live trades feed the tape RECORDER only (no engine, callbacks or tickers). */
    public volatile boolean suspended;
    /**
     * The default of Double.MAX_VALUE means a normal trade size never reaches it, so onBigTrade
     * stays silent until a threshold is assigned.
     */
    public volatile double bigTradeMin = Double.MAX_VALUE;
    /**
     * signedSize is positive for buys and negative for sells, so one array carries both size and
     * side.
     */
    public volatile Consumer<double[]> onBigTrade;                 // payload = [T, p, signedSize]
    /** Last live trade price. */
    public volatile double lastPrice;
    /** Wall-clock ms at which the last live trade was processed. */
    public volatile long lastTradeAtMs;
    /** Consumer for each parsed live trade (not called while suspended). */
    public volatile Consumer<TradeEvt> onTrade;
    /** Gap callback: (last trade ms, new trade ms) when the trade stream jumps by more than TRADE_GAP_MS. */
    public volatile BiConsumer<Long, Long> onTradeGap;
    /** Newest recorded live trade ms for the symbol. */
    public volatile long lastTradeTs;
    /**
     * Consecutive connection attempts. scheduleReconnect increments it and uses it to pick the
     * backoff slot. A subscribe success ack or a simulated drop resets it to zero; onOpen does
     * not.
     */
    private final AtomicInteger reconnectAttempt = new AtomicInteger();
    /**
     * Liveness anchor for the watchdog. It is refreshed at each start(), in onOpen and on every
     * text fragment.
     */
    volatile long lastMessageAtMs;
    /** Count of complete text messages received. */
    volatile long texts;
    /**
     * Collects fragments until a frame marked last arrives, then is emptied, so each dispatched
     * message holds exactly one complete text.
     */
    private final StringBuilder textBuffer = new StringBuilder();
    /**
     * Null means no usable socket. The delayed reconnect only calls start() while it is null, and
     * ping and watchdog skip work while it is null.
     */
    private volatile WebSocket webSocket;

    /** When set and true for a trade's timestamp, the trade is only recorded to the tape. */
    public volatile LongPredicate liveCutOff;

    /**
     * @param engine        candle engine fed by this feed
     * @param directSend    fan-out of every non-empty candle update
     */
    public BybitFeed(CandleEngine engine, Consumer<byte[]> directSend) {
        // Uses the active pair symbol and makes this feed the primary one, the only kind that
        // writes STATE.
        this(engine, directSend, JcefShellMain.activePairSymbol(), true);
    }

    /** Per-socket feed. {@code symbol} selects the Bybit inverse pair; {@code primary}
     *  gates the process-wide STATE flag. */
    public BybitFeed(CandleEngine engine, Consumer<byte[]> directSend, String symbol, boolean primary) {
        this.engine = engine;
        this.directSend = directSend;
        this.symbol = symbol;
        this.TOPIC = "publicTrade." + symbol;
        this.TICKERS_TOPIC = "tickers." + symbol;
        // For symbol BTCUSD this builds
        // {"op":"subscribe","args":["publicTrade.BTCUSD","tickers.BTCUSD"]}, one request covering
        // both trades and tickers.
        this.SUBSCRIBE = "{\"op\":\"subscribe\",\"args\":[\"" + TOPIC + "\",\"" + TICKERS_TOPIC + "\"]}";
        this.primary = primary;
        // Each feed builds its own gate, so ticks of one symbol never pass through another
        // symbol's gate.
        this.sanityGate = new LqdHistoryImport.TickSanityGate("live " + symbol);
    }

    /** Opens the socket (also used for every reconnect). */
    public synchronized void start() {
        // After stop() this is a no-op, which also makes any reconnect task that was already
        // queued harmless.
        if (closed.get()) return;
        // TickRecorder.start() returns early once started, so calling it on every reconnect starts
        // the writer thread only once.
        recorder.start();
        setState("CONNECTING");
        System.out.println("[WS] " + new Date() + " connecting " + connectUrl());
        // Heartbeat anchor for the 30s watchdog, re-anchored at every (re)connect so a
        // stale anchor from a dead socket cannot fire instantly on the next one.
        lastMessageAtMs = System.currentTimeMillis();
        // Success arrives through onOpen because this object is the listener. The completion
        // handler only deals with failures, and ignores them once the feed is closed.
        http.newWebSocketBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .buildAsync(URI.create(connectUrl()), this).whenComplete((socket, error) -> {
                if (error != null && !closed.get()) {
                    System.err.println("[WS] " + new Date() + " connect failed: "
                        + error.getMessage());
                    // The attempt shown is reconnectAttempt+1 because scheduleReconnect, called
                    // just below, increments the counter only afterwards.
                    FeedDiagnostics.note("WS", "Bybit trades WS " + connectUrl()
                        + " connect failed (attempt " + (reconnectAttempt.get() + 1) + "): "
                        + FeedDiagnostics.rootMsg(error), true);
                    setState("RECONNECTING");
                    scheduleReconnect();
                }
            });
        // Drop-rehearsal injector (disabled by default): arms a one-shot abort of the live socket.
        if (DROP_AFTER_MS > 0 && simDropAtMs == 0) {
            simDropAtMs = System.currentTimeMillis() + DROP_AFTER_MS;
            scheduler.schedule(this::simulateDrop, DROP_AFTER_MS, TimeUnit.MILLISECONDS);
            System.out.println("[WS-SIM] armed: drop in " + DROP_AFTER_MS / 1000 + "s, network dead for "
                + DROP_FAIL_MS / 1000 + "s after");
        }
        // Heartbeat: ping every 18s; the watchdog forces a reconnect after
        // 30s of total silence. Both are armed by the first start only; they read the current
        // socket, so they serve every reconnect.
        if (heartbeatArmed) return;
        heartbeatArmed = true;
        scheduler.scheduleAtFixedRate(() -> {
            try {
                // Reads the volatile field once so the null check and the send use the same
                // socket, even if a failure path clears it meanwhile.
                WebSocket socket = webSocket;
                if (socket != null && !closed.get()) {
                    socket.sendText(PING, true);
                }
            } catch (RuntimeException pingFailure) {
                // a failed ping is itself a liveness signal: the
                // watchdog will catch the stall
            }
        }, 18, 18, TimeUnit.SECONDS);
        // Watchdog task: first run after 5 s, then every 5 s.
        scheduler.scheduleAtFixedRate(() -> {
            try {
                WebSocket socket = webSocket;
                if (socket == null || closed.get()) {
                    return;
                }
                // Example: last message at t=0 s. Checks at 5 to 30 s see at most 30000 ms, which
                // is not greater than the limit. The check at 35 s sees 35000 ms and forces the
                // reconnect.
                if (System.currentTimeMillis() - lastMessageAtMs > HEARTBEAT_TIMEOUT_MS) {
                    System.out.println("[WS] " + new Date() + " heartbeat timeout (30s without "
                        + "any message) \u2014 forcing reconnect");
                    // abort() does not call onClose/onError, so the socket is cleared here
                    // to let the scheduled reconnect run
                    webSocket = null;
                    setState("RECONNECTING");
                    try {
                        socket.abort();
                    } catch (RuntimeException e) {
                        // closing a dead socket can only complain
                    }
                    // Even if the abort also triggers onClose or onError, the reconnectPending
                    // flag keeps a second reconnect from being queued.
                    scheduleReconnect();
                }
            } catch (RuntimeException watchdogFailure) {
                // keep watching
            }
        }, 5, 5, TimeUnit.SECONDS);
    }

    /**
     * closed is set first so that callbacks raised by the abort below see it and do not schedule a
     * reconnect. shutdownNow cancels pending reconnect, ping and watchdog tasks. The process-wide
     * recorder is not stopped here; its shutdown hook closes it.
     */
    public synchronized void stop() {
        closed.set(true);
        scheduler.shutdownNow();
        WebSocket socket = webSocket;
        webSocket = null;
        if (socket != null) socket.abort();
    }

    @Override
    public void onOpen(WebSocket webSocket) {
        lastMessageAtMs = System.currentTimeMillis();   // fresh socket, fresh silence budget
        setState("LIVE");
        // Still non-zero after a reconnect: the counter is only reset when the subscribe ack
        // arrives in onText.
        int attempts = reconnectAttempt.get();
        System.out.println("[WS] " + new Date() + " open"
            + (attempts > 0 ? " \u2014 reconnected after " + attempts + " attempt(s), resubscribing "
            : ", subscribing ") + TOPIC);
        // Subscribing on every open means each reconnect resubscribes without extra state.
        // Publishing the socket enables the ping and watchdog and makes any queued reconnect skip
        // its start(). It is published once the subscribe is sent, so a ping cannot take the
        // socket's one outstanding send from it; a stop() meanwhile found no socket to abort.
        webSocket.sendText(SUBSCRIBE, true).thenRun(() -> {
            if (closed.get()) webSocket.abort();
            else this.webSocket = webSocket;
        });
        // The default listener's onOpen requests the first message. Without it, no onText would
        // ever be delivered.
        WebSocket.Listener.super.onOpen(webSocket);
    }

    @Override
    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
        // Any fragment, even an incomplete one, counts as proof the connection is alive.
        lastMessageAtMs = System.currentTimeMillis();
        textBuffer.append(data);
        if (last) {
            String message = textBuffer.toString();
            textBuffer.setLength(0);
            // Counts complete messages, not fragments. It also limits the non-primary diagnostic
            // logging to the first six messages.
            texts++;
            // First frames of a non-primary feed are logged for diagnosis (at most 6 lines).
            if (!primary && texts <= 6) {
                System.out.println("[aux-ws] " + symbol + " msg #" + texts + " ("
                    + message.length() + " chars): "
                    + message.substring(0, Math.min(230, message.length())));
            }
            // Any message containing a "success" key while attempts are non-zero is taken as the
            // resubscribe confirmation. getAndSet both reports the count and resets backoff to the
            // first slot.
            if (message.contains("\"success\"") && reconnectAttempt.get() > 0) {
                System.out.println("[WS] " + new Date() + " reconnected and resubscribed"
                    + " (after " + reconnectAttempt.getAndSet(0) + " attempt(s))");
            }
            // While suspended, only the tape gets trades: no tickers, engine, callbacks, lastPrice
            // or gap check. lastTradeTs still advances, so after resuming, gap detection measures
            // from the last taped trade.
            if (suspended) {
                // Tape recording only; a malformed message must not break the stream
                if (message.contains("\"" + TOPIC + "\"")) {
                    try {
                        for (TradeEvt te : PublicTradeJson.parse(message)) {
                            if (!sanityGate.accept(te.ticker, te.price)) continue;
                            recorder.record(symbol, te.ticker, te.price, te.size, te.isBuy);
                            lastTradeTs = Math.max(lastTradeTs, te.ticker);
                        }
                    } catch (RuntimeException e) { System.err.println("[bybit] tape parse error: " + e.getMessage()); }
                }
                // The default onText requests the next message. Returning through it on both paths
                // keeps the stream flowing.
                return WebSocket.Listener.super.onText(webSocket, data, last);
            }
            try {
                // Catching per message means one malformed frame is logged and skipped while the
                // socket keeps delivering.
                handleMessage(message);
            } catch (RuntimeException e) {
                System.err.println("[bybit] parse error: " + e.getMessage());
            }
        }
        return WebSocket.Listener.super.onText(webSocket, data, last);
    }

    @Override
    public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
        System.out.println("[WS] " + new Date() + " disconnected (code " + statusCode + " " + reason + ")");
        this.webSocket = null;
        setState("RECONNECTING");
        scheduleReconnect();
        return null;
    }

    @Override
    public void onError(WebSocket webSocket, Throwable error) {
        System.err.println("[WS] " + new Date() + " error: " + error);
        this.webSocket = null;
        setState("RECONNECTING");
        scheduleReconnect();
    }

    /** Parse and apply one complete message (tickers and/or public trades). */
    private void handleMessage(String message) {
        // Tickers are checked first. Messages that carry neither topic string, such as pongs or
        // acks, fall through to the early return below.
        if (message.contains("\"" + TICKERS_TOPIC + "\"")) handleTickers(message);
        if (!message.contains("\"" + TOPIC + "\"")) return;
        for (TradeEvt trade : PublicTradeJson.parse(message)) {
            if (!sanityGate.accept(trade.ticker, trade.price)) continue;
            LongPredicate cutOff = liveCutOff;
            // Trades for which the predicate holds are only taped. They do not advance lastTradeTs
            // or lastPrice, reach the engine, or trigger a gap.
            if (cutOff != null && cutOff.test(trade.ticker)) {
                // Behind the live cut-off: tape only, never a gap.
                recorder.record(symbol, trade.ticker, trade.price, trade.size, trade.isBuy);
                continue;
            }
            long cursor = lastTradeTs;
            // A zero cursor means no live trade yet, so the first trade never counts as a gap.
            // Example: cursor 1000000, trade 1100001 gives 100001 > 90000, so the handler gets
            // (1000000, 1100001) synchronously, before this trade is taped or applied.
            if (cursor > 0 && trade.ticker - cursor > TRADE_GAP_MS) {
                BiConsumer<Long, Long> gapHandler = onTradeGap;
                if (gapHandler != null) {
                    System.out.println("[GAP] " + new Date() + " trade stream gap " + (trade.ticker - cursor) / 1000
                        + "s (" + new Date(cursor) + " \u2192 " + new Date(trade.ticker) + ") \u2014 backfilling");
                    try {
                        gapHandler.accept(cursor, trade.ticker);
                    } catch (RuntimeException e) {
                        System.err.println("[GAP] backfill failed (live data continues): " + e);
                    }
                }
            }
            // The trade is taped before the engine and listeners run, so a listener that throws
            // cannot lose it from the tape.
            recorder.record(symbol, trade.ticker, trade.price, trade.size, trade.isBuy);
            // Math.max keeps the cursor from moving backwards when an older trade arrives out of
            // order.
            this.lastTradeTs = Math.max(this.lastTradeTs, trade.ticker);
            lastPrice = trade.price;
            lastTradeAtMs = System.currentTimeMillis();
            Consumer<TradeEvt> tradeListener = onTrade;
            if (tradeListener != null) {
                tradeListener.accept(trade);
            }
            // The engine returns a framed update, possibly empty, which route() forwards only when
            // it holds bytes.
            route(engine.onTrade(trade.price, trade.size, trade.isBuy, trade.ticker));
            // Trade-tape fan-out of big trades
            if (trade.size >= bigTradeMin && onBigTrade != null) {
                // Example: a sell of 5 at price P becomes [T, P, -5]. Epoch milliseconds fit
                // exactly in a double.
                onBigTrade.accept(new double[]{ trade.ticker, trade.price,
                    trade.isBuy ? trade.size : -trade.size });
            }
        }
    }

    // topic: tickers.<this> - carries openInterest for the engine.
    private void handleTickers(String message) {
        // suspended is volatile and may flip between the check in onText and here, so it is read
        // again.
        if (suspended) return;
        // The value must be a quoted string. A bare number or a missing key gives null.
        Double oi = PublicTradeJson.stringNumber(message, "\"openInterest\"");
        if (oi == null || oi <= 0) return;   // frames without the field are skipped
        try {
            // The engine is stamped with local wall-clock time, not an exchange timestamp.
            engine.onOpenInterest(oi, System.currentTimeMillis());
        } catch (RuntimeException e) {
            System.err.println("[bybit] oi apply failed: " + e);
        }
    }

    /** Frontend fan-out of non-empty engine output. */
    private void route(byte[] framed) {
        // Empty engine output is common when a trade changes nothing visible, so only real frames
        // reach directSend.
        if (framed == null || framed.length == 0) return;
        directSend.accept(framed);
    }

    /**
     * Tapes a trade under the active pair symbol through the singleton, bypassing any feed's
     * sanity gate, cut-off and cursor.
     */
    static void recordTapeTrade(TradeEvt trade) {
        TickRecorder.INSTANCE.record(JcefShellMain.activePairSymbol(), trade.ticker, trade.price, trade.size,
            trade.isBuy);
    }

    /**
     * True from the moment a reconnect is queued until its delayed task starts running.
     */
    private final AtomicBoolean reconnectPending = new AtomicBoolean(false);

    /** Schedules one reconnect (at most one pending at a time) after the backoff delay. */
    private void scheduleReconnect() {
        if (closed.get()) return;
        // The compare-and-set lets only one of several racing failure paths (watchdog, onClose,
        // onError, connect failure) queue a reconnect.
        if (!reconnectPending.compareAndSet(false, true)) return;
        int attempt = reconnectAttempt.incrementAndGet();
        // The attempt count after incrementing picks the delay: the first failure waits 2 s, the
        // fifth 10 s.
        long delayMs = backoffMs(attempt);
        System.out.println("[WS] " + new Date() + " reconnecting in " + delayMs / 1000 + "s (attempt "
            + attempt + ")");
        scheduler.schedule(() -> {
            reconnectPending.set(false);
            // If a socket opened in the meantime, the reconnect is skipped rather than opening a
            // second one.
            if (!closed.get() && webSocket == null) {
                start();
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Attempts 1 and 2 give 2000 ms, 3 and 4 give 5000 ms, 5 and 6 give 10000 ms, and 7 or more
     * give 30000 ms. Attempt 20 uses index min(20,7)-1 = 6. Zero or negative values also use the
     * first slot.
     */
    private static long backoffMs(int attempt) {
        if (attempt <= 0) return BACKOFF_MS[0];
        return BACKOFF_MS[Math.min(attempt, BACKOFF_MS.length) - 1];
    }

    /** The endpoint, or an unreachable one while a simulated outage is active. */
    private String connectUrl() {
        // The outage window is [simDropAtMs, simDropAtMs + DROP_FAIL_MS). Example: drop at 100000
        // with a 20000 ms window sends connects made before 120000 to the failing endpoint;
        // connects from then on go back to WS_URL.
        if (simDropAtMs > 0 && DROP_FAIL_MS > 0 && System.currentTimeMillis() < simDropAtMs + DROP_FAIL_MS
            && System.currentTimeMillis() >= simDropAtMs) {
            return "wss://127.0.0.1:9/ws-sim-down";
        }
        return WS_URL;
    }

    /**
     * Mirrors the watchdog's forced reconnect, but also resets the attempt counter and pending
     * flag so the rehearsal starts from the first backoff slot.
     */
    private void simulateDrop() {
        if (closed.get()) return;
        WebSocket socket = webSocket;
        System.out.println("[WS-SIM] " + new Date() + " simulated drop \u2014 aborting "
            + (socket != null ? "live socket" : "(no socket)"));
        webSocket = null;
        setState("RECONNECTING");
        if (socket != null) {
            try {
                socket.abort();
            } catch (RuntimeException e) {
                // already dead
            }
        }
        reconnectAttempt.set(0);
        // Clearing the flag lets the call below queue a new reconnect even if one is already
        // waiting. Whichever runs second finds the socket restored and skips.
        reconnectPending.set(false);
        scheduleReconnect();
    }

    /** Minimal parser for Bybit publicTrade messages: `data` is a JSON array of
     *  flat trade objects {T:<ms epoch>,p:"price",v:"size",S:"Buy"|"Sell",...}. */
    static final class PublicTradeJson {
        /**
         * Always returns a list, never null. Frames without a data array give an empty list, which
         * handleMessage simply iterates over.
         */
        static List<TradeEvt> parse(String message) {
            List<TradeEvt> trades = new ArrayList<>();
            int markerIndex = message.indexOf("\"data\"");
            if (markerIndex < 0) return trades;                   // ack/pong or unknown topic
            int arrayStart = message.indexOf('[', markerIndex);
            if (arrayStart < 0) return trades;                    // "data" not an array
            // Depth walk: every object directly inside the array (depth 1) is one trade.
            int depth = 0, objectStart = -1;
            // Scanning starts on the '[' itself, so the array is depth 1. In [{..},{..}] each '{'
            // seen at depth 1 marks a trade start, and the matching '}' returning to depth 1 emits
            // it. Nested objects inside a trade reach depth 3 without emitting, and the closing
            // ']' at depth 0 stops the scan.
            for (int i = arrayStart; i < message.length(); i++) {
                char c = message.charAt(i);
                if (c == '{')      { if (depth == 1) objectStart = i; depth++; }
                else if (c == '}') { if (--depth == 1 && objectStart >= 0) { TradeEvt t = parseObject(message.substring(objectStart, i + 1)); if (t != null) trades.add(t); objectStart = -1; } }
                else if (c == '[') depth++;
                else if (c == ']') { if (--depth == 0) break; }
            }
            return trades;
        }

        private static TradeEvt parseObject(String object) {
            // Price and size are read as quoted strings; the timestamp is read as a bare number.
            Double price = stringNumber(object, "\"p\"");
            Double size  = stringNumber(object, "\"v\"");
            String side  = stringValue(object, "\"S\"");
            Long ts      = longValue(object, "\"T\"");   // epoch ms
            if (price == null || size == null || side == null || ts == null) return null;  // malformed: skip, never throw
            TradeEvt t = new TradeEvt();
            t.ticker = ts;
            t.price = price;
            t.size = size;
            // Any side other than "Buy", in any letter case, is recorded as a sell.
            t.isBuy = "Buy".equalsIgnoreCase(side);
            // A live trade carries no open interest or liquidation flag and counts as a single
            // trade.
            t.oi = 0;
            t.isRekt = false;
            t.tradeCount = 1;
            return t;
        }

        /**
         * Returns null when the key is missing or the text is not a number, so the caller only
         * needs one null check.
         */
        private static Double stringNumber(String s, String key) {
            String value = stringValue(s, key);
            if (value == null) return null;
            try { return Double.parseDouble(value); } catch (NumberFormatException e) { return null; }
        }

        /**
         * Finds the first occurrence of the key, then the next colon, then the next quoted string.
         * Example: "p":"42.5" yields 42.5. It relies on the value being quoted.
         */
        private static String stringValue(String s, String key) {
            int keyIndex = s.indexOf(key);
            if (keyIndex < 0) return null;
            int colon = s.indexOf(':', keyIndex + key.length());
            if (colon < 0) return null;
            int open = s.indexOf('"', colon + 1);
            if (open < 0) return null;
            int close = s.indexOf('"', open + 1);
            if (close < 0) return null;
            return s.substring(open + 1, close);
        }

        /**
         * Accepts only digits and minus signs directly after the colon. "T":12345, gives 12345,
         * while a space after the colon leaves end at colon+1 and gives null.
         */
        private static Long longValue(String s, String key) {
            int keyIndex = s.indexOf(key);
            if (keyIndex < 0) return null;
            int colon = s.indexOf(':', keyIndex + key.length());
            if (colon < 0) return null;
            int end = colon + 1;   // digits and minus signs right after the colon
            while (end < s.length() && (Character.isDigit(s.charAt(end)) || s.charAt(end) == '-')) {
                end++;
            }
            if (end == colon + 1) return null;
            // Text such as "1-2", or a value too large for a long, throws NumberFormatException
            // and becomes null rather than an error.
            try { return Long.parseLong(s.substring(colon + 1, end)); } catch (NumberFormatException e) { return null; }
        }
    }

    /**
     * Persistent tape recorder.
     *
     * One file per symbol and UTC day at {@code <root>/<SYMBOL>/yyyy-MM-dd.bin}
     * (quotes in {@code yyyy-MM-dd.quotes.bin}), opened lazily per seen symbol;
     * the file day is chosen at write time.
     * Trade record = 21 bytes LITTLE-ENDIAN: off0 i64 ts ms, off8 i64 price*1e8,
     * off16 i32 size*100, off20 u8 side (0 = buy, 1 = sell).
     * Quote record = 33 bytes: i64 ts, i64 bid*1e8, i32 bidSize*100, i64 ask*1e8,
     * i32 askSize*100, u8 0.
     * Only the process holding the lock file in the tape root records.
     * IO errors are logged and never propagate. Every 60s a status line is logged.
     * The BTCUSD trade file is uploaded to the backup host every 5 minutes and
     * after each day roll. The shutdown hook flushes buffers, closes files and
     * releases the lock.
     */
    static final class TickRecorder {
        /**
         * Eager singleton shared by every feed and by recordTapeTrade, so all symbols share one
         * writer thread and one lock file.
         */
        static final TickRecorder INSTANCE = new TickRecorder();

        // A private data dir keeps the tape local: no uploads.
        private static final boolean DEV_PRIVATE_TAPE =
            System.getProperty("11charts.dataDir") != null;
        /**
         * Resolved once when the class initialises; every symbol directory is created under it.
         */
        private static final Path TAPE_ROOT = JcefShellMain.localTapeRoot();

        // Only one running instance may append to the tape files; the others do not record.
        private FileChannel lockChannel;
        /**
         * Non-null only while this process holds the OS file lock and is therefore the one
         * recording.
         */
        private FileLock tapeLock;

        /**
         * tryLock returns null when another process holds the lock. In that case, or on any error,
         * the writer thread exits and enabled stays false, so record() calls become no-ops.
         */
        private boolean acquireTapeLock() {
            try {
                Files.createDirectories(TAPE_ROOT);
                lockChannel = FileChannel.open(TAPE_ROOT.resolve(".recorder.lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                tapeLock = lockChannel.tryLock();
                if (tapeLock != null) return true;
                System.out.println("[recorder] the tape is owned by another running instance - recording OFF in this one");
                lockChannel.close();
                lockChannel = null;
                return false;
            } catch (IOException | RuntimeException e) {
                System.err.println("[recorder] tape lock unavailable - recording OFF in this one: " + e);
                lockChannel = null;
                tapeLock = null;
                return false;
            }
        }

        /**
         * Releases the lock before closing its channel. Each step swallows IO errors so shutdown
         * always completes.
         */
        private void releaseTapeLock() {
            try { if (tapeLock != null) tapeLock.release(); } catch (IOException ignored) { }
            tapeLock = null;
            try { if (lockChannel != null) lockChannel.close(); } catch (IOException ignored) { }
            lockChannel = null;
        }
        private static final String VPS_HOST = "backup-vps.example";
        /**
         * Remote directory for uploaded trade files. The remote name is the UTC day plus .bin,
         * whatever the local path.
         */
        private static final String VPS_DIR = "/opt/recorder/data/tape/bybit/BTCUSD";
        /**
         * 8 (ts) + 8 (price) + 4 (size) + 1 (side) = 21 bytes per trade.
         */
        private static final int REC_BYTES = 21;
        /**
         * 8 + 8 + 4 + 8 + 4 + 1 = 33 bytes per quote.
         */
        private static final int QUOTE_BYTES = 33;
        /**
         * Gives a 21000-byte trade buffer and a 33000-byte quote buffer per symbol.
         */
        private static final int CHUNK_RECS = 1000;          // records per buffer
        private static final long FLUSH_IDLE_MS = 5_000;    // active-buffer age flush
        private static final long LOG_MS = 60_000;
        private static final long UPLOAD_MS = 300_000;        // 5-minute backup cadence
        private static final long FIRST_UPLOAD_MS = 30_000;   // first upload after recording started
        /**
         * Formats an Instant directly because the zone is fixed to UTC, so the file day never
         * depends on the machine's time zone.
         */
        private static final DateTimeFormatter DAY_FMT = DateTimeFormatter.ofPattern("uuuu-MM-dd").withZone(ZoneOffset.UTC);

        private static final ZoneOffset TAPE_ZONE = ZoneOffset.UTC;

        /**
         * An exact-length copy of a filled buffer, handed from producers to the writer so the live
         * buffer can be reused at once.
         */
        private static final class Chunk {
            final String symbol;
            final boolean quote;
            final byte[] bytes;
            Chunk(String symbol, boolean quote, byte[] bytes) {
                this.symbol = symbol;
                this.quote = quote;
                this.bytes = bytes;
            }
        }

        /**
         * len is bytes used and count is records held. Both go back to zero after every handoff.
         */
        private static final class ChunkBuf { byte[] data; int len; int count; }
        /**
         * Producers only take lock and the writer never holds both locks together, so disk writes
         * and uploads never block record().
         */
        private final Object lock = new Object();       // producer <-> writer handshake
        private final Object ioLock = new Object();     // channels and counters (writer mutex)
        private final ArrayDeque<Chunk> full = new ArrayDeque<>();
        private final Map<String, ChunkBuf> active = new HashMap<>(); // "T:SYM" | "Q:SYM"
        /**
         * started is guarded by this object's monitor (synchronized start); closed is guarded by
         * lock.
         */
        private boolean started, closed;
        /**
         * Volatile so record() can bail out cheaply before taking the lock. It is re-checked under
         * the lock.
         */
        private volatile boolean enabled;

        /** Open append channel for one symbol on one UTC day. */
        private static final class Target {
            /**
             * records and bytes include whatever the file already held when it was opened, so the
             * counts span the whole day's file.
             */
            FileChannel channel; Path path; String day; final int recBytes; long records, bytes;
            Target(int recBytes) { this.recBytes = recBytes; }
        }
        /**
         * Keyed like active ("T:SYM" or "Q:SYM") and only touched under ioLock.
         */
        private final Map<String, Target> targets = new HashMap<>();
        /**
         * Used only by the writer thread in run(), so they need no lock.
         */
        private long lastFlushMs, lastUploadMs, lastLogMs;
        private TickRecorder() { }

        /** Producer side: pack one trade into the symbol's buffer; on full, hand the
         *  buffer contents to the writer and continue. No-op while recording is disabled. */
        void record(String symbol, long ticker, double price, double size, boolean isBuy) {
            if (!enabled || symbol == null || symbol.isBlank()) return;
            ByteBuffer p;
            synchronized (lock) {
                if (closed || !enabled) return;
                // A symbol's buffer is allocated on its first record and kept for the life of the
                // process.
                ChunkBuf buf = active.computeIfAbsent("T:" + symbol, k -> newChunkBuf(REC_BYTES));
                // Example: after 1000 trades len is 21000. The 1001st finds 21000 + 21 > 21000,
                // hands off the first 1000 and starts again at offset 0.
                if (buf.len + REC_BYTES > buf.data.length) {
                    // Copies just the used bytes, so the queued chunk is independent of the buffer
                    // that is about to be reused.
                    full.add(new Chunk(symbol, false, Arrays.copyOf(buf.data, buf.len)));
                    buf.len = 0;
                    buf.count = 0;
                    // Wakes the writer right away instead of waiting for its 250 ms poll.
                    lock.notifyAll();
                }
                // The slot is reserved by advancing len. The view's position starts at that offset,
                // so the puts below fill exactly those 21 bytes, still under the lock, before a
                // handoff or flush can copy the buffer.
                p = ByteBuffer.wrap(buf.data, buf.len, REC_BYTES).order(ByteOrder.LITTLE_ENDIAN);
                buf.len += REC_BYTES;
                buf.count++;
                // Example: price 42000.5 is stored as 4200050000000, size 1.234 as 123 (hundredths,
                // rounded), and a sell as byte 1.
                p.putLong(ticker)
                    .putLong(Math.round(price * 1e8))
                    .putInt((int) Math.round(size * 100))
                    .put(isBuy ? (byte) 0 : (byte) 1);
            }
        }

        /** Producer side for the 33-byte quote stream (best bid/ask snapshot), per symbol.
         *  Ignored when bid or ask is not positive. */
        void recordQuote(String symbol, long ticker, double bid, double bidSize, double ask, double askSize) {
            // A quote is taken only when both sides are positive; sizes are not checked.
            if (!enabled || symbol == null || symbol.isBlank() || bid <= 0 || ask <= 0) return;
            ByteBuffer p;
            synchronized (lock) {
                if (closed || !enabled) return;
                ChunkBuf buf = active.computeIfAbsent("Q:" + symbol, k -> newChunkBuf(QUOTE_BYTES));
                if (buf.len + QUOTE_BYTES > buf.data.length) {
                    full.add(new Chunk(symbol, true, Arrays.copyOf(buf.data, buf.len)));
                    buf.len = 0;
                    buf.count = 0;
                    lock.notifyAll();
                }
                p = ByteBuffer.wrap(buf.data, buf.len, QUOTE_BYTES).order(ByteOrder.LITTLE_ENDIAN);
                buf.len += QUOTE_BYTES;
                buf.count++;
                // Written in the same order as the layout: ts, bid, bidSize, ask, askSize, then a
                // zero byte as the last field.
                p.putLong(ticker)
                    .putLong(Math.round(bid * 1e8))
                    .putInt((int) Math.round(bidSize * 100))
                    .putLong(Math.round(ask * 1e8))
                    .putInt((int) Math.round(askSize * 100))
                    .put((byte) 0);
            }
        }

        /** One buffer per (type, symbol), allocated on first use. */
        private static ChunkBuf newChunkBuf(int recBytes) {
            // The buffer holds exactly CHUNK_RECS records of the given width.
            ChunkBuf cb = new ChunkBuf();
            cb.data = new byte[CHUNK_RECS * recBytes];
            return cb;
        }

        /** Starts the daemon writer thread once and registers the shutdown hook. */
        synchronized void start() {
            // Runs once per process no matter how many feeds or reconnects call it.
            if (started) return;
            started = true;
            Thread t = new Thread(this::run, "BybitTapeRecorder");
            t.setDaemon(true);
            t.start();
            // The hook runs close(), which writes all buffered data. The daemon writer alone would
            // be killed at exit with data still queued.
            Runtime.getRuntime().addShutdownHook(
                new Thread(this::close, "BybitTapeRecorder-close"));
        }

        /**
         * Writer loop: waits for work, takes queued chunks under lock, then writes, logs and
         * uploads with lock released.
         */
        private void run() {
            synchronized (ioLock) {
                // Symbol files are opened lazily when data arrives.
                if (!acquireTapeLock() || !openDayFiles()) return;
            }
            System.out.println("[recorder] taping " + targetsSummary());
            long now = System.currentTimeMillis();
            lastFlushMs = now;
            lastLogMs = now;
            // Setting the last upload to now minus 300000 plus 30000 makes the first upload due 30
            // s after recording starts, then every 5 minutes.
            lastUploadMs = now - UPLOAD_MS + FIRST_UPLOAD_MS;
            while (true) {
                List<Chunk> batch = null;
                boolean upload = false;
                boolean log = false;
                synchronized (lock) {
                    // The wait ends when a full chunk is queued, a partial buffer is 5 s old, or a
                    // log or upload deadline passes. Example: with only partial buffers and the
                    // last flush 2 s ago, it keeps sleeping.
                    now = System.currentTimeMillis();
                    // Wake on data, flush age, log or upload deadline.
                    while (!closed && full.isEmpty()
                        && (!hasPendingRecords() || now - lastFlushMs < FLUSH_IDLE_MS)
                        && now - lastLogMs < LOG_MS && now - lastUploadMs < UPLOAD_MS) {
                        try {
                            // The bounded wait rechecks the time deadlines even when no producer
                            // calls notify.
                            lock.wait(250);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            // An interrupt is treated like close: the loop exits and close()
                            // writes whatever is left.
                            closed = true;
                            break;
                        }
                        now = System.currentTimeMillis();
                    }
                    // Queued data is not written here; close() owns the final flush.
                    if (closed) break;

                    boolean flushDue = now - lastFlushMs >= FLUSH_IDLE_MS;
                    // Full chunks are taken at once. Partial buffers are moved only when the 5 s
                    // flush age has passed and at least one holds a record.
                    if (!full.isEmpty() || (flushDue && hasPendingRecords())) {
                        if (flushDue) flushActiveLocked();
                        batch = new ArrayList<>(full);
                        full.clear();
                        lastFlushMs = now;
                    }
                    upload = now - lastUploadMs >= UPLOAD_MS;
                    log = now - lastLogMs >= LOG_MS;
                }
                // Disk IO happens outside lock, so producers keep buffering while the batch is
                // written.
                if (batch != null) writeBatch(batch);   // outside the producer lock
                if (log) { logStatus(); lastLogMs = System.currentTimeMillis(); }
                // Uploads run on this thread, so a slow ssh or scp (up to 60 + 120 s) delays the
                // next batch. Data keeps buffering in memory meanwhile.
                if (upload) { uploadCurrentDay(); lastUploadMs = System.currentTimeMillis(); }
            }
        }

        /**
         * Called only while holding lock, like the other accesses to active.
         */
        private boolean hasPendingRecords() {
            for (ChunkBuf cb : active.values()) if (cb.count > 0) return true;
            return false;
        }

        /** Called under lock: move the partial buffers of all symbols into the full queue. */
        private void flushActiveLocked() {
            // Strips the two-character "T:" or "Q:" prefix to recover the symbol and chunk type.
            for (Map.Entry<String, ChunkBuf> en : active.entrySet()) {
                ChunkBuf cb = en.getValue();
                if (cb.count > 0) {
                    boolean isQuote = en.getKey().startsWith("Q:");
                    String sym = en.getKey().substring(2);
                    full.add(new Chunk(sym, isQuote, Arrays.copyOf(cb.data, cb.len)));
                    cb.len = 0;
                    cb.count = 0;
                }
            }
        }

        /** Writer-side append. Any io error in a batch is logged and the
         *  batch dropped. Files closed by a day roll are uploaded afterwards. */
        private void writeBatch(List<Chunk> batch) {
            // Files closed by a day roll during this batch, collected so they can be uploaded
            // without holding ioLock.
            List<Object[]> rolled;
            synchronized (ioLock) {
                try {
                    // Select the day at write time, not chunk creation time.
                    String currentDay = DAY_FMT.format(Instant.now());
                    for (Chunk batchChunk : batch) {
                        Target target = targetFor(batchChunk, currentDay);
                        // Null when the file could not be opened; that chunk is skipped and the
                        // rest of the batch continues.
                        if (target == null) continue;
                        writeAll(target, batchChunk.bytes);
                    }
                } catch (IOException | RuntimeException e) {
                    // An IO error ends the loop, so the failing chunk and every later chunk in
                    // this batch are not written.
                    System.err.println("[recorder] write failed, batch dropped: " + e);
                }
                // Copied and cleared under ioLock, so each rolled file is uploaded exactly once,
                // outside the lock.
                rolled = new ArrayList<>(rolledToday);
                rolledToday.clear();
            }
            for (Object[] r : rolled) {
                Path rolledPath = (Path) r[0];
                String rolledFileName = rolledPath.getFileName().toString();
                // Only BTCUSD trade files are uploaded; quote files and other symbols stay local.
                if ("BTCUSD".equals(rolledPath.getParent().getFileName().toString())
                    && rolledFileName.endsWith(".bin")
                    && !rolledFileName.contains("quotes")) {
                    uploadFile(rolledPath, r[1] == null ? "" : (String) r[1]);
                }
            }
        }

        /**
         * Loops because one channel write may be partial. force(false) then pushes the chunk's
         * data to storage before the counts are updated.
         */
        private void writeAll(Target t, byte[] bytes) throws IOException {
            ByteBuffer bb = ByteBuffer.wrap(bytes);
            while (bb.hasRemaining()) {
                t.channel.write(bb);
            }
            // Example: a full trade chunk of 21000 bytes adds 1000 records.
            t.records += bytes.length / t.recBytes;
            t.bytes += bytes.length;
            t.channel.force(false);
        }

        /** The open channel for the chunk's type and symbol, rolling to a fresh file on day change. */
        private Target targetFor(Chunk chunk, String currentDay) {
            String key = (chunk.quote ? "Q:" : "T:") + chunk.symbol;
            Target target = targets.get(key);
            // On a day change the old file is queued for upload and closed, then a fresh file for
            // the current day opens below.
            if (target != null && !currentDay.equals(target.day)) {
                rolledToday.add(new Object[] { target.path, target.day });  // uploaded after this batch
                closeTarget(target);
                targets.remove(key);
                target = null;
            }
            if (target == null) {
                target = openTarget(chunk.symbol, chunk.quote, currentDay);
                if (target == null) return null;
                targets.put(key, target);
            }
            return target;
        }
        /**
         * Also filled by close(), where targetFor can roll a file; those entries are never
         * uploaded.
         */
        private final List<Object[]> rolledToday = new ArrayList<>(); // guarded by ioLock

        /** Open the symbol's file for the given UTC day in append mode. */
        private Target openTarget(String sym, boolean isQuote, String currentDay) {
            // Opens in append mode, so restarting on the same day continues the existing file. A
            // 2100-byte trade file resumes at 100 records.
            try {
                Path dir = TAPE_ROOT.resolve(sym);
                Files.createDirectories(dir);
                int recBytes = isQuote ? QUOTE_BYTES : REC_BYTES;
                Target t = new Target(recBytes);
                t.day = currentDay;
                t.path = dir.resolve(currentDay + (isQuote ? ".quotes.bin" : ".bin"));
                t.channel = FileChannel.open(t.path, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                long size = t.channel.size();
                t.records = size / recBytes;
                t.bytes = size;
                // A successful open sets enabled, and a failed one clears it for every producer
                // and symbol until a later open succeeds.
                enabled = true;
                return t;
            } catch (IOException | RuntimeException e) {
                System.err.println("[recorder] cannot open tape file for " + sym + ", recording disabled: " + e);
                enabled = false;
                return null;
            }
        }

        /** Creates the tape root only; symbol files are opened lazily. */
        private boolean openDayFiles() {
            // Only creates the root; per-symbol files are opened on their first chunk.
            try {
                Files.createDirectories(TAPE_ROOT);
                enabled = true;
                return true;
            } catch (IOException | RuntimeException e) {
                System.err.println("[recorder] cannot create tape root: " + e);
                enabled = false;
                return false;
            }
        }

        /**
         * At the time run() calls this no file is open yet, so the empty-map pattern line is what
         * usually gets logged.
         */
        private String targetsSummary() {
            synchronized (ioLock) {
                if (targets.isEmpty()) return TAPE_ROOT + "\\<SYMBOL>\\yyyy-MM-dd[.quotes].bin (lazy per symbol)";
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, Target> en : targets.entrySet()) {
                    if (sb.length() > 0) sb.append(", ");
                    sb.append(en.getKey()).append(" -> ").append(en.getValue().path);
                }
                return sb.toString();
            }
        }

        /**
         * Nulling the channel marks the target closed. close() uses that to count only files that
         * were still open.
         */
        private void closeTarget(Target t) {
                if (t.channel != null) {
                    try { t.channel.force(false); } catch (IOException ignored) { }
                    try { t.channel.close(); } catch (IOException ignored) { }
                    t.channel = null;
                }
        }

        /** 60s status line: trade records per symbol and total bytes of all open files. */
        private void logStatus() {
            // Counts trade records only, but bytes includes quote files too.
            long trades = 0, bytes = 0;
            String bySym = "";
            int symbolCount = 0;
            synchronized (ioLock) {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, Target> en : targets.entrySet()) {
                    Target t = en.getValue();
                    if (en.getKey().startsWith("T:")) { trades += t.records; symbolCount++; if (sb.length() > 0) sb.append(' '); sb.append(en.getKey().substring(2)).append(':').append(t.records); }
                    bytes += t.bytes;
                }
                bySym = sb.toString();
            }
            System.out.println("[recorder] " + trades + " trades today across " + symbolCount
                + " symbol(s) [" + bySym + "], "
                + String.format(Locale.ROOT, "%.2f", bytes / (1024.0 * 1024)) + " MB written");
        }

        // Upload the current BTCUSD trade file.
        private void uploadCurrentDay() {
            // Only the path and day are read under ioLock; the slow upload runs without it.
            Path dayPath;
            String day;
            synchronized (ioLock) {
                Target current = targets.get("T:BTCUSD");
                dayPath = current == null ? null : current.path;
                day = current == null ? null : current.day;
            }
            if (dayPath != null) {
                uploadFile(dayPath, day);
            }
        }

        /** Copy one day tape to the backup host via ssh/scp. */
        private void uploadFile(Path dayPath, String day) {
            // A private data dir turns every upload into a no-op.
            if (DEV_PRIVATE_TAPE) return;
            if (day == null || day.isEmpty()) return;
            try {
                // BatchMode makes ssh fail instead of prompting, and the remote directory is
                // created before each copy.
                runCmd(60, "ssh", "-o", "BatchMode=yes", VPS_HOST, "mkdir -p " + VPS_DIR);
                runCmd(120, "scp", "-o", "BatchMode=yes", "-o", "ConnectTimeout=15",
                    dayPath.toString(), VPS_HOST + ":" + VPS_DIR + "/" + day + ".bin");
                System.out.println("[recorder] upload ok: " + day + ".bin (" + Files.size(dayPath) + " bytes)");
            } catch (Exception e) {
                // Best-effort: the next upload tick retries.
                System.err.println("[recorder] upload failed, will retry next batch: " + String.valueOf(e.getMessage()).trim());
            }
        }

        /** Run one command, capture up to ~1000 chars of its output, and fail on timeout or a non-zero exit. */
        private static void runCmd(int timeoutSec, String... cmd) throws Exception {
            // stderr is merged into stdout, so draining one stream captures both and keeps the
            // child from blocking on a full pipe. It is drained on its own thread, so a command that
            // stalls with its output open cannot hold the writer past the timeout.
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            StringBuffer out = new StringBuffer();
            Thread drain = new Thread(() -> {
                byte[] chunk = new byte[1024];
                try (InputStream in = p.getInputStream()) {
                    int n;
                    // Reads until the process closes its output. Only the first ~1000 characters
                    // are kept for the error message; the rest is read and discarded.
                    while ((n = in.read(chunk)) >= 0) {
                        if (out.length() < 1000) out.append(new String(chunk, 0, n, StandardCharsets.UTF_8));
                    }
                } catch (IOException e) {
                    // the output of a killed command just ends
                }
            }, "BybitTapeRecorder-upload-output");
            drain.setDaemon(true);
            drain.start();
            // On timeout the process is killed and waited for before the exception, so no child is
            // left running.
            if (!p.waitFor(timeoutSec, TimeUnit.SECONDS)) {
                p.destroyForcibly().waitFor();
                throw new IOException("timeout: " + String.join(" ", cmd));
            }
            // The output ends with the command, unless something it left running keeps it open.
            drain.join(TimeUnit.SECONDS.toMillis(timeoutSec));
            if (p.exitValue() != 0) throw new IOException("exit " + p.exitValue() + " " + out.toString().trim());
        }

        /** Shutdown hook: flush every partial buffer, close every file, final log line. */
        private void close() {
            List<Chunk> batch;
            synchronized (lock) {
                // Runs once: later calls, or a writer that sees closed, do nothing more.
                if (closed) return;
                closed = true;
                // Wakes a waiting writer so it sees closed and leaves its loop, leaving the final
                // write to this method.
                lock.notifyAll();
                flushActiveLocked();
                batch = new ArrayList<>(full);
                full.clear();
            }
            synchronized (ioLock) {
                try {
                    for (Chunk c : batch) {
                        // The day is taken at write time, so a flush just after midnight lands in
                        // the new day's file.
                        Target t = targetFor(c, DAY_FMT.format(Instant.now()));
                        if (t != null) writeAll(t, c.bytes);
                    }
                } catch (IOException | RuntimeException e) {
                    System.err.println("[recorder] final flush failed: " + e);
                }
                long records = 0, bytes = 0;
                for (Target t : targets.values()) {
                    // Only targets with an open channel are counted, so files already closed by a
                    // roll are not added again.
                    if (t.channel != null) { records += t.records; bytes += t.bytes; }
                    closeTarget(t);
                }
                System.out.println("[recorder] closed: " + records + " trade records today, "
                    + bytes + " bytes written");
                // The lock is released last, after every file is flushed and closed, so another
                // instance can take over only a finished tape.
                releaseTapeLock();
            }
        }
    }
}
