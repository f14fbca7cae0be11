package org.ng.exocharts.desktop.jcef;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.LongConsumer;

public final class CandleEngine {

    public final long dTime;
    public final double tickSize;
    private final double[] tsizeLimits;
    public static final int MODE_TIME = 0, MODE_OCR = 1, MODE_HLR = 2, MODE_TICK = 3;
    /**
     * Bands are checked from the most negative up, because a tick period such as -3_000_005 also
     * satisfies the HLR and OCR tests. Non-negative periods are plain time periods in ms.
     */
    public static int[] decodePeriod(long period) {
        if (period >= 0) return new int[]{MODE_TIME, 0};
        if (period <= -3_000_000) return new int[]{MODE_TICK, (int) (-period - 3_000_000)};
        if (period <= -2_000_000) return new int[]{MODE_HLR, (int) (-period - 2_000_000)};
        return new int[]{MODE_OCR, (int) (-period - 1_000_000)};
    }
    /**
     * Inverse of decodePeriod for the exotic modes, for example encodePeriod(MODE_HLR, 5) gives
     * -2_000_005, which decodes back to HLR with n = 5.
     */
    public static long encodePeriod(int mode, long n) {
        switch (mode) {
            case MODE_OCR: return -1_000_000 - n;
            case MODE_HLR: return -2_000_000 - n;
            case MODE_TICK: return -3_000_000 - n;
            default: return n;
        }
    }
    public final int mode;
    public final long exoticN;
    private final BiConsumer<Integer, byte[]> onMessage;
    public volatile LongConsumer onClosed;
    public volatile double filterMinSize = 0, filterMaxSize = 0;
    private boolean passesSizeFilter(double tSize) {
        return (filterMinSize <= 0 || tSize >= filterMinSize) && (filterMaxSize <= 0 || tSize <= filterMaxSize);
    }
    public volatile boolean ohlcRegardless = false;
    public volatile boolean useDenoise = false;
    public volatile int denoiseSec = 3;
    public volatile boolean aggregateMarket = false;
    public volatile boolean candleBasedOnPrevClose = true; // open = prev close, not first tick (default on)

    private long lastOrderMs = Long.MIN_VALUE;
    private boolean lastOrderBuy;

    private double prevClose;
    private boolean prevCloseSet;

    public long ticker2, tt, tt2, next, endTicker;
    public long id;
    public double o, h, l, c;
    public double a, b; // buy volume, sell volume
    public double dlcC, dlcH, dlcL;
    public double minD, maxD;
    public int bt, at; // sell count, buy count
    private final double[] bsArr = new double[7], asArr = new double[7], tsvpArr = new double[7];
    public double tvp;
    public final LinkedHashMap<Double, double[]> clusters = new LinkedHashMap<>(); // px -> [sell, buy, OI up buy, OI up sell, OI down buy, OI down sell]
    private final ArrayList<double[]> oiWindow = new ArrayList<>(); // [px, size, isBuy(0/1)] accumulated since last oi event
    private static final int OI_WINDOW_CAP = 20000;
    private double lastOi = 0;
    private boolean oiSeeded = false;
    private long lastFullId = 0;
    public double sessionIn = -1, sessionOut = -1;
    public long seq;
    public double timeLevel, timeLevel2, timeLevel3, inlH, inlL, inlC, insH, insL, insC;
    public double io, ih, il, ic;
    public boolean timeSplitUTC;
    public boolean fs;
    public double topPL;
    public double cLen = 7.0;
    private long prevCandleStart;

    public final Dirty dirty = new Dirty();
    public final List<double[]> rektos = new ArrayList<>(); // [key, size, placement price]
    int rektsSent;

