package org.ng.exocharts.desktop.jcef;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.DoubleSupplier;

/**
 * The Paper Trading engine. A simulated account that shares the terminal's live price stream:
 * any side, Long or Short, a price, and a leverage; every position carries its own TP/SL.
 *
 * <p><b>Two modes</b> — {@code realistic} true or false (default false):
 * <ul>
 *   <li><b>Realistic</b> — order-book-aware: market orders fill level-by-level by walking the book;
 *       a max-slippage cap can fill partially and cancel the rest; limit orders resting through the
 *       market fill a depth-capped share of the visible liquidity; every position carries a
 *       liquidation price (isolated margin) with a near-liquidation warning and auto-liquidation.</li>
 *   <li><b>Easy</b> — instant mid/mark fills at a flat fee, no partials, no liquidation.</li>
 * </ul>
 *
 * <p><b>Concurrency:</b> a single internal {@link ReentrantReadWriteLock}. {@link #onTick}
 * write-locks once per mark, pushes events to a pre-sized reusable list, drains them to the
 * {@link EngineListener} after the lock is released, and builds notification strings only for
 * events that actually fired. PnL pushes are coalesced (~400 ms) by raising the dirty flag;
 * {@link #maybeSaveLocked} writes the store file.
 */
public final class PaperEngine {

    // ---------- tunables ----------

    static final double MMR = 0.005;                 // maintenance margin rate for the liquidation formula
    static final int LIMIT_DEPTH_TICKS = 4;          // visible book levels used for the maker-fill share

    /** Slippage caps (%) for triggered stop orders and TWAP suborders. */
    public static final double TRIGGER_CAP_PCT = 2.0;
    public static final double TWAP_CAP_PCT = 3.0;

    /** TWAP scheduler. */
    static final long TWAP_INTERVAL_MS = 30_000L;
    static final double TWAP_MIN_SUB_NOTIONAL = 10.0;       // min $ per suborder slot
    static final double TWAP_CATCHUP_MAX = 3.0;             // a suborder carries at most 3× the slot size (incl. carry-over)
    static final double WALK_MAX_EXTRAPOLATION = 0.05;
    static final long VOLUME_WINDOW_MS = 14L * 24 * 3600 * 1000;

    /**
     * Hyperliquid perp fee tiers by rolling 14d volume. Rows: {volume threshold, taker%, maker%};
     * a row's rates apply once the 14d volume reaches its threshold, below the first threshold the
     * base rates {@link #HL_T0_TAKER_PCT} / {@link #HL_T0_MAKER_PCT} apply. 0% maker = no rebate.
     */
    private static final double[][] HL_TIERS = {
            // threshold        taker%   maker%
            {  5_000_000,       0.0400, 0.0120 },   // T1
            { 25_000_000,       0.0350, 0.0080 },   // T2
            { 100_000_000,      0.0300, 0.0040 },   // T3
            { 500_000_000,      0.0280, 0.0000 },   // T4
            { 2_000_000_000,    0.0260, 0.0000 },   // T5
            { 7_000_000_000.0,  0.0240, 0.0000 },   // T6
    };
    static final double HL_T0_TAKER_PCT = 0.0450;   // base taker before any volume tier
    static final double HL_T0_MAKER_PCT = 0.0150;   // base maker before any volume tier
    static final double EASY_FEE_PCT = 0.0200;       // Easy-mode flat fee

    // ---------- state ----------

    public enum OrderType { MARKET, LIMIT, STOP, STOP_LIMIT }

    /** Weighted-walk estimate. */
    public static final class Walk {
        public double avgPrice;     // VWAP fill price (0 if nothing filled)
        public double worstPrice;
        public double midPrice;     // mid at estimate time (0 if unknown)
        public double filled;       // qty that would fill
        public double requested;
        public int levels;          // book levels consumed
        public boolean fromSnapshot; // true=real depth, false=extrapolated
        public double slipFromMid() {
            if (midPrice <= 0 || avgPrice <= 0) return 0;
            // Not side-adjusted: a sell filled below mid gives a negative value.
            return avgPrice - midPrice; // sign: + for buy (paid above mid), - for sell
        }
        public double slipPct() {
            if (midPrice <= 0 || avgPrice <= 0) return 0;
            // Example: mid 100 with avg 100.5 gives 0.5%, whatever the side.
            return Math.abs(avgPrice - midPrice) / midPrice * 100.0;
        }
    }

    /** A TWAP or Scale order group. */
    public static final class Group {
        public long id;
        public String symbol = "", kind = "TWAP", status = "Running";
        public boolean isBuy = true, reduceOnly;
        public double totalQty, filledQty, avgFill, qtyPerSub, pendingQty;
        public double lowPx, highPx;
        public double takeProfit, stopLoss;
        public double maxSlipPct = TWAP_CAP_PCT;
        public long intervalMs = TWAP_INTERVAL_MS, startedMs, nextFireMs, endedMs;
        public int leverage = 1, levels, levelsDone, suborders, subordersDone;

        public String progressText() {
            // Any kind other than "TWAP" is reported in Scale form.
            return "TWAP".equals(kind)
                    ? "TWAP " + subordersDone + "/" + suborders
                    : "Scale " + levelsDone + "/" + levels;
        }
    }

    public static final class Order {
        public long id;
        public String symbol = "";
        public OrderType type = OrderType.LIMIT;
        public boolean isBuy = true;
        public double price;                  // limit / stop-limit price
        public double triggerPrice;           // stop / stop-limit trigger
        public double qty;
        public int leverage = 1;
        public double takeProfit;             // 0 = none, else applied on fill
        public double stopLoss;
        public boolean reduceOnly;
        public boolean postOnly;
        public String tif = "GTC";            // GTC | IOC
        public double maxSlipPct;             // 0 = default cap for triggered orders
        public long groupId;                  // 0 = standalone
        public String groupLabel = "";        // "TWAP" / "Scale" — set on spawned suborders/levels
        public double filledQty;
        public long createdMs;
        public String status = "New";         // New | Triggered | Filled | Partial | Cancelled
        public double filledPrice;
        public long filledMs;
        public int tpMode = Position.TPSL_MARKET;
        public int slMode = Position.TPSL_MARKET;
        public double slLimit;
    }

    public static final class Position {
        public String symbol = "";
        public boolean isBuy = true;
        public double size, entryPrice;
        public int leverage = 1;
        public double takeProfit, stopLoss;       // 0 = none
        /** TP/SL firing modes: MARKET closes the position at the trigger price; LIMIT places a
         *  reduce-only limit at the trigger; STOP_LIMIT (SL only) places it at {@link #slLimit}. */
        public static final int TPSL_MARKET     = 0;
        public static final int TPSL_LIMIT      = 1;
        public static final int TPSL_STOP_LIMIT = 2;
        public int tpMode = TPSL_MARKET;
        public int slMode = TPSL_MARKET;
        /** Limit price of the reduce-only order spawned in {@link #TPSL_STOP_LIMIT} mode;
         *  {@code stopLoss} stays the trigger. 0 = rest at the stop price itself. */
        public double slLimit = 0;
        /** Set after a LIMIT-mode TP spawned its reduce-only order — prevents re-firing every tick
         *  until the TP is reconfigured via setTpSlEx, which clears this flag. */
        public boolean tpFired = false;
        /** Same gate for the SL LIMIT / STOP_LIMIT-mode order. */
        public boolean slFired = false;
        public double trailingStopPct;            // 0 = none
        public double trailingStopAmt;            // 0 = none — alternative trailing in $;
                                                  //  when both are set, the tighter (smaller distance) wins
        public boolean slFromTrailing;            // the current stopLoss is a trailing value, not user-set
        public double markPrice;
        public double uPnl;
        public long openedMs, lastFillMs;
        public double feesPaid;
        /** Realized PnL booked on this position. */
        public double realizedOnPos;
        /** {@code true} once the near-liquidation warning fired — re-armed when the mark moves back out. */
        public boolean liqWarned;
    }

    public static final class ClosedTrade {
        public String symbol = "";
        public boolean isBuy = true;          // true=Long leg, false=Short leg
        public double size, entry, exit, pnl, fees;
        public boolean maker;
        public double feeRatePct;             // the exact rate this leg paid
        public long openedMs, closedMs;
        public String reason = "Manual";      // Manual | Reduce | TP | SL | Trailing | Liquidation
    }

    public static final class State {
        public boolean realistic;
        public boolean hlFees = true;                 // true = HL tier-table fees by 14d volume
        public double startingBalance = 10000.0;
        // Manual fee override — used when hlFees == false (taker/maker %).
        public double takerFeePct = 0.055;
        public double makerFeePct = 0.020;
        public double slippageMult = 1.0;
        public int maxLeverage = 125;
        public double balance = 10000.0;
        public double startingBalanceAtReset = 10000.0;
        public double feesTotal, realizedTotal;
        public long nextId = 1, nextGroupId = 1;
        public Map<String, Position> positions = new LinkedHashMap<>();
        public List<Order> openOrders = new ArrayList<>();
        public List<Order> orderLog = new ArrayList<>();
        public List<ClosedTrade> history = new ArrayList<>();
        public List<Group> groups = new ArrayList<>();
        /** 14d rolling fill ledger for tier selection: {timeMillis, notional} pairs. */
        public List<double[]> volumeLedger = new ArrayList<>();
    }

    /** UI callbacks for structural changes and human-readable notifications. */
    public interface Listener {
        void onPositionsChanged();

        void onOrdersChanged();

        void onHistoryChanged();

        void onNotify(String kind, String message);
    }

    /** Receives the queued engine events after the write lock is released. */
    @FunctionalInterface
    public interface EngineListener { void onEvent(EngineEvent evt); }

    /** Read-only live-book depth probe for the maker-fill model: visible qty near the order's
     *  price, capped at {@code ticks} levels. A negative return means "no probe wired" — the maker
     *  share then assumes twice the order's qty. */
    public interface DepthProbe {
        double depthNear(boolean isBuy, double price, int ticks, double tick);
    }

    /** Read-only weighted book walk for a market qty. Returns null when no book is available. */
    public interface BookWalk {
        Walk walk(boolean isBuy, double qty, double lastMark, double tick, double slippageMult, double maxWorstPrice);
    }

    // ---------- instance ----------

    private final ReentrantReadWriteLock rw = new ReentrantReadWriteLock();
    /**
     * The engine's own state is guarded by rw. This object is only handed out through lock().
     */
    private final Object lock = new Object(); // exposed to views via lock()
    private final State st = new State();
    /** Last mark per symbol, maintained by {@link #onTick}. */
    private final Map<String, Double> lastPrices = new LinkedHashMap<>();
    /** Per-symbol tick size (0.01 until set) — for rounding walk prices onto the grid. */
    private final Map<String, Double> tickSizes = new LinkedHashMap<>();
    /** Last full book per symbol. */
    private final Map<String, BookSnapshot> books = new LinkedHashMap<>();

    private Listener listener;
    private volatile EngineListener engineListener;
    private DoubleSupplier spreadSupplier;
    /**
     * By default no market data is wired. The depth probe's −1 makes resting limits fill in full,
     * and the null walk sends fills to the 2 bps fallback.
     */
    private DepthProbe depthProbe = (isBuy, price, ticks, tick) -> -1;
    private BookWalk bookWalk = (isBuy, qty, last, tick, slip, worst) -> null;

    /** Reusable event buffer drained after the write lock releases. */
    private final ArrayList<EngineEvent> pendingEvents = new ArrayList<>(8);

    private Path store;
    private long lastSaveMs;
    private boolean dirty;
    /** Throttle for coalesced PnL pushes from onTick. */
    private long lastPnlPushMs;
    private double lastBalancePushed = Double.NaN;
    /** Book snapshots older than this are stale → fallback model. */
    static final long BOOK_MAX_AGE_MS = 10_000L;
    private Thread schedulerThread;

    /**
     * Instances come from load, which also sets the store path and the starting balance.
     */
    private PaperEngine() {}

    public static PaperEngine load(Path store) {
        PaperEngine e = new PaperEngine();
        e.store = store;
        try {
            if (Files.exists(store)) {
                JsonObject o = JsonParser.parseString(Files.readString(store, StandardCharsets.UTF_8)).getAsJsonObject();
                e.gsonInto(o);
                System.out.println("[paper] account loaded: balance=" + fmt(e.st.balance)
                        + " positions=" + e.st.positions.size() + " openOrders=" + e.st.openOrders.size()
                        + " history=" + e.st.history.size() + " mode=" + (e.st.realistic ? "realistic" : "easy"));
            } else {
                // A new account starts with the default starting balance, and that is also the
                // baseline for resets.
                e.st.balance = e.st.startingBalance;
                e.st.startingBalanceAtReset = e.st.startingBalance;
                System.out.println("[paper] new account: " + fmt(e.st.balance) + " USD");
            }
        } catch (Throwable t) { // a bad store file must never break startup — start fresh
            System.err.println("[paper] load failed (" + t + ") — starting fresh, the file kept as .bad");
            // Nothing half-read stays but the starting balance, and the next save must not take
            // the unreadable file with it.
            double start = e.st.startingBalance;
            e = new PaperEngine(); e.store = store; e.st.startingBalance = start;
            try { Files.copy(store, store.resolveSibling(store.getFileName() + ".bad"), StandardCopyOption.REPLACE_EXISTING); }
            catch (IOException io) { System.err.println("[paper] unreadable file not kept: " + io); }
            e.st.balance = e.st.startingBalance;
            e.st.startingBalanceAtReset = e.st.startingBalance;
        }
        return e;
    }

    public void setListener(Listener listener) { this.listener = listener; }
    public void setEngineListener(EngineListener l) { this.engineListener = l; }
    /** Wire the market-data sources used by the realistic fill model. */
    public void setMarketData(DoubleSupplier spreadSupplier, DepthProbe depthProbe, BookWalk bookWalk) {
        this.spreadSupplier = spreadSupplier;
        this.depthProbe = depthProbe;
        this.bookWalk = bookWalk;
    }

    // ---------- fee tier ----------

    /** Tier index for a 14d volume: 0 = base, 1..6 = the table rows (T1..T6). */
    static int tierFor(double vol14d) {
        // The first row whose threshold is still above the volume decides the index. Example: 30M
        // passes 5M and 25M and stops at 100M, giving index 2, which is T2. Exactly 25M also gives
        // 2, since a threshold counts once it is reached.
        for (int i = 0; i < HL_TIERS.length; i++) if (vol14d < HL_TIERS[i][0]) return i;
        return HL_TIERS.length; // top tier
    }

    /** {taker%, maker%} for a tier index — tier 0 is the base before any volume tier. */
    static double[] tierRates(int tier) {
        if (tier == 0) return new double[]{HL_T0_TAKER_PCT, HL_T0_MAKER_PCT};
        // Index 0 is the base tier, so table row tier − 1 holds the rates. Example: tier 2 gives
        // 0.035% taker and 0.008% maker.
        return new double[]{HL_TIERS[tier - 1][1], HL_TIERS[tier - 1][2]};
    }

