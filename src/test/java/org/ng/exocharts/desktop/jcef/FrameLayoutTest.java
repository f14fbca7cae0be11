/*
 * Checks the double layout of candle frames built by CandleEngine and Serializer, and of the
 * minute record LqdHistoryImport writes, by decoding each frame with MarketDataTest.doubles and
 * comparing fixed slots. The full frame comes from Serializer.serializeCandleBytes, while onTrade
 * and onLiquidation return partial frames of index and value pairs for the fields changed since
 * the last partial. A full serialization leaves the dirty flags set and a partial one clears them.
 * TickSanityGate judges each tick against the last tick it accepted.
 */
package org.ng.exocharts.desktop.jcef;

import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

/** The candle frames' layout and dirty handling, and the minute record. */
class FrameLayoutTest {
    /**
     * Both test trades, at T0 + 1 000 and T0 + 2 000, fall in the one candle running from T0 to T0
     * + 60 000.
     */
    static final long T0 = 1_700_000_040_000L; // a minute start
    /**
     * Size bucket bounds for the engine; a 2 print falls below 100 into bucket 0 and a 200 print
     * between 100 and 500 into bucket 1.
     */
    static final double[] LIMITS = {100, 500, 1000, 5000, 10000, 50000};

    @Test
    void fullCandleRecord() {
        CandleEngine e = new CandleEngine(60_000L, 0.5, LIMITS, null);
        e.onTrade(100, 2, true, T0 + 1_000);
        e.onTrade(99.5, 200, false, T0 + 2_000);
        double[] d = MarketDataTest.doubles(Serializer.serializeCandleBytes(e));

        // The 2 * 7 term is one 7-value cluster row for each traded price, here 99.5 and 100.
        assertEquals(1 + 69 + 2 * 7, d.length);
        assertEquals(2, d[0]);
        assertEquals(-32760, d[1]);
        // After the record start come the candle start, 0, the end T0 + 60 000, the time of the
        // latest trade, id 1 and the 60 000 ms length.
        assertArrayEquals(new double[]{T0, 0, T0 + 60_000, T0 + 2_000, 1, 60_000}, Arrays.copyOfRange(d, 2, 8));
        // sell, buy, o, h, l, c, delta, sell count, buy count
        assertArrayEquals(new double[]{200, 2, 100, 100, 99.5, 99.5, -198, 1, 1}, Arrays.copyOfRange(d, 11, 20));
        // Sell size buckets begin at record slot 19, and the buy buckets begin seven slots later
        // at 26.
        assertEquals(200, d[1 + 19 + 1], "a 200 sell is in size bucket 1");
        assertEquals(2, d[1 + 26], "a 2 buy is in size bucket 0");
        assertEquals(2, d[1 + 59]);
        // Record slot 60 counts liquidation markers, as HistoryTest also checks, and no
        // liquidation was fed here.
        assertEquals(0, d[1 + 60]);
        // cluster rows after slot 67, ascending by price
        assertArrayEquals(new double[]{99.5, 200, 0, 0, 0, 0, 0, 100, 0, 2, 0, 0, 0, 0, -32768},
                Arrays.copyOfRange(d, 1 + 68, d.length));
        // The flag is set by hand and the full frame is built again to show that
        // serializeCandleBytes does not clear it.
        e.dirty.c = true;
        Serializer.serializeCandleBytes(e);
        assertTrue(e.dirty.c, "the full record leaves the dirty flags alone");
    }

