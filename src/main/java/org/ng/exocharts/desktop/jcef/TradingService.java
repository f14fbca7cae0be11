/*
 * Routes trading commands and account state either to an in-process paper engine or to a live
 * Bybit account reached through signed V5 REST calls. all() builds the account list from one paper
 * entry plus each account that liveAccounts() reads from api-connections.json. setActive() puts
 * one account into the Registry, attaches the view listener and, for a live account, starts its
 * poller. Commands block and report failure as a returned string, with null meaning success. Views
 * read only cached getters: paper copies engine snapshots on each read, while the live account
 * refills its lists from a background poll every 5 s and announces each refill through a Changed
 * listener.
 */
package org.ng.exocharts.desktop.jcef;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Trading backend: the in-process paper engine or a live Bybit account.
 * {@link #all()} lists the available accounts (paper + every complete account
 * in api-connections.json); the Registry holds the active one.
 */
public interface TradingService {

    /** Stable id + user-facing "Acc. Exchange (name)" label shown in the dropdown. */
    String id();
    String displayName();
    boolean isPaper();

    // ── commands (blocking; errors surface as a returned message) ───────────
    String placeOrder(OrderRequest req); // null on success, else error msg
    /**
     * The id format depends on the backend: Paper expects its "paper-" ids, and Bybit expects the
     * "live|symbol|orderId" ids it publishes in openOrders().
     */
    String cancelOrder(String orderId);
    /** Modify an open order's original parameters (0 = unchanged). */
    String amendOrder(String orderId, double price, double triggerPrice, double qty);
    String closePosition(String symbol);  // full market close
    String setTpSl(String symbol, double tp, double sl);
    /**
     * Extended form that carries a close mode for each level and a limit price for the stop; Bybit
     * drops the modes and slLimit and forwards only the two levels.
     */
    String setTpSlEx(String symbol, double tp, int tpMode, double sl, int slMode, double slLimit);
    /** Paper-only time-sliced execution; the default rejects it. */
    default String placeTwap(String symbol, boolean isBuy, double qty, int minutes, int leverage) { return "TWAP is paper-only"; }
    /**
     * Paper accepts and ignores the value and returns null; Bybit sends the same value for the buy
     * and sell sides.
     */
    String setLeverage(String symbol, int leverage);

    // ── cached state (views read these; never the network) ──────────────────
    List<PositionView> positions();
    List<OrderView> openOrders();
    /**
     * Bybit always returns an empty list here; only the paper backend reports closed trades.
     */
    List<TradeView> history();
    WalletView wallet();

    /** Pull fresh state from the exchange (live). Paper is a no-op. */
    default void refreshAsync() {}

    /** Subscribe a listener invoked when state changed. */
    void setListener(Consumer<Changed> listener);

    /**
     * Carries no data; listeners re-read the cached getters when it arrives.
     */
    final class Changed {}

    /**
     * Plain mutable row whose defaults describe a paper long with leverage 1 until a backend fills
     * it; live rows overwrite account with the account name but keep the exchange default.
     */
    final class PositionView {
        public String id = "", account = "Paper Trading", exchange = "BYBIT";
        /** Position open timestamp (ms). */
        public long timeMs;
        /** TP/SL close modes and the SL limit price. */
        public int tpMode, slMode;
        public double slLimit;
        public String symbol = "";
        public boolean isBuy = true;
        public double entry, size, sizeUsd, upnl, liqPrice, tp, sl;
        public int leverage = 1;
    }
    /**
     * Status and type are free text: paper uses the engine status and its own type labels, Bybit
     * copies orderStatus and orderType as received, and a running TWAP group puts its progress
     * text in status.
     */
    final class OrderView {
        public String id = "", account = "Paper Trading", exchange = "BYBIT";
        public long timeMs;
        public String symbol = "", status = "New", type = "Limit";
        public double price, trigger, qty, sizeUsd, tp, sl;
        public boolean isBuy = true, reduceOnly;
    }
    /**
     * In the paper mapping pnl is already net of fees, and fees is reported alongside.
     */
    final class TradeView {
        public String symbol = "";
        public boolean isBuy = true;
        public double qty, entry, exit, pnl, fees;
        public long timeMs;
    }
    /**
     * Counts are doubles like the money fields; coin stays USD for paper and is set to USDT by the
     * live poll.
     */
    final class WalletView {
        public double balance, equity, marginUsed, available, openOrdersCount, openPositionsCount;
        public String coin = "USD";
    }
    /**
     * Order-form input where zero in price, trigger, tp or sl means not set. Leverage, the TP/SL
     * modes, slLimit, maxSlipPct and refPrice are read only by the paper backend; refPrice only
     * converts a dollar qty on paper *USD symbols.
     */
    final class OrderRequest {
        public String symbol = "";
        public boolean isBuy = true;
        public String type = "Market";     // Market | Limit | Stop-Limit | Stop
        public double price, trigger, qty;
        public int leverage = 1;
        public double tp, sl;
        public int tpMode, slMode;
        public double slLimit;
        public boolean reduceOnly, postOnly;
        /**
         * Paper receives it as it is; Bybit sends it as timeInForce unless postOnly replaces it
         * with PostOnly.
         */
        public String tif = "GTC";
        public double maxSlipPct, refPrice;
    }