    /** The rate a fill will pay right now. Easy mode pays a flat 0.02% for maker and taker. */
    double feeRate(boolean maker) {
        if (!st.realistic) return EASY_FEE_PCT;
        if (!st.hlFees) return maker ? st.makerFeePct : st.takerFeePct;
        double[] r = tierRates(tierFor(volume14d()));
        return maker ? r[1] : r[0];
    }

    /** Record a completed fill's notional for the 14d rolling tier window. */
    void recordVolume(double notional) {
        if (notional > 0) {
            st.volumeLedger.add(new double[]{System.currentTimeMillis(), notional});
            // Opportunistic bound — the scheduler prunes too.
            if (st.volumeLedger.size() > 4096) pruneVolumeLedger(System.currentTimeMillis());
        }
    }

    /** Drop entries older than the 14d window ({@link #VOLUME_WINDOW_MS}). Synchronized with
     *  {@link #volume14d}, as readers under the shared read lock prune too. */
    synchronized void pruneVolumeLedger(long now) {
        if (st.volumeLedger.isEmpty()) return;
        long cutoff = now - VOLUME_WINDOW_MS;
        // Entries exactly at the cutoff are kept. The window is 14 × 24 × 3600 × 1000 =
        // 1,209,600,000 ms.
        st.volumeLedger.removeIf(v -> v[0] < cutoff);
    }

    /** Sum of the ledger's notional. */
    public synchronized double volume14d() {
        double sum = 0;
        for (double[] v : st.volumeLedger) sum += v[1];
        return sum;
    }

    /**
     * Everything the fee grid needs in one read-locked snapshot:
     * {@code [takerPct, makerPct, tier(-1 when manual), volume14d, nextTierAt(0 when top/manual)]}.
     */
    public double[] feeInfo() {
        rw.readLock().lock();
        try {
            pruneVolumeLedger(System.currentTimeMillis());
            double vol = volume14d();
            int tier = st.hlFees ? tierFor(vol) : -1;
            double[] rates = st.hlFees ? tierRates(tier) : new double[]{st.takerFeePct, st.makerFeePct};
            // For tier k, the next threshold is row k. Example: tier 0 gives 5M next. At the top
            // tier, 6, there is no next row, so 0 is returned.
            double nextAt = st.hlFees && tier < HL_TIERS.length ? HL_TIERS[tier][0] : 0;
            return new double[]{rates[0], rates[1], tier, vol, nextAt};
        } finally { rw.readLock().unlock(); }
    }

    // ---------- read accessors ----------

    public State state() { return st; }
    public Object lock() { return lock; }

    public double balance() { rw.readLock().lock(); try { return st.balance; } finally { rw.readLock().unlock(); } }

    public double totalUpnl() {
        rw.readLock().lock();
        try { double s = 0; for (Position p : st.positions.values()) s += p.uPnl; return s; }
        finally { rw.readLock().unlock(); }
    }

    public double equity() {
        rw.readLock().lock();
        try { double s = st.balance; for (Position p : st.positions.values()) s += p.uPnl; return s; }
        finally { rw.readLock().unlock(); }
    }

    public double marginUsed() {
        rw.readLock().lock();
        try { double s = 0; for (Position p : st.positions.values()) s += (p.entryPrice * p.size) / Math.max(1, p.leverage); return s; }
        finally { rw.readLock().unlock(); }
    }

    public double available() {
        rw.readLock().lock();
        try { return Math.max(0, equity() - marginUsed()); }
        finally { rw.readLock().unlock(); }
    }

    /** Last known mark for a symbol, 0 if no tick yet. Maintained by {@link #onTick} under the write lock. */
    public double lastPrice(String symbol) {
        rw.readLock().lock();
        try { Double p = lastPrices.get(symbol); return p == null ? 0 : p; }
        finally { rw.readLock().unlock(); }
    }

    public List<Position> positionsSnapshot() { rw.readLock().lock(); try { return new ArrayList<>(st.positions.values()); } finally { rw.readLock().unlock(); } }
    public List<Order> openOrdersSnapshot() { rw.readLock().lock(); try { return new ArrayList<>(st.openOrders); } finally { rw.readLock().unlock(); } }
    public List<Order> orderLogSnapshot() { rw.readLock().lock(); try { return new ArrayList<>(st.orderLog); } finally { rw.readLock().unlock(); } }
    public List<ClosedTrade> historySnapshot() { rw.readLock().lock(); try { return new ArrayList<>(st.history); } finally { rw.readLock().unlock(); } }
    public Position position(String symbol) { rw.readLock().lock(); try { return st.positions.get(symbol); } finally { rw.readLock().unlock(); } }
    public Order openOrder(long id) {
        rw.readLock().lock();
        try { for (Order o : st.openOrders) if (o.id == id) return o; return null; }
        finally { rw.readLock().unlock(); }
    }
    public List<Group> groupsSnapshot() { rw.readLock().lock(); try { return new ArrayList<>(st.groups); } finally { rw.readLock().unlock(); } }
    public Group group(long id) {
        rw.readLock().lock();
        try { for (Group g : st.groups) if (g.id == id) return g; return null; }
        finally { rw.readLock().unlock(); }
    }

    // ---------- read-only estimates ----------

    /**
     * Side-true market walk for a hypothetical fill through the injected {@link BookWalk} — a
     * read-only estimate. Returns null when there is no mark yet for the symbol or nothing would fill.
     */
    public Walk estimateFill(String symbol, boolean isBuy, double qty) {
        if (symbol == null || symbol.isBlank() || qty <= 0) return null;
        rw.readLock().lock();
        // lastPrice and tickSize take the read lock again. ReentrantReadWriteLock lets a thread
        // that already holds the read lock, or the write lock, acquire the read lock, so these
        // nested calls from locked methods do not block.
        try {
            double last = lastPrice(symbol);
            if (last <= 0) return null;
            Walk w = bookWalk.walk(isBuy, qty, last, tickSize(symbol), st.slippageMult, 0);
            return w != null && w.filled > 0 ? w : null;
        } finally { rw.readLock().unlock(); }
    }

    /** Fill preview for the order tile. */
    public static final class EstimateResult {
        public double fillPrice;   // walk VWAP (taker) or the limit price (maker)
        public double slippage;    // $ from mid, positive = adverse; 0 in easy mode
        public double fee;         // notional × rate
        public double margin;      // fillPrice × qty / leverage
        public int tier;
        public boolean maker;
    }

    /**
     * Read-only fill preview for every order type under the current mode. Realistic: a limit that
     * would rest is a maker preview at its limit price, everything else walks the book. Easy: mid
     * (or reference) price, 0 slippage, flat 0.02% fee. No mark yet → null.
     */
    public EstimateResult estimateFillEx(String symbol, boolean isBuy, OrderType type,
                                         double px, double trigger, double qty, int leverage) {
        if (symbol == null || symbol.isBlank() || qty <= 0) return null;
        rw.readLock().lock();
        try {
            double last = lastPrice(symbol);
            if (last <= 0) return null;
            double[] fee = feeInfo();
            EstimateResult r = new EstimateResult();
            r.tier = (int) fee[2];
            boolean maker = false;
            double basePx = last;
            if (type == OrderType.LIMIT) {
                basePx = px > 0 ? px : last;
                // A limit counts as maker only when it sits strictly on the resting side of the
                // mark. A limit price equal to the mark is previewed as a taker walk.
                maker = isBuy ? basePx < last : basePx > last; // away from the mark → resting maker
            } else if (type == OrderType.STOP || type == OrderType.STOP_LIMIT) {
                basePx = trigger > 0 ? trigger : last;
            }
            double rate = feeRate(maker);
            if (!st.realistic) {
                // Easy mode — mid fill, 0 slippage, flat fee.
                BookSnapshot bs = freshBook(symbol);
                r.fillPrice = bs != null && bs.mid() > 0 ? bs.mid() : basePx;
                r.slippage = 0;
                r.maker = maker;
                r.fee = r.fillPrice * qty * EASY_FEE_PCT / 100.0;
                r.margin = (r.fillPrice * qty) / Math.max(1, leverage);
                return r;
            }
            if (type == OrderType.LIMIT && maker) {
                r.fillPrice = basePx; // resting fill at the limit
            } else {
                // Read-only walk → VWAP; slippage vs the real mid when a book is live.
                Walk w = freshBook(symbol) != null ? freshBook(symbol).walk(isBuy, qty, 0)
                        : bookWalk.walk(isBuy, qty, last, tickSize(symbol), st.slippageMult, 0);
                double mid = freshBook(symbol) != null ? freshBook(symbol).mid()
                        : (w != null ? w.midPrice : 0);
                if (w != null && w.avgPrice > 0) r.fillPrice = w.avgPrice;
                else r.fillPrice = basePx * (isBuy ? 1.0002 : 0.9998);
                // The preview slippage is side-adjusted, so it is positive for an adverse fill on
                // either side.
                r.slippage = mid > 0 ? (isBuy ? r.fillPrice - mid : mid - r.fillPrice) : 0;
            }
            r.maker = maker;
            r.fee = r.fillPrice * qty * rate / 100.0;
            r.margin = (r.fillPrice * qty) / Math.max(1, leverage);
            return r;
        } finally { rw.readLock().unlock(); }
    }

    // ---------- the mark-price path ----------

    /** Mark-only tick — keeps the last book snapshot. */
    public void onTick(String symbol, double price) { onTick(symbol, price, null); }

    /**
     * The hot path. One write-lock per call: resting limits / stop orders / TP-SL / trailing / the
     * realistic liquidation check run inline on the mark; a given book snapshot replaces the
     * per-symbol book before anything walks it. Events are drained to the {@link EngineListener}
     * after the release; notification strings are gathered only for events that fired.
     */
    public void onTick(String symbol, double price, BookSnapshot snapshot) {
        if (symbol == null || symbol.isBlank() || !Double.isFinite(price) || price <= 0) return;

        List<String> events = null;     // two-stride ([kind][message]) list, allocated only when something fired
        boolean ordersChanged = false;
        boolean positionChanged = false;

        rw.writeLock().lock();
        try {
            double balanceBefore = st.balance;
            Position posPre = st.positions.get(symbol);
            boolean hadPosition = posPre != null;
            boolean wasLong = hadPosition && posPre.isBuy;
            // The new mark is stored first so every fill and check below sees this tick's price. A
            // given snapshot likewise replaces the book before anything walks it.
            lastPrices.put(symbol, price);
            if (snapshot != null) books.put(symbol, snapshot);

            // 1) resting limits & stop orders — fill on the mark touching them.
            for (int i = 0; i < st.openOrders.size(); i++) {
                Order o = st.openOrders.get(i);
                if (!o.symbol.equals(symbol)) continue;
                boolean touched = o.type == OrderType.LIMIT && (o.isBuy ? price <= o.price : price >= o.price);
                // Only orders still in status "New" can trigger. A stop-limit that has triggered
                // becomes a LIMIT with status "Triggered", so it is never triggered a second time
                // and only the touched branch handles it from then on.
                boolean trigHit = (o.type == OrderType.STOP || o.type == OrderType.STOP_LIMIT)
                        && o.status.equals("New")
                        && (o.isBuy ? price >= o.triggerPrice : price <= o.triggerPrice);
                // The conversion is the only action this pass takes for the order. Because of the
                // else-if chain, the resulting limit is checked for a touch on the next tick for
                // the symbol, not on this one.
                if (trigHit && o.type == OrderType.STOP_LIMIT) {
                    // A triggered stop-limit turns in place into a resting Limit at its limit price.
                    o.status = "Triggered";
                    o.type = OrderType.LIMIT;
                    o.createdMs = System.currentTimeMillis();
                    ordersChanged = true;
                    events = add(events, "info", "Stop-limit triggered: " + o.symbol + (o.isBuy ? " Long " : " Short ")
                            + qtyStr(o.qty) + " now resting " + priceStr(o.price));
                } else if (trigHit) {
                    // fillAtMarket returns null whenever anything filled, whether fully or
                    // partially. Only then does the order leave the book. When remove succeeds,
                    // i-- keeps the loop on the element that shifted into this index.
                    if (fillAtMarket(o, "Stop") == null) {
                        // filled (fully or partially) — take it off the book
                        if (st.openOrders.remove(o)) i--;
                    }
                    ordersChanged = true;
                } else if (touched) {
                    double remain = o.qty;
                    double filledQty = tryLimitFill(o, price);
                    // A 1e-12 tolerance absorbs floating-point residue, so a fill that falls short
                    // by rounding only still completes the order.
                    if (filledQty >= remain - 1e-12) {
                        // autoCancelReduceOnly, reached through applyFill when this fill closes
                        // the position, can remove a reduce-only order from openOrders before we
                        // get here. Only an order still on the book is logged and removed, and i
                        // is stepped back so the loop does not skip the next order.
                        if (st.openOrders.contains(o)) { // a reduce-only auto-cancel may have already removed it
                            o.status = "Filled"; o.qty = remain; o.filledPrice = o.price; o.filledMs = System.currentTimeMillis();
                            st.orderLog.add(copyOf(o)); st.openOrders.remove(o); i--;
                        }
                        ordersChanged = true;
                        if (o.groupId > 0) { Group g = group(o.groupId); if (g != null) reconcileGroup(g); }
                    } else if (filledQty > 0) {
                        // On a partial maker fill, the remainder keeps resting at the same limit.
                        // filledPrice records the mark at which the partial fill happened.
                        o.qty -= filledQty; o.filledPrice = price;
                        ordersChanged = true;
                        events = add(events, "info", "Limit partially filled: " + o.symbol + " "
                                + qtyStr(filledQty) + " @ " + priceStr(price));
                    }
                }
            }

            // 2) TP / SL / trailing / liquidation per position
            Position posNow = st.positions.get(symbol);
            if (posNow != null && posNow.size > 0) {
                posNow.markPrice = price;
                events = maintainPosition(posNow, price, events);
            }

            // 3) unrealized PnL — coalesced (max ~1 push per 400ms) via the dirty flag.
            if (posNow != null) {
                long now = System.currentTimeMillis();
                // Dirty is raised at most once per 400 ms per position-bearing tick. The actual
                // save is throttled separately, to 700 ms.
                if (now - lastPnlPushMs > 400) {
                    lastPnlPushMs = now;
                    dirty = true;
                }
            }
            // A balance event fires only for a real change. Changes under 1e-9 are treated as
            // noise.
            if (Math.abs(st.balance - balanceBefore) > 1e-9) {
                emit(new EngineEvent.BalanceUpdated(st.balance, equityLocked(), marginUsedLocked()));
            }

            // 4) the position was opened, closed or flipped during this tick
            Position posAfter = st.positions.get(symbol);
            // When a position existed and is now gone, the first operand is already true and
            // short-circuits, so posAfter is never dereferenced while null. The second operand
            // catches a flip: a position still exists but changed side within this tick.
            positionChanged = hadPosition != (posAfter != null)
                    || (hadPosition && posAfter.isBuy != wasLong);

            maybeSaveLocked();
        } finally {
            rw.writeLock().unlock();
            drainEvents();
        }

        // Notifications + structural pushes after the lock release.
        Listener l = listener;
        if (l != null) {
            // Notifications are delivered outside the lock, so listener code can call back into
            // the engine.
            if (events != null) for (String[] e : eventList(events)) l.onNotify(e[0], e[1]);
            if (ordersChanged) l.onOrdersChanged();
            if (positionChanged) l.onPositionsChanged();
        }
        drainEvents();
    }

