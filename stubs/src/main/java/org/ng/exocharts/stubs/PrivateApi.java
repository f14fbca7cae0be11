/*
 * Answers Bybit's private v5 calls from in-memory accounts. Each request is checked by signature,
 * then match() catches the accounts up with the trades played in Market since the last call, and
 * only then is the path routed. A fill books straight into the account's position and balance.
 */
package org.ng.exocharts.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Part of the exchange stand-in (see {@link ExchangeStandIn}): stands in for Bybit's private v5
 * REST as the program calls it (the live trading service and the exchange accounts window), for
 * the accounts given at start ({@code --account=name:key:secret}). Every request is checked
 * against its HMAC-SHA256 signature over timestamp + key + recv window + (query or body). Each
 * account keeps a USDT wallet from the starting balance, its orders and positions: market orders
 * fill at the last played trade, limit and stop orders rest until the played trades reach them,
 * as do position TP/SL. An order whose initial margin exceeds the available balance is refused.
 * Quantities are coins for USDT/USDC symbols and dollars otherwise (inverse); there are no fees. An account's orders and positions are listed by
 * the category asked for (USDT/USDC symbols are linear, the rest inverse), and as on Bybit the linear
 * position list needs a symbol or settle coin, a conditional order its trigger direction, and the
 * unified wallet's coin entry carries no account totals and an empty availableToWithdraw;
 * {@code unifiedMarginStatus} and the key's dates are answered in the form the program reads.
 */
final class PrivateApi {
    /** One account given at start, with its orders and positions. */
    static final class Account {
        final String name, key, secret;
        final long created = System.currentTimeMillis();
        double balance;
        final List<JsonObject> orders = new ArrayList<>();
        final Map<String, JsonObject> positions = new LinkedHashMap<>();
        final Map<String, Integer> leverage = new HashMap<>();
        Account(String name, String key, String secret, double balance) {
            this.name = name; this.key = key; this.secret = secret; this.balance = balance;
        }
    }

    private final Market market;
    private final Map<String, Account> byKey = new HashMap<>();
    /** Played trades already matched against resting orders and TP/SL. */
    private int matched;

    PrivateApi(Market market, List<String> specs, double balance) {
        this.market = market;
        matched = market.playedCount();
        for (String s : specs) {
            String[] f = s.split(":", 3);
            if (f.length < 3) throw new IllegalArgumentException("--account=name:key:secret, got " + s);
            byKey.put(f[1], new Account(f[0], f[1], f[2], balance));
            System.out.println("[private] account '" + f[0] + "' key " + f[1] + ", balance " + Market.text(balance) + " USDT");
        }
    }

    static boolean handles(String path) {
        return path.matches(".*/v5/(account|user|order|position)/.*");
    }

