/*
 * Serves WebSocket feeds on one port. onOpen picks the venue from the path and attaches a Session,
 * and onMessage records subscriptions under that session's lock. publish and refresh are called
 * from outside: they take the same lock and push trade batches and Bybit book snapshots or deltas
 * to each open subscriber, in the venue's message shape.
 */
package org.ng.exocharts.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Part of the exchange stand-in (see {@link ExchangeStandIn}): the venues' public WebSockets on
 * one port, told apart by the path's end. Each message is one compact text frame, in the shape
 * the program's parsers scan for.
 */
final class StreamServer extends WebSocketServer {
    enum Venue { BYBIT_INVERSE, BYBIT_SPOT, BINANCE, COINBASE, HYPERLIQUID }

    /** What one connection subscribed to. */
    private static final class Session {
        final Venue venue;
        final String connId = UUID.randomUUID().toString();
        final List<String> topics = new ArrayList<>();
        String bookTopic;
        int bookDepth;
        Map<String, String> sentBids = new LinkedHashMap<>(), sentAsks = new LinkedHashMap<>();
        long bookUpdate, bookSentMs;
        Session(Venue venue) { this.venue = venue; }
    }

    /** A Bybit book is sent whole again after this long without a change. */
    private static final long BOOK_REFRESH_MS = 3_000;

    private final Market market;

    StreamServer(String host, int port, Market market) {
        super(new InetSocketAddress(host, port));
        this.market = market;
        setReuseAddr(true);
    }

    static String symbol(Venue venue) {
        return switch (venue) {
            case BYBIT_INVERSE -> "BTCUSD";
            case BYBIT_SPOT, BINANCE -> "BTCUSDT";
            case COINBASE -> "BTC-USD";
            case HYPERLIQUID -> "BTC";
        };
    }