    /** Cache the per-symbol tick size for slippage rounding. Fires no events. */
    public void onTickSize(String symbol, double tick) {
        if (!Double.isFinite(tick) || tick <= 0) return;
        rw.writeLock().lock();
        try {
            tickSizes.put(symbol, tick);
        } finally {
            rw.writeLock().unlock();
            drainEvents();
        }
    }

    /** Rounding tick for a symbol (0.01 until set). */
    double tickSize(String symbol) { rw.readLock().lock(); try { Double v = tickSizes.get(symbol); return v == null ? 0.01 : v; } finally { rw.readLock().unlock(); } }

    /** TP / SL / trailing / liquidation checks for every tick of the symbol. */
    private List<String> maintainPosition(Position pos, double price, List<String> events) {
        pos.uPnl = pnl(pos, price);

        // Take profit — MARKET mode closes the position at the TP price; LIMIT mode spawns one
        // reduce-only limit at the TP price and leaves the position open.
        if (pos.takeProfit > 0 && (pos.isBuy ? price >= pos.takeProfit : price <= pos.takeProfit)) {
            if (pos.tpMode == Position.TPSL_LIMIT) {
                // In LIMIT mode only one reduce-only order is spawned per arming. tpFired stays
                // set while the mark keeps sitting beyond the TP, and only setTpSlEx resets it.
                if (!pos.tpFired) {
                    pos.tpFired = true;
                    String err = spawnReduceOnlyLimit(pos, pos.takeProfit);
                    dirty = true;
                    events = add(events, err != null ? "warn" : "info",
                            err != null ? "⚠️ TP trigger failed: " + err
                                    : "🎯 TP triggered: reduce-only Limit "
                                              + (pos.isBuy ? "Sell " : "Buy ") + qtyStr(pos.size)
                                              + " " + pos.symbol + " @ " + priceStr(pos.takeProfit)
                                              + " placed");
                    if (err == null) {
                        Listener l = listener;
                        if (l != null) { l.onOrdersChanged(); l.onPositionsChanged(); }
                    }
                }
            } else {
                double netPnl = closeAt(pos, pos.takeProfit, "TP");
                emit(new EngineEvent.TPHit(pos, netPnl));
                events = add(events, netPnl >= 0 ? "gain" : "loss",
                        "🎯 TP hit: " + sign(netPnl) + usd(Math.abs(netPnl)) + " (" + qtyStr(pos.size) + " "
                                + pos.symbol + " closed @ " + priceStr(pos.takeProfit) + ")");
            }
            return events;
        }
        if (pos.stopLoss > 0 && (pos.isBuy ? price <= pos.stopLoss : price >= pos.stopLoss)) {
            // LIMIT / STOP_LIMIT mode spawns a reduce-only limit once; MARKET mode closes now.
            if (pos.slMode == Position.TPSL_LIMIT || pos.slMode == Position.TPSL_STOP_LIMIT) {
                if (!pos.slFired) {
                    pos.slFired = true;
                    // STOP_LIMIT rests at slLimit when set, otherwise at the stop price itself.
                    double restingPx = (pos.slMode == Position.TPSL_STOP_LIMIT && pos.slLimit > 0)
                            ? pos.slLimit : pos.stopLoss;
                    String err = spawnReduceOnlyLimit(pos, restingPx);
                    dirty = true;
                    events = add(events, "warn",
                            err != null ? "⚠️ SL trigger failed: " + err
                                    : "⛔ SL triggered: reduce-only Limit "
                                              + (pos.isBuy ? "Sell " : "Buy ") + qtyStr(pos.size)
                                              + " " + pos.symbol + " @ " + priceStr(restingPx) + " placed");
                    if (err == null) {
                        Listener l = listener;
                        if (l != null) { l.onOrdersChanged(); l.onPositionsChanged(); }
                    }
                }
            } else {
                double netPnl = closeAt(pos, pos.stopLoss, pos.slFromTrailing ? "Trailing" : "SL");
                if (pos.slFromTrailing) {
                    emit(new EngineEvent.TrailingStopHit(pos, netPnl));
                    events = add(events, netPnl >= 0 ? "gain" : "loss",
                            "🧲 Trailing stop: " + sign(netPnl) + usd(Math.abs(netPnl)) + " (" + qtyStr(pos.size) + " "
                                    + pos.symbol + " closed @ " + priceStr(pos.stopLoss) + ")");
                } else {
                    emit(new EngineEvent.SLHit(pos, netPnl));
                    events = add(events, netPnl >= 0 ? "gain" : "loss",
                            "⛔ SL hit: " + sign(netPnl) + usd(Math.abs(netPnl)) + " (" + qtyStr(pos.size) + " "
                                    + pos.symbol + " closed @ " + priceStr(pos.stopLoss) + ")");
                }
            }
            return events;
        }
        // Trailing stop — % and/or $ distance; the stop ratchets toward price and the tighter of the
        // two rules wins. slFromTrailing labels the eventual close as "Trailing".
        if (pos.trailingStopPct > 0 || pos.trailingStopAmt > 0) {
            double newSL = 0;
            boolean newSLset = false;
            if (pos.trailingStopPct > 0) {
                double dist = pos.trailingStopPct / 100.0;
                // Example for a long at mark 100 with 2%: the candidate stop is 98. For a short at
                // the same mark it is 102.
                double candidate = pos.isBuy ? price * (1.0 - dist) : price * (1.0 + dist);
                newSL = candidate; newSLset = true;
            }
            if (pos.trailingStopAmt > 0) {
                double candidate = pos.isBuy ? price - pos.trailingStopAmt : price + pos.trailingStopAmt;
                // The $ rule replaces the % candidate when it sits closer to price. Example for a
                // long at 100 with 2% and $1.50: the candidates are 98 and 98.5, and 98.5 wins.
                if (!newSLset || (pos.isBuy ? candidate > newSL : candidate < newSL)) { newSL = candidate; newSLset = true; }
            }
            // Only move the stop tighter (long: higher, short: lower); no stop yet always takes it.
            if (pos.stopLoss <= 0 || (pos.isBuy ? newSL > pos.stopLoss : newSL < pos.stopLoss)) {
                pos.stopLoss = roundTick(pos.symbol, newSL);
                pos.slFromTrailing = true;
            }
        }

        // Realistic mode — liquidation check (isolated margin). Checked after TP/SL so an explicit
        // stop always fires first on the same tick.
        if (st.realistic) {
            double liq = liquidationPrice(pos);
            if (liq > 0) {
                // The warning band is 5% of the liquidation price on the safe side. Example: a
                // long with liq 90.5 warns at or below 95.025, and a short with liq 109.5 warns at
                // or above 104.025.
                boolean near = pos.isBuy ? price <= liq * 1.05 : price >= liq * 0.95;
                if (near && !pos.liqWarned) {
                    pos.liqWarned = true;
                    double d = Math.abs(price - liq) / liq * 100.0;
                    emit(new EngineEvent.NearLiquidation(pos, d));
                    events = add(events, "warn", "⚠️ Near liquidation: " + pos.symbol + " liq "
                            + priceStr(liq) + " (" + String.format(Locale.ROOT, "%.1f", d) + "% away)");
                } else if (!near) pos.liqWarned = false;
                boolean hit = pos.isBuy ? price <= liq : price >= liq;
                if (hit) {
                    // A liquidation fills exactly at the liquidation price, with no book walk and
                    // no tick rounding. This is because closeAt skips both steps for the
                    // "Liquidation" reason.
                    double netPnl = closeAt(pos, liq, "Liquidation");
                    emit(new EngineEvent.Liquidated(pos, netPnl));
                    events = add(events, "loss", "⛔ Liquidated: " + pos.symbol
                            + (pos.isBuy ? " Long " : " Short ") + qtyStr(pos.size));
                    // The liquidation is persisted at once instead of waiting for the 700 ms save
                    // throttle. saveNow re-acquires the write lock, which the write-lock holder of
                    // onTick is allowed to do because the lock is reentrant.
                    saveNow();
                }
            }
        }
        return events;
    }

    /** Full taker close of a position on a TP / SL / trailing / liquidation trigger; returns the
     *  net result (realized PnL minus fee). */
    private double closeAt(Position pos, double exitPrice, String reason) {
        // Liquidation fills exactly at the liquidation price. Other triggers walk the book in
        // realistic mode with a worst price 2% beyond the trigger.
        double size = pos.size; double fill = exitPrice;
        boolean fromSnapshot = false;
        if (st.realistic && !"Liquidation".equals(reason)) {
            double last = lastPrice(pos.symbol); if (last <= 0) last = pos.markPrice > 0 ? pos.markPrice : exitPrice;
            // The book walk for the close stops 2% past the trigger. Example: a long closed at TP
            // 100 sells no lower than 98, and a short closed at SL 100 buys no higher than 102.
            double worst = pos.isBuy ? exitPrice * 0.98 : exitPrice * 1.02;
            Walk w = walkBook(pos.symbol, !pos.isBuy, size, worst);
            if (w != null && w.avgPrice > 0) {
                // Snapshot prices already lie on real book levels and are kept as they are.
                // Extrapolated prices are snapped to the tick grid without collapsing back onto
                // the mark.
                fill = w.fromSnapshot ? w.avgPrice : roundSlippage(pos.symbol, w.avgPrice, last, !pos.isBuy);
                fromSnapshot = w.fromSnapshot;
            }
        }
        if (!fromSnapshot && !"Liquidation".equals(reason)) fill = roundTick(pos.symbol, fill);

        // The sign flips for shorts. Example: a short of 2 entered at 100 and closed at 90
        // realizes (90 − 100) × 2 × −1 = +20.
        double realized = (fill - pos.entryPrice) * size * (pos.isBuy ? 1 : -1);
        double rate = feeRate(false); // triggered closes are taker
        double fee = fill * size * rate / 100.0;
        // The whole close is booked at once: fee out of balance, realized PnL in, and the closing
        // notional added to the 14d volume that selects the fee tier.
        st.balance += realized - fee; st.feesTotal += fee; st.realizedTotal += realized; recordVolume(fill * size);
        pos.realizedOnPos += realized - fee; pos.feesPaid += fee;

        ClosedTrade t = new ClosedTrade();
        t.symbol = pos.symbol; t.isBuy = pos.isBuy; t.size = size; t.entry = pos.entryPrice; t.exit = fill;
        t.pnl = realized; t.fees = fee; t.maker = false; t.feeRatePct = rate;
        t.openedMs = pos.openedMs; t.closedMs = System.currentTimeMillis(); t.reason = reason;
        st.history.add(t);
        st.positions.remove(pos.symbol);
        dirty = true;
        // The fill is reported on the closing side, which is opposite to the position, and always
        // as a taker.
        emit(new EngineEvent.FillEvent(new Fill(0, pos.symbol, !pos.isBuy, fill, size, fee, true, slipOf(pos.symbol, fill), t.closedMs)));
        emit(new EngineEvent.PositionClosed(pos, realized - fee, reason));
        Listener l = listener; if (l != null) l.onHistoryChanged();
        autoCancelReduceOnly(pos.symbol);
        return realized - fee;
    }

    // ---------- orders ----------

    public String placeOrder(String symbol, OrderType type, boolean isBuy, double price,
                             double trigger, double qty, int leverage, double tp, double sl, boolean reduceOnly) {
        return placeOrderEx(symbol, type, isBuy, price, trigger, qty, leverage, tp, sl,
                reduceOnly, false, "GTC", 0);
    }

    public String placeOrderEx(String symbol, OrderType type, boolean isBuy, double price,
                               double trigger, double qty, int leverage, double tp, double sl, boolean reduceOnly,
                               boolean postOnly, String tif, double maxSlipPct) {
        return placeOrderEx(symbol, type, isBuy, price, trigger, qty, leverage, tp,
                0, sl, 0, 0,
                reduceOnly, postOnly, tif, maxSlipPct);
    }

    /**
     * Place an order. Returns null on success, else a short rejection message. Validates size,
     * margin, reduce-only constraints and TP/SL sides; MARKET fills now (partially under a
     * slippage cap), LIMIT crosses what it can and rests or cancels the rest (GTC / IOC,
     * post-only rejects a cross), STOP / STOP_LIMIT rest until triggered.
     */
    public String placeOrderEx(String symbol, OrderType type, boolean isBuy, double price,
                               double trigger, double qty, int leverage, double tp, int tpMode,
                               double sl, int slMode, double slLimit, boolean reduceOnly,
                               boolean postOnly, String tif, double maxSlipPct) {
        if (symbol == null || symbol.isBlank()) return "No symbol";
        rw.writeLock().lock();
        try {
            double last = lastPrice(symbol);
            if (leverage < 1) leverage = 1; if (leverage > st.maxLeverage) leverage = st.maxLeverage;
            // A non-positive qty gets a bare Order, so that no id is consumed and the rejection
            // event still carries an object. Any other order takes the next id even if a later
            // check rejects it.
            Order o = qty > 0 ? newOrder(symbol, type, isBuy, price, trigger, qty, leverage, tp, sl, reduceOnly, postOnly, tif, maxSlipPct)
                              : new Order();
            o.tpMode = tpMode;
            o.slMode = slMode;
            o.slLimit = slLimit > 0 ? slLimit : 0;

            // Without a mark, only MARKET orders are refused. Limit and stop orders may be placed
            // and rest before the first tick.
            if (last <= 0 && type == OrderType.MARKET) return reject(o, "No live price yet");
            if (qty <= 0) return reject(o, "Size must be > 0");

            // Margin gate — only the part that opens or extends exposure needs margin.
            Position existing = st.positions.get(symbol);
            double openingQty = qty;
            // Only the part that opens new exposure needs margin. Example: an existing long of 2
            // with a sell of 5 closes 2 and opens a short of 3, so openingQty is 3. A same-side
            // order keeps the full qty.
            if (existing != null && existing.isBuy != isBuy) openingQty = qty - Math.min(existing.size, qty);
            // Reduce-only orders never add margin.
            if (reduceOnly) {
                if (existing == null || existing.size <= 0) return reject(o, isBuy ? "Reduce-Only: no short to reduce" : "Reduce-Only: no long to reduce");
                if (existing.isBuy == isBuy) return reject(o, isBuy ? "Reduce-Only: would increase the long" : "Reduce-Only: would increase the short");
                if (qty > existing.size + 1e-9) return reject(o, "Reduce-only size exceeds the position (" + qtyStr(existing.size) + ")");
                openingQty = 0;
            }
            if (openingQty > 1e-12) {
                double fillPx = last > 0 ? last : price;
                // For a same-side add, the existing position's margin is counted again at its
                // entry price. This works because `reserved` below leaves that position out.
                // Example: long 1 @ 100 plus 1 more at mark 110, leverage 10, needs (100 + 110) /
                // 10 = 21.
                double margin = ((existing != null && existing.isBuy == isBuy)
                        ? existing.entryPrice * existing.size + fillPx * openingQty : fillPx * openingQty) / leverage;
                // Margin held by every other position is subtracted from the balance. Unrealized
                // PnL is not counted, so the gate uses balance, not equity.
                double reserved = 0; for (Position p : st.positions.values()) if (p != existing) reserved += (p.entryPrice * p.size) / Math.max(1, p.leverage);
                if (st.balance - reserved < margin) return reject(o, "Insufficient margin: need " + usd(margin) + ", available " + usd(Math.max(0, st.balance - reserved)));
            }

            // TP/SL on the wrong side of the reference price is rejected.
            double ref = last > 0 ? last : (price > 0 ? price : trigger);
            if (tp > 0 && ref > 0 && (isBuy ? tp <= ref : tp >= ref))
                return reject(o, isBuy ? "Take profit must be above price" : "Take profit must be below price");
            if (sl > 0 && ref > 0 && (isBuy ? sl >= ref : sl <= ref))
                return reject(o, isBuy ? "Stop loss must be below price" : "Stop loss must be above price");

            if (type == OrderType.MARKET) {
                return fillAtMarket(o, "Market"); // null when (partially) filled
            } else if (type == OrderType.LIMIT) {
                if (price <= 0) return "Limit price required";
                return placeLimitInternal(o, false);
            } else if (type == OrderType.STOP || type == OrderType.STOP_LIMIT) {
                if (trigger <= 0) return "Trigger price required";
                if (type == OrderType.STOP_LIMIT && price <= 0) return "Limit price required";
                // A trigger the mark has already crossed is rejected.
                if (last > 0 && (isBuy ? trigger <= last : trigger >= last))
                    return isBuy ? "Buy trigger must be above price" : "Sell trigger must be below price";
                st.openOrders.add(o); dirty = true;
            }
        } finally { rw.writeLock().unlock(); drainEvents(); }
        Listener l = listener;
        if (l != null) {
            l.onOrdersChanged();
            l.onNotify("info", "Order placed: " + symbol + (isBuy ? " Long " : " Short ")
                    + qtyStr(qty) + " " + typeLabel(type));
        }
        return null;
    }