    /** Answers one signed request; Bybit's envelope, with retCode 0 or the error. */
    synchronized String handle(HttpExchange ex, String path, long now) throws IOException {
        String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String key = ex.getRequestHeaders().getFirst("X-BAPI-API-KEY");
        String ts = ex.getRequestHeaders().getFirst("X-BAPI-TIMESTAMP");
        String recv = ex.getRequestHeaders().getFirst("X-BAPI-RECV-WINDOW");
        String sign = ex.getRequestHeaders().getFirst("X-BAPI-SIGN");
        Account a = key == null ? null : byKey.get(key);
        if (a == null) return envelope(10003, "API key is invalid.", null, now);
        // The clock check accepts a timestamp up to the recv window ahead of now as well as behind
        // it, unlike Bybit, which refuses requests stamped more than about a second in the future.
        if (ts == null || recv == null || Math.abs(now - Long.parseLong(ts)) > Long.parseLong(recv))
            return envelope(10002, "invalid request, please check your server timestamp or recv_window param", null, now);
        String payload = "GET".equals(ex.getRequestMethod()) ? query : body;
        // Only HMAC-SHA256 keys are checked here, whereas Bybit also accepts keys that sign with
        // RSA. Such a signature fails this comparison and gets the error sign answer.
        if (!hmac(a.secret, ts + key + recv + payload).equals(sign))
            return envelope(10004, "error sign! origin_string[" + ts + key + recv + payload + "]", null, now);
        match();
        JsonObject req = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        String p = path.substring(path.indexOf("/v5/"));
        return switch (p) {
            case "/v5/account/info" -> ok(obj("unifiedMarginStatus", "UTA2_0", "marginMode", "REGULAR_MARGIN",
                    "spotHedgingStatus", "OFF", "isMasterTrader", false, "updatedTime", String.valueOf(a.created)), now);
            case "/v5/user/query-api" -> ok(queryApi(a), now);
            case "/v5/order/create" -> create(a, req, now);
            case "/v5/order/cancel", "/v5/order/amend" -> {
                // Orders are found by orderId only, while Bybit also lets cancel and amend name
                // the order by orderLinkId. A request that gives only orderLinkId gets order not
                // exists here.
                JsonObject o = order(a, s(req, "orderId"));
                if (o == null) yield envelope(110001, "order not exists or too late to cancel", null, now);
                if (p.endsWith("cancel")) a.orders.remove(o);
                for (String f : new String[]{"price", "triggerPrice", "qty"}) if (p.endsWith("amend") && req.has(f)) o.addProperty(f, s(req, f));
                yield ok(obj("orderId", s(o, "orderId"), "orderLinkId", s(o, "orderLinkId")), now);
            }
            case "/v5/position/trading-stop" -> {
                JsonObject pos = a.positions.get(s(req, "symbol"));
                if (pos == null) yield envelope(10001, "can not set tp/sl/ts for zero position", null, now);
                for (String f : new String[]{"takeProfit", "stopLoss"}) if (req.has(f)) pos.addProperty(f, s(req, f).isEmpty() ? "0" : s(req, f));
                yield ok(new JsonObject(), now);
            }
            case "/v5/position/set-leverage" -> {
                // Only buyLeverage is read and sellLeverage is ignored, while Bybit takes both.
                // The 1 to 100 range here is fixed, whereas on Bybit the highest leverage depends
                // on the symbol and its risk limit.
                int lev = (int) d(req, "buyLeverage");
                if (lev < 1 || lev > 100) yield envelope(10001, "leverage invalid", null, now);
                if (a.leverage.getOrDefault(s(req, "symbol"), 10) == lev) yield envelope(110043, "leverage not modified", null, now);
                a.leverage.put(s(req, "symbol"), lev);
                JsonObject pos = a.positions.get(s(req, "symbol"));
                if (pos != null) pos.addProperty("leverage", String.valueOf(lev));
                yield ok(new JsonObject(), now);
            }
            case "/v5/position/list" -> query.contains("category=linear") && !query.matches(".*(symbol|settleCoin)=.*")
                    ? envelope(10001, "Missing some parameters that must be filled in, symbol or settleCoin", null, now)
                    : ok(list(inCategory(positionsNow(a), query)), now);
            case "/v5/order/realtime" -> ok(list(inCategory(a.orders, query)), now);
            // The query is not read, so a missing or different accountType still gets the unified
            // wallet, whereas Bybit requires accountType.
            case "/v5/account/wallet-balance" -> ok(list(List.of(wallet(a))), now);
            default -> envelope(10001, "unknown path " + p, null, now);
        };
    }

    private JsonObject queryApi(Account a) {
        JsonObject perms = new JsonObject();
        perms.add("ContractTrade", arr("Order", "Position"));
        perms.add("Spot", arr("SpotTrade"));
        perms.add("Wallet", arr("AccountTransfer", "SubMemberTransfer"));
        perms.add("Derivatives", arr("DerivativesTrade"));
        JsonObject r = obj("id", String.valueOf(Math.abs(a.key.hashCode())), "note", a.name, "apiKey", a.key,
                "readOnly", 0, "secret", "", "type", 1, "vipLevel", "No VIP", "isMaster", true, "kycLevel", "LEVEL_DEFAULT",
                "userID", Math.abs(a.name.hashCode()) % 100_000_000, "deadlineDay", -1, "expiredAt", 0, "createdAt", a.created);
        r.add("permissions", perms);
        r.add("ips", arr("*"));
        return r;
    }