    @Override public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String path = conn.getResourceDescriptor().replaceAll("\\?.*", "");
        // Binance names its stream in the path; Coinbase's socket has no path of its own.
        Venue venue = path.endsWith("/v5/public/inverse") ? Venue.BYBIT_INVERSE
                : path.endsWith("/v5/public/spot") ? Venue.BYBIT_SPOT
                : path.matches(".*/ws/[^/]+@aggTrade") ? Venue.BINANCE
                : path.endsWith("/ws") ? Venue.HYPERLIQUID : Venue.COINBASE;
        Session s = new Session(venue);
        if (venue == Venue.BINANCE
                && path.endsWith("/ws/" + symbol(venue).toLowerCase() + "@aggTrade")) s.topics.add("aggTrade");
        conn.setAttachment(s);
        System.out.println("[ws] open " + path + " (" + venue + ")");
    }

    @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Session s = conn.getAttachment();
        if (s != null) System.out.println("[ws] closed " + s.venue + " (" + code + ")");
    }

    @Override public void onError(WebSocket conn, Exception ex) {
        System.err.println("[ws] error: " + ex);
        if (conn == null) System.exit(1);   // the server itself failed, e.g. the port is taken
    }

    @Override public void onStart() {
        System.out.println("[ws] listening on " + getAddress());
    }

    @Override public void onMessage(WebSocket conn, String message) {
        Session s = conn.getAttachment();
        if (s == null) return;
        JsonObject m;
        try {
            m = JsonParser.parseString(message).getAsJsonObject();
        } catch (RuntimeException e) {
            conn.send(switch (s.venue) {
                case BYBIT_INVERSE, BYBIT_SPOT -> "{\"success\":false,\"ret_msg\":\"error:request not json\",\"conn_id\":\"" + s.connId + "\"}";
                case BINANCE -> "{\"error\":{\"code\":3,\"msg\":\"Invalid JSON\"},\"id\":null}";
                case COINBASE -> "{\"type\":\"error\",\"message\":\"Malformed JSON\"}";
                case HYPERLIQUID -> "{\"channel\":\"error\",\"data\":\"Invalid JSON\"}";
            });
            return;
        }
        synchronized (s) {
            switch (s.venue) {
                case BYBIT_INVERSE, BYBIT_SPOT -> onBybit(conn, s, m);
                // Every well-formed message gets error 2 here, so SUBSCRIBE, UNSUBSCRIBE and
                // LIST_SUBSCRIPTIONS, which Binance's stream accepts, are refused. A stream is
                // joined only through the path at connect.
                case BINANCE -> conn.send("{\"error\":{\"code\":2,\"msg\":\"Invalid request\"},\"id\":null}");
                case COINBASE -> onCoinbase(conn, s, m);
                case HYPERLIQUID -> onHyperliquid(conn, s, m);
            }
        }
    }

    // ── Bybit v5 public ───────────────────────────────────────────────────

    private void onBybit(WebSocket conn, Session s, JsonObject m) {
        String op = str(m, "op");
        String reqId = m.has("req_id") ? ",\"req_id\":\"" + str(m, "req_id") + "\"" : "";
        if ("ping".equals(op)) {
            conn.send("{\"success\":true,\"ret_msg\":\"pong\",\"conn_id\":\"" + s.connId + "\"" + reqId + ",\"op\":\"ping\"}");
            return;
        }
        // Unsubscribe also lands here as an error, though Bybit's public socket supports it.
        if (!"subscribe".equals(op)) {
            conn.send("{\"success\":false,\"ret_msg\":\"error:handler not found\",\"conn_id\":\"" + s.connId
                    + "\"" + reqId + ",\"op\":\"" + op + "\"}");
            return;
        }
        String sym = symbol(s.venue);
        List<String> bad = new ArrayList<>(), added = new ArrayList<>();
        if (m.has("args") && m.get("args").isJsonArray()) {
            for (JsonElement a : m.getAsJsonArray("args")) {
                String topic = a.getAsString();
                // Only trade, ticker and order book topics are taken. Bybit also publishes others,
                // such as kline.{interval}.{symbol}, which are rejected here as invalid.
                boolean ok = topic.equals("publicTrade." + sym) || topic.equals("tickers." + sym)
                        || topic.matches("orderbook\\.(1|50|200|500)\\." + sym);
                if (!ok) bad.add(topic);
                else if (!s.topics.contains(topic)) added.add(topic);
            }
        }
        if (!bad.isEmpty()) {
            conn.send("{\"success\":false,\"ret_msg\":\"Invalid topic :" + bad + "\",\"conn_id\":\"" + s.connId
                    + "\"" + reqId + ",\"op\":\"subscribe\"}");
            return;
        }
        s.topics.addAll(added);
        conn.send("{\"success\":true,\"ret_msg\":\"\",\"conn_id\":\"" + s.connId + "\"" + reqId + ",\"op\":\"subscribe\"}");
        long now = System.currentTimeMillis();
        for (String topic : added) {
            if (topic.startsWith("tickers.")) conn.send(bybitTickers(s, "snapshot", true, now));
            if (topic.startsWith("orderbook.")) {
                s.bookTopic = topic;
                s.bookDepth = Integer.parseInt(topic.split("\\.")[1]);
                sendBybitBook(conn, s, true, now);
            }
        }
    }

    private String bybitTickers(Session s, String type, boolean withOi, long now) {
        Market.Trade last = market.last();
        // The ticker carries only the symbol, the last price and, for inverse, open interest.
        // Bybit's tickers also carry fields such as bid and ask prices and 24-hour volume.
        StringBuilder d = new StringBuilder("{\"symbol\":\"").append(symbol(s.venue)).append('"');
        if (last != null) d.append(",\"lastPrice\":\"").append(Market.text(last.price())).append('"');
        if (withOi && s.venue == Venue.BYBIT_INVERSE && market.openInterest() != null)
            d.append(",\"openInterest\":\"").append(Market.text(market.openInterest())).append('"');
        d.append('}');
        return "{\"topic\":\"tickers." + symbol(s.venue) + "\",\"type\":\"" + type + "\",\"data\":" + d
                + ",\"cs\":" + now + ",\"ts\":" + now + "}";
    }

    /** A snapshot, or a delta of the levels changed since the last message (none: nothing sent). */
    private void sendBybitBook(WebSocket conn, Session s, boolean snapshot, long now) {
        Market.Book book = market.book(s.bookDepth);
        StringBuilder b = new StringBuilder(), a = new StringBuilder();
        if (snapshot) {
            levels(b, book.bids());
            levels(a, book.asks());
        } else {
            diff(b, s.sentBids, book.bids());
            diff(a, s.sentAsks, book.asks());
            if (b.length() == 0 && a.length() == 0) return;
        }
        s.sentBids = book.bids();
        s.sentAsks = book.asks();
        s.bookSentMs = now;
        s.bookUpdate = snapshot ? 1 : s.bookUpdate + 1;
        conn.send("{\"topic\":\"" + s.bookTopic + "\",\"type\":\"" + (snapshot ? "snapshot" : "delta")
                + "\",\"ts\":" + now + ",\"data\":{\"s\":\"" + symbol(s.venue) + "\",\"b\":[" + b + "],\"a\":[" + a
                + "],\"u\":" + s.bookUpdate + ",\"seq\":" + market.playedCount() + "},\"cts\":" + now + "}");
    }

    private static void levels(StringBuilder sb, Map<String, String> side) {
        for (Map.Entry<String, String> e : side.entrySet()) level(sb, e.getKey(), e.getValue());
    }

    private static void diff(StringBuilder sb, Map<String, String> was, Map<String, String> now) {
        for (String p : was.keySet()) if (!now.containsKey(p)) level(sb, p, "0");
        for (Map.Entry<String, String> e : now.entrySet())
            if (!e.getValue().equals(was.get(e.getKey()))) level(sb, e.getKey(), e.getValue());
    }

    private static void level(StringBuilder sb, String price, String size) {
        if (sb.length() > 0) sb.append(',');
        sb.append("[\"").append(price).append("\",\"").append(size).append("\"]");
    }

    private static String bybitTrades(String sym, List<Market.Trade> batch, long now) {
        StringBuilder d = new StringBuilder();
        for (Market.Trade t : batch) {
            if (d.length() > 0) d.append(',');
            d.append("{\"T\":").append(t.time()).append(",\"s\":\"").append(sym)
             .append("\",\"S\":\"").append(t.buy() ? "Buy" : "Sell")
             .append("\",\"v\":\"").append(Market.text(t.size()))
             .append("\",\"p\":\"").append(Market.text(t.price()))
             .append("\",\"L\":\"").append(t.tickDir())
             .append("\",\"i\":\"").append(UUID.nameUUIDFromBytes(("trade-" + t.id()).getBytes()))
             .append("\",\"BT\":false}");
        }
        return "{\"topic\":\"publicTrade." + sym + "\",\"type\":\"snapshot\",\"ts\":" + now + ",\"data\":[" + d + "]}";
    }

    // ── Binance, Coinbase, Hyperliquid ────────────────────────────────────

    private static String binanceTrade(Market.Trade t, long now) {
        // m: the buyer was the maker, so the taker sold.
        return "{\"e\":\"aggTrade\",\"E\":" + now + ",\"s\":\"" + symbol(Venue.BINANCE) + "\",\"a\":" + t.id()
                + ",\"p\":\"" + Market.text(t.price()) + "\",\"q\":\"" + Market.text(t.size()) + "\",\"f\":" + t.id()
                + ",\"l\":" + t.id() + ",\"T\":" + t.time() + ",\"m\":" + !t.buy() + ",\"M\":true}";
    }

    /** Subscribe takes the "trades" channel the program asks for, as well as "matches". */
    private void onCoinbase(WebSocket conn, Session s, JsonObject m) {
        if (!"subscribe".equals(str(m, "type"))) {
            conn.send("{\"type\":\"error\",\"message\":\"Failed to subscribe\",\"reason\":\"type " + str(m, "type")
                    + " is not known\"}");
            return;
        }
        String sym = symbol(s.venue);
        List<String> products = new ArrayList<>(), channels = new ArrayList<>();
        if (m.has("product_ids")) for (JsonElement e : m.getAsJsonArray("product_ids")) products.add(e.getAsString());
        if (m.has("channels")) for (JsonElement e : m.getAsJsonArray("channels"))
            channels.add(e.isJsonObject() ? str(e.getAsJsonObject(), "name") : e.getAsString());
        for (String p : products) if (!p.equals(sym)) {
            conn.send("{\"type\":\"error\",\"message\":\"Failed to subscribe\",\"reason\":\"" + p + " is not a valid product\"}");
            return;
        }
        for (String c : channels) if (!c.equals("trades") && !c.equals("matches")) {
            conn.send("{\"type\":\"error\",\"message\":\"Failed to subscribe\",\"reason\":\"" + c + " is not a valid channel\"}");
            return;
        }
        if (products.isEmpty() || channels.isEmpty()) {
            conn.send("{\"type\":\"error\",\"message\":\"Failed to subscribe\",\"reason\":\"product_ids and channels are required\"}");
            return;
        }
        StringBuilder ch = new StringBuilder();
        for (String c : channels) {
            if (ch.length() > 0) ch.append(',');
            ch.append("{\"name\":\"").append(c).append("\",\"product_ids\":[\"").append(sym).append("\"]}");
        }
        boolean first = !s.topics.contains("match");
        s.topics.add("match");
        conn.send("{\"type\":\"subscriptions\",\"channels\":[" + ch + "]}");
        Market.Trade last = market.last();
        if (first && last != null) conn.send(coinbaseMatch("last_match", last));
    }

    /** {@code side} is the maker's side: a taker buy is a "sell". */
    private static String coinbaseMatch(String type, Market.Trade t) {
        return "{\"type\":\"" + type + "\",\"trade_id\":" + t.id() + ",\"sequence\":" + t.id() * 3
                + ",\"maker_order_id\":\"" + UUID.nameUUIDFromBytes(("maker-" + t.id()).getBytes())
                + "\",\"taker_order_id\":\"" + UUID.nameUUIDFromBytes(("taker-" + t.id()).getBytes())
                + "\",\"time\":\"" + Instant.ofEpochMilli(t.time()) + "\",\"product_id\":\"" + symbol(Venue.COINBASE)
                + "\",\"size\":\"" + Market.text(t.size()) + "\",\"price\":\"" + Market.text(t.price())
                + "\",\"side\":\"" + (t.buy() ? "sell" : "buy") + "\"}";
    }

    private void onHyperliquid(WebSocket conn, Session s, JsonObject m) {
        String method = str(m, "method");
        if ("ping".equals(method)) { conn.send("{\"channel\":\"pong\"}"); return; }
        JsonObject sub = m.has("subscription") && m.get("subscription").isJsonObject() ? m.getAsJsonObject("subscription") : null;
        // Only trades for the one coin are accepted. Hyperliquid's socket also takes subscriptions
        // such as allMids, l2Book and candle, and an unsubscribe method, all of which get an error
        // here.
        if (!"subscribe".equals(method) || sub == null || !"trades".equals(str(sub, "type"))
                || !symbol(s.venue).equals(str(sub, "coin"))) {
            conn.send("{\"channel\":\"error\",\"data\":\"Invalid subscription " + m.toString().replace("\"", "'") + "\"}");
            return;
        }
        s.topics.add("trades");
        conn.send("{\"channel\":\"subscriptionResponse\",\"data\":{\"method\":\"subscribe\",\"subscription\":{\"type\":\"trades\",\"coin\":\""
                + symbol(s.venue) + "\"}}}");
    }

    /** {@code side} "B" is a taker buy, "A" a taker sell. */
    private static String hyperliquidTrades(List<Market.Trade> batch) {
        StringBuilder d = new StringBuilder();
        for (Market.Trade t : batch) {
            if (d.length() > 0) d.append(',');
            d.append("{\"coin\":\"").append(symbol(Venue.HYPERLIQUID)).append("\",\"side\":\"").append(t.buy() ? "B" : "A")
             .append("\",\"px\":\"").append(Market.text(t.price())).append("\",\"sz\":\"").append(Market.text(t.size()))
             .append("\",\"time\":").append(t.time()).append(",\"hash\":\"").append(String.format("0x%064x", t.id()))
             .append("\",\"tid\":").append(t.id()).append('}');
        }
        return "{\"channel\":\"trades\",\"data\":[" + d + "]}";
    }

    // ── publishing ────────────────────────────────────────────────────────

    /** Sends newly played trades (and what they change) to every subscriber. */
    void publish(List<Market.Trade> batch) {
        long now = System.currentTimeMillis();
        boolean oiChanged = batch.stream().anyMatch(t -> t.oi() != null);
        for (WebSocket conn : getConnections()) {
            Session s = conn.getAttachment();
            if (s == null || !conn.isOpen()) continue;
            try {
                synchronized (s) {
                    String sym = symbol(s.venue);
                    switch (s.venue) {
                        case BYBIT_INVERSE, BYBIT_SPOT -> {
                            if (s.topics.contains("publicTrade." + sym)) conn.send(bybitTrades(sym, batch, now));
                            if (s.topics.contains("tickers." + sym)) conn.send(bybitTickers(s, "delta", oiChanged, now));
                            if (s.bookTopic != null) sendBybitBook(conn, s, false, now);
                        }
                        case BINANCE -> { if (!s.topics.isEmpty()) for (Market.Trade t : batch) conn.send(binanceTrade(t, now)); }
                        case COINBASE -> { if (!s.topics.isEmpty()) for (Market.Trade t : batch) conn.send(coinbaseMatch("match", t)); }
                        case HYPERLIQUID -> { if (!s.topics.isEmpty()) conn.send(hyperliquidTrades(batch)); }
                    }
                }
            } catch (RuntimeException e) {
                System.err.println("[ws] send failed: " + e);   // closed meanwhile
            }
        }
    }

    /** Called every second: a book unchanged for a while is sent whole again. */
    void refresh() {
        long now = System.currentTimeMillis();
        for (WebSocket conn : getConnections()) {
            Session s = conn.getAttachment();
            if (s == null || !conn.isOpen()) continue;
            try {
                synchronized (s) {
                    if (s.bookTopic != null && now - s.bookSentMs >= BOOK_REFRESH_MS) sendBybitBook(conn, s, true, now);
                }
            } catch (RuntimeException e) {
                System.err.println("[ws] send failed: " + e);
            }
        }
    }

    private static String str(JsonObject m, String key) {
        JsonElement e = m.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