    /** Crosses what a limit can take now (taker) and rests the remainder (GTC) or cancels it (IOC).
     *  {@code silent} suppresses the notifications (Scale levels). */
    private String placeLimitInternal(Order o, boolean silent) {
        double last = lastPrice(o.symbol);
        double remain = o.qty; double crossed = 0; double avg = 0; Walk w = null;
        String tif = (o.tif == null || o.tif.isBlank()) ? "GTC" : o.tif;
        if (st.realistic && last > 0) {
            // The limit price is passed as the worst acceptable price, so the walk takes only the
            // liquidity at or better than the limit. Whatever is left over counts as uncrossed.
            w = walkBook(o.symbol, o.isBuy, remain, o.price);
            crossed = w != null ? w.filled : 0;
            avg = crossed > 0 ? (w.fromSnapshot ? w.avgPrice : roundSlippage(o.symbol, w.avgPrice, last, o.isBuy)) : 0;
        } else if (!st.realistic && last > 0 && (o.isBuy ? o.price >= last : o.price <= last)) {
            crossed = remain; avg = o.price; // easy mode: instant fill at the limit
        }
        if (crossed > 1e-12) {
            // A post-only order is rejected as a whole as soon as any qty would cross. Nothing is
            // filled before the rejection.
            if (o.postOnly) { // would fill as a taker — reject, order never rests
                emit(new EngineEvent.OrderRejected(o, "Post-Only would cross spread"));
                return "Rejected: Post-Only would cross spread";
            }
            double slipUsed = (w != null && w.midPrice > 0 && avg > 0)
                    ? (o.isBuy ? avg - w.midPrice : w.midPrice - avg) : 0;
            applyFill(o.symbol, o.isBuy, crossed, avg, false, o, slipUsed);
            o.filledQty += crossed;
            if (!silent) notifyTakerCross(o, crossed, remain, avg);
            remain -= crossed;
            // Only a full cross logs the order instead of resting it. The same Order object goes
            // into orderLog, because it is never put on the book.
            if (remain <= 1e-12) { // fully crossed — order complete; don't rest
                o.status = "Filled"; o.qty = crossed; o.filledPrice = avg; o.filledMs = System.currentTimeMillis();
                st.orderLog.add(o); dirty = true;
                return null;
            }
            if ("IOC".equals(tif)) { // Immediate-Or-Cancel - partial fill, the remainder dies
                // For IOC, the logged qty is the part that filled. The uncrossed remainder is
                // dropped and never rests.
                o.qty = crossed; o.status = "Partial"; o.filledPrice = avg; o.filledMs = System.currentTimeMillis();
                st.orderLog.add(o); dirty = true;
                Listener l = listener;
                if (l != null && !silent) l.onNotify("info", "◐ IOC partial: " + qtyStr(crossed) + "/" + qtyStr(crossed + remain)
                        + " " + o.symbol + " filled — remainder cancelled");
                return null;
            }
            // For GTC, the remainder rests at the original limit. If the remainder sits through
            // the market, the next tick sees it as touched and fills it as maker.
            o.qty = remain; // good-til-cancelled — the rest rests at the same limit price
        } else if ("IOC".equals(tif)) {
            o.status = "Cancelled"; st.orderLog.add(o); dirty = true;
            Listener l = listener;
            if (l != null && !silent) l.onNotify("warn", "✗ IOC cancelled: nothing crossed at " + priceStr(o.price));
            return null;
        }
        // Rest the (remaining) limit; onTick fills it as maker once the market reaches it.
        st.openOrders.add(o); dirty = true;
        Listener l = listener;
        if (l != null && !silent) {
            l.onOrdersChanged();
            // Suppressed when the limit already crossed as taker — the cross message is the notification.
            if (crossed <= 1e-12) l.onNotify("info", "Order placed: " + o.symbol
                    + (o.isBuy ? " Long " : " Short ") + qtyStr(o.qty) + " Limit @ " + priceStr(o.price)
                    + (o.postOnly ? " (post-only)" : ""));
        }
        return null;
    }

    /** Builds a new {@link Order} with the next id. */
    private Order newOrder(String symbol, OrderType type, boolean isBuy, double price, double trigger,
                           double qty, int leverage, double tp, double sl, boolean reduceOnly,
                           boolean postOnly, String tif, double maxSlipPct) {
        Order o = new Order();
        o.id = st.nextId++;
        o.symbol = symbol; o.type = type; o.isBuy = isBuy;
        o.price = price; o.triggerPrice = trigger; o.qty = qty;
        o.leverage = leverage;
        o.takeProfit = tp > 0 ? tp : 0; o.stopLoss = sl > 0 ? sl : 0;
        o.reduceOnly = reduceOnly; o.postOnly = postOnly;
        o.tif = (tif == null || tif.isBlank()) ? "GTC" : tif;
        o.maxSlipPct = maxSlipPct > 0 ? maxSlipPct : 0;
        o.createdMs = System.currentTimeMillis();
        return o;
    }

    /** Fills an order as a taker now. Returns null when something filled, else the reason. */
    private String fillAtMarket(Order o, String label) {
        double last = lastPrice(o.symbol);
        if (last <= 0) return "No live price";
        double worst = 0;
        // Plain MARKET orders walk with no worst price, written as 0. Triggered stops are capped
        // at TRIGGER_CAP_PCT unless they carry their own cap. Example: a buy stop at mark 100 with
        // the default cap will pay at most 102.
        if (st.realistic && o.type != OrderType.MARKET) {
            double cap = o.maxSlipPct > 0 ? o.maxSlipPct : TRIGGER_CAP_PCT;
            worst = o.isBuy ? last * (1.0 + cap / 100.0) : last * (1.0 - cap / 100.0);
        }
        double[] r = marketFillQty(o.symbol, o.isBuy, o.qty, worst, o);
        double filled = r[0];
        double avg = r[1];
        double fee = r[2];
        double mid = r[3];
        if (filled <= 1e-12) return "Nothing within the max-slippage cap — order cancelled";
        // A walk stopped by the cap fills less than requested. The order is logged as Partial with
        // the filled qty, and the rest is not re-queued.
        if (filled < o.qty - 1e-9) {
            double requested = o.qty;
            o.qty = filled; o.status = "Partial"; o.filledPrice = avg; o.filledMs = System.currentTimeMillis();
            st.orderLog.add(o); dirty = true;
            Listener l = listener;
            if (l != null) {
                l.onNotify("warn", "◐ Partial: " + qtyStr(filled) + "/" + qtyStr(requested) + " " + o.symbol
                        + " @ " + priceStr(avg) + slipText(mid, avg, o.isBuy) + " (fee " + usd(fee)
                        + " taker — max slip hit, remainder cancelled)");
                l.onHistoryChanged();
            }
            return null;
        }
        o.status = "Filled"; o.filledPrice = avg; o.filledMs = System.currentTimeMillis();
        st.orderLog.add(o); dirty = true;
        Listener l = listener;
        if (l != null) {
            l.onNotify("gain", "✓ " + label + ": " + qtyStr(o.qty) + " " + o.symbol
                    + (o.isBuy ? " Long @ " : " Short @ ") + priceStr(avg) + slipText(mid, avg, o.isBuy)
                    + " (fee " + usd(fee) + " taker)");
            l.onHistoryChanged();
        }
        return null;
    }

    /** Taker fill of {@code qty}; returns {filled, avgPrice, fee, mid}. */
    private double[] marketFillQty(String symbol, boolean isBuy, double qty, double worst, Order o) {
        double last = lastPrice(symbol);
        if (st.realistic && last > 0) {
            Walk w = walkBook(symbol, isBuy, qty, worst);
            // The walk result is used only when it filled something. Otherwise the fallback below
            // fills the full qty 2 bps off the mark. Example: a buy at mark 50,000 fills at 50,010
            // before tick rounding.
            if (w != null && w.filled > 1e-12) {
                double avg = w.fromSnapshot ? w.avgPrice : roundSlippage(symbol, w.avgPrice, last, isBuy);
                double slip = w.midPrice > 0 ? (isBuy ? avg - w.midPrice : w.midPrice - avg) : 0;
                double fee = applyFill(symbol, isBuy, w.filled, avg, false, o, slip);
                return new double[]{w.filled, avg, fee, w.midPrice};
            }
            // No book at all — fill everything 2 bps off the mark.
            double px = roundTick(symbol, last * (isBuy ? 1.0002 : 0.9998));
            double fee = applyFill(symbol, isBuy, qty, px, false, o, last > 0 ? Math.abs(px - last) : 0);
            return new double[]{qty, px, fee, last};
        }
        BookSnapshot bs = freshBook(symbol);
        // Easy mode fills the whole qty at the fresh book mid, or at the mark when no fresh book
        // is held. mid is returned as 0, so slipText prints no slip suffix.
        double px = bs != null && bs.mid() > 0 ? bs.mid() : roundTick(symbol, last > 0 ? last : 0);
        double fee = applyFill(symbol, isBuy, qty, px, false, o, 0);
        return new double[]{qty, px, fee, 0};
    }

    /** The symbol's book if it is younger than {@link #BOOK_MAX_AGE_MS}, else null. */
    BookSnapshot freshBook(String symbol) {
        BookSnapshot b = books.get(symbol);
        if (b == null) return null;
        // A snapshot older than 10 s is treated as absent, so callers fall back to the injected
        // walker or depth probe.
        return System.currentTimeMillis() - b.timestamp <= BOOK_MAX_AGE_MS ? b : null;
    }

    /** Walks the fresh book when its side has liquidity, else the injected walker. */
    private Walk walkBook(String symbol, boolean isBuy, double qty, double worst) {
        BookSnapshot b = freshBook(symbol);
        // A fresh book is walked only when the needed side has levels. An empty side is handed to
        // the injected walker, which may return null.
        if (b != null && !b.isEmptySide(isBuy)) {
            Walk w = b.walk(isBuy, qty, worst);
            w.fromSnapshot = true;
            return w;
        }
        return bookWalk.walk(isBuy, qty, lastPrice(symbol), tickSize(symbol), st.slippageMult, worst);
    }

    /** Maker fill of a touched resting limit; returns the filled qty. Realistic mode caps the
     *  fill at the visible depth near the limit price. */
    private double tryLimitFill(Order o, double price) {
        if (!st.realistic) {
            double fee = applyFill(o.symbol, o.isBuy, o.qty, o.price, true, o, 0);
            notifyLimitFilled(o, o.qty, o.price, fee);
            return o.qty;
        }
        BookSnapshot b = freshBook(o.symbol);
        double depth = b != null ? b.depthNear(o.isBuy, o.price, LIMIT_DEPTH_TICKS, tickSize(o.symbol))
                : depthProbe.depthNear(o.isBuy, o.price, LIMIT_DEPTH_TICKS, tickSize(o.symbol));
        // A negative depth means no probe is wired. Assuming twice the order qty makes the min
        // below fill the whole order.
        if (depth < 0) depth = o.qty * 2;
        // Example: a resting qty of 5 with 3 visible near the limit fills 3 now. The caller keeps
        // 2 resting for later ticks.
        double fill = Math.min(o.qty, Math.max(0, depth));
        if (fill <= 0) return 0;
        double fee = applyFill(o.symbol, o.isBuy, fill, o.price, true, o, 0);
        notifyLimitFilled(o, fill, o.price, fee);
        return fill;
    }

    private void notifyLimitFilled(Order o, double qty, double px, double fee) {
        Listener l = listener;
        if (l != null) {
            l.onNotify("gain", "✓ Limit filled: " + qtyStr(qty) + " " + o.symbol
                    + (o.isBuy ? " Long @ " : " Short @ ") + priceStr(px) + " (maker, fee " + usd(fee) + ")");
        }
    }

    private void notifyTakerCross(Order o, double crossed, double requested, double avg) {
        Listener l = listener;
        if (l != null) {
            boolean partial = crossed < requested - 1e-9;
            l.onNotify("gain", "✓ Limit crossed: " + qtyStr(crossed) + (partial ? "/" + qtyStr(requested) : "")
                    + " " + o.symbol + (o.isBuy ? " Long @ " : " Short @ ") + priceStr(avg) + " (taker"
                    + (partial ? " — remainder resting" : "") + ")");
        }
    }

    /** " (slip ±$ / %)" suffix, positive = adverse; empty without a mid. */
    static String slipText(double mid, double px, boolean isBuy) {
        if (mid <= 0 || px <= 0) return "";
        double slip = isBuy ? px - mid : mid - px;
        double pct = Math.abs(slip) / mid * 100.0;
        return " (slip " + sign(slip) + priceStr(Math.abs(slip)) + " / "
                + String.format(Locale.ROOT, "%.3f", pct) + "%)";
    }

