package org.ng.exocharts.desktop.jcef;

import java.util.LinkedHashSet;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Live updater for the composite panes (CPL + CPR): turns the stream of incoming
 * tick trades into (a) a full aggregated record, pushed on demand or when a new
 * trading day begins, and (b) partial-update records carrying ONLY the price
 * levels touched since the last flush, plus the day's aggregates.
 *
 * <p>Partial flushes are coalesced: at most one per {@link #FLUSH_INTERVAL_MS},
 * or earlier once {@link #FLUSH_DIRTY_THRESHOLD} price rows are dirty. All state
 * is guarded by an internal lock; this class only emits byte payloads through the
 * full-record and partial sinks given to the constructor.
 */
public final class CompositePaneUpdater {

    /** Minimum interval between partial flushes (coalesces a tick burst). */
    private static final long FLUSH_INTERVAL_MS = 250;
    /** Flush early once this many distinct price rows are dirty. */
    private static final int FLUSH_DIRTY_THRESHOLD = 64;
    private static final long DAY_MS = 24L * 60L * 60L * 1000L;

    /** Trade-size bucket limits [Small, Mid, Big, Large, Razor, Freak]. */
    private static final double[] TSIZE_LIMITS = {100, 500, 1000, 5000, 10000, 50000};

    private final Coalescer coalescer;
    private final Consumer<byte[]> directSend;
    private final BiConsumer<Boolean, byte[]> fullSend;
    private final double tickSize;
    private final Object lock = new Object();
    private LqdHistoryImport.Minute day;
    private long dayStartMs = -1;
    private long lastTickerMs;
    /** Active price rows touched since the last flush (preserves insertion order). */
    private final LinkedHashSet<Double> dirtyPrices = new LinkedHashSet<>();
    private long lastFlushMs;
    /** Optional throttle gate — when non-null and returning false, maybeFlush is a no-op. */
    private volatile java.util.function.BooleanSupplier panesEnabled;

    /**
     * Hook fired once per composite new-day rollover (inside {@link #startNewDay},
     * after the CPL/CPR full records are sent). Null-safe and throw-safe — a failing
     * hook never breaks CPR/CPL record delivery.
     */
    public volatile Runnable onNewDay;
    private long cprPartials;
    private long cplPartials;

    /** Optional hook fired right after a partial flush is delivered. */
    private Runnable afterFlush;

    public void setAfterFlush(Runnable r) { this.afterFlush = r; }

    /**
     * @param coalescer   optional coalescer for partial frames; may be null
     * @param directSend  fallback sink for partial payloads the coalescer did not accept
     * @param fullSend    BiConsumer(isCpr, fullPayload) — emits the full aggregated record
     */
    public CompositePaneUpdater(Coalescer coalescer, Consumer<byte[]> directSend,
                                BiConsumer<Boolean, byte[]> fullSend) {
        this(coalescer, directSend, fullSend, 0.0);
    }

    /** As above, but with the instrument tick size used to bucket trades into
     *  price rows ({@code Round(price/tickSize)*tickSize}).
     *  tickSize &le; 0 = no rounding (rows keyed by the raw trade price). */
    public CompositePaneUpdater(Coalescer coalescer, Consumer<byte[]> directSend,
                                BiConsumer<Boolean, byte[]> fullSend, double tickSize) {
        this.coalescer = coalescer;
        this.directSend = directSend;
        this.fullSend = fullSend;
        this.tickSize = tickSize;
    }

    public boolean hasDay() {
        // A day counts as present only when both the aggregate and a non-negative day key are set.
        synchronized (lock) { return day != null && dayStartMs >= 0; }
    }

    /** Snapshot the aggregated composite day. */
    public LqdHistoryImport.Minute daySnapshot() {
        // A copy taken under the lock, so later trades on the feed thread never change it.
        synchronized (lock) {
            if (day == null) return null;
            LqdHistoryImport.Minute s = new LqdHistoryImport.Minute();
            s.openMs = day.openMs; s.o = day.o; s.h = day.h; s.l = day.l; s.c = day.c;
            s.buyVol = day.buyVol; s.sellVol = day.sellVol; s.buyCnt = day.buyCnt; s.sellCnt = day.sellCnt;
            s.synthetic = day.synthetic; s.tvp = day.tvp; s.dlcH = day.dlcH; s.dlcL = day.dlcL; s.runDelta = day.runDelta;
            System.arraycopy(day.bsBuckets, 0, s.bsBuckets, 0, 7);
            System.arraycopy(day.asBuckets, 0, s.asBuckets, 0, 7);
            for (java.util.Map.Entry<Double, double[]> e : day.clusters.entrySet()) s.clusters.put(e.getKey(), e.getValue().clone());
            for (double[] r : day.rektos) s.rektos.add(r.clone());
            return s;
        }
    }

    public long dayStart() {
        synchronized (lock) { return dayStartMs; }
    }

    /**
     * Seed the aggregated day WITHOUT the new-day rollover fan-out: no full-record
     * resend and no {@link #onNewDay} hook. Clears the dirty rows and restarts the
     * flush interval.
     */
    public void seed(long dayStartMs, LqdHistoryImport.Minute day, long lastTickerMs) {
        synchronized (lock) {
            this.day = day;
            this.dayStartMs = dayStartMs;
            this.lastTickerMs = lastTickerMs;
            this.dirtyPrices.clear();
            // Restarting the interval makes the first partial after seeding wait the full interval
            // unless the dirty threshold is hit.
            this.lastFlushMs = System.currentTimeMillis();
        }
    }

    /**
     * Absorb one tick trade. Rolls a new day (and emits the full records) when
     * the trade falls on a later UTC day; otherwise marks the touched price level
     * dirty for the next partial flush.
     */
    public void onTrade(TradeEvt evt) {
        // Floors the trade time to the start of its UTC day, e.g. ticker 90_000_000 gives
        // 86_400_000.
        long tickerStart = evt.ticker / DAY_MS * DAY_MS;
        synchronized (lock) {
            // Only a later day rolls over; a trade stamped on an earlier day than the current key
            // is accumulated into the current day.
            if (day == null || tickerStart > dayStartMs) {
                startNewDay(tickerStart, evt);
                return;
            }
            accumulate(evt);
            maybeFlush();
        }
    }

    /** Force-push the full composite record of the current day, so a pane
     *  paints immediately without waiting for a day rollover.
     *  No-op if no ticks have arrived yet. */
    public void pushFull(boolean cpr) {
        synchronized (lock) {
            // Before the first trade or seed there is nothing to send.
            if (day == null) return;
            DoubleSink sink = new DoubleSink();
            sink.add(cpr ? 25 : 20);
            // The record length covers the open through the last tick inclusive, with a one-minute
            // floor: open 0 and last tick 29_999 give 30_000, raised to 60_000.
            long len = Math.max(60_000L, lastTickerMs + 1 - dayStartMs);
            LqdHistoryImport.appendCompositeRecord(sink, 1, day, len);
            System.out.println("[cpr-live] full " + (cpr ? "CPR" : "CPL")
                    + " record pushed: " + day.clusters.size() + " levels, close=" + day.c);
            fullSend.accept(cpr, sink.toBytes());
        }
    }

    // ── new day ─────────────────────────────────────────────────────────────

    private void startNewDay(long tickerStart, TradeEvt first) {
        day = new LqdHistoryImport.Minute();
        day.openMs = tickerStart;
        // The day key is set before the first trade is accumulated, so the check below compares
        // against the value just stored.
        dayStartMs = tickerStart; // use day open ms as the stable day key
        lastTickerMs = first.ticker;
        accumulate(first);
        // Send the full aggregated record to BOTH panes and restart partial tracking.
        if (dayStartMs != tickerStart) {
            // Defensive: the day key changed while accumulating — send nothing.
            return;
        }
        fullSend.accept(false, buildFullRecord(false));
        fullSend.accept(true, buildFullRecord(true));
        // Dirty rows are cleared only after both full records are sent; those records already
        // include the first trade's row.
        dirtyPrices.clear();
        lastFlushMs = System.currentTimeMillis();
        // Fire the new-day hook; throw-safe, the full records are already sent above.
        Runnable hook = this.onNewDay;
        if (hook != null) {
            // Hook failures are logged and the rollover still completes.
            try { hook.run(); } catch (Throwable t) { System.err.println("[cpr-live] new-day hook failed: " + t); }
        }
        System.out.println("[cpr-live] composite day rollover -> " + tickerStart + " (CPL+CPR full records sent)");
    }

    // ── aggregate + delta tracking ──────────────────────────────────────────

    private void accumulate(TradeEvt e) {
        // A zero open counts as unset, so the first non-zero price becomes the open.
        if (day.o == 0) day.o = e.price;
        if (e.price > day.h) day.h = e.price;
        // A zero low also counts as unset, so a zero price never becomes the low.
        if (day.l == 0 || e.price < day.l) day.l = e.price;
        day.c = e.price;
        day.tvp += e.price * e.size;
        if (e.size > 0) {
            // Round the trade price to the instrument tick. tickSize<=0 → raw price.
            double level = tickSize > 0 ? Math.rint(e.price / tickSize) * tickSize : e.price;
            // Slot 0 = sell volume, slot 1 = buy volume.
            double[] sb = day.clusters.computeIfAbsent(level, k -> new double[2]);
            if (e.isBuy) {
                day.buyVol += e.size; day.buyCnt += 1;
                sb[1] += e.size;
                // A BUY trade goes to the AS size buckets.
                day.asBuckets[day.bucket(e.size, TSIZE_LIMITS)] += e.size;
            } else {
                day.sellVol += e.size; day.sellCnt += 1;
                sb[0] += e.size;
                // A SELL trade goes to the BS size buckets.
                day.bsBuckets[day.bucket(e.size, TSIZE_LIMITS)] += e.size;
            }
            // Running delta: +size buy / -size sell. Running trough = dlcL,
            // running peak = dlcH (only ever widen).
            day.runDelta += (e.isBuy ? e.size : -e.size);
            // Running delta example: buy 5 then sell 8 gives runDelta 5 then -3, widening dlcH to
            // at least 5 and dlcL to at most -3.
            if (day.runDelta > day.dlcH) day.dlcH = day.runDelta;
            if (day.runDelta < day.dlcL) day.dlcL = day.runDelta;
            // Dirty the price row even when one side is 0.
            dirtyPrices.add(level);
        }
        // Kept as a maximum so an out-of-order earlier tick never moves the last-tick time back.
        lastTickerMs = Math.max(lastTickerMs, e.ticker);
    }

    /** Optional throttle gate — when it returns false the updater still
     *  accumulates day totals but does NOT flush partials to the panes. */
    public void setPanesEnabled(java.util.function.BooleanSupplier g) { this.panesEnabled = g; }

    private void maybeFlush() {
        if (dirtyPrices.isEmpty()) return;
        java.util.function.BooleanSupplier g = this.panesEnabled;
        // Dirty rows are kept while throttled, so the first flush after re-enabling carries every
        // row touched meanwhile.
        if (g != null && !g.getAsBoolean()) return; // throttled — keep accumulating day totals
        long now = System.currentTimeMillis();
        boolean overdue = now - lastFlushMs >= FLUSH_INTERVAL_MS;
        // Flushing is checked only when a trade arrives, so rows dirtied in a burst wait for the
        // next trade if the interval has not yet passed and fewer than 64 rows are dirty.
        if (!overdue && dirtyPrices.size() < FLUSH_DIRTY_THRESHOLD) return;
        int touched = dirtyPrices.size();
        double lastClose = day.c;
        // Build both partial records before clearing the dirty rows.
        byte[] cprFrame = buildPartial(21);
        byte[] cplFrame = buildPartial(26);
        dirtyPrices.clear();
        lastFlushMs = now;
        route(cprFrame);
        route(cplFrame);
        cprPartials++;
        cplPartials++;
        System.out.println("[cpr-live] partial #" + cprPartials + " (CPL #" + cplPartials + "): "
                + touched + " dirty level(s), close=" + lastClose
                + ", buyVol=" + day.buyVol + ", sellVol=" + day.sellVol);
        Runnable af = this.afterFlush;
        // Hook failures are swallowed so they never affect the next trade or flush.
        if (af != null) { try { af.run(); } catch (Throwable ignored) {} }
    }

    private void route(byte[] frame) {
        if (frame == null || frame.length == 0) return;
        // Prefer the coalescer; fall back to the direct sink only when it
        // is absent or did not accept the frame.
        if (coalescer != null && coalescer.offer(frame)) return;
        if (directSend != null) directSend.accept(frame);
    }

    // ── payload builders ────────────────────────────────────────────────────

    private byte[] buildFullRecord(boolean cpr) {
        DoubleSink buf = new DoubleSink();
        buf.add(cpr ? 25.0 : 20.0);
        long len = Math.max(60_000L, lastTickerMs + 1 - dayStartMs);
        LqdHistoryImport.appendCompositeRecord(buf, 1, day, len);
        return buf.toBytes();
    }

    /**
     * Build the live partial-update record. Carries the cumulative volume, OHLC,
     * delta and count scalars every flush, plus ONLY the dirty price rows (42),
     * the lifetime tvp (46) and the day anchors (57/58/61).
     * {@code cprMarker} is the record type marker written first.
     */
    private byte[] buildPartial(double cprMarker) {
        DoubleSink b = new DoubleSink();
        b.add(cprMarker); // record type marker

        b.add(-32761); b.add(60); b.add(1);
        b.add(5); b.add(day.sellVol);    // SELL
        b.add(6); b.add(day.buyVol);     // BUY
        b.add(8); b.add(day.h);          // high
        b.add(9); b.add(day.l);          // low
        b.add(10); b.add(day.c);         // close
        // Delta is taken from the side totals here, not from runDelta.
        b.add(11); b.add(day.buyVol - day.sellVol); // DELTA
        b.add(day.dlcL); b.add(day.dlcH);           // running delta low / high
        b.add(12); b.add(day.sellCnt);   // SELL count
        b.add(13); b.add(day.buyCnt);    // BUY count
        // dirty price rows
        b.add(42); b.add(dirtyPrices.size());
        for (double p : dirtyPrices) {
            double[] sb = day.clusters.get(p);
            // Rows without cluster data are skipped.
            if (sb == null) continue;
            b.add(p); b.add(sb[0]); b.add(sb[1]);
        }
        b.add(46); b.add(day.tvp);       // tvp (lifetime volume*price)
        // Day anchors.
        b.add(57); b.add(dayStartMs + DAY_MS);     // date = next-day-start
        b.add(58); b.add(day.h);
        b.add(61); b.add(lastTickerMs);            // last ticker time
        b.add(-32768);

        return b.toBytes();
    }

}