    // ── registry (multi-account hub) ───────────────────────────────────────
    final class Registry {
        /**
         * Starts on a fresh paper account, so there is an active backend before any account is
         * chosen.
         */
        private static TradingService active = new Paper();
        private Registry() {}
        public static TradingService get() { return active; }
        /**
         * Stops the outgoing live account's poller before replacing it; starting the incoming one
         * is left to setActive().
         */
        public static void set(TradingService t) {
            if (active instanceof Bybit b) b.stop();
            active = t;
        }
    }
    static TradingService active() { return TradingService.Registry.get(); }

    /** All available accounts: paper + every complete account in api-connections.json. */
    static List<TradingService> all() {
        // Each call builds new instances, so a Bybit entry from this list has empty caches and no
        // poller until setActive() starts it.
        List<TradingService> out = new ArrayList<>();
        out.add(new Paper());
        for (String[] a : liveAccounts()) out.add(new Bybit(a[0], a[1], a[2], a[3]));
        return out;
    }

    /** Reads {@code bybit[]} (else {@code accounts[]}) of api-connections.json as {name, apiKey, apiSecret, restBase}. */
    static List<String[]> liveAccounts() {
        List<String[]> out = new ArrayList<>();
        try {
            Path p = JcefShellMain.DATA_DIR.resolve("api-connections.json");
            if (!Files.isRegularFile(p)) return out;
            JsonObject root = JsonParser.parseString(Files.readString(p)).getAsJsonObject();
            // The bybit key is chosen only when it holds an array; otherwise accounts is tried,
            // and if that is absent or not an array the list stays empty.
            String list = root.has("bybit") && root.get("bybit").isJsonArray() ? "bybit" : "accounts";
            if (!root.has(list) || !root.get(list).isJsonArray()) return out;
            for (JsonElement e : root.getAsJsonArray(list)) {
                JsonObject a = e.getAsJsonObject();
                String key = a.has("apiKey") ? a.get("apiKey").getAsString() : "";
                String secret = a.has("apiSecret") ? a.get("apiSecret").getAsString() : "";
                String name = a.has("name") ? a.get("name").getAsString() : "account";
                // Entries without both a key and a secret are skipped without a message; a missing
                // name becomes "account".
                if (key.isEmpty() || secret.isEmpty()) continue;
                String region = a.has("region") ? a.get("region").getAsString() : "";
                // A stored URL (as the account manager writes it) is used as it is.
                String base = region.startsWith("http") ? region : switch (region) {
                    case "API Testnet (api-testnet.bybit.com)" -> "https://api-testnet.bybit.com";
                    case "API Demo (api-demo.bybit.com)" -> "https://api-demo.bybit.com";
                    case "API HK (api.bybit.com.hk)" -> "https://api.bybit.com.hk";
                    case "API EU (api.bybit.eu)" -> "https://api.bybit.eu";
                    // Any other label, or no region, uses the main host.
                    default -> KlineBackfill.bybitRest();
                };
                // The order {name, key, secret, base} matches the Bybit constructor arguments used
                // in all().
                out.add(new String[]{name, key, secret, base});
            }
        } catch (Throwable t) {
            System.err.println("[trade-live] account store unreadable: " + t);
        }
        return out;
    }

    /**
     * Activate an account: swap the registry (stopping a previous live poller),
     * set the view listener, and start the poller of a live account.
     */
    static void setActive(TradingService svc, Consumer<TradingService.Changed> listener) {
        // The registry is swapped first so the old live poller stops before the new one starts,
        // and the listener is set before start() so the first poll, 200 ms later, can already
        // notify.
        Registry.set(svc);
        svc.setListener(listener);
        if (svc instanceof Bybit b) b.start();
    }

    /** Paper account — delegates to the in-process PaperEngine. */
    final class Paper implements TradingService {
        @Override public String id() { return "paper"; }
        /**
         * Reflects the currently active paper account name, so the label can differ between calls.
         */
        @Override public String displayName() {
            return JcefShellMain.activePaperAccountName();
        }
        @Override public boolean isPaper() { return true; }
        /**
         * The engine is looked up through JcefShellMain on every call rather than held in a field.
         */
        private PaperEngine eng() { return JcefShellMain.paper(); }