    /** Books a fill against the account: fee, reduce/close/flip of an opposite position, open or
     *  extend a same-side position. Returns the fee paid. */
    private double applyFill(String symbol, boolean isBuy, double qty, double px, boolean maker, Order o,
                             double slip) {
        // A reduce-only fill closes at most the opposite position left now; it never opens one.
        if (o != null && o.reduceOnly) {
            Position rp = st.positions.get(symbol);
            qty = rp != null && rp.isBuy != isBuy ? Math.min(qty, rp.size) : 0;
            if (qty <= 1e-12) return 0;
        }
        double total = qty;
        double rate = feeRate(maker);
        // The fee is charged on the full fill qty, including any part that closes an opposite
        // position. On a flip, the whole fee is added to the closing position's feesPaid.
        double fee = px * qty * rate / 100.0;
        st.balance -= fee; st.feesTotal += fee; recordVolume(px * qty);
        Position pos = st.positions.get(symbol);
        if (pos != null && pos.isBuy != isBuy) {
            double closed = Math.min(pos.size, qty);
            double realized = (px - pos.entryPrice) * closed * (pos.isBuy ? 1 : -1);
            st.balance += realized; st.realizedTotal += realized;
            pos.realizedOnPos += realized; pos.feesPaid += fee;
            pos.size -= closed;
            emit(new EngineEvent.FillEvent(new Fill(o != null ? o.id : 0, symbol, isBuy, px, closed, fee, !maker,
                    slip, System.currentTimeMillis())));
            if (pos.size <= 1e-12) {
                ClosedTrade t = new ClosedTrade();
                t.symbol = symbol; t.isBuy = pos.isBuy; t.size = closed; t.entry = pos.entryPrice; t.exit = px;
                t.pnl = realized; t.fees = fee; t.maker = maker; t.feeRatePct = rate;
                t.openedMs = pos.openedMs; t.closedMs = System.currentTimeMillis();
                t.reason = o != null && o.reduceOnly ? "Reduce" : "Manual";
                st.history.add(t);
                st.positions.remove(symbol);
                emit(new EngineEvent.PositionClosed(pos, realized - fee, t.reason));
                Listener l = listener; if (l != null) l.onHistoryChanged();
                // Once the position is gone, this can remove reduce-only orders from openOrders,
                // possibly including the order being filled right now. Callers that iterate the
                // book have to re-check membership afterwards.
                autoCancelReduceOnly(symbol);
            }
            qty -= closed;
            if (qty <= 1e-12) {
                dirty = true;
                // The group is credited with the full fill qty, held in `total`, not just the
                // closing part.
                if (o != null && o.groupId > 0) noteGroupFill(o, total, px);
                return fee;
            }
            // The opposite position was fully consumed and qty is left over. The rest opens a
            // fresh position on the new side, at the same price.
            pos = null; // flip — the remainder opens a new position
        }
        if (pos == null) {
            Position np = new Position();
            np.symbol = symbol; np.isBuy = isBuy; np.size = qty; np.entryPrice = px;
            np.leverage = o != null ? o.leverage : 1;
            np.openedMs = System.currentTimeMillis(); np.lastFillMs = np.openedMs;
            np.feesPaid = fee; np.markPrice = px;
            if (o != null) {
                if (o.takeProfit > 0) { np.takeProfit = o.takeProfit; np.tpMode = o.tpMode; np.tpFired = false; }
                if (o.stopLoss > 0) { np.stopLoss = o.stopLoss; np.slMode = o.slMode; np.slLimit = o.slLimit; np.slFired = false; }
            }
            st.positions.put(symbol, np);
            emit(new EngineEvent.PositionOpened(np));
            emit(new EngineEvent.FillEvent(new Fill(o != null ? o.id : 0, symbol, isBuy, px, qty, fee, !maker,
                    slip, np.openedMs)));
        } else {
            // The entry price becomes the size-weighted average. Example: 1 @ 100 plus 1 @ 110
            // gives entry 105 and size 2.
            double notional = pos.entryPrice * pos.size + px * qty;
            pos.size += qty;
            pos.entryPrice = notional / pos.size;
            pos.lastFillMs = System.currentTimeMillis();
            pos.feesPaid += fee;
            emit(new EngineEvent.FillEvent(new Fill(o != null ? o.id : 0, symbol, isBuy, px, qty, fee, !maker,
                    slip, pos.lastFillMs)));
            if (o != null) {
                // Adding to a position can raise its leverage but never lower it.
                if (o.leverage > pos.leverage) pos.leverage = o.leverage;
                if (o.takeProfit > 0) {
                    // A new TP/SL from the adding order replaces the position's values and re-arms
                    // the matching LIMIT-mode gate.
                    pos.takeProfit = o.takeProfit; pos.tpMode = o.tpMode; pos.tpFired = false; pos.slFromTrailing = false;
                }
                if (o.stopLoss > 0) {
                    pos.stopLoss = o.stopLoss; pos.slMode = o.slMode; pos.slLimit = o.slLimit; pos.slFired = false;
                    pos.slFromTrailing = false;
                }
            }
        }
        Position cur = st.positions.get(symbol);
        if (cur != null) cur.uPnl = pnl(cur, cur.markPrice > 0 ? cur.markPrice : px);
        if (o != null && o.groupId > 0) noteGroupFill(o, total, px);
        dirty = true;
        Listener l = listener; if (l != null) l.onPositionsChanged();
        return fee;
    }

    /** Rests a reduce-only limit for the whole position at {@code price}; returns null on success. */
    private String spawnReduceOnlyLimit(Position pos, double price) {
        Order o = new Order();
        o.id = st.nextId++;
        o.symbol = pos.symbol; o.type = OrderType.LIMIT; o.isBuy = !pos.isBuy;
        // The order covers the whole current size on the opposite side. It is placed straight onto
        // the book without a cross check, so a price already through the market fills as maker on
        // the next touch.
        o.price = price; o.qty = pos.size; o.leverage = pos.leverage;
        o.reduceOnly = true;
        o.createdMs = System.currentTimeMillis();
        st.openOrders.add(o);
        Listener l = listener; if (l != null) l.onOrdersChanged();
        return null;
    }

    /** Cancels the symbol's reduce-only orders and running reduce-only groups once its position is gone. */
    private void autoCancelReduceOnly(String symbol) {
        boolean changed = false;
        for (int i = 0; i < st.openOrders.size(); i++) {
            Order o = st.openOrders.get(i);
            if (o.reduceOnly && o.symbol.equals(symbol)) {
                // The index is stepped back after removal so the element that shifted into slot i
                // is examined too.
                st.openOrders.remove(i); i--;
                o.status = "Cancelled"; st.orderLog.add(o);
                emit(new EngineEvent.OrderCancelled(o));
                changed = true;
                Listener l = listener;
                if (l != null) l.onNotify("info", "Reduce-only " + typeLabel(o.type) + " order cancelled — "
                        + symbol + " position closed");
            }
        }
        for (Group g : st.groups) {
            if (g.reduceOnly && g.symbol.equals(symbol) && "Running".equals(g.status)) {
                finalizeGroup(g, "Cancelled");
                changed = true;
                Listener l = listener;
                if (l != null) l.onNotify("info", g.kind + " on " + symbol + " cancelled — reduce-only position closed");
            }
        }
        if (changed) {
            dirty = true;
            Listener l = listener; if (l != null) l.onOrdersChanged();
        }
    }

    /** Closes the whole position as a taker at the current book / mark. */
    public String closePosition(String symbol) {
        rw.writeLock().lock();
        try {
            Position pos = st.positions.get(symbol);
            // Closing without a position is an error message, not an exception.
            if (pos == null) return "No position";
            double last = lastPrice(symbol);
            // The close price falls back from the mark, to the last marked price of the position,
            // to its entry price.
            if (last <= 0) last = pos.markPrice > 0 ? pos.markPrice : pos.entryPrice;
            double mid = 0;
            boolean fromSnapshot = false;
            double fill;
            if (st.realistic) {
                // A manual close walks with no worst price, 0, so the full size always fills.
                Walk w = walkBook(symbol, !pos.isBuy, pos.size, 0);
                if (w != null && w.avgPrice > 0) {
                    mid = w.midPrice;
                    fill = w.fromSnapshot ? w.avgPrice : roundSlippage(symbol, w.avgPrice, last, !pos.isBuy);
                    fromSnapshot = w.fromSnapshot;
                } else fill = last;
            } else {
                BookSnapshot bs = freshBook(symbol);
                fill = bs != null && bs.mid() > 0 ? bs.mid() : last;
            }
            // Snapshot fills are already on real book levels. Every other fill price is snapped to
            // the tick grid.
            if (!fromSnapshot) fill = roundTick(symbol, fill);
            double realized = (fill - pos.entryPrice) * pos.size * (pos.isBuy ? 1 : -1);
            double rate = feeRate(false);
            double fee = fill * pos.size * rate / 100.0;
            st.balance += realized - fee; st.feesTotal += fee; st.realizedTotal += realized; recordVolume(fill * pos.size);
            ClosedTrade t = new ClosedTrade();
            t.symbol = symbol; t.isBuy = pos.isBuy; t.size = pos.size; t.entry = pos.entryPrice; t.exit = fill;
            t.pnl = realized; t.fees = fee; t.maker = false; t.feeRatePct = rate;
            t.openedMs = pos.openedMs; t.closedMs = System.currentTimeMillis(); t.reason = "Manual";
            st.history.add(t);
            st.positions.remove(symbol);
            dirty = true;
            emit(new EngineEvent.FillEvent(new Fill(0, symbol, !pos.isBuy, fill, pos.size, fee, true,
                    slipOf(symbol, fill), t.closedMs)));
            emit(new EngineEvent.PositionClosed(pos, realized - fee, "Manual"));
            Listener l = listener;
            if (l != null) {
                l.onHistoryChanged();
                l.onNotify(realized - fee >= 0 ? "gain" : "loss", "✓ Closed: " + qtyStr(pos.size) + " " + symbol
                        + (pos.isBuy ? " Long @ " : " Short @ ") + priceStr(fill) + slipText(mid, fill, !pos.isBuy)
                        + " (fee " + usd(fee) + " taker) — " + sign(realized - fee) + usd(Math.abs(realized - fee)));
            }
            autoCancelReduceOnly(symbol);
        } finally { rw.writeLock().unlock(); drainEvents(); }
        Listener l = listener; if (l != null) l.onPositionsChanged();
        return null;
    }

    /** Sets TP/SL prices keeping the position's current firing modes. */
    public String setTpSl(String symbol, double tp, double sl) {
        rw.readLock().lock();
        Position pos;
        try { pos = st.positions.get(symbol); } finally { rw.readLock().unlock(); }
        if (pos == null) return "No position";
        return setTpSlEx(symbol, tp, pos.tpMode, sl, pos.slMode, pos.slLimit);
    }

    /** Sets TP/SL prices and firing modes; re-arms both LIMIT-mode triggers. */
    public String setTpSlEx(String symbol, double tp, int tpMode, double sl, int slMode, double slLimit) {
        rw.writeLock().lock();
        try {
            Position pos = st.positions.get(symbol);
            if (pos == null) return "No position";
            pos.takeProfit = tp > 0 ? tp : 0;
            pos.stopLoss = sl > 0 ? sl : 0;
            // The trailing label is cleared only when an explicit stop is given. A stop of 0
            // clears the stop but leaves the flag unchanged.
            if (sl > 0) pos.slFromTrailing = false;
            // TP accepts only MARKET or LIMIT. SL also accepts STOP_LIMIT. Any out-of-range mode
            // falls back to MARKET, which is 0.
            pos.tpMode = tpMode >= Position.TPSL_MARKET && tpMode <= Position.TPSL_LIMIT ? tpMode : Position.TPSL_MARKET;
            pos.slMode = slMode >= Position.TPSL_MARKET && slMode <= Position.TPSL_STOP_LIMIT ? slMode : Position.TPSL_MARKET;
            pos.slLimit = slLimit > 0 ? slLimit : 0;
            pos.tpFired = false;
            pos.slFired = false;
            dirty = true;
        } finally { rw.writeLock().unlock(); drainEvents(); }
        Listener l = listener; if (l != null) l.onPositionsChanged();
        return null;
    }

    public String setTrailing(String symbol, double pct) { return setTrailingEx(symbol, pct, 0); }

    public String setTrailingEx(String symbol, double pct, double amt) {
        rw.writeLock().lock();
        try {
            Position pos = st.positions.get(symbol);
            if (pos == null) return "No position";
            pos.trailingStopPct = pct > 0 ? pct : 0;
            pos.trailingStopAmt = amt > 0 ? amt : 0;
            dirty = true;
        } finally { rw.writeLock().unlock(); drainEvents(); }
        Listener l = listener; if (l != null) l.onPositionsChanged();
        return null;
    }

    public String cancelOrder(long id) {
        rw.writeLock().lock();
        Order o = null;
        try {
            for (int i = 0; i < st.openOrders.size(); i++) {
                if (st.openOrders.get(i).id == id) { o = st.openOrders.remove(i); break; }
            }
            // An unknown id returns a message without touching the lock-held state.
            if (o == null) return "Order not found";
            o.status = "Cancelled";
            st.orderLog.add(o);
            emit(new EngineEvent.OrderCancelled(o));
            dirty = true;
            if (o.groupId > 0) { Group g = group(o.groupId); if (g != null) reconcileGroup(g); }
        } finally { rw.writeLock().unlock(); drainEvents(); }
        Listener l = listener;
        if (l != null) {
            l.onOrdersChanged();
            l.onNotify("info", "Order cancelled: " + o.symbol + " #" + o.id + " " + typeLabel(o.type));
        }
        return null;
    }

    /** Cancels every open order, or only the symbol's when {@code symbol} is non-null; returns the count. */
    public int cancelAllOrders(String symbol) {
        rw.writeLock().lock();
        int n = 0;
        try {
            List<Order> keep = new ArrayList<>(st.openOrders.size());
            for (Order o : st.openOrders) {
                if (symbol != null && !o.symbol.equals(symbol)) { keep.add(o); continue; }
                // The order is cancelled and logged here, but openOrders is swapped for `keep`
                // only after the loop. This avoids changing the list while iterating over it.
                o.status = "Cancelled";
                st.orderLog.add(o);
                emit(new EngineEvent.OrderCancelled(o));
                n++;
            }
            if (n > 0) {
                st.openOrders = keep;
                // Only Scale groups react to this, through reconcileGroup. Groups left with no
                // resting levels finish as Done or Cancelled.
                for (Group g : st.groups) if ("Running".equals(g.status)) reconcileGroup(g);
                dirty = true;
            }
        } finally { rw.writeLock().unlock(); drainEvents(); }
        Listener l = listener;
        if (l != null && n > 0) {
            l.onOrdersChanged();
            l.onNotify("info", "Cancelled " + n + " order(s)" + (symbol == null ? "" : " on " + symbol));
        }
        return n;
    }

