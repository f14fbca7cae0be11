/*
 * Feeds hand-built day files through JcefShellMain.loadDayFiles and healKlines via a
 * HistoricalDataLoader, then checks the frames and text messages the loader sends. The tests cover
 * history records that span files, the on-disk cache and what bypasses it, liquidations kept as
 * markers out of the candle body, and kline minutes replaced or extended by day-file and tail
 * data. dayFile writes the gzipped column layout that the loader decodes, name gives a day's file
 * name, and frame and lastRecord pick records out of what was sent. Cache files and day files
 * written outside the temp folder are deleted after each test, so reruns start cold.
 */
package org.ng.exocharts.desktop.jcef;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/** History from day files as JcefShellMain joins HistoricalDataLoader: decode, cache, heal, markers. */
class HistoryTest {
    static final long DAY = 86_400_000L;
    /**
     * The start of the current UTC day, because epoch days are whole multiples of DAY.
     */
    static final long TODAY = System.currentTimeMillis() / DAY * DAY;
    @TempDir Path tmp;
    final List<byte[]> frames = new CopyOnWriteArrayList<>();
    final List<String> texts = new ArrayList<>();
    /**
     * Set only by tests that write under the real data folder; clean deletes it and its empty
     * parents.
     */
    Path live;

    @AfterEach
    void clean() throws Exception {
        JcefShellMain.stopMarketData();
        Path hist = JcefShellMain.DATA_DIR.resolve("hist-cache");
        for (String s : new String[]{"A", "B", "C"}) Files.deleteIfExists(hist.resolve("bybit-" + s + "-1m.bin"));
        Files.deleteIfExists(hist.resolve("bybit-BTCUSD-rekt.days"));
        // The live day file went to ../dao under the tests' working directory (target/test-run):
        // it and the folders it made, when empty, go.
        Path d = live;
        // A non-empty directory fails to delete, so only folders left empty go, and a null live
        // ends the loop at once.
        for (int i = 0; i < 5 && d != null; i++, d = d.getParent()) d.toFile().delete();
    }

    /** A day file as the loader decodes it; rows {ts, price, size (negative: a sell), 1 = liquidation}. */
    static void dayFile(Path p, double[]... rows) throws Exception {
        ByteArrayOutputStream flags = new ByteArrayOutputStream(), ts = new ByteArrayOutputStream(),
                px = new ByteArrayOutputStream(), vol = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(ts), x = new DataOutputStream(px), v = new DataOutputStream(vol);
        // Each field goes into its own column stream, in row order, and the fifth column stays
        // empty.
        for (double[] r : rows) {
            // A row with a fourth value gets flag 0x17 and any other row gets 0x07; the fourth
            // value itself is never written.
            flags.write(r.length > 3 ? 0x17 : 0x07);
            // DataOutputStream writes the timestamp as a long and the price and signed size as
            // doubles, all big-endian.
            t.writeLong((long) r[0]);
            x.writeDouble(r[1]);
            v.writeDouble(r[2]);
        }
        ArrayList<byte[]> columns = new ArrayList<>();
        for (ByteArrayOutputStream c : List.of(flags, ts, px, vol, new ByteArrayOutputStream())) {
            ByteArrayOutputStream gz = new ByteArrayOutputStream();
            // Each column is gzipped on its own.
            try (GZIPOutputStream z = new GZIPOutputStream(gz)) { z.write(c.toByteArray()); }
            columns.add(gz.toByteArray());
        }
        Files.createDirectories(p.getParent());
        // The file is a Java-serialized ArrayList of the compressed columns.
        try (ObjectOutputStream o = new ObjectOutputStream(Files.newOutputStream(p))) { o.writeObject(columns); }
    }

    static String name(long dayMs) {
        // The UTC day's ISO date with its dashes removed, plus .exo.
        return LocalDate.ofEpochDay(dayMs / DAY).toString().replace("-", "") + ".exo";
    }

    double[] frame(int opcode) {
        // Decodes frames in order and returns the first one with the opcode, failing the test if
        // there is none.
        for (byte[] f : frames) if (MarketDataTest.doubles(f)[0] == opcode) return MarketDataTest.doubles(f);
        return fail("no frame " + opcode);
    }

    /** The last record of a history frame, from its -32760 start. */
    static double[] lastRecord(double[] f) {
        // Walks back from the end to the last -32760, so the copy holds only the final record.
        int i = f.length - 1;
        while (f[i] != -32760) i--;
        return Arrays.copyOfRange(f, i, f.length);
    }

