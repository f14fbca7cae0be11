/*
 * Tests BybitDepthFeed without a live exchange. The first test pushes subscribe, book snapshot and
 * delta messages straight into onText and checks the book frame handed to the sink and the best
 * levels. The second opens the feed on a proxy WebSocket that refuses overlapping sends and holds
 * the subscribe send pending, then checks that no ping was attempted meanwhile. Both tests point
 * the flowprint.wsUrl property at a local port with nothing listening and clear it afterwards.
 */
package org.ng.exocharts.desktop.jcef;

import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.net.http.WebSocket;
import java.util.List;
import java.util.concurrent.CompletableFuture;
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
        // Binding port 0 and closing it at once yields a port that nothing listens on.
        try (ServerSocket s = new ServerSocket(0)) { closedPort = s.getLocalPort(); }
        System.setProperty("flowprint.wsUrl", "ws://127.0.0.1:" + closedPort);
        BybitDepthFeed feed = new BybitDepthFeed("BTCUSD", frames::add, 0.5);
        try {
            feed.onText(MarketDataTest.WS, "{\"success\":true,\"ret_msg\":\"\",\"op\":\"subscribe\"}", true);
            // A delta sent before any snapshot: the expected frame has no 98.0 level, so it must
            // leave no trace.
            feed.onText(MarketDataTest.WS, book("delta", "[\"98.0\",\"9\"]", ""), true);
            feed.onText(MarketDataTest.WS, book("snapshot", "[\"100.0\",\"1\"],[\"99.5\",\"2\"]", "[\"100.5\",\"3\"],[\"101.0\",\"4\"]"), true);
            // Size 0 removes bid 99.5, 99.0 is added at 5, and ask 100.5 drops from 3 to 1.5.
            feed.onText(MarketDataTest.WS, book("delta", "[\"99.5\",\"0\"],[\"99.0\",\"5\"]", "[\"100.5\",\"1.5\"]"), true);
            feed.start();
            long until = System.currentTimeMillis() + 2_000;
            while (frames.isEmpty() && System.currentTimeMillis() < until) Thread.sleep(20);
        } finally {
            feed.stop();
            System.clearProperty("flowprint.wsUrl");
        }
        // The book frame is the first sink frame whose first value is 4.
        double[] dom = frames.stream().map(MarketDataTest::doubles).filter(d -> d[0] == 4).findFirst().orElseThrow();
        // Bids 100/1 and 99/5, asks 100.5/1.5 and 101/4, then the best bid 100 and best ask 100.5.
        assertArrayEquals(new double[]{4, -3, -3, 100, 1, 99, 5, -1, -1, 100.5, 1.5, 101, 4, -2, -2, 100, 100.5}, dom);
        // Best bid price and size, then best ask price and size.
        assertArrayEquals(new double[]{100, 1, 100.5, 1.5}, feed.bestLevels());
    }

    @Test
    void noPingGoesOutWhileTheSubscribeIsBeingSent() throws Exception {
        List<String> sent = new CopyOnWriteArrayList<>();
        CompletableFuture<WebSocket> subscribing = new CompletableFuture<>();
        // One send at a time, as java.net.http.WebSocket allows: another send meanwhile fails.
        WebSocket socket = (WebSocket) java.lang.reflect.Proxy.newProxyInstance(WebSocket.class.getClassLoader(),
                new Class<?>[]{WebSocket.class}, (p, m, a) -> {
                    if (!m.getName().equals("sendText")) return null;
                    // Any send while the first is still pending is recorded as refused and fails.
                    if (!sent.isEmpty() && !subscribing.isDone()) {
                        sent.add("refused " + a[0]);
                        return CompletableFuture.failedFuture(new IllegalStateException("Send pending"));
                    }
                    sent.add(a[0].toString());
                    // The first send gets the uncompleted future, so it stays pending until the
                    // test completes it.
                    return sent.size() == 1 ? subscribing : CompletableFuture.completedFuture(p);
                });
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) { closedPort = s.getLocalPort(); }
        System.setProperty("flowprint.wsUrl", "ws://127.0.0.1:" + closedPort);
        BybitDepthFeed feed = new BybitDepthFeed("BTCUSD", b -> {}, 0.5);
        try {
            feed.onOpen(socket);
            feed.start();   // the pump's first tick asks for a ping
            // Gives the pump time to tick while the subscribe is still pending.
            Thread.sleep(300);
            subscribing.complete(socket);
        } finally {
            feed.stop();
            System.clearProperty("flowprint.wsUrl");
        }
        // Only the subscribe was sent: no ping, and no refused entry.
        assertEquals(List.of("{\"op\":\"subscribe\",\"args\":[\"orderbook.50.BTCUSD\"]}"), sent);
    }
}
