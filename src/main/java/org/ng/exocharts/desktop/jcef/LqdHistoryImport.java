package org.ng.exocharts.desktop.jcef;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Imported history in minutes: the minute and trade-tape types the history loaders, the candle
 * engine and the composite panes share, the live tick sanity gate, the full bar record of a
 * minute and the kline cache checkpoint.
 */
final class LqdHistoryImport {
    private LqdHistoryImport() {}

    /** One aggregated bar: a minute, or a whole UTC day in the composite panes. */
    static final class Minute {
        long openMs;
        /** 0 while no trade has set them. */
        double o, h, l, c;
        double buyVol, sellVol;
        int buyCnt, sellCnt;
        /** Built from a kline, not from ticks. */
        boolean synthetic;
        /** Sum of price times size. */
        double tvp;
        /** Sell and buy volume per size bucket. */
        final double[] bsBuckets = new double[7], asBuckets = new double[7];
        /** price -> {sell, buy}, ascending by price. */
        final Map<Double, double[]> clusters = new TreeMap<>();
        /** {price (negative for a sell), size, mark price}. */
        final List<double[]> rektos = new ArrayList<>();
        /** Running delta and its peak and trough. */
        double dlcH, dlcL, runDelta;

        /** The bucket 0..6: how many limits the size exceeds, as CandleEngine buckets. */
        int bucket(double size, double[] limits) {
            int idx = 0;
            for (double lim : limits) if (size > lim) idx++;
            return Math.min(idx, 6);
        }
    }

    /** A chronological trade tape in columns; only indexes below {@code n} count. */
    static final class ReplayTape {
        int n;
        long[] ts = new long[16];
        double[] px = new double[16];
        double[] sz = new double[16];
        boolean[] buy = new boolean[16];

        void add(long t, double price, double size, boolean isBuy) {
            if (n >= ts.length) {
                int cap = Math.max(16, n * 2);
                ts = Arrays.copyOf(ts, cap);
                px = Arrays.copyOf(px, cap);
                sz = Arrays.copyOf(sz, cap);
                buy = Arrays.copyOf(buy, cap);
            }
            ts[n] = t;
            px[n] = price;
            sz[n] = size;
            buy[n] = isBuy;
            n++;
        }
    }

    /** Drops implausible live ticks of one symbol before they reach the tape or the engine. */
    static final class TickSanityGate {
        private final String label;
        private long lastTs;
        private double lastPx;

        TickSanityGate(String label) { this.label = label; }

        /**
         * Rejects a price that is not positive and finite, and, within 10 minutes of the last
         * accepted tick, a price below half or above double of it (CandleEngine's liquidation rule).
         */
        boolean accept(long ts, double price) {
            boolean ok = price > 0 && Double.isFinite(price)
                    && (lastPx == 0 || ts - lastTs >= 600_000L || (price >= lastPx * 0.5 && price <= lastPx * 2.0));
            if (!ok) {
                System.err.println("[SANITY] " + label + " " + new Date(ts) + " rejected tick p=" + price
                        + " (last accepted " + lastPx + ")");
                return false;
            }
            lastTs = ts;
            lastPx = price;
            return true;
        }
    }

    /**
     * A kline row {openMs, open, high, low, close, volume, turnover} as a minute: the volume as
     * buys with one buy print, as KlineBackfill writes the same bar.
     */
    static Minute klineMinute(String[] k) {
        Minute m = new Minute();
        m.openMs = Long.parseLong(k[0]);
        m.o = Double.parseDouble(k[1]);
        m.h = Double.parseDouble(k[2]);
        m.l = Double.parseDouble(k[3]);
        m.c = Double.parseDouble(k[4]);
        double v = Double.parseDouble(k[5]);
        m.buyVol = v;
        m.buyCnt = 1;
        m.tvp = v * m.c;
        m.dlcH = v;
        m.dlcL = -v;
        m.synthetic = true;
        return m;
    }

