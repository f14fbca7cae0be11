package org.ng.exocharts.stubs;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Part of the exchange stand-in (see {@link ExchangeStandIn}): the one market every venue serves,
 * built from the trades file the user gives. It holds the trades, how many have been played,
 * and derives from the played ones the minute bars, the order book and the open interest.
 */
final class Market {
    /** One line of the file. {@code tickDir} is Bybit's tick direction against the line before. */
    record Trade(long id, long time, BigDecimal price, BigDecimal size, boolean buy, BigDecimal oi, String tickDir) {}

    /** One bar of played trades; {@code quote} = sum of price × size (of buys: {@code buyQuote}), {@code inverse} = sum of size / price. */
    static final class Bar {
        final long start;
        BigDecimal open, high, low, close, volume = BigDecimal.ZERO, buyVolume = BigDecimal.ZERO;
        BigDecimal quote = BigDecimal.ZERO, buyQuote = BigDecimal.ZERO;
        double inverse;
        int count;
        Bar(long start, BigDecimal price) { this.start = start; open = high = low = close = price; }
    }

    /** Both sides, best first, price text → size text. */
    record Book(LinkedHashMap<String, String> bids, LinkedHashMap<String, String> asks) {}

    private final List<Trade> trades;
    private final Map<BigDecimal, BigDecimal> volumeAt = new HashMap<>();
    final BigDecimal tick;
    private final BigDecimal baseSize;
    private int played;
    private BigDecimal openInterest;

    private Market(List<Trade> trades) {
        this.trades = trades;
        this.tick = inferTick(trades);
        List<BigDecimal> sizes = new ArrayList<>();
        for (Trade t : trades) sizes.add(t.size());
        sizes.sort(null);
        this.baseSize = sizes.isEmpty() ? BigDecimal.ONE : sizes.get(sizes.size() / 2);
    }