    /** Sets TP/SL; a positive trailing % sets it, a negative one clears both trailing rules. */
    public String updateTPSL(String symbol, double tp, double sl, double trailingStopPct) {
        rw.writeLock().lock();
        try {
            Position pos = st.positions.get(symbol);
            if (pos == null) return "No position";
            pos.takeProfit = tp > 0 ? tp : 0;
            pos.stopLoss = sl > 0 ? sl : 0;
            if (sl > 0) pos.slFromTrailing = false;
            // A trailingStopPct of 0 leaves both trailing rules as they are. A positive value
            // replaces only the % rule.
            if (trailingStopPct > 0) pos.trailingStopPct = trailingStopPct;
            else if (trailingStopPct < 0) { pos.trailingStopPct = 0; pos.trailingStopAmt = 0; }
            dirty = true;
        } finally { rw.writeLock().unlock(); drainEvents(); }
        Listener l = listener; if (l != null) l.onPositionsChanged();
        return null;
    }

    /** Amends price / trigger / qty of an open order; non-positive values leave a field unchanged. */
    public String amendOrder(long id, double price, double triggerPrice, double qty) {
        rw.writeLock().lock();
        try {
            Order o = openOrder(id);
            if (o == null) return "Order not found";
            if (price > 0 && (o.type == OrderType.LIMIT || o.type == OrderType.STOP_LIMIT)) o.price = price;
            if (triggerPrice > 0 && (o.type == OrderType.STOP || o.type == OrderType.STOP_LIMIT)) o.triggerPrice = triggerPrice;
            // Only qty is applied to every order type. Price applies only to limit-style orders,
            // and trigger only to stop-style ones.
            if (qty > 0) o.qty = qty;
            dirty = true;
        } finally { rw.writeLock().unlock(); drainEvents(); }
        Listener l = listener; if (l != null) l.onOrdersChanged();
        return null;
    }

    // ---------- TWAP / Scale ----------

    /** Starts a TWAP: one market suborder per 30s slot over {@code minutes}. */
    public String placeTwap(String symbol, boolean isBuy, double totalQty, int minutes, int leverage,
                            double tp, double sl, boolean reduceOnly) {
        if (symbol == null || symbol.isBlank()) return "No symbol";
        if (totalQty <= 0) return "Size must be > 0";
        // minutes is widened to long through 60_000L before multiplying, so large inputs do not
        // overflow int. The checks then bound the duration to 5 minutes up to 7 days.
        long durationMs = minutes * 60_000L;
        if (durationMs < 300_000L) return "TWAP duration must be at least 5 minutes";
        if (durationMs > 604_800_000L) return "TWAP duration must be at most 7 days";
        rw.writeLock().lock();
        try {
            double last = lastPrice(symbol);
            if (last <= 0) return "No live price yet";
            // Example: 10 minutes is 600,000 / 30,000, which gives 20 slots. Very short durations
            // still give at least one slot.
            int slots = (int) Math.max(1L, Math.round(durationMs / (double) TWAP_INTERVAL_MS));
            double perSub = totalQty / slots;
            // Example: a total of 0.01 over 20 slots at mark 50,000 is 0.0005 × 50,000 = $25 per
            // slot, which passes the $10 minimum. A total of 0.002 gives $5 and is refused.
            if (perSub * last < TWAP_MIN_SUB_NOTIONAL)
                return "Suborder too small: " + usd(perSub * last) + " per 30s slot (min " + usd(TWAP_MIN_SUB_NOTIONAL)
                        + ") — raise size or duration";
            Position existing = st.positions.get(symbol);
            if (reduceOnly && (existing == null || existing.isBuy == isBuy || existing.size <= 0))
                return "No opposite position to reduce";
            // The margin check covers the full TWAP size at today's mark, even though fills are
            // spread across the slots. As for plain orders, a same-side position it adds to counts
            // again at its entry price, and the leverage is the clamped one the group will use.
            double margin = ((existing != null && existing.isBuy == isBuy ? existing.entryPrice * existing.size : 0)
                    + totalQty * last) / Math.max(1, Math.min(leverage, st.maxLeverage));
            double reserved = 0; for (Position p : st.positions.values()) if (p != existing) reserved += (p.entryPrice * p.size) / Math.max(1, p.leverage);
            // The same margin gate as for plain orders: the balance minus the margin of every
            // other position.
            if (st.balance - reserved < margin)
                return "Insufficient margin: need " + usd(margin) + ", available " + usd(Math.max(0, st.balance - reserved));
            long now = System.currentTimeMillis();
            Group g = new Group();
            g.id = st.nextGroupId++;
            g.symbol = symbol; g.isBuy = isBuy; g.kind = "TWAP";
            g.totalQty = totalQty; g.qtyPerSub = perSub; g.suborders = slots;
            // nextFireMs = now makes the first suborder fire on the next scheduler tick, within
            // about one second.
            g.intervalMs = TWAP_INTERVAL_MS; g.startedMs = now; g.nextFireMs = now;
            g.leverage = Math.max(1, Math.min(leverage, st.maxLeverage));
            g.takeProfit = tp > 0 ? tp : 0; g.stopLoss = sl > 0 ? sl : 0;
            g.reduceOnly = reduceOnly;
            g.maxSlipPct = TWAP_CAP_PCT;
            st.groups.add(g);
            trimGroups();
            dirty = true;
            ensureScheduler();
        } finally { rw.writeLock().unlock(); drainEvents(); }
        Listener l = listener;
        if (l != null) {
            l.onOrdersChanged();
            l.onNotify("info", "TWAP started: " + (isBuy ? "Buy " : "Sell ") + qtyStr(totalQty) + " " + symbol
                    + " over " + minutes + " min");
        }
        return null;
    }

    /** Places a Scale group: {@code levels} equal limit orders spread evenly from lowPx to highPx. */
    public String placeScale(String symbol, boolean isBuy, double totalQty, double lowPx, double highPx, int levels,
                             int leverage, double tp, double sl, boolean reduceOnly) {
        if (symbol == null || symbol.isBlank()) return "No symbol";
        if (totalQty <= 0) return "Size must be > 0";
        if (levels < 2 || levels > 50) return "Scale levels must be 2..50";
        if (lowPx <= 0 || highPx <= lowPx) return "Scale range must be low < high";
        rw.writeLock().lock();
        try {
            double last = lastPrice(symbol);
            double perLevel = totalQty / levels;
            Position existing = st.positions.get(symbol);
            if (reduceOnly && (existing == null || existing.isBuy == isBuy || existing.size <= 0))
                return "No opposite position to reduce";
            // The margin is priced at the higher of lowPx and the mark. Example: 2 at a 95..105
            // range with mark 100 and leverage 10 needs 2 × 100 / 10 = 20. A same-side position
            // counts again and the leverage is clamped, as for TWAP.
            double margin = ((existing != null && existing.isBuy == isBuy ? existing.entryPrice * existing.size : 0)
                    + totalQty * Math.max(lowPx, last > 0 ? last : lowPx)) / Math.max(1, Math.min(leverage, st.maxLeverage));
            double reserved = 0; for (Position p : st.positions.values()) if (p != existing) reserved += (p.entryPrice * p.size) / Math.max(1, p.leverage);
            if (st.balance - reserved < margin)
                return "Insufficient margin: need " + usd(margin) + ", available " + usd(Math.max(0, st.balance - reserved));
            Group g = new Group();
            g.id = st.nextGroupId++;
            g.symbol = symbol; g.isBuy = isBuy; g.kind = "Scale";
            g.totalQty = totalQty; g.lowPx = lowPx; g.highPx = highPx; g.levels = levels;
            g.leverage = Math.max(1, Math.min(leverage, st.maxLeverage));
            g.takeProfit = tp > 0 ? tp : 0; g.stopLoss = sl > 0 ? sl : 0;
            g.reduceOnly = reduceOnly;
            st.groups.add(g);
            trimGroups();
            for (int i = 0; i < levels; i++) {
                // The levels are spaced evenly, with both ends included. Example: low 100, high
                // 110 and 3 levels give 100, 105 and 110, each snapped to the tick grid.
                Order o = newOrder(symbol, OrderType.LIMIT, isBuy,
                        roundTick(symbol, lowPx + (highPx - lowPx) * i / (levels - 1)), 0, perLevel,
                        g.leverage, g.takeProfit, g.stopLoss, reduceOnly, false, "GTC", 0);
                o.groupId = g.id;
                o.groupLabel = "Scale";
                // Each level may cross straight away as a taker and never rest. That is why the
                // group is reconciled right after the loop.
                placeLimitInternal(o, true);
            }
            reconcileGroup(g);
            dirty = true;
        } finally { rw.writeLock().unlock(); drainEvents(); }
        Listener l = listener;
        if (l != null) {
            l.onOrdersChanged();
            l.onNotify("info", "Scale placed: " + (isBuy ? "Buy " : "Sell ") + qtyStr(totalQty) + " " + symbol
                    + " — " + levels + " levels " + priceStr(lowPx) + " → " + priceStr(highPx));
        }
        return null;
    }

    /** Cancels a running group and its resting levels. */
    public String cancelGroup(long id) {
        rw.writeLock().lock();
        Group g;
        int n = 0;
        try {
            g = group(id);
            if (g == null) return "Order group not found";
            // A finished group cannot be cancelled again.
            if (!"Running".equals(g.status)) return "Already finished";
            for (int i = 0; i < st.openOrders.size(); i++) {
                Order o = st.openOrders.get(i);
                if (o.groupId == id) {
                    st.openOrders.remove(i); i--;
                    o.status = "Cancelled";
                    st.orderLog.add(o);
                    emit(new EngineEvent.OrderCancelled(o));
                    n++;
                }
            }
            finalizeGroup(g, "Cancelled");
            dirty = true;
        } finally { rw.writeLock().unlock(); drainEvents(); }
        Listener l = listener;
        if (l != null) {
            l.onOrdersChanged();
            l.onNotify("info", g.kind + " cancelled: " + g.progressText()
                    + (n > 0 ? " — " + n + " resting level(s) cancelled" : ""));
        }
        return null;
    }

    /** Ends a running group with the given status; no-op once finished. */
    private void finalizeGroup(Group g, String status) {
        // Once a group has left Running it keeps its final status. Later calls, from cancels,
        // fills or the scheduler, change nothing.
        if (!"Running".equals(g.status)) return;
        g.status = status;
        g.endedMs = System.currentTimeMillis();
        dirty = true;
        if ("Done".equals(status)) {
            Listener l = listener;
            if (l != null) l.onNotify("info", "✓ " + g.kind + " complete: " + g.progressText()
                    + (g.avgFill > 0 ? ", avg " + priceStr(g.avgFill) : ""));
        }
    }

    /** Adds a fill of a group's order to the group's filled qty and average price. */
    private void noteGroupFill(Order o, double qty, double px) {
        Group g = group(o.groupId);
        if (g == null || !"Running".equals(g.status)) return;
        double prev = g.filledQty;
        // filledQty is capped at totalQty. The average still weighs the full qty of this fill.
        // Example: prev 1 @ 100 plus 1 @ 110 gives avgFill 105.
        g.filledQty = Math.min(g.totalQty, prev + qty);
        if (g.filledQty > 0) g.avgFill = (g.avgFill * prev + px * qty) / g.filledQty;
        dirty = true;
        if ("Scale".equals(g.kind)) reconcileGroup(g);
        else if (g.filledQty >= g.totalQty - 1e-9) finalizeGroup(g, "Done");
    }

    /** Recounts a running Scale group's resting levels; finishes it when none are left. */
    private void reconcileGroup(Group g) {
        if (!"Scale".equals(g.kind) || !"Running".equals(g.status)) return;
        int resting = 0;
        for (Order o : st.openOrders) if (o.groupId == g.id) resting++;
        // Any level that is no longer resting counts as done, whether it was filled or cancelled.
        int done = g.levels - resting;
        if (done != g.levelsDone) {
            g.levelsDone = Math.max(0, Math.min(g.levels, done));
            dirty = true;
        }
        // A Scale group that lost all its resting levels ends Done if any qty filled, and
        // Cancelled otherwise.
        if (resting == 0) finalizeGroup(g, g.filledQty > 1e-9 ? "Done" : "Cancelled");
    }

    /** Above 30 groups, keeps every running group plus the 20 most recent finished ones. */
    private void trimGroups() {
        if (st.groups.size() <= 30) return;
        List<Group> keep = new ArrayList<>();
        int finished = 0;
        // The loop walks newest-first so the 20 kept finished groups are the most recent ones.
        // Running groups short-circuit the OR and do not use up the quota.
        for (int i = st.groups.size() - 1; i >= 0; i--) {
            Group g = st.groups.get(i);
            if ("Running".equals(g.status) || finished++ < 20) keep.add(g);
        }
        // The list goes back to oldest-first order, the order in which groups were appended.
        Collections.reverse(keep);
        st.groups.clear();
        st.groups.addAll(keep);
    }

    /** Starts the daemon TWAP scheduler thread once. */
    private void ensureScheduler() {
        // Guarded by the engine's monitor rather than rw. It is reached both under the write lock
        // and from gsonInto during load.
        synchronized (this) {
            if (schedulerThread != null) return;
            schedulerThread = new Thread(this::schedulerLoop, "exo-paper-twap");
            // As a daemon thread, the scheduler does not keep the JVM alive.
            schedulerThread.setDaemon(true);
            schedulerThread.start();
        }
    }

    private void schedulerLoop() {
        long tick = 0;
        while (true) {
            // An interrupt ends the scheduler thread. schedulerThread keeps its reference, so
            // ensureScheduler will not start another one.
            try { Thread.sleep(1000L); } catch (InterruptedException e) { return; }
            // Any failure is logged and the loop goes on, so one bad tick does not stop TWAP
            // scheduling.
            try { schedulerTick(++tick); }
            catch (Throwable t) { System.err.println("[paper] scheduler tick failed: " + t); }
        }
    }

    /** One scheduler second: fires due TWAP suborders and finishes expired groups; prunes the
     *  volume ledger once a minute. */
    private void schedulerTick(long tick) {
        boolean changed = false;
        rw.writeLock().lock();
        try {
            long now = System.currentTimeMillis();
            // With a one-second sleep, every 60th tick prunes the ledger about once a minute. The
            // counter starts at 1, so the first prune runs on tick 60.
            if (tick % 60 == 0) pruneVolumeLedger(now);
            for (Group g : st.groups) {
                if (!"TWAP".equals(g.kind) || !"Running".equals(g.status)) continue;
                if (g.filledQty >= g.totalQty - 1e-9) { finalizeGroup(g, "Done"); changed = true; continue; }
                // Two extra intervals of grace after the last scheduled slot.
                long deadline = g.startedMs + g.suborders * g.intervalMs + 2L * g.intervalMs;
                // Past the deadline no suborder fires, so the group finishes, carry-over or not.
                if (now > deadline) { finalizeGroup(g, "Done"); changed = true; continue; }
                // Slots missed during a pause, or while there was no mark, fire back to back in
                // one tick. nextFireMs moves one interval per suborder, and each suborder is
                // capped by the catch-up limit.
                while (g.nextFireMs <= now && "Running".equals(g.status) && now <= deadline && lastPrice(g.symbol) > 0) {
                    g.nextFireMs += g.intervalMs;
                    fireTwapSuborder(g, now);
                    changed = true;
                }
            }
            maybeSaveLocked();
        } finally { rw.writeLock().unlock(); drainEvents(); }
        Listener l = listener;
        if (l != null && changed) l.onOrdersChanged();
    }

