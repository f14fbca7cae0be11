package org.ng.exocharts.desktop.jcef;

import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

class BybitDepthFeedTest {

    static String book(String type, String bids, String asks) {
        return "{\"topic\":\"orderbook.50.BTCUSD\",\"type\":\"" + type + "\",\"ts\":1,\"data\":{\"s\":\"BTCUSD\",\"b\":["
                + bids + "],\"a\":[" + asks + "],\"u\":1,\"seq\":1},\"cts\":1}";
    }

    @Test
    void snapshotAndDeltaBecomeABookFrame() throws Exception {
        List<byte[]> frames = new CopyOnWriteArrayList<>();
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) { closedPort = s.getLocalPort(); }
        System.setProperty("flowprint.wsUrl", "ws://127.0.0.1:" + closedPort);
        BybitDepthFeed feed = new BybitDepthFeed("BTCUSD", frames::add, 0.5);
        try {
            feed.onText(MarketDataTest.WS, "{\"success\":true,\"ret_msg\":\"\",\"op\":\"subscribe\"}", true);
            feed.onText(MarketDataTest.WS, book("delta", "[\"98.0\",\"9\"]", ""), true);
            feed.onText(MarketDataTest.WS, book("snapshot", "[\"100.0\",\"1\"],[\"99.5\",\"2\"]", "[\"100.5\",\"3\"],[\"101.0\",\"4\"]"), true);
            feed.onText(MarketDataTest.WS, book("delta", "[\"99.5\",\"0\"],[\"99.0\",\"5\"]", "[\"100.5\",\"1.5\"]"), true);
            feed.start();
            long until = System.currentTimeMillis() + 2_000;
            while (frames.isEmpty() && System.currentTimeMillis() < until) Thread.sleep(20);
        } finally {
            feed.stop();
            System.clearProperty("flowprint.wsUrl");
        }
        double[] dom = frames.stream().map(MarketDataTest::doubles).filter(d -> d[0] == 4).findFirst().orElseThrow();
        assertArrayEquals(new double[]{4, -3, -3, 100, 1, 99, 5, -1, -1, 100.5, 1.5, 101, 4, -2, -2, 100, 100.5}, dom);
        assertArrayEquals(new double[]{100, 1, 100.5, 1.5}, feed.bestLevels());
    }
}
