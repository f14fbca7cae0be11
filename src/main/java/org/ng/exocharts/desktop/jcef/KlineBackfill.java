/*
 * Downloads 15 to 90 days of one-minute candles for the active pair from the Bybit, Binance,
 * Coinbase or Hyperliquid REST APIs, paging backward in time from endMs or from now, and turns
 * them into binary dump messages for the chart. run() drives the flow: the fetch collects rows
 * keyed by open time and returns them oldest-first, directSend gets them in 5,000-row chunks as an
 * opcode-978 replay and then an opcode-1 load, frameFn is told to load, and the CandleEngine is
 * seeded from the newest row. Every row is a String[] of open time in ms, open, high, low, close,
 * volume and a seventh field, which is "0" for the non-Bybit sources. The progress and endMs
 * fields are read once when run() starts, and lastRows holds its result. The static helpers fetch
 * recent trades between two timestamps from Bybit or Coinbase, using hand-written scanners in
 * place of a JSON library.
 */
package org.ng.exocharts.desktop.jcef;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class KlineBackfill {
    public enum KlineSource { BYBIT, BYBIT_SPOT, BINANCE, COINBASE, HYPERLIQUID }

    private final KlineSource source;
    /**
     * Bybit kline URL without limit or end, which fetchHistory appends per page; the symbol is
     * fixed here at construction, while the Binance, Coinbase and Hyperliquid page fetchers read
     * the active symbol on each call.
     */
    private final String URL;
    private final int targetBars;
    /**
     * Bars requested per REST call, also the divisor for the expected page count reported to
     * progress.
     */
    private final int page;
    /**
     * Rows per outgoing message in sendChunked; 12,000 rows go out as 3 messages.
     */
    private static final int CHUNK = 5_000;
    private static final int ENGINE_REPLAY_BARS = 2;

    private final CandleEngine engine;
    private final Coalescer coalescer;
    private final Consumer<byte[]> directSend;
    /**
     * Symbol and exchange captured at construction so the cache checkpoint path matches the pair
     * being fetched.
     */
    private final String backfillSymbol;
    private final String backfillExchange;
    private final java.util.function.Consumer<String> frameFn;
    private final BybitOiFeed oi;

    /** REST host of the Bybit sources; -Dflowprint.bybitRest overrides the default. */
    static String bybitRest() {
        return System.getProperty("flowprint.bybitRest", "https://api.bybit.com");
    }

    /**
     * Chains with no direct sender, frame callback or OI feed, so run() only fetches, stores
     * lastRows and seeds the engine.
     */
    public KlineBackfill(CandleEngine engine, Coalescer coalescer) {
        this(engine, coalescer, null, null, null);
    }

    public KlineBackfill(CandleEngine engine, Coalescer coalescer,
                         Consumer<byte[]> directSend, Consumer<String> frameFn) {
        this(engine, coalescer, directSend, frameFn, null);
    }

    /**
     * Without an OI feed every record carries zeros in its OI block; the source defaults to BYBIT.
     */
    public KlineBackfill(CandleEngine engine, Coalescer coalescer,
                         Consumer<byte[]> directSend, Consumer<String> frameFn,
                         BybitOiFeed oi) {
        this(engine, coalescer, directSend, frameFn, oi, KlineSource.BYBIT);
    }

    public KlineBackfill(CandleEngine engine, Coalescer coalescer,
                         Consumer<byte[]> directSend, Consumer<String> frameFn,
                         BybitOiFeed oi, KlineSource source) {
        this.engine  = engine;
        this.coalescer = coalescer;
        this.directSend = directSend;
        this.frameFn = frameFn;
        this.oi = oi;
        this.source = source;
        this.backfillSymbol = JcefShellMain.activePairSymbol();
        this.backfillExchange = JcefShellMain.activeExchange();
        this.URL = bybitRest() + "/v5/market/kline?category="
                + (source == KlineSource.BYBIT_SPOT ? "spot" : "inverse")
                + "&symbol=" + JcefShellMain.activePairSymbol()
                + "&interval=1";
        this.page = switch (source) {
            case BYBIT, BYBIT_SPOT -> 1000;
            case BINANCE -> 1000;
            case HYPERLIQUID -> 1500;
            case COINBASE -> 300;
        };
        // Target history in one-minute bars: BYBIT asks for 90 days, 129,600 bars; COINBASE 15
        // days, 21,600 bars; the rest 30 days, 43,200 bars. The fetch loops stop once at least
        // this many distinct bars are held, so they can overshoot by up to one page.
        this.targetBars = switch (source) {
            case BYBIT -> 90 * 24 * 60;
            case BYBIT_SPOT -> 30 * 24 * 60;
            case BINANCE -> 30 * 24 * 60;
            case COINBASE -> 15 * 24 * 60;
            case HYPERLIQUID -> 30 * 24 * 60;
        };
    }

    /**
     * One client for every request this instance makes; only the connect timeout is set here, each
     * request adds its own 20-second timeout.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build();

    /**
     * Called with (pages done, pages expected); run() reports (0, N) before fetching and (1, 1)
     * when the fetch returns.
     */
    public volatile java.util.function.BiConsumer<Integer, Integer> progress;
    /**
     * Upper time bound in ms for the newest page; null starts from the latest bars.
     */
    public volatile Long endMs;
    public volatile List<String[]> lastRows;

    /**
     * Throws if any page request fails, in which case nothing is sent and the engine is not
     * seeded.
     */
    public void run() throws Exception {
        var prog = this.progress;
        // Expected pages is the ceiling of targetBars / page: for BYBIT, (129,600 + 999) / 1000 =
        // 130.
        if (prog != null) prog.accept(0, (targetBars + page - 1) / page);
        List<String[]> rows = fetchHistory();
        this.lastRows = rows;
        if (prog != null) prog.accept(1, 1);
        // An empty fetch leaves the engine unseeded and sends nothing.
        if (rows.isEmpty()) {
            System.out.println("[backfill] no kline rows returned");
            return;
        }
        if (directSend != null) {
            // Both passes carry the same rows and rids; the replay goes first and the initial load
            // second.
            sendChunked(978.0, rows, "opcode-978 replay");
            sendChunked(1.0, rows, "opcode-1 initial");
        }
        if (frameFn != null) {
            frameFn.accept("loadMainData");
            System.out.println("[backfill] frameFn loadMainData dispatched");
        }
        // The rids sent run from 1 to rows.size(), so the engine is seeded with that same count.
        engine.seedNextCandleId(rows.size());
        String[] newest = rows.get(rows.size() - 1);
        engine.seedOpenCandle(LqdHistoryImport.klineMinute(newest));
        System.out.println("[backfill] engine seeded from newest of "
                + rows.size() + " klines (tt=" + newest[0] + ")");
    }

    /**
     * Bybit path: pages backward with end set to the oldest bar seen so far. Bybit lists bars
     * newest-first, so the map's insertion order is descending in time and a plain reverse yields
     * ascending rows.
     */
    private List<String[]> fetchHistory() throws Exception {
        if (source != KlineSource.BYBIT && source != KlineSource.BYBIT_SPOT) {
            return fetchHistoryGeneric();
        }
        LinkedHashMap<Long, String[]> byTime = new LinkedHashMap<>();
        Long end = endMs;
        int requested = 0;
        int pages = (targetBars + page - 1) / page;
        var prog = this.progress;
        // Ends on reaching targetBars, on an empty page, or when a page brings nothing older than
        // the last end.
        while (byTime.size() < targetBars) {
            String url = URL + "&limit=" + page
                    + (end != null ? "&end=" + end : "");
            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(20)).GET().build();
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() != 200) {
                FeedDiagnostics.note("KLINE",
                        url + " \u2192 HTTP " + resp.statusCode(), true);
                throw new IllegalStateException("kline HTTP " + resp.statusCode());
            }
            var klines = KlineJson.parseList(resp.body());
            if (klines.isEmpty()) break;
            // The page boundary bar arrives twice, since each end is the previous page's oldest
            // bar; put keeps its first insertion position, so the descending order holds.
            for (String[] k : klines) byTime.put(Long.parseLong(k[0]), k);
            requested++;
            if (prog != null) prog.accept(requested, pages);
            // The last entry is the oldest because each page is newest-first.
            long oldest = Long.parseLong(klines.get(klines.size() - 1)[0]);
            // Every 25 pages, 25,000 bars at page size 1000, the partial history is written to the
            // cache, so a later HTTP failure does not lose it.
            if (requested % 25 == 0) checkpointCache(byTime);
            // No older bar came back, so further requests would repeat this page.
            if (end != null && oldest >= end) break;
            end = oldest;
            System.out.println("[backfill] page " + requested + ": +" + klines.size()
                    + " bars, total " + byTime.size());
            Thread.sleep(150);
        }
        // Runs after any normal loop exit; a thrown HTTP error skips it, leaving the last 25-page
        // checkpoint.
        checkpointCache(byTime);
        List<String[]> ordered = new ArrayList<>(byTime.values());
        java.util.Collections.reverse(ordered);
        return ordered;
    }

    /**
     * Converts each row to a Minute, drops rows that fail to convert, orders them by open time
     * through the TreeMap and writes them with an empty ReplayTape. Every error is swallowed so
     * caching can never stop the fetch.
     */
    private void checkpointCache(LinkedHashMap<Long, String[]> byTime) {
        try {
            java.util.TreeMap<Long, LqdHistoryImport.Minute> mins = new java.util.TreeMap<>();
            for (String[] k : byTime.values()) {
                try {
                    LqdHistoryImport.Minute m = LqdHistoryImport.klineMinute(k);
                    mins.put(m.openMs, m);
                } catch (Exception ignored) {}
            }
            // Nothing convertible means no write, which keeps an existing cache file unchanged.
            if (mins.isEmpty()) return;
            LqdHistoryImport.writeCache(
                    LqdHistoryImport.cacheTarget(backfillSymbol, backfillExchange),
                    new ArrayList<>(mins.values()), new LqdHistoryImport.ReplayTape(), "kline-cache-checkpoint");
        } catch (Throwable ignored) {}
    }

    /**
     * Same backward paging for the other sources, with no cache checkpoints and a 250 ms pause
     * between pages. Page order differs per source, so the oldest bar is taken as a minimum and
     * the result is sorted by open time.
     */
    private List<String[]> fetchHistoryGeneric() throws Exception {
        LinkedHashMap<Long, String[]> byTime = new LinkedHashMap<>();
        Long end = endMs;
        int requested = 0;
        int pages = (targetBars + page - 1) / page;
        var prog = this.progress;
        while (byTime.size() < targetBars) {
            List<String[]> klines = switch (source) {
                case BINANCE -> fetchBinancePage(end);
                case COINBASE -> fetchCoinbasePage(end);
                case HYPERLIQUID -> fetchHyperliquidPage(end);
                // Only the three non-Bybit sources reach this method; an empty list ends the loop
                // at once.
                default -> List.of();
            };
            if (klines.isEmpty()) break;
            long oldest = Long.MAX_VALUE;
            for (String[] k : klines) {
                long t = Long.parseLong(k[0]);
                byTime.put(t, k);
                oldest = Math.min(oldest, t);
            }
            requested++;
            if (prog != null) prog.accept(requested, pages);
            if (end != null && oldest >= end) break;
            end = oldest;
            System.out.println("[backfill] " + source.name().toLowerCase(java.util.Locale.ROOT)
                    + " page " + requested + ": +" + klines.size() + " bars, total " + byTime.size());
            Thread.sleep(250);
        }
        List<String[]> ordered = new ArrayList<>(byTime.values());
        ordered.sort(Comparator.comparingLong(row -> Long.parseLong(row[0])));
        return ordered;
    }

    /**
     * Binance returns an array of arrays; each inner array between depth 2 brackets is split into
     * fields. The first six are open time, open, high, low, close and volume, and "0" is appended
     * so the row has the seven-field Bybit shape.
     */
    private List<String[]> fetchBinancePage(Long endMs) throws Exception {
        String url = System.getProperty("flowprint.binanceRest", "https://api.binance.com") + "/api/v3/klines?symbol="
                + JcefShellMain.activePairSymbol() + "&interval=1m&limit=" + page
                + (endMs != null ? "&endTime=" + endMs : "");
        String body = httpGet(url);
        List<String[]> rows = new ArrayList<>();
        int depth = 0;
        int start = -1;
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '[') {
                // The post-increment test fires when entering depth 2, so start points just past a
                // row's opening bracket.
                if (depth++ == 1) start = i + 1;
            } else if (c == ']') {
                if (depth == 2 && start >= 0) {
                    String[] p = splitCsv(body.substring(start, i));
                    if (p.length >= 6)
                        rows.add(new String[]{p[0], p[1], p[2], p[3], p[4], p[5], "0"});
                    start = -1;
                }
                depth--;
            }
        }
        return rows;
    }

    /**
     * Coinbase takes a time window, not a count: [end - page minutes, end] in ISO-8601 UTC form.
     * With page 300 the window is 18,000,000 ms. Without endMs the end is a minute past now so the
     * current candle is included.
     */
    private List<String[]> fetchCoinbasePage(Long endMs) throws Exception {
        String product = JcefShellMain.activePairSymbol();
        long end = endMs != null ? endMs : System.currentTimeMillis() + 60_000;
        long start = end - page * 60_000L;
        String url = System.getProperty("flowprint.coinbaseRest", "https://api.exchange.coinbase.com") + "/products/" + product
                + "/candles?granularity=60"
                + "&start=" + java.time.Instant.ofEpochMilli(start)
                + "&end=" + java.time.Instant.ofEpochMilli(end);
        String body = httpGet(url);
        List<String[]> rows = new ArrayList<>();
        int depth = 0;
        int rowStart = -1;
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '[') {
                if (depth++ == 1) rowStart = i + 1;
            } else if (c == ']') {
                if (--depth == 1 && rowStart >= 0) {
                    String[] p = splitCsv(body.substring(rowStart, i));
                    if (p.length >= 6) {
                        // Coinbase rows are time in seconds, low, high, open, close, volume; time
                        // is scaled to ms and the prices reordered to open, high, low, close.
                        long tt = Long.parseLong(p[0]) * 1000L;
                        rows.add(new String[]{String.valueOf(tt), p[3], p[2], p[1], p[4], p[5], "0"});
                    }
                    rowStart = -1;
                }
            }
        }
        rows.sort(Comparator.comparingLong(row -> Long.parseLong(row[0])));
        return rows;
    }

    /**
     * Hyperliquid is queried by POST with a candleSnapshot request over a window of page minutes,
     * 1500 minutes = 90,000,000 ms. Each candle object yields t as a bare number and o, h, l, c, v
     * as quoted strings; objects without t or o are skipped, and a missing v becomes "0".
     */
    private List<String[]> fetchHyperliquidPage(Long endMs) throws Exception {
        String coin = JcefShellMain.activePairSymbol();
        long end = endMs != null ? endMs : System.currentTimeMillis();
        long start = end - page * 60_000L;
        String body = httpPost(System.getProperty("flowprint.hyperliquidRest", "https://api.hyperliquid.xyz") + "/info",
                "{\"type\":\"candleSnapshot\",\"req\":{\"coin\":\"" + coin + "\",\"interval\":\"1m\","
                        + "\"startTime\":" + start + ",\"endTime\":" + end + "}}");
        List<String[]> rows = new ArrayList<>();
        for (String obj : splitJsonObjects(body)) {
            Long tt = jsonLong(obj, "\"t\":");
            String o = jsonStr(obj, "\"o\":\"");
            String h = jsonStr(obj, "\"h\":\"");
            String l = jsonStr(obj, "\"l\":\"");
            String c = jsonStr(obj, "\"c\":\"");
            String v = jsonStr(obj, "\"v\":\"");
            if (tt != null && o != null)
                rows.add(new String[]{String.valueOf(tt), o, h, l, c, v == null ? "0" : v, "0"});
        }
        rows.sort(Comparator.comparingLong(row -> Long.parseLong(row[0])));
        return rows;
    }

    /**
     * Any status other than 200 throws, which aborts the whole run.
     */
    private String httpGet(String url) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(20)).GET().build();
        HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
        if (resp.statusCode() != 200)
            throw new IllegalStateException("kline HTTP " + resp.statusCode());
        return resp.body();
    }

    private String httpPost(String url, String json) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(20))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)).build();
        HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
        if (resp.statusCode() != 200)
            throw new IllegalStateException("kline HTTP " + resp.statusCode());
        return resp.body();
    }

    /**
     * Splits on commas outside double quotes and strips the quotes; inside quotes a backslash
     * makes the next character literal. A trailing empty field is dropped: 123,"4.5","6" gives
     * [123, 4.5, 6].
     */
    private static String[] splitCsv(String s) {
        List<String> out = new ArrayList<>();
        boolean inStr = false; StringBuilder cur = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (inStr) {
                if (c == '\\') { cur.append(s.charAt(++i)); }
                else if (c == '"') inStr = false;
                else cur.append(c);
            } else {
                if (c == '"') inStr = true;
                else if (c == ',') { out.add(cur.toString()); cur.setLength(0); }
                else cur.append(c);
            }
        }
        if (cur.length() > 0) out.add(cur.toString());
        return out.toArray(new String[0]);
    }

    /**
     * Returns each outermost {...} substring, counting only braces and skipping characters inside
     * strings, so braces in string values do not shift the depth. For [{a},{b}] it returns {a} and
     * {b}; nested objects stay inside their parent.
     */
    private static List<String> splitJsonObjects(String s) {
        List<String> out = new ArrayList<>();
        int depth = 0, start = -1;
        boolean inStr = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (inStr) { if (c == '\\') i++; else if (c == '"') inStr = false; continue; }
            if (c == '"') inStr = true;
            else if (c == '{') { if (depth++ == 0) start = i; }
            else if (c == '}') { if (--depth == 0 && start >= 0) { out.add(s.substring(start, i + 1)); start = -1; } }
        }
        return out;
    }

    /**
     * Reads the run of digits directly after the key; a sign, space or quote there makes the run
     * empty and the result null.
     */
    private static Long jsonLong(String s, String key) {
        int k = s.indexOf(key); if (k < 0) return null;
        int st = k + key.length(), e = st;
        while (e < s.length() && Character.isDigit(s.charAt(e))) e++;
        try { return Long.parseLong(s.substring(st, e)); } catch (NumberFormatException e2) { return null; }
    }

    /**
     * The key includes the opening quote, so the value runs to the next quote; escaped quotes are
     * not handled.
     */
    private static String jsonStr(String s, String key) {
        int k = s.indexOf(key); if (k < 0) return null;
        int st = k + key.length(), e = s.indexOf('"', st);
        return e < 0 ? null : s.substring(st, e);
    }

    /**
     * Each chunk is built separately, so the first record of every chunk sees prevTt 0 and a fresh
     * OI reference. rid continues across chunks: 12,000 rows start their messages at 1, 5,001 and
     * 10,001.
     */
    private void sendChunked(double opcode, List<String[]> sorted, String label) {
        int n = sorted.size();
        for (int off = 0; off < n; off += CHUNK) {
            int end = Math.min(off + CHUNK, n);
            directSend.accept(buildDumpMessage(opcode, sorted.subList(off, end),
                    off == 0 ? 1L : off + 1L, oi));
        }
        System.out.println("[backfill] " + label + " sent: " + n + " candles ("
                + ((n + CHUNK - 1) / CHUNK) + " messages)");
    }

    /**
     * Same layout as the opcode-978 pass of sendChunked for a single chunk, without OI values.
     */
    public static byte[] buildReplayMessage(List<String[]> sorted) {
        return buildDumpMessage(978.0, sorted, 1L);
    }

    public static byte[] buildDumpMessage(double opcode, List<String[]> sorted, long firstRid) {
        return buildDumpMessage(opcode, sorted, firstRid, null);
    }

    /**
     * Rows must be in ascending open time, since each record's time levels are computed from the
     * previous row's open. Every candle is one minute: its close time is open + 60,000 ms.
     */
    static byte[] buildDumpMessage(double opcode, List<String[]> sorted, long firstRid, BybitOiFeed oi) {
        var sink = new DoubleSink();
        sink.add(opcode);
        long rid = firstRid;
        long prevTt = 0L;
        // Shared across the records of this one message only, holding the last nl and ns closes
        // for rebasing.
        double[] oiPrevClose = new double[2];   // previous close of [nl, ns]
        for (String[] k : sorted) {
            long tt = Long.parseLong(k[0]);
            double o = Double.parseDouble(k[1]);
            double h = Double.parseDouble(k[2]);
            double l = Double.parseDouble(k[3]);
            double c = Double.parseDouble(k[4]);
            double v = Double.parseDouble(k[5]);
            appendKlineRecord(sink, rid++, tt, tt + 60_000L, o, h, l, c, v, prevTt, oi, oiPrevClose);
            prevTt = tt;
        }
        return sink.toBytes();
    }

    /**
     * Writes a fixed record of 69 doubles, from the -32760.0 marker to the -32768.0 marker. The OI
     * block is 10 doubles in every branch, so the positions after it never shift.
     */
    private static void appendKlineRecord(DoubleSink sink, long rid, long tt, long is,
                                          double o, double h, double l, double c,
                                          double v, long prevTt, BybitOiFeed oi, double[] oiPrevClose) {
        sink.add(-32760.0);
        sink.add(tt);
        sink.add(0.0);
        sink.add(is);
        // The last millisecond of the minute, one before the next candle's open.
        sink.add(is - 1L);
        sink.add(rid);
        sink.add(60_000.0);
        int tl = CandleEngine.timeLevelFor(prevTt, tt);
        sink.add(tl);
        sink.add(0.0);
        sink.add(CandleEngine.timeLevel3For(prevTt, tt));
        sink.add(0.0);
        sink.add(v);
        sink.add(o);
        sink.add(h);
        sink.add(l);
        sink.add(c);
        sink.add(v);
        sink.add(0.0);
        sink.add(1.0);
        for (int g = 0; g < 7; g++) sink.add(0.0);
        for (int g = 0; g < 7; g++) sink.add(0.0);
        sink.add(v);
        sink.add(-v);
        if (oi != null) {
            // OI values are sampled at the candle's open and close times; when only one exists it
            // is used for both, so the candle is flat.
            Double nlOpen = oi.nlAt(tt), nlClose = oi.nlAt(is);
            if (nlOpen == null && nlClose == null) { sink.add(0.0); sink.add(0.0); sink.add(0.0); }
            else {
                double a = nlOpen != null ? nlOpen : nlClose;
                double b = nlClose != null ? nlClose : nlOpen;
                // nl values are offsets from the previous record's closing nl, carried in
                // oiPrevClose[0]. The first record, or any record after a close of exactly 0.0, is
                // measured from its own opening value. Example: previous close 100, a = 102, b =
                // 101 gives 2, 1, 1.
                double refA = oiPrevClose[0] == 0.0 ? a : oiPrevClose[0];
                sink.add(Math.max(a, b) - refA);
                sink.add(Math.min(a, b) - refA);
                sink.add(b - refA);
                oiPrevClose[0] = b;
            }
            Double nsOpen = oi.nsAt(tt), nsClose = oi.nsAt(is);
            if (nsOpen == null && nsClose == null) { sink.add(0.0); sink.add(0.0); sink.add(0.0); }
            else {
                double a = nsOpen != null ? nsOpen : nsClose;
                double b = nsClose != null ? nsClose : nsOpen;
                // Same rebasing as nl, carried in oiPrevClose[1].
                double refB = oiPrevClose[1] == 0.0 ? a : oiPrevClose[1];
                sink.add(Math.max(a, b) - refB);
                sink.add(Math.min(a, b) - refB);
                sink.add(b - refB);
                oiPrevClose[1] = b;
            }
            // Floor values are written as absolute open, high, low, close, with no rebasing.
            Double floorOpen = oi.floor(tt), floorClose = oi.floor(is);
            if (floorOpen == null && floorClose == null) { sink.add(0.0); sink.add(0.0); sink.add(0.0); sink.add(0.0); }
            else {
                double a = floorOpen != null ? floorOpen : floorClose;
                double b = floorClose != null ? floorClose : floorOpen;
                sink.add(a); sink.add(Math.max(a, b)); sink.add(Math.min(a, b)); sink.add(b);
            }
        } else {
            for (int g = 0; g < 10; g++) sink.add(0.0);
        }
        // 0.0 only when a previous row exists in this message and its time level is at most 3; the
        // first record of every chunk gets -1.0.
        sink.add(prevTt > 0 && tl <= 3 ? 0.0 : -1.0);
        sink.add(-1.0);
        // Volume times close price.
        sink.add(v * c);
        for (int g = 0; g < 7; g++) sink.add(0.0);
        sink.add(CandleEngine.isUtcDayStart(prevTt, tt) ? 1.0 : 0.0);
        sink.add(0.0);
        sink.add(-v);
        sink.add(v);
        sink.add(0.0);
        sink.add(0.0);
        sink.add(3.0);
        sink.add(0.0);
        sink.add(1.0);
        sink.add(0.0);
        sink.add(c);
        sink.add(0.0);
        sink.add(v);
        sink.add(-32768.0);
    }

    /**
     * Gets recent trades for the active pair, keeping only those strictly after lastTt and
     * strictly before firstTt. Coinbase has its own paging path; every other exchange uses Bybit,
     * with category spot for bybitspot and inverse otherwise. Failures are logged and yield an
     * empty list, never null.
     */
    public static List<TradeEvt> fetchRecentTrades(HttpClient client, long lastTt, long firstTt) {
        List<TradeEvt> out = new ArrayList<>();
        try {
            String exchange = JcefShellMain.activeExchange();
            if ("coinbase".equals(exchange)) return fetchCoinbaseRecentTrades(client, lastTt, firstTt);
            String category = "bybitspot".equals(exchange) ? "spot" : "inverse";
            String url = bybitRest() + "/v5/market/recent-trade?category=" + category
                    + "&symbol=" + JcefShellMain.activePairSymbol() + "&limit=1000";
            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(4)).GET().build();
            HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
            // The body is parsed without checking the status; an error body without a list array
            // gives no trades.
            out.addAll(RecentTradeJson.parse(resp.body(), lastTt, firstTt));
        } catch (Exception e) {
            System.out.println("[gap] recent-trade fetch failed: " + e);
        }
        return out;
    }

    /**
     * Reads up to 6 pages of 100 trades, passing the id of each page's earliest trade as the
     * before cursor for the next request. Stops on a non-200 status, a page with no usable trade,
     * a page reaching back to lastTt, or any request error, and returns the kept trades sorted by
     * time.
     */
    private static List<TradeEvt> fetchCoinbaseRecentTrades(HttpClient client, long lastTt, long firstTt) {
        List<TradeEvt> out = new ArrayList<>();
        String product = JcefShellMain.activePairSymbol();
        String before = "";
        for (int page = 0; page < 6; page++) {
            try {
                String url = System.getProperty("flowprint.coinbaseRest", "https://api.exchange.coinbase.com") + "/products/" + product
                        + "/trades?limit=100" + (before.isEmpty() ? "" : "&before=" + before);
                HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                        .timeout(Duration.ofSeconds(4)).header("User-Agent", "11charts-desktop").GET().build();
                HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
                if (resp.statusCode() != 200) break;
                String body = resp.body();
                long oldest = Long.MAX_VALUE;
                long oldId = -1;
                // Each object is taken from a brace to the next closing brace, which relies on
                // trade objects holding no nested objects.
                int i = body.indexOf('{');
                while (i >= 0) {
                    int j = body.indexOf('}', i);
                    if (j < 0) break;
                    String obj = body.substring(i, j + 1);
                    try {
                        // cbJsonStr returns "" for a missing key, which makes Instant.parse or the
                        // number parsers throw, so that object is skipped.
                        long tt = java.time.Instant.parse(cbJsonStr(obj, "time")).toEpochMilli();
                        double p = Double.parseDouble(cbJsonStr(obj, "price"));
                        double sz = Double.parseDouble(cbJsonStr(obj, "size"));
                        long id = Long.parseLong(cbJsonStr(obj, "trade_id"));
                        // The side is the maker's, as in the live feed: a sell maker means a taker buy.
                        boolean buy = "sell".equals(cbJsonStr(obj, "side"));
                        if (tt > lastTt && tt < firstTt) {
                            var e = new TradeEvt();
                            e.ticker = tt; e.price = p; e.size = sz; e.isBuy = buy;
                            out.add(e);
                        }
                        if (tt < oldest) { oldest = tt; oldId = id; }
                    } catch (RuntimeException ignored) {}
                    i = body.indexOf('{', j);
                }
                // oldest at or before lastTt means the page already reached back to the start of
                // the wanted range.
                if (oldId <= 0 || oldest <= lastTt) break;
                before = String.valueOf(oldId);
            } catch (Exception e) {
                System.out.println("[gap] coinbase trades page failed: " + e);
                break;
            }
        }
        out.sort(java.util.Comparator.comparingLong(t -> t.ticker));
        return out;
    }

    /**
     * Finds "key":" with no spaces allowed; the value starts key length + 4 characters later, past
     * two quotes, the colon and the opening quote. For price the prefix is 9 characters.
     */
    private static String cbJsonStr(String s, String key) {
        int d = s.indexOf("\"" + key + "\":\"");
        if (d < 0) return "";
        int st = d + key.length() + 4;
        int e = s.indexOf('"', st);
        return e < 0 ? "" : s.substring(st, e);
    }

    static final class RecentTradeJson {
        /**
         * Scans the first array after the list key, tracking bracket and brace depth from that
         * array so only objects directly in it, at depth 1, are parsed. Reversing the collected
         * trades turns a newest-first list into oldest-first.
         */
        static List<TradeEvt> parse(String body, long lastTt, long firstTt) {
            List<TradeEvt> out = new ArrayList<>();
            int list = body.indexOf("\"list\"");
            if (list < 0) return out;
            int arr = body.indexOf('[', list);
            if (arr < 0) return out;

            int depth = 0;
            int objStart = -1;
            for (int i = arr; i < body.length(); i++) {
                char c = body.charAt(i);
                if (c == '{') {
                    if (depth == 1) objStart = i;
                    depth++;
                } else if (c == '}') {
                    depth--;
                    if (depth == 1 && objStart >= 0) {
                        TradeEvt t = parseObject(body.substring(objStart, i + 1));
                        objStart = -1;
                        if (t != null && t.ticker > lastTt && t.ticker < firstTt) out.add(t);
                    }
                } else if (c == '[') {
                    depth++;
                } else if (c == ']') {
                    depth--;
                    // Depth 0 means the list array itself has closed, so later arrays in the body
                    // are ignored.
                    if (depth == 0) break;
                }
            }
            java.util.Collections.reverse(out);
            return out;
        }

        /**
         * Price, size and time must all parse as numbers from quoted strings, and side must be
         * present, or the trade is dropped. Only side Buy, in any case, marks a buy.
         */
        private static TradeEvt parseObject(String obj) {
            Double price = stringNumber(obj, "\"price\"");
            Double size = stringNumber(obj, "\"size\"");
            String side = stringText(obj, "\"side\"");
            Double time = stringNumber(obj, "\"time\"");
            if (price == null || size == null || side == null || time == null) return null;
            var t = new TradeEvt();
            t.ticker = time.longValue();
            t.price = price;
            t.size = size;
            t.isBuy = "Buy".equalsIgnoreCase(side);
            t.oi = 0.0;
            t.isRekt = false;
            t.tradeCount = 1;
            return t;
        }

        private static Double stringNumber(String obj, String key) {
            String full = stringText(obj, key);
            if (full == null) return null;
            try {
                return Double.parseDouble(full);
            } catch (NumberFormatException ignored) {
                return null;
            }
        }

        /**
         * Returns the text between the first pair of double quotes after the colon that follows
         * the key.
         */
        private static String stringText(String obj, String key) {
            int k = obj.indexOf(key);
            if (k < 0) return null;
            int colon = obj.indexOf(':', k + key.length());
            if (colon < 0) return null;
            int s = obj.indexOf('"', colon + 1);
            if (s < 0) return null;
            int e = obj.indexOf('"', s + 1);
            if (e < 0) return null;
            return obj.substring(s + 1, e);
        }
    }

    public static final class KlineJson {
        /**
         * Finds the list key, then the first bracket after its colon, and collects each depth 2
         * array until the outer array closes. Only rows with exactly seven quoted fields are kept.
         */
        public static List<String[]> parseList(String body) {
            int listKey = body.indexOf("\"list\"");
            if (listKey < 0) return List.of();
            int lb = body.indexOf('[', body.indexOf(':', listKey));
            if (lb < 0) return List.of();
            List<String[]> out = new ArrayList<>();
            int depth = 0, start = -1;
            for (int i = lb; i < body.length(); i++) {
                char c = body.charAt(i);
                if (c == '[') {
                    depth++;
                    if (depth == 2) start = i;
                } else if (c == ']') {
                    if (depth == 2 && start >= 0) {
                        String[] row = parseRow(body.substring(start, i + 1));
                        if (row.length == 7) out.add(row);
                        start = -1;
                    }
                    depth--;
                    if (depth == 0) break;
                }
            }
            return out;
        }
        /**
         * Collects only the quoted tokens, so bare numbers or null in a row are skipped and that
         * row fails the seven-field check.
         */
        private static String[] parseRow(String row) {
            List<String> tokens = new ArrayList<>(7);
            for (int i = 0; i < row.length(); i++) {
                if (row.charAt(i) == '"') {
                    int close = row.indexOf('"', i + 1);
                    if (close < 0) break;
                    tokens.add(row.substring(i + 1, close));
                    i = close;
                }
            }
            return tokens.toArray(new String[0]);
        }
    }
}
