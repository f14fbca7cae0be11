package org.ng.exocharts.desktop.jcef;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLaf;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import org.ng.exocharts.stubs.ChartStandIn;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.IntStream;

/**
 * The program's start: the data folder, UI state, paper accounts, the active instrument and the
 * main window (chart in the centre, trading sidebar on the right, trading dock at the bottom).
 */
public final class JcefShellMain {

    public static final boolean IS_MAC =
            System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    private static final boolean IS_WINDOWS =
            System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");

    /** The program's data folder; {@code -D11charts.dataDir=<path>} makes it a private one. */
    public static final Path DATA_DIR = dataDir();

    private static Path dataDir() {
        String dev = System.getProperty("11charts.dataDir");
        if (dev != null && !dev.isBlank()) return Paths.get(dev).toAbsolutePath();
        String home = System.getProperty("user.home");
        if (IS_MAC) return Paths.get(home, "Library", "Application Support", "11Charts");
        String appData = System.getenv("APPDATA");
        if (IS_WINDOWS && appData != null) return Paths.get(appData, "11Charts");
        return Paths.get(home, ".11charts");
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private JcefShellMain() {}

    // ── instrument ───────────────────────────────────────────────────────────

    /** One tradable instrument in its venue's own notation, with the steps the order form uses. */
    record Instrument(String exchange, String symbol, double tickSize, double qtyStep,
                      int priceDigits, int qtyDigits, String base, String quote) {
        @Override public String toString() { return exchange + " " + symbol; }
    }

    static final List<Instrument> INSTRUMENTS = List.of(
            new Instrument("bybit", "BTCUSD", 0.5, 0.001, 1, 3, "BTC", "USD"),
            new Instrument("bybitspot", "BTCUSDT", 0.01, 0.000001, 2, 6, "BTC", "USDT"),
            new Instrument("binance", "BTCUSDT", 0.01, 0.00001, 2, 5, "BTC", "USDT"),
            new Instrument("coinbase", "BTC-USD", 0.01, 0.00000001, 2, 8, "BTC", "USD"),
            new Instrument("hyperliquid", "BTC", 0.1, 0.00001, 1, 5, "BTC", "USDC"));

    private static volatile Instrument instrument = INSTRUMENTS.get(0);

    static Instrument instrument() { return instrument; }

    public static String activeExchange() { return instrument.exchange(); }

    public static String activePairSymbol() { return instrument.symbol(); }

    /** The active venue's constant in GenericFeed.Source and KlineBackfill.KlineSource. */
    private static String venue() {
        return "bybitspot".equals(activeExchange()) ? "BYBIT_SPOT" : activeExchange().toUpperCase(Locale.ROOT);
    }

    /** Instrument switches run one after another, off the EDT: a feed's connect blocks. */
    private static final ExecutorService SWITCHES = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "instrument-switch");
        t.setDaemon(true);
        return t;
    });

    /**
     * Stops the running chain and rebuilds and starts it for {@code ins}, which the next start
     * restores.
     */
    static void chooseInstrument(Instrument ins, Consumer<byte[]> toChart, Consumer<String> textToChart) {
        if (ins == instrument) return;
        stopMarketData();
        instrument = ins;
        storeUiStateRaw("instrument", ins.exchange());
        buildMarketData(toChart);
        startMarketData(toChart, textToChart);
        onEdt(TradingSidebar::instrumentChanged);
    }

    /** Local root of the trade tape: {@code <root>/<SYMBOL>/yyyy-MM-dd.bin}. */
    public static Path localTapeRoot() { return DATA_DIR.resolve("tape").resolve("bybit"); }

    /** Days of day files the history loader decodes ({@code -Dexo.decodeDays}, default 3). */
    private static final int DECODE_WINDOW_DAYS = Math.max(1, Integer.getInteger("exo.decodeDays", 3));

    public static int decodeWindowDays() { return DECODE_WINDOW_DAYS; }

    /** Epoch-ms anchor of GoTo mode; 0 when the chart is live. */
    private static volatile long gotoAnchorMs;

    public static long gotoAnchorMs() { return gotoAnchorMs; }

    private static final java.util.concurrent.atomic.AtomicInteger bootStage = new java.util.concurrent.atomic.AtomicInteger();

    /** A start-up progress line; called under the loader's lock, so it never blocks. */
    public static void noteBootStage() {
        System.out.println("[boot] decoded day file " + bootStage.incrementAndGet());
    }

    // ── UI state ─────────────────────────────────────────────────────────────

    private static final Path UI_STATE_FILE = DATA_DIR.resolve("ui-state.properties");
    private static Properties uiState;

    private static synchronized Properties uiState() {
        if (uiState == null) {
            uiState = new Properties();
            if (Files.isRegularFile(UI_STATE_FILE)) {
                try (Reader r = Files.newBufferedReader(UI_STATE_FILE, StandardCharsets.UTF_8)) {
                    uiState.load(r);
                } catch (IOException e) {
                    System.err.println("[ui-state] unreadable: " + e);
                }
            }
        }
        return uiState;
    }

    public static synchronized String loadUiStateRaw(String key, String def) {
        return uiState().getProperty(key, def);
    }

    public static synchronized void storeUiStateRaw(String key, String value) {
        uiState().setProperty(key, value);
        try {
            Files.createDirectories(DATA_DIR);
            try (Writer w = Files.newBufferedWriter(UI_STATE_FILE, StandardCharsets.UTF_8)) {
                uiState.store(w, null);
            }
        } catch (IOException e) {
            System.err.println("[ui-state] not saved: " + e);
        }
    }

    // ── paper accounts ───────────────────────────────────────────────────────

    /** One paper account of the account list; its engine lives in {@code paper/<file>}. */
    public static final class PaperAccountInfo {
        public String name;
        String file;
        transient PaperEngine engine;
    }

    /** The account list file: names, their order and the active index. */
    private static final class PaperManifest {
        int active;
        List<PaperAccountInfo> accounts = new ArrayList<>();
    }

    private static final Path PAPER_DIR = DATA_DIR.resolve("paper");
    private static final Path PAPER_MANIFEST = DATA_DIR.resolve("paper-accounts.json");
    private static PaperManifest paper;

    private static synchronized PaperManifest accounts() {
        if (paper != null) return paper;
        PaperManifest m = null;
        try {
            if (Files.isRegularFile(PAPER_MANIFEST)) {
                m = GSON.fromJson(Files.readString(PAPER_MANIFEST), PaperManifest.class);
            }
        } catch (Exception e) {
            System.err.println("[paper] account list unreadable: " + e);
        }
        if (m == null || m.accounts == null) m = new PaperManifest();
        m.accounts.removeIf(a -> a == null || a.name == null || a.file == null);
        paper = m;
        if (m.accounts.isEmpty()) {
            m.accounts.add(newAccount("Paper Account 1"));
            m.active = 0;
        }
        if (m.active < 0 || m.active >= m.accounts.size()) m.active = 0;
        for (PaperAccountInfo a : m.accounts) loadEngine(a);
        saveAccounts();
        return m;
    }

    private static PaperAccountInfo newAccount(String name) {
        PaperAccountInfo a = new PaperAccountInfo();
        a.name = name;
        a.file = "paper-" + System.currentTimeMillis() + "-" + Long.toHexString(System.nanoTime()) + ".json";
        return a;
    }

    private static void loadEngine(PaperAccountInfo a) {
        try {
            Files.createDirectories(PAPER_DIR);
        } catch (IOException e) {
            System.err.println("[paper] " + PAPER_DIR + " not created: " + e);
        }
        a.engine = PaperEngine.load(PAPER_DIR.resolve(a.file));
        wireEngine(a.engine);
    }

    private static synchronized void saveAccounts() {
        try {
            Files.createDirectories(DATA_DIR);
            Path tmp = PAPER_MANIFEST.resolveSibling(PAPER_MANIFEST.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(paper), StandardCharsets.UTF_8);
            Files.move(tmp, PAPER_MANIFEST, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            System.err.println("[paper] account list not saved: " + e);
        }
    }

    public static synchronized List<PaperAccountInfo> paperAccountList() {
        return new ArrayList<>(accounts().accounts);
    }

    public static synchronized int paperActiveIndex() { return accounts().active; }

    public static synchronized PaperAccountInfo paperAccountAt(int idx) {
        List<PaperAccountInfo> l = accounts().accounts;
        return idx >= 0 && idx < l.size() ? l.get(idx) : null;
    }

    public static synchronized PaperEngine paperEngineForIdx(int idx) {
        PaperAccountInfo a = paperAccountAt(idx);
        return a == null ? null : a.engine;
    }

    /** The active paper account's engine; never null. */
    public static synchronized PaperEngine paper() {
        PaperManifest m = accounts();
        return m.accounts.get(m.active).engine;
    }

    public static synchronized String activePaperAccountName() {
        PaperManifest m = accounts();
        return m.accounts.get(m.active).name;
    }

    public static void switchPaperAccount(int idx) {
        synchronized (JcefShellMain.class) {
            if (paperAccountAt(idx) == null) return;
            paper.active = idx;
            saveAccounts();
        }
        if (!TradingService.active().isPaper()) {
            TradingService.setActive(new TradingService.Paper(), JcefShellMain::onServiceChanged);
        }
        accountsChanged();
        onEdt(() -> {
            if (TradingSidebar.isShowingNow()) TradingSidebar.show(true);
            toast("info", "Trading account: " + activePaperAccountName());
        });
    }

    /** Null when created, else the reason it was refused. */
    public static String createPaperAccount(String name, double startingBalance) {
        synchronized (JcefShellMain.class) {
            String n = name == null ? "" : name.trim();
            String err = checkName(n, -1);
            if (err != null) return err;
            if (!(startingBalance > 0)) return "Starting balance must be greater than 0.";
            PaperAccountInfo a = newAccount(n);
            loadEngine(a);
            a.engine.reset(startingBalance);
            accounts().accounts.add(a);
            saveAccounts();
        }
        accountsChanged();
        return null;
    }

    public static String renamePaperAccount(int idx, String newName) {
        synchronized (JcefShellMain.class) {
            PaperAccountInfo a = paperAccountAt(idx);
            if (a == null) return "No such account.";
            String n = newName == null ? "" : newName.trim();
            String err = checkName(n, idx);
            if (err != null) return err;
            a.name = n;
            saveAccounts();
        }
        accountsChanged();
        return null;
    }

    public static String deletePaperAccount(int idx) {
        synchronized (JcefShellMain.class) {
            PaperAccountInfo a = paperAccountAt(idx);
            if (a == null) return "No such account.";
            if (paper.accounts.size() <= 1) return "The last paper account cannot be deleted.";
            // Its running groups stop and are saved before the file goes, so it neither trades nor writes again.
            for (PaperEngine.Group g : a.engine.groupsSnapshot())
                if ("Running".equals(g.status)) a.engine.cancelGroup(g.id);
            a.engine.saveNow();
            paper.accounts.remove(idx);
            if (idx < paper.active || paper.active >= paper.accounts.size()) paper.active--;
            saveAccounts();
            a.engine.setListener(null);
            try {
                Files.deleteIfExists(PAPER_DIR.resolve(a.file));
                Files.deleteIfExists(PAPER_DIR.resolve(a.file + ".tmp"));
            } catch (IOException e) {
                System.err.println("[paper] account file not deleted: " + e);
            }
        }
        accountsChanged();
        return null;
    }

    private static String checkName(String n, int self) {
        if (n.isEmpty()) return "Account name cannot be empty.";
        List<PaperAccountInfo> l = accounts().accounts;
        for (int i = 0; i < l.size(); i++) {
            if (i != self && l.get(i).name.equalsIgnoreCase(n)) return "An account named \"" + n + "\" already exists.";
        }
        return null;
    }

    /** Maps a paper order id ("paper-17") to the engine's id; anything else gives 0. */
    public static long tradingIdOf(String orderId) {
        if (orderId == null || !orderId.startsWith("paper-")) return 0;
        try {
            return Long.parseLong(orderId.substring(6));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ── market data ──────────────────────────────────────────────────────────

    /** Trade-size bucket limits of the candles. */
    private static final double[] TSIZE_LIMITS = {100, 500, 1000, 5000, 10000, 50000};
    static volatile CandleEngine engine;
    static volatile BybitFeed feed;
    /** The trades feed of every venue but Bybit inverse; null while {@link #feed} runs. */
    static volatile GenericFeed genericFeed;
    static volatile BybitDepthFeed depth;
    static volatile CompositePaneUpdater composite;
    private static volatile Coalescer coalescer;
    /** The trade tape of the loaded day-file history; null for kline history. */
    static volatile LqdHistoryImport.ReplayTape historyTape;

    /**
     * Builds the active instrument's market-data chain: trades into 1-minute candles and the
     * composite day panes, and for Bybit inverse the order book, every frame going to {@code toChart}. Nothing
     * connects yet.
     */
    static void buildMarketData(Consumer<byte[]> toChart) {
        Instrument ins = instrument;
        Coalescer co = new Coalescer(toChart);
        CandleEngine e = new CandleEngine(60_000L, ins.tickSize(), TSIZE_LIMITS, (type, bin) -> toChart.accept(bin));
        // Bybit inverse streams through BybitFeed with its order book, the other venues through
        // GenericFeed.
        BybitFeed f = "bybit".equals(ins.exchange()) ? new BybitFeed(e, toChart) : null;
        GenericFeed g = f != null ? null : new GenericFeed(GenericFeed.Source.valueOf(venue()), ins.symbol(), e, toChart, null);
        BybitDepthFeed d = f == null ? null : new BybitDepthFeed(ins.symbol(), toChart, ins.tickSize());
        if (d != null) d.cprGate = () -> true;
        CompositePaneUpdater cpu = new CompositePaneUpdater(co, toChart, (cpr, bin) -> toChart.accept(bin), ins.tickSize());
        Consumer<TradeEvt> onTrade = t -> {
            cpu.onTrade(t);
            tickPaper(ins.symbol(), t.price);
        };
        if (f != null) f.onTrade = onTrade;
        else g.onTrade = onTrade;
        for (PaperAccountInfo a : paperAccountList()) a.engine.onTickSize(ins.symbol(), ins.tickSize());
        HttpClient http = HttpClient.newHttpClient();
        // Trades missed in a stream gap are replayed into the candles and taped.
        if (f != null) f.onTradeGap = (last, first) -> {
            for (TradeEvt t : KlineBackfill.fetchRecentTrades(http, last, first)) {
                e.onTradeReplay(t.price, t.size, t.isBuy, t.ticker);
                BybitFeed.recordTapeTrade(t);
            }
        };
        coalescer = co;
        engine = e;
        feed = f;
        genericFeed = g;
        depth = d;
        composite = cpu;
        historyTape = null;
    }

    /**
     * Connects the feeds and loads the history on a worker; live trades reach the candles
     * (not only the tape) once the history is in, from its newest minute on.
     */
    static void startMarketData(Consumer<byte[]> toChart, Consumer<String> textToChart) {
        CandleEngine e = engine;
        BybitFeed f = feed;
        GenericFeed g = genericFeed;
        if (f != null) {
            f.liveCutOff = ts -> true;
            f.suspended = gotoAnchorMs > 0;
            f.start();
            depth.start();
        } else {
            g.liveCutOff = ts -> true;
            g.suspended = gotoAnchorMs > 0;
            // Only reported: the feed keeps retrying as it does.
            if (!GenericFeed.endpointReachable(g.source()))
                toast("warn", instrument + " is unreachable — retrying every 5 s");
            g.start();
        }
        KlineBackfill history = new KlineBackfill(e, coalescer, toChart, textToChart, null, KlineBackfill.KlineSource.valueOf(venue()));
        Thread t = new Thread(() -> {
            long floor = 0;
            try {
                floor = loadHistory(e, history, toChart, textToChart);
            } catch (Exception ex) {
                System.err.println("[backfill] history not loaded: " + ex);
            }
            e.seedTimeFloor(floor);
            long cut = floor;
            if (f != null) f.liveCutOff = ts -> ts < cut;
            else g.liveCutOff = ts -> ts < cut;
        }, "kline-backfill");
        t.setDaemon(true);
        t.start();
        historyThread = t;
    }

    /**
     * The history step: the day files when the folder has any in the decode window (and the venue's
     * are not too heavy), else the klines, healed and marked from a live day-file folder when there
     * is one. Returns the newest minute's open, from which live trades reach the candles (0 without
     * history).
     */
    static long loadHistory(CandleEngine e, KlineBackfill klines, Consumer<byte[]> toChart,
                            Consumer<String> textToChart) throws Exception {
        if (HistoricalDataLoader.hasDaoDays(activePairSymbol()) && !HistoricalDataLoader.daoTooHeavyForActiveExchange()) {
            try {
                return loadDayFiles(e, new HistoricalDataLoader(e, coalescer, toChart, textToChart));
            } catch (IllegalStateException nothingToDecode) {
                // Every day file is older than the decode window: the klines follow, as without day files.
                System.out.println("[history] " + nothingToDecode.getMessage() + " in the decode window, loading klines");
            }
        }
        // In GoTo mode the klines end at the anchor.
        if (gotoAnchorMs > 0) klines.endMs = gotoAnchorMs - 1;
        klines.run();
        List<String[]> rows = klines.lastRows;
        if (rows.isEmpty()) return 0;
        if (HistoricalDataLoader.liveDaoDir() == null) return Long.parseLong(rows.get(rows.size() - 1)[0]);
        List<LqdHistoryImport.Minute> minutes = new ArrayList<>();
        for (String[] k : rows) minutes.add(LqdHistoryImport.klineMinute(k));
        return healKlines(e, minutes, new HistoricalDataLoader(e, coalescer, toChart, textToChart));
    }

    /**
     * Loads and sends the day-file history, continues the engine's ids after it (the loader numbers
     * its records 1..n and seeds only the open candle) and seeds the composite panes with the newest
     * minute's UTC day.
     */
    static long loadDayFiles(CandleEngine e, HistoricalDataLoader loader) throws Exception {
        long anchor = gotoAnchorMs;
        loader.run(anchor <= 0);
        List<LqdHistoryImport.Minute> minutes = loader.minutes;
        if (anchor > 0) {
            // GoTo: the minutes from the anchor on stay off the chart and out of the engine.
            minutes = minutes.stream().filter(m -> m.openMs < anchor).toList();
            loader.pushCandles(minutes);
            if (!minutes.isEmpty()) e.seedOpenCandle(minutes.get(minutes.size() - 1));
        }
        historyTape = loader.tape;
        e.seedNextCandleId(minutes.size());
        if (minutes.isEmpty()) return 0;
        LqdHistoryImport.Minute newest = minutes.get(minutes.size() - 1);
        CompositePaneUpdater cpu = composite;
        if (cpu != null) {
            long dayStart = newest.openMs / 86_400_000L * 86_400_000L;
            double tick = instrument.tickSize();
            LqdHistoryImport.Minute day = new LqdHistoryImport.Minute();
            day.openMs = dayStart;
            for (LqdHistoryImport.Minute m : minutes) {
                if (m.openMs < dayStart) continue;
                if (day.o == 0) { day.o = m.o; day.l = m.l; }
                day.h = Math.max(day.h, m.h);
                day.l = Math.min(day.l, m.l);
                day.c = m.c;
                day.buyVol += m.buyVol;
                day.sellVol += m.sellVol;
                day.buyCnt += m.buyCnt;
                day.sellCnt += m.sellCnt;
                day.tvp += m.tvp;
                for (int i = 0; i < 7; i++) {
                    day.bsBuckets[i] += m.bsBuckets[i];
                    day.asBuckets[i] += m.asBuckets[i];
                }
                // Price rows by the instrument tick, as the updater keys live trades.
                for (Map.Entry<Double, double[]> r : m.clusters.entrySet()) {
                    double[] sb = day.clusters.computeIfAbsent(Math.rint(r.getKey() / tick) * tick, k -> new double[2]);
                    sb[0] += r.getValue()[0];
                    sb[1] += r.getValue()[1];
                }
                day.runDelta += m.buyVol - m.sellVol;
                day.dlcH = Math.max(day.dlcH, day.runDelta);
                day.dlcL = Math.min(day.dlcL, day.runDelta);
            }
            LqdHistoryImport.ReplayTape t = loader.tape;
            cpu.seed(dayStart, day, t.n > 0 ? Math.min(t.ts[t.n - 1], newest.openMs + 59_999) : newest.openMs);
            cpu.pushFull(false);
            cpu.pushFull(true);
        }
        return newest.openMs;
    }

    /**
     * Heals kline minutes from the live day files and attaches their liquidation markers; when that
     * changed any, sends the history again through {@code sender} and reseeds the engine from it.
     */
    static long healKlines(CandleEngine e, List<LqdHistoryImport.Minute> minutes, HistoricalDataLoader sender) {
        int changed = HistoricalDataLoader.mergeLiveDao(minutes) + HistoricalDataLoader.mergeDaoRektos(minutes);
        LqdHistoryImport.Minute newest = minutes.get(minutes.size() - 1);
        if (changed > 0) {
            sender.pushCandles(minutes);
            e.seedNextCandleId(minutes.size());
            e.seedOpenCandle(newest);
        }
        return newest.openMs;
    }

    /** The running history load; a switch interrupts it so the old venue's bars stay off the chart. */
    private static volatile Thread historyThread;

    /** Stops the replay, the history load, the feeds (the depth feed saves its CPR book) and the coalescer. */
    static void stopMarketData() {
        Thread r = replay;
        replay = null;
        if (r != null) r.interrupt();
        if (historyThread != null) historyThread.interrupt();
        if (depth != null) depth.stop();
        if (feed != null) feed.stop();
        if (genericFeed != null) genericFeed.stop();
        if (coalescer != null) coalescer.close();
    }

    // ── GoTo and Replay ──────────────────────────────────────────────────────

    private static final DateTimeFormatter ANCHOR_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /** The epoch ms of a UTC "yyyy-MM-dd HH:mm", or -1 when it is malformed or in the future. */
    static long parseAnchor(String text) {
        try {
            long ms = LocalDateTime.parse(text.trim(), ANCHOR_FORMAT).toInstant(ZoneOffset.UTC).toEpochMilli();
            return ms <= System.currentTimeMillis() ? ms : -1;
        } catch (DateTimeParseException e) {
            return -1;
        }
    }

    /**
     * Rebuilds and restarts the chain for GoTo mode at {@code anchorMs} (its feed suspended, its
     * history ending there), or live again for 0.
     */
    static void goTo(long anchorMs, Consumer<byte[]> toChart, Consumer<String> textToChart) {
        stopMarketData();
        gotoAnchorMs = anchorMs;
        buildMarketData(toChart);
        startMarketData(toChart, textToChart);
        onEdt(() -> { if (TradingSidebar.isShowingNow()) TradingSidebar.show(true); });
    }

    /** The running replay; null outside Replay mode. */
    static volatile Thread replay;

    /**
     * Replay mode: plays the loaded tape's trades from the GoTo anchor on into the engine, in time
     * order and paced by their times; the engine sends their frames to the chart.
     */
    static void replay() {
        long anchor = gotoAnchorMs;
        LqdHistoryImport.ReplayTape t = historyTape;
        CandleEngine e = engine;
        int[] order = t == null ? new int[0] : IntStream.range(0, t.n).filter(i -> t.ts[i] >= anchor).boxed()
                .sorted(Comparator.comparingLong(i -> t.ts[i])).mapToInt(Integer::intValue).toArray();
        if (anchor <= 0 || replay != null || order.length == 0) {
            toast("warn", "Replay needs GoTo mode and day-file history with trades after it");
            return;
        }
        Thread r = new Thread(() -> {
            try {
                for (int k = 0; k < order.length; k++) {
                    int i = order[k];
                    if (k > 0) Thread.sleep(t.ts[i] - t.ts[order[k - 1]]);
                    e.onTrade(t.px[i], t.sz[i], t.buy[i], t.ts[i]);
                }
            } catch (InterruptedException stopped) {
                // Back to live or a switch ended it.
            }
        }, "replay");
        r.setDaemon(true);
        replay = r;
        r.start();
        onEdt(() -> { if (TradingSidebar.isShowingNow()) TradingSidebar.show(true); });
    }

    // ── views and wiring ─────────────────────────────────────────────────────

    private static volatile JFrame frame;
    private static volatile ChartStandIn chart;
    private static JPanel chartArea;
    private static JLabel toastLabel;
    private static Timer toastTimer;

    public static Window mainFrameOrNull() { return frame; }

    /** Re-lays out the chart area after the sidebar changed size or visibility. */
    public static void fitBrowserComponent() {
        JPanel c = chartArea;
        if (c != null) {
            c.revalidate();
            c.repaint();
        }
    }

    /** Without a native browser layer the sidebar's bounds only need the chart re-laid out. */
    public static void pushSidebarNativeBounds() { fitBrowserComponent(); }

    private static void wireEngine(PaperEngine e) {
        // The engine calls its listener under its write lock: only hand off to the EDT.
        e.setListener(new PaperEngine.Listener() {
            @Override public void onPositionsChanged() { SwingUtilities.invokeLater(JcefShellMain::refreshViews); }
            @Override public void onOrdersChanged() { SwingUtilities.invokeLater(JcefShellMain::refreshViews); }
            @Override public void onHistoryChanged() { SwingUtilities.invokeLater(JcefShellMain::refreshViews); }
            @Override public void onNotify(String kind, String message) { toast(kind, message); }
        });
        e.setEngineListener(evt -> {
            ChartStandIn c = chart;
            if (c != null) c.showEvent(evt);
        });
        // Market data is read from whichever depth feed runs at the time of the call.
        e.setMarketData(() -> {
            double[] b = bestLevels();
            return b == null ? 0 : b[2] - b[0];
        }, (isBuy, price, ticks, tick) -> {
            DepthFeed d = depth;
            return d == null ? -1 : d.depthNear(isBuy, price, ticks, tick);
        }, (isBuy, qty, last, tick, slipMult, worst) -> {
            DepthFeed d = depth;
            double[] r = d == null ? null : d.walkBook(isBuy, qty, slipMult, worst);
            if (r == null) return null;
            PaperEngine.Walk w = new PaperEngine.Walk();
            w.avgPrice = r[0]; w.worstPrice = r[1]; w.midPrice = r[2];
            w.levels = (int) r[3]; w.filled = r[4]; w.requested = r[5];
            return w;
        });
        e.onTickSize(instrument.symbol(), instrument.tickSize());
    }

    private static double[] bestLevels() {
        DepthFeed d = depth;
        return d == null ? null : d.bestLevels();
    }

    /** Levels per side of the book handed to the paper engines with each tick. */
    private static final int PAPER_BOOK_LEVELS = 50;

    /** Every live trade of the active instrument reaches every loaded paper engine. */
    static void tickPaper(String symbol, double price) {
        DepthFeed d = depth;
        BookSnapshot book = d == null ? null : d.paperBookSnapshot(PAPER_BOOK_LEVELS);
        for (PaperAccountInfo a : paperAccountList()) a.engine.onTick(symbol, price, book);
    }

    private static void onServiceChanged(TradingService.Changed c) { onEdt(JcefShellMain::refreshViews); }

    private static void refreshViews() {
        TradingDock.refresh();
        TradingSidebar.refreshFromEngine();
        fitBrowserComponent();
    }

    static void accountsChanged() {
        TradingService live = TradingService.active();
        // A live account gone from the store gives way to the active paper account, which calls back here.
        if (!live.isPaper() && TradingService.all().stream().noneMatch(s -> s.id().equals(live.id()))) {
            switchPaperAccount(paperActiveIndex());
            return;
        }
        TradingDock.rebuildAccounts();
        onEdt(JcefShellMain::refreshViews);
    }

    private static void onEdt(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) r.run();
        else SwingUtilities.invokeLater(r);
    }

    private static final Map<String, Color> TOAST_COLORS = Map.of(
            "info", new Color(0x3574F0), "warn", new Color(0xC98A1B),
            "gain", new Color(0x2E9E5B), "loss", new Color(0xD64545));

    /** Shows a message in the window for a few seconds, coloured by kind. */
    static void toast(String kind, String message) {
        System.out.println("[toast] " + kind + ": " + message);
        onEdt(() -> {
            if (toastLabel == null) return;
            toastLabel.setText("  " + message + "  ");
            toastLabel.setBackground(TOAST_COLORS.getOrDefault(kind, TOAST_COLORS.get("info")));
            toastLabel.setVisible(true);
            toastTimer.restart();
        });
    }

    /** Answers both the dock and the sidebar from the active instrument and market data. */
    static final class ShellHost implements TradingDock.Host, TradingSidebar.Host {
        @Override public String symbol() { return instrument.symbol(); }
        @Override public double tickSize() { return instrument.tickSize(); }
        @Override public double qtyStep() { return instrument.qtyStep(); }
        @Override public int priceDigits() { return instrument.priceDigits(); }
        @Override public int qtyDigits() { return instrument.qtyDigits(); }
        @Override public String base() { return instrument.base(); }
        @Override public String quote() { return instrument.quote(); }
        @Override public double[] bidAsk() {
            double[] b = bestLevels();
            return b == null ? null : new double[]{b[0], b[2]};
        }
        @Override public double lastPrice() {
            BybitFeed f = feed;
            CandleEngine e = engine;
            // GenericFeed keeps no last price; its trades end in the candle's close.
            return f != null ? f.lastPrice : e == null ? 0 : e.c;
        }
        @Override public boolean gotoMode() { return gotoAnchorMs > 0; }
        @Override public boolean replayMode() { return replay != null; }
        @Override public void toast(String kind, String text) { JcefShellMain.toast(kind, text); }
        @Override public void onStructureChanged() { refreshViews(); }
    }

    public static void main(String[] args) throws Exception {
        Files.createDirectories(DATA_DIR);
        FlatLaf.setGlobalExtraDefaults(Map.of(
                "Exo.mainForeground", "#DFE1E5", "Exo.accentColor", "#3574F0",
                "Exo.toolbar.selectedBackground", "#2E436E",
                "Exo.toolbar.selectedForeground", "#FFFFFF"));
        FlatDarkLaf.setup();
        JFrame.setDefaultLookAndFeelDecorated(true); // FlatLaf title bar holds the menu bar and the update badge
        accounts();
        String chosen = loadUiStateRaw("instrument", activeExchange());
        for (Instrument i : INSTRUMENTS) if (i.exchange().equals(chosen)) instrument = i;
        TradingService.active().setListener(JcefShellMain::onServiceChanged);
        SwingUtilities.invokeAndWait(JcefShellMain::buildWindow);
        buildMarketData(chart::sendBinary);
        startMarketData(chart::sendBinary, chart::sendText);
        UpdateChecker.startAsync();
        Thread dev = new Thread(JcefShellMain::readDevCommands, "dev-commands");
        dev.setDaemon(true);
        dev.start();
    }

    /** Dev commands typed on standard input, one a line: {@code connman <what> [arg]}. */
    private static void readDevCommands() {
        try (java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] w = line.trim().split("\\s+", 3);
                if (w[0].equals("connman") && w.length > 1) ExchangeAccountManager.devSelect(w[1], w.length > 2 ? w[2] : null);
            }
        } catch (IOException e) {
            System.err.println("[devcmd] standard input closed: " + e);
        }
    }

    private static void buildWindow() {
        ShellHost host = new ShellHost();
        chart = new ChartStandIn();
        chartArea = new JPanel(new BorderLayout());
        chartArea.add(new JScrollPane(chart));

        JPanel sections = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
        ButtonGroup group = new ButtonGroup();
        for (String s : new String[]{"Positions", "Orders", "Balances"}) {
            JToggleButton b = new JToggleButton(s, s.equals("Positions"));
            b.addActionListener(e -> TradingDock.showSection(s.toLowerCase(Locale.ROOT)));
            group.add(b);
            sections.add(b);
        }
        toastLabel = new JLabel();
        toastLabel.setOpaque(true);
        toastLabel.setForeground(Color.WHITE);
        toastLabel.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
        toastLabel.setVisible(false);
        toastTimer = new Timer(4000, e -> toastLabel.setVisible(false));
        toastTimer.setRepeats(false);
        sections.add(toastLabel);
        JPanel dockArea = new JPanel(new BorderLayout());
        dockArea.add(sections, BorderLayout.NORTH);
        dockArea.add(TradingDock.build(host), BorderLayout.CENTER);
        dockArea.setPreferredSize(new java.awt.Dimension(0, 300));

        JFrame f = new JFrame("Charts");
        f.setJMenuBar(menuBar());
        f.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        f.addWindowListener(new WindowAdapter() {
            @Override public void windowClosed(WindowEvent e) { shutdown(); }
        });
        f.add(chartArea, BorderLayout.CENTER);
        f.add(TradingSidebar.create(host), BorderLayout.EAST);
        f.add(dockArea, BorderLayout.SOUTH);
        f.setSize(1400, 900);
        f.setLocationRelativeTo(null);
        frame = f;
        f.setVisible(true);

        new Timer(1000, e -> {
            if (TradingService.active() instanceof TradingService.Paper p) p.poll();
            refreshViews();
        }).start();
    }

    private static JMenuBar menuBar() {
        JMenu file = new JMenu("File");
        JMenuItem newAcct = new JMenuItem("New paper account…");
        newAcct.addActionListener(e -> TradingDock.showCreateAccountDialogPublic());
        file.add(newAcct);
        JMenuItem exchange = new JMenuItem("Exchange accounts…");
        exchange.addActionListener(e -> ExchangeAccountManager.show());
        file.add(exchange);
        JMenu view = new JMenu("View");
        JCheckBoxMenuItem sidebar = new JCheckBoxMenuItem("Trading sidebar", true);
        sidebar.addActionListener(e -> TradingSidebar.show(sidebar.isSelected()));
        view.add(sidebar);
        JMenuItem goTo = new JMenuItem("Go to…");
        goTo.addActionListener(e -> {
            String s = JOptionPane.showInputDialog(frame, "UTC date and time (yyyy-MM-dd HH:mm):", "Go to", JOptionPane.QUESTION_MESSAGE);
            long at = s == null ? 0 : parseAnchor(s);
            if (at < 0) toast("warn", "Not a past UTC date and time: " + s);
            else if (at > 0) SWITCHES.execute(() -> goTo(at, chart::sendBinary, chart::sendText));
        });
        JMenuItem replayItem = new JMenuItem("Replay from here");
        replayItem.addActionListener(e -> SWITCHES.execute(JcefShellMain::replay));
        JMenuItem live = new JMenuItem("Back to live");
        live.addActionListener(e -> SWITCHES.execute(() -> goTo(0, chart::sendBinary, chart::sendText)));
        view.addSeparator();
        view.add(goTo);
        view.add(replayItem);
        view.add(live);
        JMenu help = new JMenu("Help");
        JMenuItem check = new JMenuItem("Check for updates");
        check.addActionListener(e -> UpdateChecker.checkNow(msg -> toast("info", msg)));
        help.add(check);
        JButton badge = new JButton();
        badge.setVisible(false);
        badge.setFocusable(false);
        badge.addActionListener(e -> UpdateChecker.downloadAndOpen());
        UpdateChecker.setListener((text, tooltip, visible, clickable) -> {
            badge.setText(text);
            badge.setToolTipText(tooltip);
            badge.setVisible(visible);
            badge.setEnabled(clickable);
        });
        JComboBox<Instrument> chooser = new JComboBox<>(INSTRUMENTS.toArray(new Instrument[0]));
        chooser.setSelectedItem(instrument);
        chooser.setMaximumSize(chooser.getPreferredSize());
        chooser.setFocusable(false);
        chooser.addActionListener(e -> {
            Instrument i = (Instrument) chooser.getSelectedItem();
            SWITCHES.execute(() -> chooseInstrument(i, chart::sendBinary, chart::sendText));
        });
        JMenuBar bar = new JMenuBar();
        bar.add(file);
        bar.add(view);
        bar.add(help);
        bar.add(chooser);
        bar.add(Box.createHorizontalGlue());
        bar.add(badge);
        return bar;
    }

    private static void shutdown() {
        stopMarketData();
        for (PaperAccountInfo a : paperAccountList()) a.engine.saveNow();
        saveAccounts();
        UpdateChecker.applyPendingOnExit();
        System.exit(0);
    }
}