    HistoricalDataLoader load(Path dir, CandleEngine e) throws Exception {
        // The loader sends frames and text messages into this test's lists and reads day files
        // from dir.
        HistoricalDataLoader loader = new HistoricalDataLoader(e, null, frames::add, texts::add, dir);
        JcefShellMain.loadDayFiles(e, loader);
        return loader;
    }

    @Test
    void twoDayFilesBecomeHistoryFramesAndTheLiveCandleContinues() throws Exception {
        Path dir = tmp.resolve("A");
        // y is ten minutes into yesterday and d is one minute into today, so the two files give
        // the minutes y, y + 60 000 and d.
        long y = TODAY - DAY + 600_000, d = TODAY + 60_000;
        dayFile(dir.resolve(name(y)), new double[]{y + 1_000, 100, 2}, new double[]{y + 61_000, 101, -1});
        dayFile(dir.resolve(name(d)), new double[]{d + 1_000, 102, 3}, new double[]{d + 2_000, 103.5, -4});
        // Sets up JcefShellMain.engine and feed, which the loaded history then continues.
        JcefShellMain.buildMarketData(frames::add);
        CandleEngine e = JcefShellMain.engine;
        load(dir, e);

        assertEquals(List.of("loadMainData"), texts);
        double[] replay = frame(978), initial = frame(1);
        // Frame 978 and frame 1 carry identical records after the opcode.
        assertArrayEquals(Arrays.copyOfRange(replay, 1, replay.length), Arrays.copyOfRange(initial, 1, initial.length));
        assertEquals(y, replay[2], "the first file's first minute");
        double[] last = lastRecord(replay);
        assertEquals(d, last[1], "the second file's last minute");
        // Record slot 5 is the id: three minutes give ids up to 3, so the live candle later takes
        // 4.
        assertEquals(3, last[5]);
        // sell, buy, open, high, low, close
        assertArrayEquals(new double[]{4, 3, 102, 103.5, 102, 103.5}, Arrays.copyOfRange(last, 10, 16));
        double[] cpl = frame(20);
        // The opcode 20 frame carries today's day start in slot 2, not the minute.
        assertEquals(TODAY, cpl[2], "the panes hold the newest minute's day");
        assertArrayEquals(new double[]{4, 3, 102, 103.5, 102, 103.5}, Arrays.copyOfRange(cpl, 11, 17));

        // A trade in the next minute opens the candle at d + 60 000.
        MarketDataTest.send(JcefShellMain.feed, MarketDataTest.trade(d + 60_500, "104", "1", "Buy"));
        double[] candle = frames.stream().map(MarketDataTest::doubles).filter(f -> f[0] == 2).reduce((a, b) -> b).orElseThrow();
        assertEquals(d + 60_000, candle[2]);
        assertEquals(4, candle[6], "the live candle takes the next id");
    }

    @Test
    void aSecondLoadReadsTheCacheUntilAFileIsTouched() throws Exception {
        Path dir = tmp.resolve("B"), a = dir.resolve(name(TODAY - DAY)), b = dir.resolve(name(TODAY));
        dayFile(a, new double[]{TODAY - DAY + 1_000, 100, 1});
        dayFile(b, new double[]{TODAY + 1_000, 101, 1});
        CandleEngine e = new CandleEngine(60_000L, 0.5, null, null);
        // Index 1 is today's minute, which closes at 101.
        assertEquals(101, load(dir, e).minutes.get(1).c);

        FileTime mtime = Files.getLastModifiedTime(b);
        // The file is rewritten with a new price but keeps its old modification time.
        dayFile(b, new double[]{TODAY + 1_000, 222, 1});
        Files.setLastModifiedTime(b, mtime);
        // The loader still serves the cached 101, so it compares file names and times rather than
        // content.
        assertEquals(101, load(dir, e).minutes.get(1).c, "same files and times: the cache");

        // Moving the time two seconds later makes the loader decode the file again.
        Files.setLastModifiedTime(b, FileTime.fromMillis(mtime.toMillis() + 2_000));
        assertEquals(222, load(dir, e).minutes.get(1).c, "a touched file is decoded again");
    }

    @Test
    void liquidationsAreMarkersNotCandleBody() throws Exception {
        long t = TODAY + 120_000;
        dayFile(tmp.resolve("C").resolve(name(t)), new double[]{t + 1_000, 100, 2},
                new double[]{t + 2_000, 95, -5, 1}, new double[]{t + 3_000, 101, -1});
        load(tmp.resolve("C"), new CandleEngine(60_000L, 0.5, null, null));

        double[] r = lastRecord(frame(1));
        // The liquidation at 95 stays out of the body: sell 1, buy 2, open 100, high 101, low 100
        // and close 101.
        assertArrayEquals(new double[]{1, 2, 100, 101, 100, 101}, Arrays.copyOfRange(r, 10, 16));
        assertEquals(1, r[60], "one marker");
        // The marker holds the price negated for a sell, its size 5, and 100, the close before it.
        assertArrayEquals(new double[]{-95, 5, 100, -32768}, Arrays.copyOfRange(r, r.length - 4, r.length));
    }

