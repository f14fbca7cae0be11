/*
 * Answers HTTP calls on one port by matching the end of the path to a Bybit, Binance, Coinbase or
 * Hyperliquid market call, with the private Bybit routes checked before the catch-all /info. Each
 * JSON body is built from Market's bars and played trades. An HttpError becomes its own status and
 * body, and any other runtime failure becomes a 400 with its message.
 */
package org.ng.exocharts.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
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
    /** Bybit's private side, when accounts were given. */
    PrivateApi privateApi;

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
            else if (path.endsWith("/api/v3/ping")) body = "{}";
            else if (path.endsWith("/api/v3/klines")) body = binanceKlines(q, now);
            else if (path.endsWith("/time")) body = "{\"iso\":\"" + Instant.ofEpochMilli(now) + "\",\"epoch\":"
                    + Market.text(now / 1000.0) + "}";
            else if (path.matches(".*/products/[^/]+/candles")) body = coinbaseCandles(path, q, now);
            else if (path.matches(".*/products/[^/]+/trades")) body = coinbaseTrades(ex, path, q);
            else if (privateApi != null && PrivateApi.handles(path)) body = privateApi.handle(ex, path, now);
            else if (path.endsWith("/info")) body = hyperliquidInfo(ex, now);
            else throw new HttpError(404, "{\"message\":\"no route " + path + "\"}");
        } catch (HttpError e) {
            status = e.status;
            body = e.getMessage();
        } catch (RuntimeException e) {
            status = 400;
            body = "{\"message\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}";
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
        // Only the 1-minute interval is served here. Bybit's kline call also takes longer
        // intervals such as 5, 60 or D, which get error 10001 in this code.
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

    // ── Binance, Coinbase, Hyperliquid ────────────────────────────────────

    /** An answer with a status other than 200; the message is the body. */
    private static final class HttpError extends RuntimeException {
        final int status;
        HttpError(int status, String body) { super(body); this.status = status; }
    }

    /** The newest {@code limit} (500, at most 1000) 1m bars in [startTime, endTime], oldest first. */
    private String binanceKlines(Map<String, String> q, long now) {
        if (!StreamServer.symbol(StreamServer.Venue.BINANCE).equals(q.get("symbol")))
            throw new HttpError(400, "{\"code\":-1121,\"msg\":\"Invalid symbol.\"}");
        // Only 1m is served here, where Binance also accepts intervals such as 5m, 1h or 1d.
        if (!"1m".equals(q.get("interval"))) throw new HttpError(400, "{\"code\":-1120,\"msg\":\"Invalid interval.\"}");
        int limit = Math.max(1, Math.min(1000, Integer.parseInt(q.getOrDefault("limit", "500"))));
        long start = Long.parseLong(q.getOrDefault("startTime", "0"));
        long end = Long.parseLong(q.getOrDefault("endTime", String.valueOf(now)));
        List<Market.Bar> bars = new ArrayList<>();
        for (Market.Bar b : market.bars(MINUTE, true, now)) if (b.start >= start && b.start <= end) bars.add(b);
        StringBuilder out = new StringBuilder();
        for (Market.Bar b : bars.subList(Math.max(0, bars.size() - limit), bars.size())) {
            if (out.length() > 0) out.append(',');
            out.append('[').append(b.start).append(",\"").append(Market.text(b.open)).append("\",\"")
               .append(Market.text(b.high)).append("\",\"").append(Market.text(b.low)).append("\",\"")
               .append(Market.text(b.close)).append("\",\"").append(Market.text(b.volume)).append("\",")
               .append(b.start + MINUTE - 1).append(",\"").append(Market.text(b.quote)).append("\",").append(b.count)
               .append(",\"").append(Market.text(b.buyVolume)).append("\",\"").append(Market.text(b.buyQuote))
               .append("\",\"0\"]");
        }
        return "[" + out + "]";
    }

    private static void coinbaseProduct(String path) {
        String product = path.replaceAll(".*/products/([^/]+)/.*", "$1");
        if (!StreamServer.symbol(StreamServer.Venue.COINBASE).equals(product))
            throw new HttpError(404, "{\"message\":\"NotFound\"}");
    }

    /** Minutes with trades in [start, end] (at most 300 of them), newest first: [time s, low, high, open, close, volume]. */
    private String coinbaseCandles(String path, Map<String, String> q, long now) {
        coinbaseProduct(path);
        // Only 60-second granularity is served here. Coinbase also offers 300, 900, 3600, 21600
        // and 86400, which get a 400 in this code.
        if (!"60".equals(q.getOrDefault("granularity", "60")))
            throw new HttpError(400, "{\"message\":\"Unsupported granularity\"}");
        long end = q.containsKey("end") ? Instant.parse(q.get("end")).toEpochMilli() : now;
        long start = q.containsKey("start") ? Instant.parse(q.get("start")).toEpochMilli() : end - 300 * MINUTE;
        if ((end - start) / MINUTE > 300) throw new HttpError(400, "{\"message\":\"granularity too small for the "
                + "requested time range. Count of aggregations requested exceeds 300\"}");
        List<Market.Bar> bars = market.bars(MINUTE, false, now);
        StringBuilder out = new StringBuilder();
        for (int i = bars.size() - 1; i >= 0; i--) {
            Market.Bar b = bars.get(i);
            if (b.start < start || b.start > end) continue;
            if (out.length() > 0) out.append(',');
            out.append('[').append(b.start / 1000).append(',').append(Market.text(b.low)).append(',')
               .append(Market.text(b.high)).append(',').append(Market.text(b.open)).append(',')
               .append(Market.text(b.close)).append(',').append(Market.text(b.volume)).append(']');
        }
        return "[" + out + "]";
    }

    /**
     * Played trades newest first, {@code limit} (1000, at most 1000) of them: {@code after} gives
     * older ids than it, {@code before} newer ones, as the venue documents its cursors. trade_id
     * is quoted, as the program reads it; side is the maker's.
     */
    private String coinbaseTrades(HttpExchange ex, String path, Map<String, String> q) {
        coinbaseProduct(path);
        int limit = Math.max(1, Math.min(1000, Integer.parseInt(q.getOrDefault("limit", "1000"))));
        List<Market.Trade> played = market.played();
        List<Market.Trade> page = new ArrayList<>();
        if (q.containsKey("before")) {
            long before = Long.parseLong(q.get("before"));
            for (Market.Trade t : played) if (t.id() > before && page.size() < limit) page.add(0, t);
        } else {
            long after = Long.parseLong(q.getOrDefault("after", String.valueOf(Long.MAX_VALUE)));
            for (int i = played.size() - 1; i >= 0 && page.size() < limit; i--)
                if (played.get(i).id() < after) page.add(played.get(i));
        }
        StringBuilder out = new StringBuilder();
        for (Market.Trade t : page) {
            if (out.length() > 0) out.append(',');
            out.append("{\"time\":\"").append(Instant.ofEpochMilli(t.time())).append("\",\"trade_id\":\"").append(t.id())
               .append("\",\"price\":\"").append(Market.text(t.price())).append("\",\"size\":\"").append(Market.text(t.size()))
               .append("\",\"side\":\"").append(t.buy() ? "sell" : "buy").append("\"}");
        }
        if (!page.isEmpty()) {
            ex.getResponseHeaders().set("Cb-Before", String.valueOf(page.get(0).id()));
            ex.getResponseHeaders().set("Cb-After", String.valueOf(page.get(page.size() - 1).id()));
        }
        return "[" + out + "]";
    }

    /**
     * POST /info by "type": allMids, and candleSnapshot (1m bars in [startTime, endTime], oldest
     * first). A request without a coin gets the venue's one, as the program sends none.
     */
    private String hyperliquidInfo(HttpExchange ex, long now) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) throw new HttpError(405, "{\"message\":\"POST only\"}");
        String coin = StreamServer.symbol(StreamServer.Venue.HYPERLIQUID);
        JsonObject m = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject();
        String type = m.has("type") ? m.get("type").getAsString() : "";
        if (type.equals("allMids")) {
            // Here allMids gives the last played trade's price for the one coin, whereas
            // Hyperliquid answers with mid prices for all of its coins.
            Market.Trade last = market.last();
            return last == null ? "{}" : "{\"" + coin + "\":\"" + Market.text(last.price()) + "\"}";
        }
        JsonObject req = m.has("req") ? m.getAsJsonObject("req") : null;
        // Any other info type, and any candle interval but 1m, gets a 422 here, though Hyperliquid
        // serves more of both.
        if (!type.equals("candleSnapshot") || req == null || !req.has("startTime") || !"1m".equals(req.get("interval").getAsString()))
            throw new HttpError(422, "Failed to deserialize the JSON body into the target type");
        if (req.has("coin") && !coin.equals(req.get("coin").getAsString())) return "[]";
        long start = req.get("startTime").getAsLong();
        long end = req.has("endTime") ? req.get("endTime").getAsLong() : now;
        StringBuilder out = new StringBuilder();
        for (Market.Bar b : market.bars(MINUTE, true, now)) {
            if (b.start < start || b.start > end) continue;
            if (out.length() > 0) out.append(',');
            out.append("{\"t\":").append(b.start).append(",\"T\":").append(b.start + MINUTE - 1)
               .append(",\"s\":\"").append(coin).append("\",\"i\":\"1m\",\"o\":\"").append(Market.text(b.open))
               .append("\",\"c\":\"").append(Market.text(b.close)).append("\",\"h\":\"").append(Market.text(b.high))
               .append("\",\"l\":\"").append(Market.text(b.low)).append("\",\"v\":\"").append(Market.text(b.volume))
               .append("\",\"n\":").append(b.count).append('}');
        }
        return "[" + out + "]";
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