    // which candle fields changed since the last full publish
    public static final class Dirty {
        public boolean dTime, timeLevel, b, a, o, h, l, c, dlcC, bt, at;
        public boolean bs, as, wrapData, sessionIn, sessionOut;
        public boolean clustersDirty, rektsDirty;
        public boolean ticker, tvp, tsvp, timeSplitUTC, seq, topPL;
        void clearAll() { dTime=timeLevel=b=a=o=h=l=c=dlcC=bt=at=false; bs=as=wrapData=sessionIn=sessionOut=false; clustersDirty=rektsDirty=false; ticker=tvp=tsvp=timeSplitUTC=seq=topPL=false; }
        void setAll() { dTime=timeLevel=b=a=o=h=l=c=dlcC=bt=at=true; bs=as=wrapData=sessionIn=sessionOut=true; clustersDirty=rektsDirty=true; ticker=tvp=tsvp=timeSplitUTC=seq=topPL=true; }
    }
    public CandleEngine(long dTimeMs, double tickSize, double[] tsizeLimits, BiConsumer<Integer, byte[]> onMessage) {
        int[] dec = decodePeriod(dTimeMs);
        // Exotic modes keep a one-minute period so that tt and next still have a span to align to.
        this.dTime = dec[0] == MODE_TIME ? dTimeMs : 60_000L;
        this.mode = dec[0]; this.exoticN = dec[1];
        this.tickSize = tickSize; this.tsizeLimits = tsizeLimits != null ? tsizeLimits : new double[6]; this.onMessage = onMessage;
        tt = alignToPeriod(System.currentTimeMillis(), this.dTime); next = tt + this.dTime; tt2 = 0;
        id = 1; lastFullId = 0; sessionIn = -1; sessionOut = -1;
        stampTimeLevel();
    }

    private boolean exoticCloseMet() {
        if (mode == MODE_TIME) return false;
        // T is the threshold as a price distance, for example exoticN 10 with tickSize 0.5 gives
        // 5.0.
        double T = exoticN * tickSize;
        switch (mode) {
            case MODE_OCR: return Math.abs(c - o) >= T;      // price moved exoticN ticks since open
            case MODE_HLR: return (h - l) >= T;              // range spanned exoticN ticks since open
            case MODE_TICK: return (at + bt) >= exoticN;     // every exoticN-th trade
        }
        return false;
    }

    private static long alignToPeriod(long ms, long period) { return (ms / period) * period; }

    // UTC boundary crossed between fromMs and toMs: 0 year, 1 month, 2 week (Monday), 3 day, 4 hour, 5 ten minutes, 6 minute, 7 none
    public static int timeLevelFor(long fromMs, long toMs) {
        if (fromMs <= 0) return 7;
        ZonedDateTime f = Instant.ofEpochMilli(fromMs).atZone(ZoneOffset.UTC);
        ZonedDateTime t = Instant.ofEpochMilli(toMs).atZone(ZoneOffset.UTC);
        if (t.getYear() != f.getYear()) return 0;
        if (t.getMonthValue() != f.getMonthValue()) return 1;
        // The week test comes before the day test, so a move into Monday reports 2 rather than 3
        // unless fromMs is already a Monday.
        if (t.getDayOfWeek() == DayOfWeek.MONDAY && f.getDayOfWeek() != DayOfWeek.MONDAY) return 2;
        if (t.getDayOfYear() != f.getDayOfYear()) return 3;
        if (t.getHour() != f.getHour()) return 4;
        if (t.getMinute() / 10 != f.getMinute() / 10) return 5;
        if (t.getMinute() != f.getMinute()) return 6;
        return 7;
    }

    // like timeLevelFor, but 10/11 when more than a year/month of days lies between the two times
    public static int timeLevel3For(long fromMs, long toMs) {
        if (fromMs <= 0) return 7;
        ZonedDateTime f = Instant.ofEpochMilli(fromMs).atZone(ZoneOffset.UTC);
        ZonedDateTime t = Instant.ofEpochMilli(toMs).atZone(ZoneOffset.UTC);
        long dd = ChronoUnit.DAYS.between(f.toLocalDate(), t.toLocalDate());
        // A year change spanning more than 366 days reports 10, and a shorter one reports 0.
        if (t.getYear() != f.getYear()) return dd > 366 ? 10 : 0;
        if (t.getMonthValue() != f.getMonthValue()) return dd > 31 ? 11 : 1;
        return timeLevelFor(fromMs, toMs);
    }

