package org.ng.exocharts.desktop.jcef;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.function.Consumer;

/**
 * The Bybit order book of one inverse symbol: the public topic {@code orderbook.50.<SYMBOL>} on
 * the same stream as the trades ({@code -Dflowprint.wsUrl} overrides it, as for BybitFeed). A
 * snapshot replaces the book and a delta changes it; {@code b} and {@code a} hold [price, size]
 * strings, and size 0 removes the level.
 */
final class BybitDepthFeed extends DepthFeed {
    private static final String URL = "wss://stream.bybit.com/v5/public/inverse";
    private static final String PING = "{\"op\":\"ping\"}";
    /** Heartbeat period of the stream, as on the trades socket. */
    private static final long PING_MS = 18_000;
    private long lastPingMs;

    BybitDepthFeed(String symbol, Consumer<byte[]> directSend, double tickSize) {
        super("bybit", symbol, directSend, tickSize);
    }

    @Override
    protected String endpoint() { return System.getProperty("flowprint.wsUrl", URL); }

    @Override
    protected String subscribeMessage() {
        return "{\"op\":\"subscribe\",\"args\":[\"orderbook.50." + symbol + "\"]}";
    }

    /** The pump asks every 100 ms; the ping goes out every 18 s. */
    @Override
    protected String pingMessage() {
        long now = System.currentTimeMillis();
        if (now - lastPingMs < PING_MS) return null;
        lastPingMs = now;
        return PING;
    }

    /** Acks, pongs and other topics are left alone. */
    @Override
    protected boolean applyDepthMessage(String json) {
        JsonObject msg = JsonParser.parseString(json).getAsJsonObject();
        JsonElement topic = msg.get("topic");
        if (topic == null || !("orderbook.50." + symbol).equals(topic.getAsString())) return false;
        JsonObject data = msg.getAsJsonObject("data");
        if ("snapshot".equals(msg.get("type").getAsString())) clearBook();
        putLevels(data.getAsJsonArray("b"), true);
        putLevels(data.getAsJsonArray("a"), false);
        return true;
    }

    private void putLevels(JsonArray side, boolean isBid) {
        if (side == null) return;
        for (JsonElement e : side) {
            JsonArray level = e.getAsJsonArray();
            putLevel(isBid, Double.parseDouble(level.get(0).getAsString()), Double.parseDouble(level.get(1).getAsString()));
        }
    }
}