        @Override public String placeOrder(OrderRequest r) {
            // Any unrecognised type string falls back to a market order, as Market itself does.
            PaperEngine.OrderType t = switch (r.type) {
                case "Limit" -> PaperEngine.OrderType.LIMIT;
                case "Stop" -> PaperEngine.OrderType.STOP;
                case "Stop-Limit" -> PaperEngine.OrderType.STOP_LIMIT;
                default -> PaperEngine.OrderType.MARKET;
            };
            // On a *USD ticker (not *USDT) the typed qty is in dollars: convert it
            // to size units via the reference price.
            boolean directUsd = r.symbol.endsWith("USD") && !r.symbol.endsWith("USDT");
            // E.g. BTCUSD with qty 1000 and refPrice 50000 gives 0.02; BTCUSDT with qty 0.02
            // passes unchanged, and a zero refPrice leaves qty as typed.
            double q = directUsd && r.refPrice > 0 ? r.qty / r.refPrice : r.qty;
            return eng().placeOrderEx(r.symbol, t, r.isBuy, r.price, r.trigger, q, r.leverage,
                    r.tp, r.tpMode, r.sl, r.slMode, r.slLimit,
                    r.reduceOnly, r.postOnly, r.tif, r.maxSlipPct);
        }
        @Override public String cancelOrder(String orderId) {
            // tradingIdOf maps the view id to an engine id; a non-positive result sends no cancel
            // and returns null.
            long eid = JcefShellMain.tradingIdOf(orderId);
            // A "paper-grp-<gid>" id cancels the whole group.
            if (orderId != null && orderId.startsWith("paper-grp-")) {
                // The group id starts after the 10-character prefix; an unparsable id is treated
                // as nothing to cancel and returns null.
                try { return eng().cancelGroup(Long.parseLong(orderId.substring(10))); }
                catch (NumberFormatException e) { return null; }
            }
            return eid > 0 ? eng().cancelOrder(eid) : null;
        }
        @Override public String amendOrder(String orderId, double price, double trigger, double qty) {
            long eid = JcefShellMain.tradingIdOf(orderId);
            // The engine call's outcome is discarded, so null is returned in every case, including
            // an unknown id.
            if (eid <= 0) return null;
            eng().amendOrder(eid, price, trigger, qty);
            return null;
        }
        @Override public String closePosition(String symbol) { return eng().closePosition(symbol); }
        @Override public String setTpSl(String symbol, double tp, double sl) { return eng().setTpSl(symbol, tp, sl); }
        @Override public String setTpSlEx(String symbol, double tp, int tpMode, double sl, int slMode, double slLimit) { return eng().setTpSlEx(symbol, tp, tpMode, sl, slMode, slLimit); }
        @Override public String placeTwap(String symbol, boolean isBuy, double qty, int minutes, int leverage) {
            // Forwarded with the engine's three extra parameters fixed at 0, 0 and false.
            return eng().placeTwap(symbol, isBuy, qty, minutes, leverage, 0, 0, false);
        }
        /**
         * Paper takes leverage per order from OrderRequest, so this returns success without
         * changing anything.
         */
        @Override public String setLeverage(String symbol, int leverage) { return null; }
        /** Ids use the engine's hyphen namespace ("paper-<sym>", "paper-<id>"). */
        @Override public List<PositionView> positions() {
            PaperEngine eng = eng();
            List<PositionView> out = new ArrayList<>();
            for (PaperEngine.Position p : eng.positionsSnapshot()) {
                PositionView v = new PositionView();
                v.id = "paper-" + p.symbol; v.account = displayName(); v.symbol = p.symbol;
                v.isBuy = p.isBuy; v.entry = p.entryPrice; v.size = p.size;
                // Notional uses the entry price rather than the mark, e.g. size 0.5 at entry 60000
                // gives 30000.
                v.sizeUsd = p.entryPrice * p.size;
                // Unrealised PnL is priced at the mark, falling back to the entry price while no
                // mark price is set.
                v.upnl = PaperEngine.pnl(p, p.markPrice > 0 ? p.markPrice : p.entryPrice);
                v.liqPrice = eng.liquidationPrice(p);
                v.tp = p.takeProfit; v.sl = p.stopLoss; v.leverage = p.leverage; v.timeMs = p.openedMs;
                v.tpMode = p.tpMode; v.slMode = p.slMode; v.slLimit = p.slLimit;
                out.add(v);
            }
            return out;
        }
        @Override public List<OrderView> openOrders() {
            List<OrderView> out = new ArrayList<>();
            for (PaperEngine.Order o : eng().openOrdersSnapshot()) {
                OrderView v = new OrderView();
                v.id = "paper-" + o.id; v.account = displayName(); v.symbol = o.symbol;
                v.isBuy = o.isBuy; v.status = o.status;
                // An exhaustive switch over the four engine types with no default, so a new
                // OrderType constant stops this from compiling until it is mapped.
                v.type = switch (o.type) {
                    case MARKET -> "Market"; case LIMIT -> "Limit";
                    case STOP -> "Stop"; case STOP_LIMIT -> "Stop-Limit"; };
                v.price = o.price; v.trigger = o.triggerPrice; v.qty = o.qty;
                // Notional uses the limit price, or the trigger for a stop order without one, e.g.
                // trigger 100 with qty 3 gives 300.
                v.sizeUsd = (o.price > 0 ? o.price : o.triggerPrice) * o.qty;
                v.tp = o.takeProfit; v.sl = o.stopLoss; v.reduceOnly = o.reduceOnly; v.timeMs = o.createdMs;
                out.add(v);
            }
            // A running TWAP group is listed as an open order (info row).
            for (PaperEngine.Group g : eng().groupsSnapshot()) {
                // Groups in any status other than Running are not listed.
                if (!"Running".equals(g.status)) continue;
                OrderView v = new OrderView();
                // This "paper-grp-" id is what cancelOrder recognises to cancel the whole group.
                v.id = "paper-grp-" + g.id; v.symbol = g.symbol; v.isBuy = g.isBuy;
                v.status = g.progressText(); v.type = g.kind;
                // Shows the remaining quantity, e.g. total 10 with 4 filled shows 6; price and
                // sizeUsd stay 0.
                v.qty = g.totalQty - g.filledQty; v.timeMs = g.startedMs;
                out.add(v);
            }
            return out;
        }
        @Override public List<TradeView> history() {
            List<TradeView> out = new ArrayList<>();
            for (PaperEngine.ClosedTrade t : eng().historySnapshot()) {
                TradeView v = new TradeView();
                v.symbol = t.symbol; v.isBuy = t.isBuy; v.qty = t.size; v.entry = t.entry;
                // pnl is reported net of fees, e.g. gross 120 with fees 5 gives 115, while fees
                // keeps the 5.
                v.exit = t.exit; v.pnl = t.pnl - t.fees; v.fees = t.fees; v.timeMs = t.closedMs;
                out.add(v);
            }
            return out;
        }
        @Override public WalletView wallet() {
            PaperEngine eng = eng();
            WalletView w = new WalletView();
            w.balance = eng.balance(); w.equity = eng.equity(); w.marginUsed = eng.marginUsed();
            // Clamped at zero, e.g. equity 800 with 1000 margin used shows 0 rather than -200.
            w.available = Math.max(0, w.equity - w.marginUsed);
            w.openOrdersCount = eng.openOrdersSnapshot().size();
            w.openPositionsCount = eng.positionsSnapshot().size();
            return w;
        }
        private Consumer<Changed> listener;
        /** Last seen position / order counts; a change in either notifies the listener. */
        private double lastPosCount = -1, lastOrdCount = -1;
        @Override public void setListener(Consumer<Changed> l) { this.listener = l; }
        /** Fires when counts change (position/order add/remove). */
        public void poll() {
            // The listener is read once into a local, so a concurrent setListener cannot swap it
            // between the null check and the call.
            Consumer<Changed> l = listener;
            if (l == null) return;
            double pc = eng().positionsSnapshot().size();
            double oc = eng().openOrdersSnapshot().size();
            if (pc != lastPosCount || oc != lastOrdCount) {
                lastPosCount = pc; lastOrdCount = oc;
                l.accept(new Changed());
            }
        }
    }

