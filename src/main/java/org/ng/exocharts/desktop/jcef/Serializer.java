package org.ng.exocharts.desktop.jcef;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * CandleEngine state as chart frames: 2 = the full candle, 3 = the fields changed since the last
 * frame.
 */
final class Serializer {
    private Serializer() {}

    // Partial-record tags. Those the composite panes' partial has use its numbers for the same
    // fields; the engine's other fields follow from 62 on.
    static final int T_SELL = 5, T_BUY = 6, T_HIGH = 8, T_LOW = 9, T_CLOSE = 10,
            T_DELTA = 11,          // delta, delta low, delta high
            T_SELL_CNT = 12, T_BUY_CNT = 13,
            T_ROWS = 42,           // row count, then per row: price and the engine's 6 cluster values
            T_TVP = 46, T_NEXT = 57, T_TOP = 58, T_ID = 60, T_TICKER = 61,
            T_OPEN = 62, T_PERIOD = 63,
            T_TIME_LEVEL = 64,     // timeLevel, timeLevel2, timeLevel3
            T_BS = 65, T_AS = 66, T_TSVP = 70,  // 7 buckets each
            T_SESSION_IN = 67, T_SESSION_OUT = 68,
            T_REKTS = 69,          // count, then per rekt its 3 values (only those not sent yet)
            T_DAY_SPLIT = 71, T_SEQ = 72;

    /**
     * 2.0, then one record in KlineBackfill's positional layout (-32760 ... -32768), the cluster
     * and rekt counts in slots 59/60 and their rows after slot 67. Leaves the dirty flags alone.
     */
    static byte[] serializeCandleBytes(CandleEngine e) {
        List<Map.Entry<Double, double[]>> rows = sortedClusters(e.clusters);
        DoubleSink s = new DoubleSink();
        s.add(2.0);
        s.add(-32760.0);
        s.add(e.tt);
        s.add(e.tt2);
        s.add(e.next);
        s.add(e.endTicker);
        s.add(e.id);
        s.add(e.dTime);
        s.add(e.timeLevel);
        s.add(e.timeLevel2);
        s.add(e.timeLevel3);
        s.add(e.b);
        s.add(e.a);
        s.add(e.o);
        s.add(e.h);
        s.add(e.l);
        s.add(e.c);
        s.add(e.dlcC);
        s.add(e.bt);
        s.add(e.at);
        addAll(s, e.bs());
        addAll(s, e.as());
        s.add(e.dlcH);
        s.add(e.dlcL);
        s.add(e.inlH); s.add(e.inlL); s.add(e.inlC);
        s.add(e.insH); s.add(e.insL); s.add(e.insC);
        s.add(e.io); s.add(e.ih); s.add(e.il); s.add(e.ic);
        s.add(e.sessionIn);
        s.add(e.sessionOut);
        s.add(e.tvp);
        addAll(s, e.tsvp());
        s.add(e.timeSplitUTC ? 1.0 : 0.0);
        s.add(0.0);
        s.add(e.minD);
        s.add(e.maxD);
        s.add(rows.size());
        s.add(e.rektos.size());
        s.add(3.0);
        s.add(0.0);
        s.add(e.seq);
        s.add(0.0);
        s.add(e.topPL);
        s.add(0.0);
        s.add(e.a + e.b);
        for (Map.Entry<Double, double[]> r : rows) {
            s.add(r.getKey());
            addAll(s, r.getValue());
        }
        for (double[] r : e.rektos) addAll(s, r);
        s.add(-32768.0);
        return s.toBytes();
    }

    /**
     * 3.0, -32761, the id, then a tag and its values for each dirty field, then -32768. Sends only
     * the rekts not sent yet and clears the dirty flags.
     */
    static byte[] serializePartialCandle(CandleEngine e) {
        CandleEngine.Dirty d = e.dirty;
        DoubleSink s = new DoubleSink();
        s.add(3.0);
        s.add(-32761);
        s.add(T_ID); s.add(e.id);
        if (d.dTime) { s.add(T_PERIOD); s.add(e.dTime); s.add(T_NEXT); s.add(e.next); }
        if (d.timeLevel) { s.add(T_TIME_LEVEL); s.add(e.timeLevel); s.add(e.timeLevel2); s.add(e.timeLevel3); }
        if (d.b) { s.add(T_SELL); s.add(e.b); }
        if (d.a) { s.add(T_BUY); s.add(e.a); }
        if (d.o) { s.add(T_OPEN); s.add(e.o); }
        if (d.h) { s.add(T_HIGH); s.add(e.h); }
        if (d.l) { s.add(T_LOW); s.add(e.l); }
        if (d.c) { s.add(T_CLOSE); s.add(e.c); }
        if (d.dlcC || d.wrapData) { s.add(T_DELTA); s.add(e.dlcC); s.add(e.dlcL); s.add(e.dlcH); }
        if (d.bt) { s.add(T_SELL_CNT); s.add(e.bt); }
        if (d.at) { s.add(T_BUY_CNT); s.add(e.at); }
        if (d.bs) { s.add(T_BS); addAll(s, e.bs()); }
        if (d.as) { s.add(T_AS); addAll(s, e.as()); }
        if (d.sessionIn) { s.add(T_SESSION_IN); s.add(e.sessionIn); }
        if (d.sessionOut) { s.add(T_SESSION_OUT); s.add(e.sessionOut); }
        if (d.clustersDirty) {
            List<Map.Entry<Double, double[]>> rows = sortedClusters(e.clusters);
            s.add(T_ROWS); s.add(rows.size());
            for (Map.Entry<Double, double[]> r : rows) {
                s.add(r.getKey());
                addAll(s, r.getValue());
            }
        }
        if (d.rektsDirty) {
            s.add(T_REKTS); s.add(e.rektos.size() - e.rektsSent);
            for (int i = e.rektsSent; i < e.rektos.size(); i++) addAll(s, e.rektos.get(i));
            e.rektsSent = e.rektos.size();
        }
        if (d.tvp) { s.add(T_TVP); s.add(e.tvp); }
        if (d.tsvp) { s.add(T_TSVP); addAll(s, e.tsvp()); }
        if (d.timeSplitUTC) { s.add(T_DAY_SPLIT); s.add(e.timeSplitUTC ? 1.0 : 0.0); }
        if (d.seq) { s.add(T_SEQ); s.add(e.seq); }
        if (d.topPL) { s.add(T_TOP); s.add(e.topPL); }
        if (d.ticker) { s.add(T_TICKER); s.add(e.endTicker); }
        s.add(-32768);
        d.clearAll();
        return s.toBytes();
    }

    /** The cluster rows by ascending price. */
    static List<Map.Entry<Double, double[]>> sortedClusters(Map<Double, double[]> clusters) {
        List<Map.Entry<Double, double[]>> rows = new ArrayList<>(clusters.entrySet());
        rows.sort(Map.Entry.comparingByKey());
        return rows;
    }

    private static void addAll(DoubleSink s, double[] values) {
        for (double v : values) s.add(v);
    }
}