    /** Fires one TWAP suborder: the slot size plus any unfilled carry-over, capped by the catch-up
     *  limit and the remaining qty, as a capped-slippage market fill. */
    private void fireTwapSuborder(Group g, long now) {
        double remaining = g.totalQty - g.filledQty;
        // A group that is already complete finishes here without placing a suborder.
        if (remaining <= 1e-12) { finalizeGroup(g, "Done"); return; }
        if (g.reduceOnly) {
            Position p = st.positions.get(g.symbol);
            // A reduce-only TWAP whose opposite position is gone, or has flipped to the same side,
            // is cancelled instead of opening exposure.
            if (p == null || p.isBuy == g.isBuy || p.size <= 0) {
                finalizeGroup(g, "Cancelled");
                Listener l = listener;
                if (l != null) l.onNotify("info", "TWAP cancelled — reduce-only, no opposite position");
                return;
            }
            // A reduce-only TWAP never trades more than the current opposite position.
            remaining = Math.min(remaining, p.size);
        }
        // The slot size plus carry-over is capped at 3 slots and at what remains. Example:
        // qtyPerSub 1 with pendingQty 3 wants 4 but fires 3. With remaining 0.5 it fires 0.5.
        double qty = Math.min(Math.min(g.pendingQty + g.qtyPerSub, TWAP_CATCHUP_MAX * g.qtyPerSub), remaining);
        if (qty <= 1e-12) return;
        // The count goes up before the fill, so slots that fill nothing still count toward
        // suborders.
        g.subordersDone++;
        Order o = newOrder(g.symbol, OrderType.MARKET, g.isBuy, 0, 0, qty, g.leverage,
                g.takeProfit, g.stopLoss, g.reduceOnly, false, "IOC", g.maxSlipPct);
        o.groupId = g.id;
        o.groupLabel = "TWAP";
        double cap = g.maxSlipPct > 0 ? g.maxSlipPct : TWAP_CAP_PCT;
        double last = lastPrice(g.symbol);
        // The slippage cap is taken from the current mark. Example: a buy at 100 with a 3% cap
        // pays at most 103.
        double worst = g.isBuy ? last * (1.0 + cap / 100.0) : last * (1.0 - cap / 100.0);
        double[] r = marketFillQty(g.symbol, g.isBuy, qty, worst, o);
        double filled = r[0];
        double avg = r[1];
        // The part of this slot that did not fill carries over into the next suborder.
        g.pendingQty = qty - filled;
        if (filled > 1e-12) {
            o.status = "Filled"; o.qty = filled; o.filledPrice = avg; o.filledMs = now;
        } else {
            o.status = "Cancelled";
        }
        st.orderLog.add(o);
        dirty = true;
        // applyFill has already raised g.filledQty through noteGroupFill, so this check sees the
        // fill just made.
        if (g.filledQty >= g.totalQty - 1e-9) {
            finalizeGroup(g, "Done");
        } else if (g.subordersDone % 10 == 0) {
            Listener l = listener;
            if (l != null) l.onNotify("info", "TWAP: " + g.subordersDone + "/" + g.suborders + " done, avg "
                    + (g.avgFill > 0 ? priceStr(g.avgFill) : "--"));
        }
    }

    // ---------- settings ----------

    public void setSettings(boolean realistic, double starting, double takerPct, double makerPct, double slipMult, int maxLev) {
        setSettingsEx(realistic, starting, st.hlFees, takerPct, makerPct, slipMult, maxLev);
    }

    public void setSettingsEx(boolean realistic, double starting, boolean hlFees,
                              double takerPct, double makerPct, double slipMult, int maxLev) {
        rw.writeLock().lock();
        try {
            st.realistic = realistic; st.hlFees = hlFees;
            if (starting > 0) st.startingBalance = starting;
            if (takerPct >= 0 && takerPct < 5) st.takerFeePct = takerPct;
            if (makerPct >= 0 && makerPct < 5) st.makerFeePct = makerPct;
            // Values outside these ranges are ignored and the previous setting is kept. Changing
            // startingBalance does not touch the current balance until a reset.
            if (slipMult > 0 && slipMult < 100) st.slippageMult = slipMult;
            if (maxLev >= 1 && maxLev <= 500) st.maxLeverage = maxLev;
            dirty = true; maybeSaveLocked();
        } finally { rw.writeLock().unlock(); drainEvents(); }
    }

    public void reset(double newStart) {
        rw.writeLock().lock();
        try {
            if (newStart > 0) st.startingBalance = newStart;
        } finally { rw.writeLock().unlock(); }
        // The write lock is released before reset() takes it again, so the two steps are not one
        // atomic update.
        reset();
    }

    /** Wipes positions, orders, history and groups and restores the starting balance. */
    public void reset() {
        rw.writeLock().lock();
        try {
            st.positions.clear(); st.openOrders.clear(); st.orderLog.clear(); st.history.clear();
            st.groups.clear(); st.volumeLedger.clear();
            // Both balance and startingBalanceAtReset are set to the starting balance. Id counters
            // restart at 1, so order ids repeat after a reset.
            st.feesTotal = 0; st.realizedTotal = 0; st.balance = st.startingBalance; st.startingBalanceAtReset = st.startingBalance;
            st.nextId = 1; st.nextGroupId = 1;
            emit(new EngineEvent.BalanceUpdated(st.balance, st.balance, 0));
            dirty = true; maybeSaveLocked();
        } finally { rw.writeLock().unlock(); drainEvents(); }
        Listener l = listener; if (l != null) { l.onPositionsChanged(); l.onOrdersChanged(); l.onHistoryChanged();
            l.onNotify("info", "Paper account reset — balance " + usd(st.startingBalance)); }
    }

    // ---------- pure engine math ----------

    /** Unrealized PnL for a position at the given mark price. */
    static double pnl(Position p, double price) { return (price - p.entryPrice) * p.size * (p.isBuy ? 1 : -1); }

    /**
     * Isolated-margin liquidation price estimate with maintenance rate {@link #MMR}.
     * 0 = invalid input.
     */
    public double liquidationPrice(Position p) {
        if (p == null || p.entryPrice <= 0 || p.size <= 0 || p.leverage < 1) return 0;
        // Example at entry 100 and leverage 10: a long liquidates at 100 × (1 − 0.1 + 0.005) =
        // 90.5, and a short at 100 × (1 + 0.1 − 0.005) = 109.5. At leverage 1 a long only
        // liquidates at 0.5.
        return p.isBuy ? p.entryPrice * (1 - 1.0 / p.leverage + MMR)
                       : p.entryPrice * (1 + 1.0 / p.leverage - MMR);
    }

    /** Round a price to the nearest step of the symbol's tick grid. */
    double roundTick(String symbol, double price) {
        double t = tickSize(symbol);
        if (t <= 0) return price;
        // Example with tick 0.5: 100.3 rounds to 100.5 and 100.2 rounds to 100.0.
        return Math.round(price / t) * t;
    }

    /**
     * Round a slipped price to the tick grid without collapsing it to the mark: plain tick
     * rounding maps a slip of less than half a tick back to {@code lastPrice}. If that happens,
     * step one tick away from the mark in the direction of the slip instead. {@link #roundTick}
     * stays the primitive for trigger/entry/TP/SL prices.
     */
    double roundSlippage(String symbol, double price, double lastPrice, boolean isBuy) {
        double r = roundTick(symbol, price);
        // Example with tick 0.01 at mark 100: a walk average of 100.003 would round back to
        // 100.00. It is stepped to 100.01 instead, so small slippage stays visible.
        if (r == lastPrice && Math.abs(price - lastPrice) > 1e-9) {
            double t = tickSize(symbol);
            if (t > 0) r = lastPrice + (price > lastPrice ? t : -t);
        }
        return r;
    }

    // ---------- persistence (Gson-shaped JSON, versioned) ----------