    private String create(Account a, JsonObject r, long now) {
        String sym = s(r, "symbol"), side = s(r, "side"), type = s(r, "orderType");
        boolean linear = sym.endsWith("USDT") || sym.endsWith("USDC");
        String ours = StreamServer.symbol(linear ? StreamServer.Venue.BYBIT_SPOT : StreamServer.Venue.BYBIT_INVERSE);
        if (!sym.equals(ours) || !s(r, "category").equals(linear ? "linear" : "inverse"))
            return envelope(10001, "params error: symbol invalid", null, now);
        // Any positive qty passes, and so does any positive price below, whereas Bybit also
        // refuses quantities that are off the symbol's qty step and prices that are off its tick
        // size.
        if (!(side.equals("Buy") || side.equals("Sell")) || !(type.equals("Market") || type.equals("Limit")) || d(r, "qty") <= 0)
            return envelope(10001, "params error: side, orderType or qty invalid", null, now);
        if (type.equals("Limit") && d(r, "price") <= 0) return envelope(10001, "params error: price invalid", null, now);
        if (d(r, "triggerPrice") > 0 && d(r, "triggerDirection") != 1 && d(r, "triggerDirection") != 2)
            return envelope(10001, "params error: TriggerDirection invalid", null, now);
        Market.Trade last = market.last();
        if (last == null) return envelope(10001, "no last price yet", null, now);
        double px = last.price().doubleValue();
        boolean buy = side.equals("Buy");
        if (r.has("reduceOnly") && r.get("reduceOnly").getAsBoolean() && reducible(a, sym, buy) <= 0)
            return envelope(110017, "current position is zero, cannot fix reduce-only order qty", null, now);
        if ("PostOnly".equals(s(r, "timeInForce")) && (buy ? d(r, "price") >= px : d(r, "price") <= px))
            return envelope(170218, "The post-only order would take liquidity", null, now);
        // Initial margin: the order's value at its price (else the last price) over the symbol's leverage.
        double at = d(r, "price") > 0 ? d(r, "price") : px, im = (linear ? d(r, "qty") * at : d(r, "qty")) / a.leverage.getOrDefault(sym, 10);
        if (!(r.has("reduceOnly") && r.get("reduceOnly").getAsBoolean()) && im > d(wallet(a), "totalAvailableBalance"))
            return envelope(110007, "ab not enough for new order", null, now);
        JsonObject o = obj("orderId", UUID.randomUUID().toString(), "orderLinkId", s(r, "orderLinkId"), "symbol", sym,
                "side", side, "orderType", type, "price", r.has("price") ? s(r, "price") : "0", "qty", s(r, "qty"),
                "triggerPrice", r.has("triggerPrice") ? s(r, "triggerPrice") : "0", "takeProfit", s(r, "takeProfit"),
                "stopLoss", s(r, "stopLoss"), "timeInForce", s(r, "timeInForce"), "createdTime", String.valueOf(now),
                "reduceOnly", r.has("reduceOnly") && r.get("reduceOnly").getAsBoolean(), "orderStatus", "New");
        if (d(o, "triggerPrice") > 0) {
            // Rises to a trigger above the last price, falls to one below it.
            o.addProperty("orderStatus", "Untriggered");
            o.addProperty("triggerDirection", d(o, "triggerPrice") > px ? 1 : 2);
            a.orders.add(o);
        } else if (type.equals("Market")) fill(a, o, px);
        else if (buy ? d(o, "price") >= px : d(o, "price") <= px) fill(a, o, px);
        else a.orders.add(o);
        return ok(obj("orderId", s(o, "orderId"), "orderLinkId", s(o, "orderLinkId")), now);
    }