    // true when toMs falls on a different UTC day than fromMs
    public static boolean isUtcDayStart(long fromMs, long toMs) {
        if (fromMs <= 0) return false;
        // Epoch milliseconds divided by 86_400_000 give the UTC day number, so no zone conversion
        // is needed.
        return fromMs / 86_400_000L != toMs / 86_400_000L;
    }

    private volatile long timeFloorMs; // ignore trades older than this

    // raises the floor below which trades are dropped while no candle is open
    public void seedTimeFloor(long floorMs) { if (floorMs > timeFloorMs) timeFloorMs = floorMs; }

    // continues candle ids from a previous run; never moves them backwards
    public void seedNextCandleId(long id) { if (id >= this.id) { this.id = id; this.lastFullId = id; } }

    // resumes a candle from an imported minute so live data keeps merging into it
    public void seedOpenCandle(LqdHistoryImport.Minute rm) {
        if (rm == null) return;
        long s = rm.openMs;
        tt = s; next = s + dTime;
        o = rm.o; h = rm.h; l = rm.l; c = rm.c;
        a = rm.buyVol; b = rm.sellVol; at = rm.buyCnt; bt = rm.sellCnt; tvp = rm.tvp;
        dlcC = rm.buyVol - rm.sellVol;
        dlcH = rm.dlcH; dlcL = rm.dlcL; minD = rm.dlcL; maxD = rm.dlcH;
        for (int i = 0; i < 7; i++) { bsArr[i] = rm.bsBuckets[i]; asArr[i] = rm.asBuckets[i]; }
        clusters.clear();
        for (Map.Entry<Double, double[]> e : rm.clusters.entrySet()) clusters.put(e.getKey(), new double[]{e.getValue()[0], e.getValue()[1], 0, 0, 0, 0});
        topPL = rm.h; endTicker = s; // candle looks alive, not freshly reset
        // A start one period back makes stampTimeLevel compare against a neighbouring candle
        // instead of reporting level 7.
        prevCandleStart = s - dTime;
        rektos.clear(); rektsSent = 0;
        lastFullId = 0; // next publish sends the full candle
        oiWindow.clear();
        stampTimeLevel();
        // Dirty flags can stay clear here, because lastFullId = 0 already makes the next publish
        // send the whole candle.
        dirty.clearAll();
    }

    private void stampTimeLevel() {
        timeLevel = timeLevelFor(prevCandleStart, tt); timeLevel2 = 0; timeLevel3 = timeLevel3For(prevCandleStart, tt); timeSplitUTC = isUtcDayStart(prevCandleStart, tt);
        // A session starts only when a day or larger boundary is crossed (levels 0 to 3) and a
        // previous candle start is known.
        sessionIn = (prevCandleStart > 0 && timeLevel <= 3) ? 0 : -1;
    }