    /**
     * Reads "offset seconds, price, size, buy|sell[, open interest]" lines; blank lines, lines
     * starting with # and a header line are skipped. Times are {@code startMs} + offset.
     */
    static Market load(Path file, long startMs) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            String s = line.trim();
            if (s.isEmpty() || s.startsWith("#")) continue;
            String[] f = s.split("\\s*[,;\\t]\\s*");
            if (f.length < 4) throw new IOException("need offset,price,size,side: " + line);
            if (!f[0].matches("[-+]?[0-9.]+")) continue;   // header
            rows.add(f);
        }
        rows.sort((a, b) -> Double.compare(Double.parseDouble(a[0]), Double.parseDouble(b[0])));
        List<Trade> trades = new ArrayList<>();
        BigDecimal prev = null;
        String dir = "ZeroPlusTick";
        for (String[] f : rows) {
            BigDecimal price = new BigDecimal(f[1]).stripTrailingZeros();
            BigDecimal size = new BigDecimal(f[2]).stripTrailingZeros();
            String side = f[3].toLowerCase();
            if (price.signum() <= 0 || size.signum() <= 0 || !(side.equals("buy") || side.equals("sell")))
                throw new IOException("bad trade line: " + String.join(",", f));
            if (prev != null) {
                int c = price.compareTo(prev);
                dir = c > 0 ? "PlusTick" : c < 0 ? "MinusTick" : dir.contains("Plus") ? "ZeroPlusTick" : "ZeroMinusTick";
            }
            prev = price;
            long time = startMs + Math.round(Double.parseDouble(f[0]) * 1000);
            BigDecimal oi = f.length > 4 && !f[4].isEmpty() ? new BigDecimal(f[4]).stripTrailingZeros() : null;
            trades.add(new Trade(trades.size() + 1, time, price, size, side.equals("buy"), oi, dir));
        }
        return new Market(trades);
    }

    /** The largest step of 1, 0.5, 0.1, 0.05, … that every price is a multiple of. */
    private static BigDecimal inferTick(List<Trade> trades) {
        for (int scale = 0; scale <= 8; scale++) {
            for (String m : new String[] {"1", "0.5"}) {
                BigDecimal step = new BigDecimal(m).movePointLeft(scale);
                boolean all = true;
                for (Trade t : trades) if (t.price().remainder(step).signum() != 0) { all = false; break; }
                if (all) return step.stripTrailingZeros();
            }
        }
        return new BigDecimal("0.00000001");
    }

    /** Marks every trade up to {@code timeMs} played and returns the ones newly played. */
    synchronized List<Trade> playUntil(long timeMs) {
        List<Trade> out = new ArrayList<>();
        while (played < trades.size() && trades.get(played).time() <= timeMs) {
            Trade t = trades.get(played++);
            volumeAt.merge(t.price(), t.size(), BigDecimal::add);
            if (t.oi() != null) openInterest = t.oi();
            out.add(t);
        }
        return out;
    }

    /** Time of the next trade to play, or -1 when the file is played out. */
    synchronized long nextTime() { return played < trades.size() ? trades.get(played).time() : -1; }

    synchronized int playedCount() { return played; }

    synchronized int size() { return trades.size(); }

    /** The played trades, oldest first. */
    synchronized List<Trade> played() { return new ArrayList<>(trades.subList(0, played)); }

    synchronized Trade last() { return played == 0 ? null : trades.get(played - 1); }

    /** The latest open interest played, or null while none was. */
    synchronized BigDecimal openInterest() { return openInterest; }

    /**
     * Bars of {@code barMs} from the played trades, oldest first. With {@code fill}, bars with no
     * trade (after the first trade, up to the bar holding {@code nowMs}) are flat at the last close.
     */
    List<Bar> bars(long barMs, boolean fill, long nowMs) {
        TreeMap<Long, Bar> bars = new TreeMap<>();
        for (Trade t : played()) {
            long start = Math.floorDiv(t.time(), barMs) * barMs;
            Bar b = bars.computeIfAbsent(start, s -> new Bar(s, t.price()));
            if (t.price().compareTo(b.high) > 0) b.high = t.price();
            if (t.price().compareTo(b.low) < 0) b.low = t.price();
            b.close = t.price();
            b.volume = b.volume.add(t.size());
            BigDecimal quote = t.price().multiply(t.size());
            b.quote = b.quote.add(quote);
            if (t.buy()) { b.buyVolume = b.buyVolume.add(t.size()); b.buyQuote = b.buyQuote.add(quote); }
            b.inverse += t.size().doubleValue() / t.price().doubleValue();
            b.count++;
        }
        if (!fill || bars.isEmpty()) return new ArrayList<>(bars.values());
        List<Bar> out = new ArrayList<>();
        Bar prev = null;
        long end = Math.max(bars.lastKey(), Math.floorDiv(nowMs, barMs) * barMs);
        for (long s = bars.firstKey(); s <= end; s += barMs) {
            Bar b = bars.get(s);
            if (b == null) b = new Bar(s, prev.close);
            out.add(b);
            prev = b;
        }
        return out;
    }

    /**
     * The book after the played trades, {@code depth} levels a side one tick apart: the last trade
     * took the ask (a buy) or the bid (a sell) at its price, so that side starts there and the
     * other one tick away. Each level holds the file's median trade size plus all the volume
     * played at its price. Empty before the first trade.
     */
    synchronized Book book(int depth) {
        LinkedHashMap<String, String> bids = new LinkedHashMap<>(), asks = new LinkedHashMap<>();
        Trade last = played == 0 ? null : trades.get(played - 1);
        if (last != null) {
            BigDecimal bestBid = last.buy() ? last.price().subtract(tick) : last.price();
            BigDecimal bestAsk = last.buy() ? last.price() : last.price().add(tick);
            for (int i = 0; i < depth; i++) {
                BigDecimal step = tick.multiply(BigDecimal.valueOf(i));
                BigDecimal bid = bestBid.subtract(step).stripTrailingZeros();
                if (bid.signum() > 0) bids.put(text(bid), text(levelSize(bid)));
                BigDecimal ask = bestAsk.add(step).stripTrailingZeros();
                asks.put(text(ask), text(levelSize(ask)));
            }
        }
        return new Book(bids, asks);
    }

    private BigDecimal levelSize(BigDecimal price) {
        return baseSize.add(volumeAt.getOrDefault(price, BigDecimal.ZERO));
    }

    static String text(BigDecimal v) { return v.stripTrailingZeros().toPlainString(); }

    static String text(double v) {
        return text(BigDecimal.valueOf(v).setScale(8, RoundingMode.HALF_UP));
    }
}