    /** One minute's full record; {@code prevOpenMs} is the previous minute's open, 0 for none. */
    static void appendMinuteRecord(DoubleSink sink, long rid, Minute m, long prevOpenMs) {
        appendRecord(sink, rid, m, prevOpenMs, 60_000L);
    }

    /** The composite day's full record; its period is {@code lenMs}. */
    static void appendCompositeRecord(DoubleSink sink, long rid, Minute day, long lenMs) {
        appendRecord(sink, rid, day, 0L, lenMs);
    }

    /**
     * The record layout of Serializer.serializeCandleBytes, filled from a minute; cluster rows are
     * padded with zeros to the engine's 6 values.
     */
    private static void appendRecord(DoubleSink s, long rid, Minute m, long prevOpenMs, long lenMs) {
        long tt = m.openMs, is = tt + lenMs;
        int tl = CandleEngine.timeLevelFor(prevOpenMs, tt);
        s.add(-32760.0);
        s.add(tt);
        s.add(0.0);
        s.add(is);
        s.add(is - 1L);
        s.add(rid);
        s.add(lenMs);
        s.add(tl);
        s.add(0.0);
        s.add(CandleEngine.timeLevel3For(prevOpenMs, tt));
        s.add(m.sellVol);
        s.add(m.buyVol);
        s.add(m.o);
        s.add(m.h);
        s.add(m.l);
        s.add(m.c);
        s.add(m.buyVol - m.sellVol);
        s.add(m.sellCnt);
        s.add(m.buyCnt);
        for (double v : m.bsBuckets) s.add(v);
        for (double v : m.asBuckets) s.add(v);
        s.add(m.dlcH);
        s.add(m.dlcL);
        for (int g = 0; g < 10; g++) s.add(0.0);
        s.add(prevOpenMs > 0 && tl <= 3 ? 0.0 : -1.0);
        s.add(-1.0);
        s.add(m.tvp);
        for (int g = 0; g < 7; g++) s.add(0.0);
        s.add(CandleEngine.isUtcDayStart(prevOpenMs, tt) ? 1.0 : 0.0);
        s.add(0.0);
        s.add(m.dlcL);
        s.add(m.dlcH);
        s.add(m.clusters.size());
        s.add(m.rektos.size());
        s.add(3.0);
        s.add(0.0);
        s.add(m.buyCnt + m.sellCnt);
        s.add(0.0);
        s.add(m.h);
        s.add(0.0);
        s.add(m.buyVol + m.sellVol);
        for (Map.Entry<Double, double[]> e : m.clusters.entrySet()) {
            s.add(e.getKey());
            s.add(e.getValue()[0]);
            s.add(e.getValue()[1]);
            for (int g = 0; g < 4; g++) s.add(0.0);
        }
        for (double[] r : m.rektos) { s.add(r[0]); s.add(r[1]); s.add(r[2]); }
        s.add(-32768.0);
    }

    /** The kline cache of a symbol: under DATA_DIR/hist-cache, apart from the day-file cache. */
    static File cacheTarget(String symbol, String exchange) {
        return JcefShellMain.DATA_DIR.resolve("hist-cache").resolve("kline-" + exchange + "-" + symbol + "-1m.bin").toFile();
    }

    /**
     * Writes minutes and tape in HistoricalDataLoader's cache layout with fingerprint 0 (never a
     * day-file set's), to a temp file that then replaces the target.
     */
    static void writeCache(File target, List<Minute> minutes, ReplayTape tape, String label) throws IOException {
        Files.createDirectories(target.toPath().getParent());
        File tmp = new File(target.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp), 65536))) {
            out.writeInt(HistoricalDataLoader.CACHE_MAGIC);
            out.writeInt(HistoricalDataLoader.CACHE_VERSION);
            out.writeLong(0L);
            HistoricalDataLoader.writeMinutes(out, minutes);
            HistoricalDataLoader.writeTape(out, tape);
        }
        Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.out.println("[" + label + "] " + minutes.size() + " minutes, " + tape.n + " trades -> " + target);
    }
}