    @Test
    void klineMinutesAreHealedAndMarkedFromA2027DayFile() throws Exception {
        // Takes a fixed day or today, whichever is later, so the file never lies before the
        // current day.
        long d = Math.max(LocalDate.of(2027, 1, 5).toEpochDay() * DAY, TODAY);
        List<LqdHistoryImport.Minute> minutes = new ArrayList<>();
        for (long m : new long[]{d, d + 60_000}) {
            minutes.add(LqdHistoryImport.klineMinute(new String[]{"" + m, "100", "101", "99", "100", "9", "900"}));
        }
        // healKlines reads the real BTCUSD day folder, so the file goes there and clean removes
        // it.
        live = HistoricalDataLoader.daoDirFor("BTCUSD").resolve(name(d));
        dayFile(live, new double[]{d + 1_000, 100, 1},
                new double[]{d + 2_000, 99, -2}, new double[]{d + 3_000, 100.5, 1}, new double[]{d + 61_000, 98, -7, 1});
        CandleEngine e = new CandleEngine(60_000L, 0.5, null, null);
        // healKlines returns the start of the newest minute, and the engine's tt holds the same
        // value.
        assertEquals(d + 60_000, JcefShellMain.healKlines(e, minutes, new HistoricalDataLoader(e, null, frames::add, texts::add, tmp)));

        double[] f = frame(978);
        // The frame holds two records, and the last -32760 starts the second.
        int second = Arrays.stream(f).boxed().toList().lastIndexOf(-32760.0);
        double[] healed = Arrays.copyOfRange(f, 1, second), marked = lastRecord(f);
        // sell, buy, open, high, low, close, delta, sell and buy prints: the day file's, not the kline's
        assertArrayEquals(new double[]{2, 2, 100, 100.5, 99, 100.5, 0, 1, 2}, Arrays.copyOfRange(healed, 10, 19));
        // Minute d + 60 000 keeps the kline's 9 in slot 11, because its only day-file row is a
        // liquidation, which is added as a marker.
        assertEquals(9, marked[11], "the kline minute stays");
        assertArrayEquals(new double[]{-98, 7, 100.5, -32768}, Arrays.copyOfRange(marked, marked.length - 4, marked.length));
        // Two minutes were sent, so the engine's id ends at 2.
        assertEquals(2, e.id);
        assertEquals(d + 60_000, e.tt);
    }

    @Test
    void aMinuteInTwoDayFilesAndTheLiveTailKeepsTheRicherCopyAndTheTailsNewerMinutes() throws Exception {
        List<LqdHistoryImport.Minute> minutes = new ArrayList<>(List.of(
                LqdHistoryImport.klineMinute(new String[]{"" + TODAY, "100", "101", "99", "100", "9", "900"})));
        live = HistoricalDataLoader.daoDirFor("BTCUSD").resolve(name(TODAY));
        // A second file for the same day and a _latest tail file sit beside the day file.
        Path second = live.resolveSibling(name(TODAY).replace(".exo", "b.exo")), tail = live.resolveSibling("_latest.exo");
        dayFile(live, new double[]{TODAY + 61_000, 100, 1});
        dayFile(second, new double[]{TODAY + 62_000, 101, 1}, new double[]{TODAY + 63_000, 102, -1});
        dayFile(tail, new double[]{TODAY + 64_000, 103, 1}, new double[]{TODAY + 121_000, 104, 1});
        try {
            CandleEngine e = new CandleEngine(60_000L, 0.5, null, null);
            // Minute TODAY + 60 000 appears in all three files, and the tail also adds TODAY + 120
            // 000.
            assertEquals(TODAY + 120_000, JcefShellMain.healKlines(e, minutes, new HistoricalDataLoader(e, null, frames::add, texts::add, tmp)));
            assertEquals(3, minutes.size());
            // The second file holds the most trades for that minute, two, and its copy wins.
            assertEquals(102, minutes.get(1).c, "the second day file's richer minute");
            assertEquals(104, minutes.get(2).c);
        } finally {
            // Only the two extra files are deleted here, because clean removes the day file.
            Files.delete(second);
            Files.delete(tail);
        }
    }
}