    public byte[] onTrade(double tPrice, double tSize, boolean tIsBuy, long tTime) {
        // While no candle is open, trades before the floor are dropped. Once a candle is open and
        // a floor is set, trades before the candle start are dropped.
        if (endTicker == 0 && tTime < timeFloorMs) return null;
        if (endTicker != 0 && timeFloorMs > 0 && tTime < tt) return null;
        // Rounds down to the denoise gap before the time is used for counting or bucketing, for
        // example 3 s turns 10_700 into 9_000.
        if (useDenoise && denoiseSec > 0) { long gap = denoiseSec * 1000L; tTime = (tTime / gap) * gap; }
        // With aggregateMarket, consecutive trades with the same time and side count as a single
        // trade. The last order is remembered even if the size filter then drops the trade.
        boolean countTrade = !aggregateMarket || tTime != lastOrderMs || tIsBuy != lastOrderBuy;
        if (aggregateMarket) { lastOrderMs = tTime; lastOrderBuy = tIsBuy; }

        boolean sized = passesSizeFilter(tSize);
        // With ohlcRegardless, a trade outside the size filter still moves OHLC but adds no
        // volume, counts or clusters.
        if (!sized && !ohlcRegardless) return null;

        if (mode != MODE_TIME) {
            if (endTicker == 0) { tt = tTime; resetCandleState(tPrice, tTime); }
        } else if (tTime >= next) {
            closeCandle();
            // Aligning the trade time skips empty periods entirely, while id still advances by
            // only one.
            tt = alignToPeriod(Math.max(tTime, next), dTime);
            next = tt + dTime;
            id += 1;
            resetCandleState(tPrice, tTime);
        } else if (endTicker == 0) {
            tt = alignToPeriod(tTime, dTime);
            next = tt + dTime;
            resetCandleState(tPrice, tTime);
        }

        if (endTicker == 0) {
            // The open comes from the previous close when available, and the trade price then sets
            // the close and widens the high and low.
            o = h = l = ((candleBasedOnPrevClose && prevCloseSet) ? prevClose : tPrice);
            dirty.o = dirty.h = dirty.l = true;
        }
        c = tPrice; dirty.c = true;
        if (tPrice >= h) { h = tPrice; dirty.h = true; dirty.topPL = true; topPL = tPrice; }
        if (tPrice <= l) { l = tPrice; dirty.l = true; }

        if (sized && tSize > 0) {
            double pxKey = clusterKey(tPrice);
            double[] cl = clusters.computeIfAbsent(pxKey, v -> new double[6]);
            if (tIsBuy) cl[1] += tSize; else cl[0] += tSize;
            oiWindow.add(new double[]{tPrice, tSize, tIsBuy ? 1.0 : 0.0});
            // When the cap is reached, the oldest half is discarded.
            if (oiWindow.size() >= OI_WINDOW_CAP) oiWindow.subList(0, OI_WINDOW_CAP / 2).clear(); // bounded against missed oi events
            dirty.clustersDirty = true;
        }

        if (sized) {
            if (tIsBuy) { a += tSize; at += countTrade ? 1 : 0; dirty.a = dirty.at = true; }
            else { b += tSize; bt += countTrade ? 1 : 0; dirty.b = dirty.bt = true; }
        }
        dlcC = a - b; dirty.dlcC = true;
        // A zero extreme counts as unset, so the first delta of the candle seeds it.
        if (maxD == 0) maxD = dlcC;
        if (minD == 0) minD = dlcC;
        maxD = Math.max(maxD, dlcC);
        minD = Math.min(minD, dlcC);
        if (dlcH < dlcC) { dlcH = dlcC; dirty.wrapData = true; }
        if (dlcL > dlcC) { dlcL = dlcC; dirty.wrapData = true; }

        if (sized && tSize > 0) {
            int bi = bucketIndex(tSize);
            double notional = tSize * tPrice;
            if (tIsBuy) asArr[bi] += tSize; else bsArr[bi] += tSize;
            tsvpArr[bi] += notional;
            dirty.tsvp = dirty.bs = dirty.as = true;
            tvp += notional; dirty.tvp = true;
        }
        endTicker = tTime;
        seq += 1;
        dirty.seq = true; dirty.ticker = true;

        // The closing trade is already included in the candle, so closeCandle sends it as a full
        // message and no partial update follows.
        if (mode != MODE_TIME && exoticCloseMet()) {
            closeCandle();
            id += 1;
            tt = tTime;
            resetCandleState(c, tTime); // the closing price seeds the next candle
            return null;
        }
        return publish();
    }