    /** Matches the trades played since the last request against resting orders and TP/SL, in order. */
    private void match() {
        List<Market.Trade> played = market.played();
        for (; matched < played.size(); matched++) {
            double p = played.get(matched).price().doubleValue();
            for (Account a : byKey.values()) {
                for (JsonObject o : new ArrayList<>(a.orders)) {
                    boolean buy = "Buy".equals(s(o, "side"));
                    if ("Untriggered".equals(s(o, "orderStatus"))) {
                        double t = d(o, "triggerPrice");
                        if (d(o, "triggerDirection") == 1 ? p < t : p > t) continue;
                        o.addProperty("orderStatus", "New");
                        if ("Market".equals(s(o, "orderType"))) { a.orders.remove(o); fill(a, o, p); continue; }
                    }
                    if (buy ? p <= d(o, "price") : p >= d(o, "price")) { a.orders.remove(o); fill(a, o, d(o, "price")); }
                }
                for (JsonObject pos : new ArrayList<>(a.positions.values())) {
                    int dir = "Buy".equals(s(pos, "side")) ? 1 : -1;
                    double tp = d(pos, "takeProfit"), sl = d(pos, "stopLoss");
                    if ((tp > 0 && (p - tp) * dir >= 0) || (sl > 0 && (p - sl) * dir <= 0))
                        fill(a, obj("symbol", s(pos, "symbol"), "side", dir > 0 ? "Sell" : "Buy", "qty", s(pos, "size"), "reduceOnly", true), p);
                }
            }
        }
    }

    /** The opposite position's size a reduce-only order may close. */
    private static double reducible(Account a, String sym, boolean buy) {
        JsonObject pos = a.positions.get(sym);
        return pos != null && "Buy".equals(s(pos, "side")) != buy ? d(pos, "size") : 0;
    }

    /** Books a fill of order {@code o} at {@code px}: grows, reduces (realising the PnL) or flips the position. */
    private static void fill(Account a, JsonObject o, double px) {
        String sym = s(o, "symbol");
        boolean buy = "Buy".equals(s(o, "side"));
        boolean inverse = !(sym.endsWith("USDT") || sym.endsWith("USDC"));
        double q = d(o, "qty");
        if (o.has("reduceOnly") && o.get("reduceOnly").getAsBoolean()) q = Math.min(q, reducible(a, sym, buy));
        if (q <= 0) return;
        JsonObject pos = a.positions.get(sym);
        double size = pos == null ? 0 : d(pos, "size"), avg = pos == null ? 0 : d(pos, "avgPrice");
        if (pos != null && "Buy".equals(s(pos, "side")) != buy) {
            double c = Math.min(q, size);
            a.balance += pnl(inverse, !buy, avg, px, c);
            size -= c;
            q -= c;
            if (size <= 0) { a.positions.remove(sym); pos = null; size = 0; }
        }
        if (q > 0) {
            avg = size == 0 ? px : inverse ? (size + q) / (size / avg + q / px) : (avg * size + px * q) / (size + q);
            size += q;
            if (pos == null) {
                pos = obj("symbol", sym, "side", buy ? "Buy" : "Sell", "takeProfit", "0", "stopLoss", "0", "positionIdx", 0,
                        "leverage", String.valueOf(a.leverage.getOrDefault(sym, 10)), "createdTime", String.valueOf(System.currentTimeMillis()));
                a.positions.put(sym, pos);
            }
            pos.addProperty("avgPrice", Market.text(avg));
            if (d(o, "takeProfit") > 0) pos.addProperty("takeProfit", s(o, "takeProfit"));
            if (d(o, "stopLoss") > 0) pos.addProperty("stopLoss", s(o, "stopLoss"));
        }
        if (pos != null) {
            pos.addProperty("size", Market.text(size));
            pos.addProperty("updatedTime", String.valueOf(System.currentTimeMillis()));
        }
        System.out.println("[private] " + a.name + " filled " + s(o, "side") + " " + Market.text(d(o, "qty")) + " " + sym + " @ " + Market.text(px));
    }

    /** PnL in USDT of closing {@code q} of a long (or short) opened at {@code avg} at {@code px}. */
    private static double pnl(boolean inverse, boolean isLong, double avg, double px, double q) {
        return (isLong ? 1 : -1) * (inverse ? q * (px / avg - 1) : q * (px - avg));
    }