    /** Write the store if dirty and the coalesce interval has elapsed; called under the write lock. */
    private void maybeSaveLocked() {
        if (!dirty) return;
        long now = System.currentTimeMillis();
        // Writes within 700 ms of the last save are skipped and dirty stays set, so the next call
        // after the interval writes them.
        if (now - lastSaveMs < 700) return;
        // dirty is cleared before the write. A failed write is logged and not retried until
        // something marks the state dirty again.
        lastSaveMs = now; dirty = false;
        if (store == null) return;
        try {
            // The full JSON goes to a sibling temp file, which is then moved over the store in one
            // step, so the store never holds a half-written file.
            Path tmp = store.resolveSibling(store.getFileName() + ".tmp");
            Files.writeString(tmp, gsonString(), StandardCharsets.UTF_8);
            Files.move(tmp, store, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) { System.err.println("[paper] save failed: " + e); }
    }

    /** Force a synchronous save — beats the coalesce interval. */
    public void saveNow() { rw.writeLock().lock(); try { lastSaveMs = 0; dirty = true; maybeSaveLocked(); } finally { rw.writeLock().unlock(); drainEvents(); } }

    Path storePath() { return store; }

    /**
     * Hand-built JSON (version 2); files missing newer fields load through {@link #gsonInto} with
     * those fields defaulting.
     */
    String gsonString() {
        StringBuilder b = new StringBuilder(4096);
        b.append("{\"version\":2");
        b.append(",\"realistic\":").append(st.realistic);
        b.append(",\"hlFees\":").append(st.hlFees);
        b.append(",\"startingBalance\":").append(st.startingBalance);
        b.append(",\"startingBalanceAtReset\":").append(st.startingBalanceAtReset);
        b.append(",\"takerFeePct\":").append(st.takerFeePct);
        b.append(",\"makerFeePct\":").append(st.makerFeePct);
        b.append(",\"slippageMult\":").append(st.slippageMult);
        b.append(",\"maxLeverage\":").append(st.maxLeverage);
        b.append(",\"balance\":").append(st.balance);
        b.append(",\"feesTotal\":").append(st.feesTotal);
        b.append(",\"realizedTotal\":").append(st.realizedTotal);
        b.append(",\"nextId\":").append(st.nextId);
        b.append(",\"nextGroupId\":").append(st.nextGroupId);
        b.append(",\"volumeLedger\":[");
        for (int i = 0; i < st.volumeLedger.size(); i++) {
            if (i > 0) b.append(',');
            double[] v = st.volumeLedger.get(i);
            // Timestamps are written as whole milliseconds. Notionals keep their full double
            // value.
            b.append('[').append((long) v[0]).append(',').append(v[1]).append(']');
        }
        b.append("],\"positions\":[");
        boolean first = true;
        for (Position p : st.positions.values()) {
            if (!first) b.append(',');
            first = false;
            b.append("{\"symbol\":\"").append(p.symbol).append("\",\"isBuy\":").append(p.isBuy)
                    .append(",\"size\":").append(p.size).append(",\"entryPrice\":").append(p.entryPrice)
                    .append(",\"leverage\":").append(p.leverage)
                    .append(",\"takeProfit\":").append(p.takeProfit).append(",\"stopLoss\":").append(p.stopLoss)
                    .append(",\"tpMode\":").append(p.tpMode).append(",\"slMode\":").append(p.slMode)
                    .append(",\"slLimit\":").append(p.slLimit)
                    .append(",\"tpFired\":").append(p.tpFired).append(",\"slFired\":").append(p.slFired)
                    .append(",\"trailingStopPct\":").append(p.trailingStopPct).append(",\"trailingStopAmt\":").append(p.trailingStopAmt)
                    .append(",\"slFromTrailing\":").append(p.slFromTrailing)
                    .append(",\"markPrice\":").append(p.markPrice)
                    .append(",\"openedMs\":").append(p.openedMs).append(",\"feesPaid\":").append(p.feesPaid)
                    .append(",\"realizedOnPos\":").append(p.realizedOnPos).append('}');
        }
        b.append("],\"openOrders\":[");
        boolean firstOpenOrder = true;
        for (Order o : st.openOrders) { if (!firstOpenOrder) b.append(','); firstOpenOrder = false; appendOrder(b, o); }
        b.append("],\"orderLog\":[");
        boolean firstLoggedOrder = true;
        for (Order o : st.orderLog) { if (!firstLoggedOrder) b.append(','); firstLoggedOrder = false; appendOrder(b, o); }
        b.append("],\"groups\":[");
        boolean firstGroup = true;
        for (Group g : st.groups) { if (!firstGroup) b.append(','); firstGroup = false; appendGroup(b, g); }
        b.append("],\"history\":[");
        boolean firstTrade = true;
        for (ClosedTrade t : st.history) {
            if (!firstTrade) b.append(',');
            firstTrade = false;
            b.append("{\"symbol\":\"").append(t.symbol).append("\",\"isBuy\":").append(t.isBuy)
                    .append(",\"size\":").append(t.size).append(",\"entry\":").append(t.entry)
                    .append(",\"exit\":").append(t.exit).append(",\"pnl\":").append(t.pnl)
                    .append(",\"fees\":").append(t.fees).append(",\"maker\":").append(t.maker)
                    .append(",\"feeRatePct\":").append(t.feeRatePct)
                    .append(",\"openedMs\":").append(t.openedMs).append(",\"closedMs\":").append(t.closedMs)
                    .append(",\"reason\":\"").append(t.reason).append("\"}");
        }
        // lastSaved is written as an ISO-8601 instant string. gsonInto does not read it.
        b.append("],\"lastSaved\":\"").append(Instant.ofEpochMilli(System.currentTimeMillis()).toString()).append("\"}");
        return b.toString();
    }

    private static void appendOrder(StringBuilder b, Order o) {
        b.append("{\"id\":").append(o.id).append(",\"symbol\":\"").append(o.symbol).append("\"")
                .append(",\"type\":\"").append(o.type.name()).append("\"")
                .append(",\"isBuy\":").append(o.isBuy)
                .append(",\"price\":").append(o.price).append(",\"triggerPrice\":").append(o.triggerPrice)
                .append(",\"qty\":").append(o.qty).append(",\"leverage\":").append(o.leverage)
                .append(",\"takeProfit\":").append(o.takeProfit).append(",\"stopLoss\":").append(o.stopLoss)
                .append(",\"reduceOnly\":").append(o.reduceOnly).append(",\"postOnly\":").append(o.postOnly)
                .append(",\"tif\":\"").append(o.tif).append("\"")
                .append(",\"maxSlipPct\":").append(o.maxSlipPct)
                .append(",\"tpMode\":").append(o.tpMode).append(",\"slMode\":").append(o.slMode)
                .append(",\"slLimit\":").append(o.slLimit)
                .append(",\"groupId\":").append(o.groupId).append(",\"groupLabel\":\"").append(o.groupLabel).append("\"")
                .append(",\"filledQty\":").append(o.filledQty)
                .append(",\"createdMs\":").append(o.createdMs)
                .append(",\"status\":\"").append(o.status).append("\"")
                .append(",\"filledPrice\":").append(o.filledPrice).append(",\"filledMs\":").append(o.filledMs).append('}');
    }

    private static void appendGroup(StringBuilder b, Group g) {
        b.append("{\"id\":").append(g.id).append(",\"symbol\":\"").append(g.symbol).append("\"")
                .append(",\"isBuy\":").append(g.isBuy).append(",\"kind\":\"").append(g.kind).append("\"")
                .append(",\"totalQty\":").append(g.totalQty).append(",\"filledQty\":").append(g.filledQty)
                .append(",\"avgFill\":").append(g.avgFill)
                .append(",\"qtyPerSub\":").append(g.qtyPerSub).append(",\"pendingQty\":").append(g.pendingQty)
                .append(",\"intervalMs\":").append(g.intervalMs).append(",\"suborders\":").append(g.suborders)
                .append(",\"subordersDone\":").append(g.subordersDone)
                .append(",\"startedMs\":").append(g.startedMs).append(",\"nextFireMs\":").append(g.nextFireMs)
                .append(",\"lowPx\":").append(g.lowPx).append(",\"highPx\":").append(g.highPx)
                .append(",\"levels\":").append(g.levels).append(",\"levelsDone\":").append(g.levelsDone)
                .append(",\"leverage\":").append(g.leverage)
                .append(",\"takeProfit\":").append(g.takeProfit).append(",\"stopLoss\":").append(g.stopLoss)
                .append(",\"reduceOnly\":").append(g.reduceOnly)
                .append(",\"maxSlipPct\":").append(g.maxSlipPct)
                .append(",\"status\":\"").append(g.status).append("\"")
                .append(",\"endedMs\":").append(g.endedMs).append('}');
    }

    // ---------- load ----------

    private void gsonInto(JsonObject o) {
        st.realistic = o.has("realistic") && o.get("realistic").getAsBoolean();
        // Older files without this key load with tier-table fees on, matching the State default.
        st.hlFees = !o.has("hlFees") || o.get("hlFees").getAsBoolean(); // missing → HL fees
        if (o.has("startingBalance")) st.startingBalance = o.get("startingBalance").getAsDouble();
        if (o.has("startingBalanceAtReset")) st.startingBalanceAtReset = o.get("startingBalanceAtReset").getAsDouble();
        if (o.has("takerFeePct")) st.takerFeePct = o.get("takerFeePct").getAsDouble();
        if (o.has("makerFeePct")) st.makerFeePct = o.get("makerFeePct").getAsDouble();
        if (o.has("slippageMult")) st.slippageMult = o.get("slippageMult").getAsDouble();
        if (o.has("maxLeverage")) st.maxLeverage = o.get("maxLeverage").getAsInt();
        if (o.has("balance")) st.balance = o.get("balance").getAsDouble();
        if (o.has("feesTotal")) st.feesTotal = o.get("feesTotal").getAsDouble();
        if (o.has("realizedTotal")) st.realizedTotal = o.get("realizedTotal").getAsDouble();
        if (o.has("nextId")) st.nextId = o.get("nextId").getAsLong();
        // nextGroupId is read as a double and narrowed, so a value written with a decimal part
        // still loads.
        if (o.has("nextGroupId")) st.nextGroupId = (long) o.get("nextGroupId").getAsDouble();
        if (o.has("volumeLedger")) {
            for (JsonElement e : o.getAsJsonArray("volumeLedger")) {
                JsonArray pair = e.getAsJsonArray();
                if (pair.size() >= 2) st.volumeLedger.add(new double[]{pair.get(0).getAsDouble(), pair.get(1).getAsDouble()});
            }
            // Entries that expired while the app was closed are dropped right after load.
            pruneVolumeLedger(System.currentTimeMillis());
        }
        if (o.has("positions")) {
            for (JsonElement e : o.getAsJsonArray("positions")) {
                JsonObject po = e.getAsJsonObject();
                Position p = new Position();
                p.symbol = str(po, "symbol"); p.isBuy = po.has("isBuy") && po.get("isBuy").getAsBoolean();
                p.size = num(po, "size"); p.entryPrice = num(po, "entryPrice"); p.leverage = (int) num(po, "leverage", 1);
                p.takeProfit = num(po, "takeProfit"); p.stopLoss = num(po, "stopLoss");
                p.tpMode = (int) num(po, "tpMode", Position.TPSL_MARKET);
                p.slMode = (int) num(po, "slMode", Position.TPSL_MARKET);
                p.slLimit = num(po, "slLimit");
                p.tpFired = po.has("tpFired") && po.get("tpFired").getAsBoolean();
                p.slFired = po.has("slFired") && po.get("slFired").getAsBoolean();
                p.trailingStopPct = num(po, "trailingStopPct");
                p.trailingStopAmt = num(po, "trailingStopAmt");
                p.slFromTrailing = po.has("slFromTrailing") && po.get("slFromTrailing").getAsBoolean();
                p.markPrice = num(po, "markPrice", p.entryPrice);
                p.openedMs = (long) num(po, "openedMs", System.currentTimeMillis());
                p.feesPaid = num(po, "feesPaid"); p.realizedOnPos = num(po, "realizedOnPos");
                // Positions with no size or a blank symbol are dropped. The map is keyed by
                // symbol, so a later duplicate replaces an earlier one.
                if (p.size > 0 && !p.symbol.isBlank()) st.positions.put(p.symbol, p);
            }
        }
        if (o.has("openOrders")) readOrders(o.getAsJsonArray("openOrders"), st.openOrders);
        if (o.has("orderLog")) readOrders(o.getAsJsonArray("orderLog"), st.orderLog);
        if (o.has("groups")) {
            for (JsonElement e : o.getAsJsonArray("groups")) {
                JsonObject go = e.getAsJsonObject();
                Group g = new Group();
                g.id = (long) num(go, "id"); g.symbol = str(go, "symbol"); g.isBuy = go.has("isBuy") && go.get("isBuy").getAsBoolean();
                g.kind = str(go, "kind", "TWAP"); g.totalQty = num(go, "totalQty"); g.filledQty = num(go, "filledQty");
                g.avgFill = num(go, "avgFill");
                g.qtyPerSub = num(go, "qtyPerSub"); g.pendingQty = num(go, "pendingQty");
                g.intervalMs = (long) num(go, "intervalMs", TWAP_INTERVAL_MS);
                g.suborders = (int) num(go, "suborders"); g.subordersDone = (int) num(go, "subordersDone");
                g.startedMs = (long) num(go, "startedMs"); g.nextFireMs = (long) num(go, "nextFireMs");
                g.lowPx = num(go, "lowPx"); g.highPx = num(go, "highPx");
                g.levels = (int) num(go, "levels"); g.levelsDone = (int) num(go, "levelsDone");
                g.leverage = (int) num(go, "leverage", 1);
                g.takeProfit = num(go, "takeProfit"); g.stopLoss = num(go, "stopLoss");
                g.reduceOnly = go.has("reduceOnly") && go.get("reduceOnly").getAsBoolean();
                g.maxSlipPct = num(go, "maxSlipPct", TWAP_CAP_PCT);
                g.status = str(go, "status", "Running"); g.endedMs = (long) num(go, "endedMs");
                // Groups without a positive id or a symbol are skipped.
                if (g.id > 0 && !g.symbol.isBlank()) st.groups.add(g);
            }
        }
        if (o.has("history")) {
            for (JsonElement e : o.getAsJsonArray("history")) {
                JsonObject to = e.getAsJsonObject();
                ClosedTrade t = new ClosedTrade();
                t.symbol = str(to, "symbol"); t.isBuy = to.has("isBuy") && to.get("isBuy").getAsBoolean();
                t.size = num(to, "size"); t.entry = num(to, "entry"); t.exit = num(to, "exit");
                t.pnl = num(to, "pnl"); t.fees = num(to, "fees");
                t.maker = to.has("maker") && to.get("maker").getAsBoolean();
                t.feeRatePct = num(to, "feeRatePct");
                t.openedMs = (long) num(to, "openedMs"); t.closedMs = (long) num(to, "closedMs");
                t.reason = str(to, "reason", "Manual");
                st.history.add(t);
            }
        }
        // Restored running TWAP groups need the scheduler thread.
        boolean anyRunning = false;
        for (Group g : st.groups) if ("TWAP".equals(g.kind) && "Running".equals(g.status)) { anyRunning = true; break; }
        // Running TWAP groups that were restored only progress once the scheduler thread is
        // running.
        if (anyRunning) ensureScheduler();
    }

    /** Rehydrate orders from JSON; missing fields take their defaults. */
    private static void readOrders(JsonArray arr, List<Order> into) {
        for (JsonElement e : arr) {
            JsonObject oo = e.getAsJsonObject();
            Order o = new Order();
            o.id = (long) num(oo, "id"); o.symbol = str(oo, "symbol");
            // An unknown or misspelled type name loads as LIMIT instead of failing the whole file.
            try { o.type = OrderType.valueOf(str(oo, "type", "LIMIT")); } catch (IllegalArgumentException iae) { o.type = OrderType.LIMIT; }
            o.isBuy = oo.has("isBuy") && oo.get("isBuy").getAsBoolean();
            o.price = num(oo, "price"); o.triggerPrice = num(oo, "triggerPrice"); o.qty = num(oo, "qty");
            o.leverage = (int) num(oo, "leverage", 1);
            o.takeProfit = num(oo, "takeProfit"); o.stopLoss = num(oo, "stopLoss");
            o.reduceOnly = oo.has("reduceOnly") && oo.get("reduceOnly").getAsBoolean();
            o.postOnly = oo.has("postOnly") && oo.get("postOnly").getAsBoolean();
            o.tif = str(oo, "tif", "GTC");
            o.maxSlipPct = num(oo, "maxSlipPct");
            o.tpMode = (int) num(oo, "tpMode", Position.TPSL_MARKET);
            o.slMode = (int) num(oo, "slMode", Position.TPSL_MARKET);
            o.slLimit = num(oo, "slLimit");
            o.groupId = (long) num(oo, "groupId"); o.groupLabel = str(oo, "groupLabel");
            o.filledQty = num(oo, "filledQty"); o.createdMs = (long) num(oo, "createdMs");
            o.status = str(oo, "status", "New");
            o.filledPrice = num(oo, "filledPrice"); o.filledMs = (long) num(oo, "filledMs");
            into.add(o);
        }
    }

    private static String str(JsonObject o, String key) { return str(o, key, ""); }
    private static String str(JsonObject o, String key, String def) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : def;
    }
    private static double num(JsonObject o, String key) { return num(o, key, 0); }
    private static double num(JsonObject o, String key, double def) {
        try { return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : def; }
        catch (NumberFormatException nfe) { return def; } // non-numeric value → default
    }

    // ---------- helpers (write lock held) ----------

    /** Queue an engine event for post-lock delivery (write lock held). */
    private void emit(EngineEvent e) { synchronized (pendingEvents) { pendingEvents.add(e); } }

    /** Deliver the pending events to the engine listener and clear the queue. */
    private void drainEvents() {
        // The queue is taken and cleared in one step, since other threads emit into it and drain
        // it too. It is cleared even when no listener is set, so undelivered events never pile up.
        List<EngineEvent> drained;
        synchronized (pendingEvents) {
            if (pendingEvents.isEmpty()) return;
            drained = new ArrayList<>(pendingEvents);
            pendingEvents.clear();
        }
        EngineListener el = engineListener;
        if (el != null) for (int i = 0; i < drained.size(); i++) {
            // Each event is delivered on its own, so one failing listener call does not stop the
            // rest from arriving.
            try { el.onEvent(drained.get(i)); }
            catch (Throwable t) { System.err.println("[paper] event listener failed: " + t); }
        }
    }

    private String reject(Order o, String msg) {
        emit(new EngineEvent.OrderRejected(o, msg));
        return msg;
    }

    /** Signed $ distance of a fill from the fresh book's mid — 0 when no fresh book is held. */
    private double slipOf(String symbol, double fillPrice) {
        BookSnapshot b = freshBook(symbol); if (b == null) return 0;
        double mid = b.mid();
        // This is fill minus mid, not side-adjusted: a sell below mid gives a negative value.
        return mid > 0 ? fillPrice - mid : 0;
    }

    private double equityLocked() {
        double s = st.balance; for (Position p : st.positions.values()) s += p.uPnl; return s;
    }

    private double marginUsedLocked() {
        double s = 0; for (Position p : st.positions.values()) s += (p.entryPrice * p.size) / Math.max(1, p.leverage); return s;
    }

    static String fmt(double n) { return String.format(Locale.ROOT, "%.2f", n); }
    static String usd(double n) { return "$" + String.format(Locale.ROOT, "%,.2f", n); }
    static String sign(double n) { return n >= 0 ? "+" : "-"; }

    /** Quantity string for notification text. */
    static String qtyStr(double q) {
        // Quantities of 1000 and above print grouped with no decimals. Smaller ones print with 4
        // significant digits.
        if (q >= 1000) return String.format(Locale.ROOT, "%,.0f", q);
        if (q >= 1) return String.format(Locale.ROOT, "%.4g", q);
        return String.format(Locale.ROOT, "%.4g", q);
    }

    /** Price string for notification text. */
    static String priceStr(double p) {
        // Price precision rises as price falls. Example: 65432.1, 12.34, 1.234, 0.001234.
        if (p >= 1000) return String.format(Locale.ROOT, "%,.1f", p);
        if (p >= 10) return String.format(Locale.ROOT, "%.2f", p);
        if (p >= 1) return String.format(Locale.ROOT, "%.3f", p);
        return String.format(Locale.ROOT, "%.6f", p);
    }

    public static String typeLabel(OrderType t) {
        return switch (t) {
            case MARKET -> "Market"; case LIMIT -> "Limit";
            case STOP -> "Stop"; case STOP_LIMIT -> "Stop-Limit";
        };
    }

    // ---------- two-stride string list ([kind][message]) for notifications ----------

    private static List<String> add(List<String> list, String kind, String msg) {
        if (list == null) list = new ArrayList<>(4);
        list.add(kind); list.add(msg);
        return list;
    }

    private static List<String[]> eventList(List<String> pairs) {
        List<String[]> out = new ArrayList<>(pairs.size() / 2);
        // The i + 1 bound ignores a trailing kind that has no message.
        for (int i = 0; i + 1 < pairs.size(); i += 2) out.add(new String[]{pairs.get(i), pairs.get(i + 1)});
        return out;
    }

    /**
     * This is a field-by-field copy, so the logged entry is a separate object from the live order.
     */
    private static Order copyOf(Order o) {
        Order c = new Order();
        c.id = o.id; c.symbol = o.symbol; c.type = o.type; c.isBuy = o.isBuy;
        c.price = o.price; c.triggerPrice = o.triggerPrice; c.qty = o.qty; c.leverage = o.leverage;
        c.takeProfit = o.takeProfit; c.stopLoss = o.stopLoss; c.reduceOnly = o.reduceOnly;
        c.postOnly = o.postOnly; c.tif = o.tif; c.maxSlipPct = o.maxSlipPct;
        c.tpMode = o.tpMode; c.slMode = o.slMode; c.slLimit = o.slLimit;
        c.groupId = o.groupId; c.groupLabel = o.groupLabel; c.filledQty = o.filledQty;
        c.createdMs = o.createdMs; c.status = o.status;
        c.filledPrice = o.filledPrice; c.filledMs = o.filledMs;
        return c;
    }
}
