/*
 * Drives JcefShellMain's go-to, replay and back-to-live steps against two day files in the BTCUSD
 * data folder, one spanning anchor A yesterday and one for today, and reads the frames sent to a
 * shared list. The websocket URL points at a port nothing listens on, so only trades injected
 * through MarketDataTest.send reach the feed. Each test begins with goTo and then reads the feed
 * and engine that JcefShellMain's static fields hold. After each test, market data is stopped and
 * the private anchor field is reset to 0 by reflection, so test order does not matter.
 */
package org.ng.exocharts.desktop.jcef;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

/** GoTo, Replay and Back to live as the View menu's items join them, on day files spanning two days. */
class GotoReplayTest {
    /**
     * Y is ten minutes into yesterday and A is two minutes later, so A starts a minute and has two
     * earlier minutes of trades in the same file.
     */
    static final long TODAY = HistoryTest.TODAY, Y = TODAY - HistoryTest.DAY + 600_000, A = Y + 120_000;
    static final Path DIR = HistoricalDataLoader.daoDirFor("BTCUSD");
    final List<byte[]> frames = new CopyOnWriteArrayList<>();
    final JcefShellMain.ShellHost host = new JcefShellMain.ShellHost();

    @BeforeAll
    static void dayFiles() throws Exception {
        int closed;
        // Binding port 0 takes a free port, which the try block releases, leaving a port with no
        // listener.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        System.setProperty("flowprint.wsUrl", "ws://127.0.0.1:" + closed);   // the feeds only retry
        HistoryTest.dayFile(DIR.resolve(HistoryTest.name(Y)), new double[]{Y + 1_000, 100, 2},
                new double[]{Y + 61_000, 101, -1}, new double[]{A + 1_000, 102, 3}, new double[]{A + 1_300, 103.5, -1});
        HistoryTest.dayFile(DIR.resolve(HistoryTest.name(TODAY)), new double[]{TODAY + 1_000, 105, 1});
    }

    @AfterEach
    void live() throws Exception {
        JcefShellMain.stopMarketData();
        var f = JcefShellMain.class.getDeclaredField("gotoAnchorMs");
        f.setAccessible(true);
        f.set(null, 0L);
    }

    @AfterAll
    static void clean() throws Exception {
        System.clearProperty("flowprint.wsUrl");
        Files.deleteIfExists(DIR.resolve(HistoryTest.name(Y)));
        Files.deleteIfExists(DIR.resolve(HistoryTest.name(TODAY)));
        Files.deleteIfExists(JcefShellMain.DATA_DIR.resolve("hist-cache").resolve("bybit-BTCUSD-1m.bin"));
        Path d = DIR;
        // Removes the day folder and its next three parents, each only if empty, since File.delete
        // fails on a non-empty directory.
        for (int i = 0; i < 4; i++, d = d.getParent()) d.toFile().delete();
    }

    /** The menu item's step, then the wait for its history. */
    BybitFeed goTo(long anchor) throws Exception {
        JcefShellMain.goTo(anchor, frames::add, t -> {});
        BybitFeed feed = JcefShellMain.feed;
        // Polls for up to five seconds until liveCutOff stops accepting the time taken before the
        // wait, which shows the history load has finished.
        long until = System.currentTimeMillis() + 5_000, now = System.currentTimeMillis();
        while (feed.liveCutOff.test(now) && System.currentTimeMillis() < until) Thread.sleep(10);
        return feed;
    }

    double[] last(int opcode) {
        // Returns the last frame whose first double is the opcode, and throws if none was sent.
        return frames.stream().map(MarketDataTest::doubles).filter(f -> f[0] == opcode).reduce((x, y) -> y).orElseThrow();
    }

    long candleFrames() {
        // Opcodes 2 and 3 are the full and partial candle frames, as FrameLayoutTest decodes them.
        return frames.stream().map(MarketDataTest::doubles).filter(f -> f[0] == 2 || f[0] == 3).count();
    }

    @Test
    void goToSendsHistoryEndingAtTheAnchorAndOnlyTapesLiveTrades() throws Exception {
        BybitFeed feed = goTo(A);
        assertTrue(host.gotoMode());
        assertFalse(host.replayMode());
        // In go-to mode the history ends with the minute before A, so A's own trades are held
        // back.
        assertEquals(A - 60_000, HistoryTest.lastRecord(last(1))[1], "the minute before the anchor ends it");

        long now = System.currentTimeMillis(), before = candleFrames();
        MarketDataTest.send(feed, MarketDataTest.trade(now, "106", "1", "Buy"));
        // A live trade in go-to mode sends no candle frame but still updates lastTradeTs.
        assertEquals(before, candleFrames());
        assertEquals(now, feed.lastTradeTs, "taped");
    }

    @Test
    void replayPlaysTheTapeAfterTheAnchorIntoCandleFrames() throws Exception {
        goTo(A);
        JcefShellMain.replay();
        assertTrue(host.replayMode());
        CandleEngine e = JcefShellMain.engine;
        // Waits up to three seconds for the engine's close to reach the tape's final price of
        // 103.5.
        long until = System.currentTimeMillis() + 3_000;
        while (e.c != 103.5 && System.currentTimeMillis() < until) Thread.sleep(10);

        double[] full = last(2);
        assertEquals(A, full[2]);
        // sell, buy, open (the previous close), high, low, close
        assertArrayEquals(new double[]{0, 3, 101, 102, 101, 102}, java.util.Arrays.copyOfRange(full, 11, 17));
        assertEquals(103.5, e.c, "the next trade came 300 ms later");
        assertEquals(1, e.b);
    }

    @Test
    void backToLiveRestoresHistoryAndLiveFrames() throws Exception {
        goTo(A);
        JcefShellMain.replay();
        // An anchor of 0 is the back-to-live step.
        BybitFeed feed = goTo(0);
        assertFalse(host.gotoMode() || host.replayMode(), "the order form");
        // History now ends at today's minute, which comes from the second file.
        assertEquals(TODAY, HistoryTest.lastRecord(last(1))[1]);

        MarketDataTest.send(feed, MarketDataTest.trade(System.currentTimeMillis(), "106", "1", "Buy"));
        // Slot 16 of a full frame is the close, so the live trade at 106 reaches the candle.
        assertEquals(106, last(2)[16]);
    }

    @Test
    void aFutureOrMalformedDateIsRefused() {
        // parseAnchor trims the text and reads it as a UTC minute; it returns -1 for a future
        // time, an impossible month or text that is not a date.
        assertEquals(1_704_067_200_000L, JcefShellMain.parseAnchor(" 2024-01-01 00:00 "));
        assertEquals(-1, JcefShellMain.parseAnchor("2999-01-01 00:00"));
        assertEquals(-1, JcefShellMain.parseAnchor("2024-13-01 00:00"));
        assertEquals(-1, JcefShellMain.parseAnchor("yesterday"));
    }
}