    // 2 = full candle, 3 = partial update of the same candle
    private byte[] publish() {
        byte[] bin;
        // A new id, or a reset lastFullId, forces a full candle. Otherwise only a partial update
        // is sent.
        if (id != lastFullId) {
            bin = Serializer.serializeCandleBytes(this);
            lastFullId = id;
            dirty.clearAll();
            if (onMessage != null) onMessage.accept(2, bin);
        } else {
            bin = Serializer.serializePartialCandle(this);
            if (onMessage != null) onMessage.accept(3, bin);
        }
        return bin;
    }

    // spreads an open interest change over the trades seen since the previous update, weighted by size
    public void onOpenInterest(double oi, long tTime) {
        // The first reading only sets the baseline and is not distributed.
        if (!oiSeeded) { lastOi = oi; oiSeeded = true; return; }
        double change = oi - lastOi;
        lastOi = oi;
        if (change == 0 || oiWindow.isEmpty()) return;
        double buySum = 0, sellSum = 0;
        for (double[] t : oiWindow) { if (t[2] > 0) buySum += t[1]; else sellSum += t[1]; }
        double total = buySum + sellSum;
        if (total <= 0) { oiWindow.clear(); return; }
        int slot = change > 0 ? 2 : 4; // buy side in slot, sell side in slot + 1
        // For example, a change of +30 over 40 buy and 20 sell volume gives a ratio of 0.5, so a
        // buy of 10 adds 5 to slot 2.
        double ratio = Math.abs(change) / total;
        for (double[] t : oiWindow) clusters.computeIfAbsent(clusterKey(t[0]), v -> new double[6])[t[2] > 0 ? slot : slot + 1] += t[1] * ratio;
        oiWindow.clear();
        dirty.clustersDirty = true;
    }

    // records a liquidation on the current candle; isDel stores the price negated
    public byte[] onLiquidation(long evtTime, double price, double nominalUsd, boolean isDel) {
        if (evtTime < tt) return null; // older than the current candle
        // Within ten minutes of the last trade, a price must lie between half and double the
        // close, for example 50 to 200 when the close is 100.
        if (endTicker != 0 && evtTime - endTicker < 600_000L && (price < c*0.5 || price > c*2.0)) {
            System.err.println("[SANITY] "+new Date(evtTime)+" rejected liquidation p="+price+" (candle close "+c+")");
            return null;
        }

        if (mode != MODE_TIME) {
            if (endTicker == 0) return null; // no trade has opened a candle yet
        } else if (evtTime >= next) {
            closeCandle();
            tt = alignToPeriod(Math.max(evtTime, next), dTime);
            next = tt + dTime;
            id += 1;
            resetCandleState(price, evtTime);
        }
        // The placement price is the current close once a trade exists, and otherwise the
        // liquidation price.
        double layerPx = (endTicker != 0 && c > 0) ? c : price;
        mergeRekt(rektos, isDel ? -price : price, nominalUsd, layerPx, rektsSent);
        dirty.rektsDirty = true;
        return publish();
    }

    /**
     * size is added to the entry's size, and placePx replaces its placement price.
     */
    private static void mergeRekt(List<double[]> rektos, double key, double size, double placePx, int rektsSent) {
        // The search runs newest first, so only the latest entry for a key is merged into.
        for (int i = rektos.size() - 1; i >= 0; i--) {
            if (rektos.get(i)[0] != key) continue;
            if (i >= rektsSent) { rektos.get(i)[1] += size; rektos.get(i)[2] = placePx; }
            else rektos.add(new double[]{key, rektos.get(i)[1] + size, placePx}); // already sent entries stay untouched
            return;
        }
        rektos.add(new double[]{key, size, placePx});
    }

    public byte[] onTrade(TradeEvt evt) {
        return onTrade(evt.price, evt.size, evt.isBuy, evt.ticker);
    }

    /**
     * Replays a trade with the time floor disabled for the call.
     */
    public byte[] onTradeReplay(double tPrice, double tSize, boolean tIsBuy, long tTime) {
        long savedFloor = timeFloorMs;
        timeFloorMs = 0;
        try {
            return onTrade(tPrice, tSize, tIsBuy, tTime);
        } finally {
            timeFloorMs = savedFloor;
        }
    }

