package org.ng.exocharts.desktop.jcef;

import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Open-interest series for the history records: nl and ns (net long / net short) and a floor
 * price, each looked up as the last sample at or before the asked time. No source of samples is
 * part of this code, so the lookups answer null until samples are put in.
 */
public final class BybitOiFeed {
    /** time ms -> {nl, ns, floor}. */
    final NavigableMap<Long, double[]> samples = new ConcurrentSkipListMap<>();

    Double nlAt(long ms) { return at(ms, 0); }

    Double nsAt(long ms) { return at(ms, 1); }

    Double floor(long ms) { return at(ms, 2); }

    private Double at(long ms, int k) {
        Map.Entry<Long, double[]> e = samples.floorEntry(ms);
        return e == null ? null : e.getValue()[k];
    }
}
