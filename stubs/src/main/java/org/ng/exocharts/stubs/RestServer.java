package org.ng.exocharts.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Part of the exchange stand-in (see {@link ExchangeStandIn}): the venues' public REST calls on
 * one port, told apart by the path's end, every answer computed from the played trades.
 */
final class RestServer {
    private static final long MINUTE = 60_000;

    private final Market market;
    private final HttpServer server;

    RestServer(String host, int port, Market market) throws IOException {
        this.market = market;
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    void start() {
        server.start();
        System.out.println("[rest] listening on " + server.getAddress());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        long now = System.currentTimeMillis();
        int status = 200;
        String body;
        try {
            if (path.endsWith("/v5/market/time")) body = bybitOk("{\"timeSecond\":\"" + now / 1000
                    + "\",\"timeNano\":\"" + now * 1_000_000 + "\"}", now);
            else if (path.endsWith("/v5/market/kline")) body = bybitKline(q, now);
            else if (path.endsWith("/v5/market/recent-trade")) body = bybitRecentTrades(q, now);
            else { status = 404; body = "{\"message\":\"no route " + path + "\"}"; }
        } catch (RuntimeException e) {
            status = 400;
            body = "{\"message\":\"" + e.getMessage() + "\"}";
        }
        System.out.println("[rest] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    // ── Bybit v5 market ───────────────────────────────────────────────────

    /** The symbol a Bybit category trades, or null. */
    private static String bybitSymbol(String category) {
        return switch (category) {
            case "inverse" -> StreamServer.symbol(StreamServer.Venue.BYBIT_INVERSE);
            case "spot" -> StreamServer.symbol(StreamServer.Venue.BYBIT_SPOT);
            default -> null;
        };
    }

    private static String bybitOk(String result, long now) {
        return "{\"retCode\":0,\"retMsg\":\"OK\",\"result\":" + result + ",\"retExtInfo\":{},\"time\":" + now + "}";
    }

    private static String bybitError(int code, String msg, long now) {
        return "{\"retCode\":" + code + ",\"retMsg\":\"" + msg + "\",\"result\":{},\"retExtInfo\":{},\"time\":" + now + "}";
    }

    /** Bars with start in [start, end] (end defaults to now), the newest {@code limit} (200, at most 1000), newest first. */
    private String bybitKline(Map<String, String> q, long now) {
        String category = q.getOrDefault("category", "linear");
        String sym = bybitSymbol(category);
        if (sym == null || !sym.equals(q.get("symbol"))) return bybitError(10001, "Not supported symbols", now);
        if (!"1".equals(q.get("interval"))) return bybitError(10001, "Invalid period!", now);
        int limit = Math.max(1, Math.min(1000, Integer.parseInt(q.getOrDefault("limit", "200"))));
        long start = Long.parseLong(q.getOrDefault("start", "0"));
        long end = Long.parseLong(q.getOrDefault("end", String.valueOf(now)));
        List<Market.Bar> bars = new ArrayList<>();
        for (Market.Bar b : market.bars(MINUTE, true, now)) if (b.start >= start && b.start <= end) bars.add(b);
        bars = bars.subList(Math.max(0, bars.size() - limit), bars.size());
        Collections.reverse(bars);
        StringBuilder list = new StringBuilder();
        for (Market.Bar b : bars) {
            if (list.length() > 0) list.append(',');
            String turnover = Market.text("spot".equals(category) ? b.quote.doubleValue() : b.inverse);
            list.append("[\"").append(b.start).append("\",\"").append(Market.text(b.open)).append("\",\"")
                .append(Market.text(b.high)).append("\",\"").append(Market.text(b.low)).append("\",\"")
                .append(Market.text(b.close)).append("\",\"").append(Market.text(b.volume)).append("\",\"")
                .append(turnover).append("\"]");
        }
        return bybitOk("{\"symbol\":\"" + sym + "\",\"category\":\"" + category + "\",\"list\":[" + list + "]}", now);
    }

    /** The newest played trades, newest first: up to {@code limit} (spot 1..60, default 60; else 1..1000, default 500). */
    private String bybitRecentTrades(Map<String, String> q, long now) {
        String category = q.getOrDefault("category", "linear");
        String sym = bybitSymbol(category);
        if (sym == null || !sym.equals(q.get("symbol"))) return bybitError(10001, "Not supported symbols", now);
        boolean spot = "spot".equals(category);
        int limit = Integer.parseInt(q.getOrDefault("limit", spot ? "60" : "500"));
        limit = Math.max(1, Math.min(spot ? 60 : 1000, limit));
        List<Market.Trade> played = market.played();
        StringBuilder list = new StringBuilder();
        for (int i = played.size() - 1; i >= Math.max(0, played.size() - limit); i--) {
            Market.Trade t = played.get(i);
            if (list.length() > 0) list.append(',');
            list.append("{\"execId\":\"").append(java.util.UUID.nameUUIDFromBytes(("trade-" + t.id()).getBytes()))
                .append("\",\"symbol\":\"").append(sym).append("\",\"price\":\"").append(Market.text(t.price()))
                .append("\",\"size\":\"").append(Market.text(t.size())).append("\",\"side\":\"")
                .append(t.buy() ? "Buy" : "Sell").append("\",\"time\":\"").append(t.time())
                .append("\",\"isBlockTrade\":false}");
        }
        return bybitOk("{\"category\":\"" + category + "\",\"list\":[" + list + "]}", now);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }
}