    /**
     * Bybit V5 account (REST + unified-trading HMAC-SHA256). A background
     * poller mirrors positions / orders / wallet into the cache every 5 s, so
     * reads stay sync and zero-socket from views.
     */
    final class Bybit implements TradingService {
        /**
         * Shown in displayName and written as the account of every live row.
         */
        public final String name;
        final String apiKey, apiSecret, restBase;
        /**
         * Connect timeout of 10 s; call() also gives each request a 10 s timeout.
         */
        private final HttpClient http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10)).build();
        private java.util.function.Consumer<Changed> listener;
        /**
         * Also serves as the lock for orders and wallet: pollOnce swaps all three under it and the
         * getters read under it.
         */
        private final List<PositionView> positions = new ArrayList<>();
        private final List<OrderView> orders = new ArrayList<>();
        private WalletView wallet = new WalletView();
        /**
         * Non-null only between start() and stop().
         */
        private java.util.concurrent.ScheduledExecutorService poller;

        public Bybit(String name, String apiKey, String apiSecret, String restBase) {
            this.name = name; this.apiKey = apiKey; this.apiSecret = apiSecret;
            this.restBase = restBase;
        }
        /**
         * Embeds the API key, so two accounts with the same name still get distinct ids.
         */
        @Override public String id() { return "bybit:" + apiKey; }
        @Override public String displayName() { return "Acc. Bybit (" + name + ")"; }
        @Override public boolean isPaper() { return false; }
        /**
         * Symbols ending in USDT or USDC are linear; anything else, e.g. BTCUSD, is treated as
         * inverse.
         */
        private String category(String sym) { return sym.endsWith("USDT") || sym.endsWith("USDC") ? "linear" : "inverse"; }

        /**
         * Returns the HMAC-SHA256 of the payload keyed by the API secret, as two lowercase hex
         * digits per byte; any crypto failure yields an empty string.
         */
        private String sign(long ts, String payload) {
            try {
                javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
                mac.init(new javax.crypto.spec.SecretKeySpec(apiSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
                byte[] raw = mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder(raw.length * 2);
                for (byte b : raw) sb.append(String.format("%02x", b));
                return sb.toString();
            } catch (Exception e) { return ""; }
        }
        /** Signed call → result object on success, null on error (msg in err). */
        private JsonObject call(String method, String path, String query, String body, StringBuilder err) {
            try {
                // The signed string is timestamp + API key + receive window + payload, and the
                // same timestamp and window go into the headers, so both must come from these
                // locals.
                long ts = System.currentTimeMillis();
                String recv = "5000";
                // GET signs its query string and other methods sign the JSON body.
                String payload = method.equals("GET") ? query : body;
                String sign = sign(ts, ts + apiKey + recv + payload);
                HttpRequest.Builder b = HttpRequest.newBuilder()
                        .uri(java.net.URI.create(restBase + path + (query.isEmpty() ? "" : "?" + query)))
                        .timeout(Duration.ofSeconds(10))
                        .header("X-BAPI-API-KEY", apiKey)
                        .header("X-BAPI-TIMESTAMP", String.valueOf(ts))
                        .header("X-BAPI-RECV-WINDOW", recv)
                        .header("X-BAPI-SIGN", sign);
                // Non-GET requests send the body as JSON using the given method.
                HttpRequest req = method.equals("GET") ? b.GET().build()
                        : b.header("Content-Type", "application/json")
                           .method(method, HttpRequest.BodyPublishers.ofString(body)).build();
                String resp = http.send(req, HttpResponse.BodyHandlers.ofString()).body();
                JsonObject j = JsonParser.parseString(resp).getAsJsonObject();
                // A missing retCode counts as -1, so a response without one is treated as an
                // error.
                int code = j.has("retCode") ? j.get("retCode").getAsInt() : -1;
                // The message is appended only when a builder is passed; the write methods judge
                // success by whether that builder stayed empty.
                if (code != 0) { if (err != null) err.append(j.has("retMsg") ? j.get("retMsg").getAsString() : "retCode " + code); return null; }
                // A success without an object result yields an empty object, so null alone marks
                // failure.
                return j.has("result") && j.get("result").isJsonObject() ? j.getAsJsonObject("result") : new JsonObject();
            } catch (Exception e) { if (err != null) err.append(e.getMessage()); return null; }
        }

        // ── writes ────────────────────────────────────────────────────────
        /** null on success, else the exchange error. */
        @Override public String placeOrder(OrderRequest r) {
            JsonObject b = new JsonObject();
            b.addProperty("category", category(r.symbol));
            b.addProperty("symbol", r.symbol);
            b.addProperty("side", r.isBuy ? "Buy" : "Sell");
            // A triggered Stop goes out as a Market order; a Stop-Limit (or an
            // untriggered Stop) as a Limit.
            boolean armed = r.trigger > 0;
            // Market and any unrecognised type string go out as Market.
            b.addProperty("orderType", switch (r.type) {
                case "Limit" -> "Limit";
                case "Stop", "Stop-Limit" -> armed ? (r.type.equals("Stop") ? "Market" : "Limit") : "Limit";
                default -> "Market";
            });
            // Numbers are sent as strings via num(), e.g. 2.0 becomes "2" and 0.015 stays "0.015".
            b.addProperty("qty", num(r.qty));
            // Price is left out when it is zero and for market orders, which includes a triggered
            // Stop.
            if (r.price > 0 && !"Market".equals(b.get("orderType").getAsString())) b.addProperty("price", num(r.price));
            // A trigger is sent whenever one is set, whatever the order type.
            // A buy stop waits for the price to rise to its trigger, a sell stop for it to fall.
            if (armed) { b.addProperty("triggerPrice", num(r.trigger)); b.addProperty("triggerDirection", r.isBuy ? 1 : 2); b.addProperty("triggerBy", "LastPrice"); }
            if (r.tp > 0) b.addProperty("takeProfit", num(r.tp));
            if (r.sl > 0) b.addProperty("stopLoss", num(r.sl));
            // postOnly overrides whatever tif the request carries.
            b.addProperty("timeInForce", r.postOnly ? "PostOnly" : r.tif);
            if (r.reduceOnly) b.addProperty("reduceOnly", true);
            // Each order gets a fresh client id made from a random UUID cut to 32 characters.
            b.addProperty("orderLinkId", java.util.UUID.randomUUID().toString().substring(0, 32));
            StringBuilder err = new StringBuilder();
            // The result object is discarded; success is judged only by whether err stayed empty.
            call("POST", "/v5/order/create", "", new com.google.gson.Gson().toJson(b), err);
            // A refresh is queued whether or not the exchange accepted the order, so the views
            // resync either way.
            refreshAsync();
            return err.length() == 0 ? null : err.toString();
        }
        @Override public String cancelOrder(String orderId) {
            // The id is "live|symbol|orderId" — the symbol is needed to address the category.
            String[] p = orderId.split("\\|");
            // Ids without two pipes, such as paper ids, stop here with "unknown order" and send
            // nothing.
            if (p.length < 3) return "unknown order";
            JsonObject b = new JsonObject();
            b.addProperty("category", category(p[1])); b.addProperty("symbol", p[1]); b.addProperty("orderId", p[2]);
            StringBuilder err = new StringBuilder();
            call("POST", "/v5/order/cancel", "", new com.google.gson.Gson().toJson(b), err);
            refreshAsync();
            return err.length() == 0 ? null : err.toString();
        }
        /** Amend an open order's ORIGINAL parameters (0 = leave unchanged). */
        @Override public String amendOrder(String orderId, double price, double trigger, double qty) {
            String[] p = orderId.split("\\|");
            if (p.length < 3) return "unknown order";
            JsonObject b = new JsonObject();
            b.addProperty("category", category(p[1])); b.addProperty("symbol", p[1]); b.addProperty("orderId", p[2]);
            // Only positive values are sent, so an amend cannot set a field to zero.
            if (price > 0) b.addProperty("price", num(price));
            if (trigger > 0) b.addProperty("triggerPrice", num(trigger));
            if (qty > 0) b.addProperty("qty", num(qty));
            StringBuilder err = new StringBuilder();
            call("POST", "/v5/order/amend", "", new com.google.gson.Gson().toJson(b), err);
            refreshAsync();
            return err.length() == 0 ? null : err.toString();
        }
        @Override public String closePosition(String symbol) {
            // Reads the cached position, so a position opened since the last poll is not found
            // until the cache refreshes.
            double size = 0; boolean isBuy = true;
            synchronized (positions) {
                for (PositionView p : positions) if (p.symbol.equals(symbol)) { size = p.size; isBuy = p.isBuy; break; }
            }
            if (size <= 0) return "no open position " + symbol;
            OrderRequest r = new OrderRequest();
            // Closes with an opposite-side, reduce-only market order for the cached size, e.g. a
            // 0.3 long becomes a 0.3 sell.
            r.symbol = symbol; r.isBuy = !isBuy; r.type = "Market"; r.qty = size; r.reduceOnly = true;
            return placeOrder(r);
        }
        /** TP/SL modes are ignored for live accounts; only the levels are sent. */
        @Override public String setTpSlEx(String symbol, double tp, int tpMode, double sl, int slMode, double slLimit) { return setTpSl(symbol, tp, sl); }
        @Override public String setTpSl(String symbol, double tp, double sl) {
            JsonObject b = new JsonObject();
            b.addProperty("category", category(symbol)); b.addProperty("symbol", symbol);
            // A non-positive level is sent as an empty string rather than left out of the body.
            b.addProperty("takeProfit", tp > 0 ? num(tp) : "");
            b.addProperty("stopLoss", sl > 0 ? num(sl) : "");
            StringBuilder err = new StringBuilder();
            call("POST", "/v5/position/trading-stop", "", new com.google.gson.Gson().toJson(b), err);
            refreshAsync();
            return err.length() == 0 ? null : err.toString();
        }
        @Override public String setLeverage(String symbol, int leverage) {
            JsonObject b = new JsonObject();
            b.addProperty("category", category(symbol)); b.addProperty("symbol", symbol);
            b.addProperty("buyLeverage", String.valueOf(leverage));
            b.addProperty("sellLeverage", String.valueOf(leverage));
            StringBuilder err = new StringBuilder();
            // Unlike the other writes, no refresh is queued after this call.
            call("POST", "/v5/position/set-leverage", "", new com.google.gson.Gson().toJson(b), err);
            return err.length() == 0 ? null : err.toString();
        }

        /**
         * A missing, JSON-null, non-object or unparsable field reads as 0; string-encoded numbers
         * are parsed by getAsDouble.
         */
        private static double dbl(com.google.gson.JsonElement e, String k) { try { return e != null && e.isJsonObject() && e.getAsJsonObject().has(k) && !e.getAsJsonObject().get(k).isJsonNull() ? e.getAsJsonObject().get(k).getAsDouble() : 0; } catch (Exception x) { return 0; } }
        /**
         * The string counterpart of dbl, giving "" in the same cases.
         */
        private static String str(com.google.gson.JsonElement e, String k) { try { return e != null && e.isJsonObject() && e.getAsJsonObject().has(k) && !e.getAsJsonObject().get(k).isJsonNull() ? e.getAsJsonObject().get(k).getAsString() : ""; } catch (Exception x) { return ""; } }

        /**
         * Copies the list under the lock; the rows themselves are shared, but a poll replaces them
         * with new objects rather than changing them.
         */
        @Override public List<PositionView> positions() { synchronized (positions) { return new ArrayList<>(positions); } }
        @Override public List<OrderView> openOrders() { synchronized (orders) { return new ArrayList<>(orders); } }
        /**
         * Live closed trades are not fetched, so this is always empty.
         */
        @Override public List<TradeView> history() { return new ArrayList<>(); }
        /**
         * Read under the positions lock that guards the swap; the returned object is the cached
         * instance, which each poll replaces.
         */
        @Override public WalletView wallet() { synchronized (positions) { return wallet; } }

        /** One sync pull → update cache → notify. Runs on a background thread. */
        private void pollOnce() {
            try {
                List<PositionView> np = new ArrayList<>();
                // A failed call leaves its message in err, and the poll then fails before the swap
                // below, so the cache keeps the last good state.
                StringBuilder err = new StringBuilder();
                // Entries with zero size are skipped, so only open positions enter the cache.
                for (com.google.gson.JsonElement e : listBoth("/v5/position/list", err)) {
                    double size = dbl(e, "size");
                    if (size <= 0) continue;
                    PositionView v = new PositionView();
                    // Joins symbol and positionIdx; because positionIdx is read through dbl, an
                    // index of 0 appears as "0.0".
                    v.id = "live-" + str(e, "symbol") + "-" + dbl(e, "positionIdx");
                    v.symbol = str(e, "symbol"); v.account = name; v.isBuy = "Buy".equals(str(e, "side"));
                    v.entry = dbl(e, "avgPrice"); v.size = size;
                    // An inverse size is already in dollars.
                    v.sizeUsd = dbl(e, "curRealisedPositionValue") > 0 ? dbl(e, "curRealisedPositionValue") : category(v.symbol).equals("inverse") ? v.size : v.entry * v.size;
                    v.upnl = dbl(e, "unrealisedPnl"); v.liqPrice = dbl(e, "liqPrice");
                    v.tp = dbl(e, "takeProfit"); v.sl = dbl(e, "stopLoss");
                    // Leverage is truncated to an int and held at a minimum of 1.
                    v.leverage = (int) Math.max(1, dbl(e, "leverage"));
                    // The row time comes from updatedTime, the last update rather than the
                    // opening.
                    v.timeMs = (long) dbl(e, "updatedTime");
                    np.add(v);
                }
                List<OrderView> no = new ArrayList<>();
                for (com.google.gson.JsonElement e : listBoth("/v5/order/realtime", err)) {
                    OrderView v = new OrderView();
                    // This pipe-separated id is the format cancelOrder and amendOrder split.
                    v.id = "live|" + str(e, "symbol") + "|" + str(e, "orderId");
                    v.symbol = str(e, "symbol"); v.account = name; v.isBuy = "Buy".equals(str(e, "side"));
                    v.status = str(e, "orderStatus"); v.type = str(e, "orderType");
                    v.price = dbl(e, "price"); v.trigger = dbl(e, "triggerPrice");
                    // Inverse qty is already a dollar amount; linear notional uses the price, or
                    // the trigger when no price is set.
                    v.qty = dbl(e, "qty"); v.sizeUsd = category(v.symbol).equals("inverse") ? v.qty : (v.price > 0 ? v.price : v.trigger) * v.qty;
                    // Compared as text in lower case, so a JSON boolean true and a string "true"
                    // both count.
                    v.reduceOnly = "true".equals(str(e, "reduceOnly").toLowerCase());
                    v.timeMs = (long) dbl(e, "createdTime");
                    no.add(v);
                }
                WalletView w = new WalletView(); w.coin = "USDT";
                // A failure here also lands in err and aborts the swap below.
                JsonObject wl = call("GET", "/v5/account/wallet-balance", "accountType=UNIFIED", "", err);
                // arr() yields nothing when the call failed, so the loops are skipped and the
                // wallet keeps its zero fields.
                for (com.google.gson.JsonElement acct : arr(wl != null ? wl.get("list") : null)) {
                    for (com.google.gson.JsonElement coin : arr(acct.getAsJsonObject().get("coin"))) {
                        if ("USDT".equals(str(coin, "coin"))) {
                            w.balance = dbl(coin, "walletBalance");
                            // Only the USDT coin entry is read. When availableToWithdraw is 0 or
                            // missing (a unified account leaves it empty), available falls back to
                            // the account's totalEquity minus totalInitialMargin.
                            w.available = dbl(coin, "availableToWithdraw") > 0 ? dbl(coin, "availableToWithdraw") : dbl(acct, "totalEquity") - dbl(acct, "totalInitialMargin");
                            w.equity = dbl(coin, "equity") > 0 ? dbl(coin, "equity") : w.balance;
                        }
                    }
                    // Taken per account entry, so with several entries the last one's
                    // totalInitialMargin remains.
                    w.marginUsed = dbl(acct, "totalInitialMargin");
                }
                w.openOrdersCount = no.size(); w.openPositionsCount = np.size();
                // An error from any of the five requests aborts here, after all were sent, leaving
                // the previous cache untouched and the listener uncalled.
                if (err.length() > 0) throw new IllegalStateException(err.toString());
                synchronized (positions) {
                    positions.clear(); positions.addAll(np);
                    orders.clear(); orders.addAll(no);
                    wallet = w;
                }
                // Notified outside the lock, so a listener that reads the getters does not wait on
                // this thread.
                Consumer<Changed> l = listener;
                if (l != null) l.accept(new Changed());
            } catch (Throwable t) {
                System.err.println("[trade-live] poll failed: " + t);   // a failing poller is silent otherwise
            }
        }
        /**
         * The list of a GET in both categories. Linear lists need a symbol or settle coin, so they
         * ask for USDT, the wallet's coin.
         */
        private List<com.google.gson.JsonElement> listBoth(String path, StringBuilder err) {
            List<com.google.gson.JsonElement> out = new ArrayList<>();
            // The settle coin rides inside the category value, giving e.g.
            // category=linear&settleCoin=USDT&limit=50; no further pages are requested.
            for (String cat : new String[]{"linear&settleCoin=USDT", "inverse"}) {
                JsonObject r = call("GET", path, "category=" + cat + "&limit=50", "", err);
                // A failed call adds nothing here, and its message is left in err for the caller.
                arr(r != null ? r.get("list") : null).forEach(out::add);
            }
            return out;
        }
        /**
         * Copies a JSON array into a list; null or a non-array gives an empty list.
         */
        private static Iterable<com.google.gson.JsonElement> arr(com.google.gson.JsonElement e) {
            List<com.google.gson.JsonElement> out = new ArrayList<>();
            if (e != null && e.isJsonArray()) for (com.google.gson.JsonElement x : e.getAsJsonArray()) out.add(x);
            return out;
        }

        /** Non-blocking refresh so post-action state appears next tick. */
        @Override public void refreshAsync() { Thread t = new Thread(this::pollOnce, "trade-live-refresh"); t.setDaemon(true); t.start(); }

        /** Start the 5 s state-mirror poller (called when this account is activated). */
        public void start() {
            // Stops any earlier poller first, so calling start twice leaves a single schedule.
            stop();
            poller = java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "trade-live-poll"); t.setDaemon(true); return t; });
            // First poll after 200 ms, then every 5 s on one thread, so a slow poll delays the
            // next run rather than overlapping it; pollOnce catches everything, which matters
            // because a task that throws would cancel all later runs.
            poller.scheduleAtFixedRate(this::pollOnce, 200, 5000, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        /**
         * shutdownNow interrupts a poll in progress; when no poller is running this does nothing.
         */
        public void stop() { if (poller != null) { poller.shutdownNow(); poller = null; } }

        @Override public void setListener(Consumer<Changed> l) { this.listener = l; }
        /**
         * Whole values below 1e15 print without a decimal, e.g. 3.0 becomes "3"; others use
         * Double.toString, so 0.5 stays "0.5" and 0.0001 becomes "1.0E-4".
         */
        private static String num(double d) { return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d); }
    }
}