    /** The positions with their value, margin and unrealised PnL at the last played price. */
    private List<JsonObject> positionsNow(Account a) {
        Market.Trade last = market.last();
        for (JsonObject pos : a.positions.values()) {
            String sym = s(pos, "symbol");
            boolean inverse = !(sym.endsWith("USDT") || sym.endsWith("USDC"));
            double size = d(pos, "size"), avg = d(pos, "avgPrice"), value = inverse ? size : size * avg;
            double px = last == null ? avg : last.price().doubleValue();
            // The mark price here is the last played trade price, whereas Bybit's mark price is
            // derived from index prices rather than from the last trade, so the two can differ
            // there.
            pos.addProperty("markPrice", Market.text(px));
            pos.addProperty("positionValue", Market.text(value));
            pos.addProperty("curRealisedPositionValue", Market.text(value));   // the field the program reads for it
            pos.addProperty("positionIM", Market.text(value / d(pos, "leverage")));
            pos.addProperty("unrealisedPnl", Market.text(pnl(inverse, "Buy".equals(s(pos, "side")), avg, px, size)));
        }
        return new ArrayList<>(a.positions.values());
    }

    /** The unified account with its one USDT coin: balance, equity and the margin of positions and resting orders. */
    private JsonObject wallet(Account a) {
        double upnl = 0, posIm = 0, orderIm = 0;
        for (JsonObject pos : positionsNow(a)) { upnl += d(pos, "unrealisedPnl"); posIm += d(pos, "positionIM"); }
        for (JsonObject o : a.orders) {
            boolean inverse = !(s(o, "symbol").endsWith("USDT") || s(o, "symbol").endsWith("USDC"));
            double px = d(o, "price") > 0 ? d(o, "price") : d(o, "triggerPrice");
            orderIm += (inverse ? d(o, "qty") : d(o, "qty") * px) / a.leverage.getOrDefault(s(o, "symbol"), 10);
        }
        double equity = a.balance + upnl, im = posIm + orderIm;
        JsonObject coin = obj("coin", "USDT", "walletBalance", Market.text(a.balance), "equity", Market.text(equity),
                "unrealisedPnl", Market.text(upnl), "totalPositionIM", Market.text(posIm), "totalOrderIM", Market.text(orderIm),
                "availableToWithdraw", "");
        JsonObject w = obj("accountType", "UNIFIED", "totalEquity", Market.text(equity), "totalWalletBalance", Market.text(a.balance),
                "totalInitialMargin", Market.text(im), "totalAvailableBalance", Market.text(Math.max(0, equity - im)));
        JsonArray coins = new JsonArray();
        coins.add(coin);
        w.add("coin", coins);
        return w;
    }

    /** The items of the category the query asks for: USDT/USDC symbols are linear, the rest inverse. */
    private static List<JsonObject> inCategory(List<JsonObject> items, String query) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : items) if ((s(o, "symbol").endsWith("USDT") || s(o, "symbol").endsWith("USDC")) == query.contains("category=linear")) out.add(o);
        return out;
    }

    private static JsonObject order(Account a, String id) {
        for (JsonObject o : a.orders) if (s(o, "orderId").equals(id)) return o;
        return null;
    }

    // ── JSON helpers ──────────────────────────────────────────────────────

    private static String hmac(String secret, String text) {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String s(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }

    private static double d(JsonObject o, String k) {
        try { return o.has(k) ? o.get(k).getAsDouble() : 0; } catch (RuntimeException e) { return 0; }
    }

    /** An object from key, value pairs (strings, numbers or booleans). */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            if (kv[i + 1] instanceof Number n) o.addProperty(k, n);
            else if (kv[i + 1] instanceof Boolean b) o.addProperty(k, b);
            else o.addProperty(k, String.valueOf(kv[i + 1]));
        }
        return o;
    }

    private static JsonArray arr(String... v) {
        JsonArray a = new JsonArray();
        for (String s : v) a.add(s);
        return a;
    }

    private static JsonObject list(List<JsonObject> items) {
        JsonArray l = new JsonArray();
        for (JsonObject o : items) l.add(o.deepCopy());
        JsonObject r = new JsonObject();
        r.add("list", l);
        return r;
    }

    private static String ok(JsonObject result, long now) { return envelope(0, "OK", result, now); }

    private static String envelope(int code, String msg, JsonObject result, long now) {
        JsonObject e = obj("retCode", code, "retMsg", msg);
        e.add("result", result == null ? new JsonObject() : result);
        e.add("retExtInfo", new JsonObject());
        e.addProperty("time", now);
        return e.toString();
    }
}
