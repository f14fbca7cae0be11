package org.ng.exocharts.desktop.jcef;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Bids and asks for one instrument as price/size levels, plus helpers that walk the book
 * for paper fills.
 */
public final class BookSnapshot {

    public static final class Level {
        public final double price;
        public final double size;
        public Level(double price, double size) {
            this.price = price;
            this.size = size;
        }
    }

    public final String symbol;
    public final long timestamp;
    /** Bids, highest price first. */
    public final List<Level> bids;
    /** Asks, lowest price first. */
    public final List<Level> asks;

    /**
     * Lists are stored as given and not re-sorted, so callers must pass them best-first; only of()
     * sorts.
     */
    public BookSnapshot(String symbol, long timestamp, List<Level> bids, List<Level> asks) {
        this.symbol = symbol;
        this.timestamp = timestamp;
        this.bids = bids;
        this.asks = asks;
    }

    /** A copy with a fresh timestamp. */
    public BookSnapshot refreshed() {
        // The new snapshot shares the same bid and ask lists as this one.
        return new BookSnapshot(symbol, System.currentTimeMillis(), bids, asks);
    }

    /**
     * Build a snapshot from flat {@code price,size,price,size,...} level arrays;
     * normalises to best-first sort order. A non-positive timestamp means "now".
     */
    public static BookSnapshot of(String symbol, long timestamp, double[] flatBids, double[] flatAsks) {
        long ts = timestamp > 0 ? timestamp : System.currentTimeMillis();
        List<Level> bids = new ArrayList<>(flatBids.length / 2);
        // The loop stops at i + 1 < length, so a trailing unpaired price in an odd-length array is
        // dropped.
        for (int i = 0; i + 1 < flatBids.length; i += 2) bids.add(new Level(flatBids[i], flatBids[i + 1]));
        List<Level> asks = new ArrayList<>(flatAsks.length / 2);
        for (int i = 0; i + 1 < flatAsks.length; i += 2) asks.add(new Level(flatAsks[i], flatAsks[i + 1]));
        // List.sort is stable, so levels at equal prices keep their input order.
        bids.sort(Comparator.comparingDouble((Level lv) -> lv.price).reversed());
        asks.sort(Comparator.comparingDouble(lv -> lv.price));
        return new BookSnapshot(symbol, ts, bids, asks);
    }

    public double mid() {
        // An empty side gives 0 rather than a half-price.
        if (bids.isEmpty() || asks.isEmpty()) return 0;
        return (bids.get(0).price + asks.get(0).price) / 2;
    }

    public double bestBid() {
        return bids.isEmpty() ? 0 : bids.get(0).price;
    }

    public double bestAsk() {
        return asks.isEmpty() ? 0 : asks.get(0).price;
    }

    public boolean isEmptySide(boolean buy) {
        return buy ? asks.isEmpty() : bids.isEmpty();
    }

    /**
     * Walk this side of the book for up to {@code requestedQty}, subject to a worst-price
     * ({@code limitPrice}, non-positive = no limit). Buy walks asks, sell walks bids.
     */
    public PaperEngine.Walk walk(boolean buy, double requestedQty, double limitPrice) {
        PaperEngine.Walk w = new PaperEngine.Walk();
        w.requested = requestedQty;
        w.midPrice = mid();
        List<Level> side = buy ? asks : bids;
        double remaining = requestedQty;
        double notional = 0;
        for (Level level : side) {
            // The tolerance stops the walk on floating-point residue left after subtracting sizes.
            if (remaining <= 1e-12) break;
            // Breach the worst price and the rest of the walk stops.
            if (limitPrice > 0 && (buy ? level.price > limitPrice : level.price < limitPrice)) break;
            double take = Math.min(remaining, level.size);
            notional += take * level.price;
            // This is the last level touched, even if only part of it was taken.
            w.worstPrice = level.price;
            remaining -= take;
            w.levels++;
        }
        double filled = requestedQty - remaining;
        // Below the tolerance, filled and avgPrice keep their Walk defaults, which also avoids
        // dividing by zero. Example: buying 3 against asks 100x1 and 101x5 gives notional 302, avg
        // 100.667, 2 levels, worst 101.
        if (filled > 1e-12) {
            w.filled = filled;
            w.avgPrice = notional / filled;
        }
        return w;
    }

    /**
     * Quantity resting within {@code levels} price increments of {@code centerPrice} on one side.
     * Returns -1 for a zero/negative increment.
     */
    public double depthNear(boolean bid, double centerPrice, int levels, double priceIncrement) {
        if (priceIncrement <= 0) return -1;
        List<Level> side = bid ? bids : asks;
        // The range is inclusive at both ends. Example: center 100, 2 levels, increment 0.5 gives
        // 99 to 101.
        double lo = centerPrice - levels * priceIncrement;
        double hi = centerPrice + levels * priceIncrement;
        double sum = 0;
        for (Level lv : side) {
            boolean inRange = lv.price >= lo && lv.price <= hi;
            if (inRange) sum += lv.size;
        }
        return sum;
    }
}