    @Test
    void partialCarriesOnlyDirtyFieldsAndUnsentRekts() {
        CandleEngine e = new CandleEngine(60_000L, 0.5, LIMITS, null);
        e.onTrade(100, 2, true, T0 + 1_000);
        // Only the second trade's partial is decoded, so it holds just the fields that the second
        // trade changed.
        double[] d = MarketDataTest.doubles(e.onTrade(99.5, 3, false, T0 + 2_000));
        // 3, -32761, 60 id, 5 sell, 9 low, 10 close, 11 delta/low/high, 12 sell count
        assertArrayEquals(new double[]{3, -32761, 60, 1, 5, 3, 9, 99.5, 10, 99.5, 11, -1, -1, 2, 12, 1, 65},
                Arrays.copyOfRange(d, 0, 17));
        assertEquals(66, d[24], "buy buckets follow the 7 sell buckets");
        assertArrayEquals(new double[]{42, 2, 99.5, 3}, Arrays.copyOfRange(d, 32, 36), "rows, ascending");
        // Returning the partial frame cleared the dirty flags.
        assertFalse(e.dirty.c);
        // With nothing changed since, the partial frame shrinks to its header and the end value.
        assertArrayEquals(new double[]{3, -32761, 60, 1, -32768},
                MarketDataTest.doubles(Serializer.serializePartialCandle(e)), "nothing changed since");

        double[] r1 = MarketDataTest.doubles(e.onLiquidation(T0 + 3_000, 99, 5_000, false));
        double[] r2 = MarketDataTest.doubles(e.onLiquidation(T0 + 4_000, 98, 7_000, true));
        // A liquidation partial carries one marker at index 69: the price, negated when the last
        // argument is true, then its size, then 99.5, which equals the candle's close.
        assertArrayEquals(new double[]{69, 1, 99, 5_000, 99.5, -32768}, Arrays.copyOfRange(r1, 4, 10));
        // The second frame holds only the new marker, so a marker already sent is not repeated.
        assertArrayEquals(new double[]{69, 1, -98, 7_000, 99.5, -32768}, Arrays.copyOfRange(r2, 4, 10));
    }

    @Test
    void minuteRecordPadsClustersToTheEngineWidth() {
        // The kline row gives the start, then open, high, low and close, then two volume fields.
        LqdHistoryImport.Minute m = LqdHistoryImport.klineMinute(new String[]{"" + T0, "100", "102", "99", "101", "5", "505"});
        m.clusters.put(101.0, new double[]{1, 4});
        m.rektos.add(new double[]{-99, 3, 100});
        DoubleSink s = new DoubleSink();
        LqdHistoryImport.appendMinuteRecord(s, 7, m, T0 - 60_000);
        double[] d = MarketDataTest.doubles(s.toBytes());

        // The record has no opcode slot: the one cluster row is padded to the engine width of 7,
        // and the single liquidation adds 3 values.
        assertEquals(69 + 7 + 3, d.length);
        assertArrayEquals(new double[]{-32760, T0, 0, T0 + 60_000, T0 + 59_999, 7, 60_000}, Arrays.copyOfRange(d, 0, 7));
        // With no trades, the kline volume 5 is booked as buy size and as delta, with one buy
        // print.
        assertArrayEquals(new double[]{0, 5, 100, 102, 99, 101, 5, 0, 1}, Arrays.copyOfRange(d, 10, 19));
        assertArrayEquals(new double[]{1, 1}, Arrays.copyOfRange(d, 59, 61));
        // Cluster {1, 4} is padded with zeros to 7 values, and the marker row {-99, 3, 100}
        // follows it as given.
        assertArrayEquals(new double[]{101, 1, 4, 0, 0, 0, 0, -99, 3, 100, -32768}, Arrays.copyOfRange(d, 68, d.length));
    }

    @Test
    void sanityGateRejectsImplausibleTicks() {
        LqdHistoryImport.TickSanityGate g = new LqdHistoryImport.TickSanityGate("test");
        // Zero and NaN are refused before any reference price exists.
        assertFalse(g.accept(T0, 0));
        assertFalse(g.accept(T0, Double.NaN));
        assertTrue(g.accept(T0, 100));
        // Against the accepted 100, both 201 and 49.9 are refused one second later.
        assertFalse(g.accept(T0 + 1_000, 201));
        assertFalse(g.accept(T0 + 1_000, 49.9));
        // 199 passes and becomes the new reference, so 399 is then compared with 199 and not with
        // 100.
        assertTrue(g.accept(T0 + 2_000, 199));
        assertFalse(g.accept(T0 + 3_000, 399), "measured from the last accepted tick");
        assertTrue(g.accept(T0 + 2_000 + 600_000, 399), "ten minutes later any positive price passes");
    }
}