    public byte[] snapshotFull() {
        // Returns null when the candle has neither a trade nor clusters.
        return (endTicker == 0 && clusters.isEmpty()) ? null : Serializer.serializeCandleBytes(this);
    }

    // emits the finished candle and remembers its close for the next open
    public byte[] closeCandle() {
        byte[] bin = null;
        // Empty candles are not emitted; prevCandleStart is updated either way, prevClose only by a
        // candle that had a trade.
        if (endTicker != 0 || !clusters.isEmpty()) {
            bin = Serializer.serializeCandleBytes(this);
            if (onMessage != null) onMessage.accept(2, bin);
            LongConsumer cb = onClosed;
            if (cb != null) cb.accept(tt);
        }
        prevCandleStart = tt;
        if (endTicker != 0) { prevClose = c; prevCloseSet = true; }
        return bin;
    }

    private void resetCandleState(double px, @SuppressWarnings("unused") long t) {
        c = l = h = o = px;
        b = a = 0;
        dlcL = dlcH = dlcC = maxD = minD = 0;
        at = bt = 0;
        for (int i = 0; i < 7; i++) { bsArr[i] = 0; asArr[i] = 0; tsvpArr[i] = 0; }
        tvp = 0;
        clusters.clear();
        topPL = 0;
        tt2 = 0;
        endTicker = 0;
        rektos.clear(); rektsSent = 0; oiWindow.clear();
        stampTimeLevel();
        dirty.setAll();
        dirty.ticker = true; dirty.dTime = true;
    }

    // folds -0.0 into 0.0 so both share one cluster key
    private double clusterKey(double px) {
        // Double.equals treats -0.0 and 0.0 as different map keys.
        return px == 0 ? 0 : px;
    }

    // starts an empty candle at t with the given id
    public void resetAt(long t, long newId) {
        this.tt = mode == MODE_TIME ? alignToPeriod(t, dTime) : t;
        this.next = this.tt + dTime;
        this.id = newId;
        this.lastFullId = 0; // force full publish on first subsequent trade
        c = l = h = o = 0;
        b = a = 0;
        dlcL = dlcH = dlcC = maxD = minD = 0;
        at = bt = 0;
        for (int i = 0; i < 7; i++) { bsArr[i] = 0; asArr[i] = 0; tsvpArr[i] = 0; }
        tvp = 0;
        clusters.clear();
        topPL = 0;
        tt2 = 0;
        endTicker = 0;
        rektos.clear(); rektsSent = 0; oiWindow.clear();
        sessionOut = -1; sessionIn = -1;
        // With no previous start, the first candle reports time level 7 and has no session start.
        prevCandleStart = 0;
        dirty.setAll();
        stampTimeLevel();
    }

    // closes the current candle and clears its trade data; tt, next and id are kept
    public void closeForGapBackfill() {
        closeCandle();
        // With endTicker at 0, the next trade goes through a reset path before it is applied.
        endTicker = 0;
        clusters.clear();
        rektos.clear(); rektsSent = 0;
        oiWindow.clear();
    }

    private int bucketIndex(double size) {
        int idx = 0;
        // Each limit the size exceeds moves it one bucket up, for example limits
        // {1,5,10,50,100,500} put a size of 20 in bucket 3.
        for (double lim: tsizeLimits) if (size > lim) idx++;
        return Math.min(idx, 6); // seven buckets, 0..6
    }

    private static int tradeCount(boolean countTrade) {
        return 1;
    }

    // per-bucket sell, buy and notional arrays
    public double[] bs() { return bsArr; }
    public double[] as() { return asArr; }
    public double[] tsvp() { return tsvpArr; }
    public List<Map.Entry<Double, double[]>> sortedClusters() { return Serializer.sortedClusters(clusters); }
}
