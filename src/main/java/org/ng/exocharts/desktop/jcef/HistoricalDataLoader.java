/*
 * Loads a per-day tick archive, turns each file's serialized list of five gzipped columns into
 * one-minute candle records plus a trade tape, keeps the result in a binary cache, and sends the
 * minutes to the browser in chunks. run picks the day files inside the decode window and
 * fingerprints them. Under one static lock it either restores the cache or decodes every file into
 * a shared TreeMap keyed by minute open time and then rewrites the cache. It then publishes
 * minutes, tape and candleCount, optionally sends them, and seeds the engine with the newest
 * minute. The static mergeLiveDao and mergeDaoRektos fold the freshest directory's minutes, or
 * only its liquidation markers, into a list they are given, both through the same column decoder.
 */
package org.ng.exocharts.desktop.jcef;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

/**
 * Loads the dao tick archive (one {@code .exo} per day under
 * {@code dao/raw/<exchange>/<SYMBOL>/}), aggregates the ticks to 1-minute candles,
 * seeds the {@link CandleEngine} with the newest minute, and pushes the minutes to
 * the chart in chunks.
 *
 * <p>The merged minute list and the trade tape are cached in a flat binary file keyed
 * by a fingerprint of the newest file mtime and the file count; on a fingerprint hit
 * the whole decode is skipped.
 *
 * <p>Flagged trades (flag bit {@code 0x10}) are liquidations: they only update the
 * minute's rekt markers, never the candle body.
 */
public final class HistoricalDataLoader {

    /** Binary cache header. */
    static final int CACHE_MAGIC = 0x45584831; // "EXH1"
    /**
     * cacheFingerprint rejects a file whose stored version differs from this value, so run decodes
     * again; readMinutes and readTape must match the layout that the writers with this version
     * produce.
     */
    static final int CACHE_VERSION = 4;

    /**
     * Minute records per binary message; 12,345 minutes go out as three messages per opcode,
     * holding 5000, 5000 and 2345 records.
     */
    private static final int CHUNK = 5000;

    /** Classes a day file's column list may contain: java.util lists of byte arrays. */
    private static final ObjectInputFilter COLUMNS_FILTER =
            ObjectInputFilter.Config.createFilter("java.util.*;java.lang.Object;!*");

    /** Opens a {@code .exo} day file for reading its column list. */
    private static ObjectInputStream openColumns(Path p) throws IOException {
        // A 64 KB buffer sits over the file stream, and the caller reads the single column-list
        // object from it.
        ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(Files.newInputStream(p), 65536));
        // The filter is set before the caller's readObject, so it governs every class met while
        // the column list is read.
        in.setObjectInputFilter(COLUMNS_FILTER);
        return in;
    }

    /**
     * Dao folder name for {@link JcefShellMain#activeExchange()}:
     * coinbase → "coinbase", binance → "binancespot", bybitspot → "bybitspot",
     * hyperliquid → "hyperliquid", else "bybit".
     */
    static String daoExchangeDir() {
        // Each known value maps to its folder name; null or any unknown value fails every equals
        // test and falls through to the last return.
        String v = JcefShellMain.activeExchange();
        if ("coinbase".equals(v)) return "coinbase";
        if ("binance".equals(v)) return "binancespot";
        if ("bybitspot".equals(v)) return "bybitspot";
        if ("hyperliquid".equals(v)) return "hyperliquid";
        return "bybit";
    }

    /** Binance spot and Bybit spot dao days are too heavy to load eagerly. */
    static boolean daoTooHeavyForActiveExchange() {
        String e = JcefShellMain.activeExchange();
        // True only for the two exchange values that map to the spot folders above.
        return "binance".equals(e) || "bybitspot".equals(e);
    }

    /**
     * The dao dir {@code dao/raw/<exchange>/<SYMBOL>/}: under the data dir on macOS,
     * relative to the working directory elsewhere.
     */
    static Path daoDirFor(String symbol) {
        // Off macOS the path is relative, with ".." resolved against the working directory, so the
        // result depends on where the process starts.
        return JcefShellMain.IS_MAC
                ? JcefShellMain.DATA_DIR
                  .resolve("dao").resolve("raw").resolve(daoExchangeDir()).resolve(symbol)
                : Paths.get("..", "dao", "raw", daoExchangeDir(), symbol);
    }

    /** First existing dao candidate dir, else {@link #daoDirFor}. */
    private static Path defaultSource() {
        // The first candidate that is a directory wins; if none exists the daoDirFor path is
        // returned anyway, so the constructor always receives a path, which may not exist.
        for (Path p : daoCandidates(JcefShellMain.activePairSymbol())) if (java.nio.file.Files.isDirectory(p)) return p;
        return daoDirFor(JcefShellMain.activePairSymbol());
    }

    /** Every dao writer's directory, in lookup order. */
    private static List<Path> daoCandidates(String sym) {
        // A fixed absolute root is tried first, then daoDirFor; both use the same exchange folder
        // and symbol.
        return List.of(Paths.get("C:\\Exocharts\\dao\\raw", daoExchangeDir(), sym),
                       daoDirFor(sym));
    }

    /** True iff any day file ({@code 2*.exo}) exists under any dao candidate dir. */
    static boolean hasDaoDays(String sym) {
        // An I/O error, such as a missing directory, is swallowed so the next candidate is still
        // tried; the 2*.exo pattern matches date-named day files but not _latest.exo.
        for (Path p : daoCandidates(sym)) {
            try (var s = java.nio.file.Files.newDirectoryStream(p, "2*.exo")) {
                for (Path e : s) if (java.nio.file.Files.isRegularFile(e)) return true;
            } catch (java.io.IOException ignored) {}
        }
        return false;
    }

    /** Minute/tape cache file named for the source folder; {@code exo.hist.cache} overrides. */
    private static File cacheFileFor(String sym) {
        // The system property holds a full file path and replaces the derived name entirely.
        if (System.getProperty("exo.hist.cache") != null) return new File(System.getProperty("exo.hist.cache"));
        // sym is the last segment of the source directory's name, as the constructor passes it, so
        // each source folder gets its own cache file.
        return JcefShellMain.DATA_DIR.resolve("hist-cache").resolve("bybit-" + sym + "-1m.bin").toFile();
    }

    /** Trade-size bucket limits. */
    private static final double[] TSIZE_LIMITS = {100.0, 500.0, 1000.0, 5000.0, 10000.0, 50000.0};
    private static final int ENGINE_REPLAY_MINUTES = 2;
    /**
     * Formats the first and last minute in UTC for the load log lines only.
     */
    private static final DateTimeFormatter DAY_FMT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.UTC);

    private final CandleEngine engine;
    private final Coalescer coalescer;
    private final Consumer<byte[]> directSend;   // binary frames for the chunked candle push
    private final Consumer<String> frameFn;      // text frame (loadMainData ends the stream)
    /**
     * Fixed at construction, so a later change of the active pair does not move an existing
     * loader.
     */
    private final Path sourceDir;
    /**
     * Derived from sourceDir in the constructor and used for both the cache hit check and
     * writeCache.
     */
    private final java.io.File cacheFile;

    /** The aggregated candle history (openMs order), the trade tape, and its candle count. */
    public volatile List<LqdHistoryImport.Minute> minutes;
    /**
     * Filled only when run decodes files or restores the cache; mergeLiveDao passes a null tape to
     * the decoder instead.
     */
    public volatile LqdHistoryImport.ReplayTape tape;
    /** {@link #minutes}.size() — set by {@link #run} on both the cache-restore and
     *  the full-decode path. */
    public volatile int candleCount;

    /**
     * defaultSource is read once, from the active pair symbol at the time of construction.
     */
    public HistoricalDataLoader(CandleEngine engine, Coalescer coalescer,
                                Consumer<byte[]> directSend, Consumer<String> frameFn) {
        this(engine, coalescer, directSend, frameFn, defaultSource());
    }

    /**
     * Lets a caller choose the directory; the cache file name still comes from that directory's
     * last path segment.
     */
    HistoricalDataLoader(CandleEngine engine, Coalescer coalescer, Consumer<byte[]> directSend,
                          Consumer<String> frameFn, Path sourceDir) {
        this.engine = engine;
        this.coalescer = coalescer;
        this.directSend = directSend;
        this.frameFn = frameFn;
        this.sourceDir = sourceDir;
        // The cache name depends only on the folder name, so two source dirs with the same last
        // segment share one cache file.
        this.cacheFile = cacheFileFor(sourceDir.getFileName().toString());
    }

    /** Loads and pushes the candles to the browser. */
    public void run() throws Exception { run(true); }

    /** Serializes cache reads/writes and full decodes across loaders. */
    private static final Object DAO_DECODE_LOCK = new Object();
    /**
     * Cap on decoded day files: mergeLiveDao keeps the oldest files from its start day on, while
     * mergeDaoRektos keeps the newest.
     */
    private static final int MAX_LIVE_DAO_FILES = 400;
    /**
     * Lower bound for mergeLiveDao's start day; a later first synthetic minute moves the start
     * forward.
     */
    private static final int DAO_RECONCILE_DAYS = 14;

    /**
     * With pushToBrowser false the minutes and tape are still loaded, published and used to seed
     * the engine, but no frames are sent.
     */
    public void run(boolean pushToBrowser) throws Exception {
        List<Path> dayFiles = boundDecodeWindow(sourceFiles());
        // A missing source directory also ends here, because sourceFiles returns an empty list for
        // it.
        if (dayFiles.isEmpty()) throw new IllegalStateException("no .exo files under " + sourceDir.toAbsolutePath());
        // Computed before taking the lock from the windowed files, so changing the window, adding
        // a file or touching the newest one all force a fresh decode.
        long fp = fingerprint(dayFiles);
        List<LqdHistoryImport.Minute> m;
        LqdHistoryImport.ReplayTape t;
        String source;
        synchronized (DAO_DECODE_LOCK) {
            // A hit needs a matching magic, version and fingerprint; on any mismatch or read error
            // the full decode below runs and rewrites the cache.
            if (cacheFile.isFile() && cacheFingerprint(cacheFile) == fp) {
                try (var in = new DataInputStream(new BufferedInputStream(new java.io.FileInputStream(cacheFile), 65536))) {
                    in.readInt(); // magic, already checked by cacheFingerprint
                    in.readInt(); // version
                    in.readLong(); // fp already matched above
                    // Minutes come before the tape, the same order writeCache writes them in.
                    m = readMinutes(in);
                    t = readTape(in);
                }
                source = cacheFile.getPath() + " (cache)";
            } else {
                m = new ArrayList<>();
                t = new LqdHistoryImport.ReplayTape();
                // A TreeMap keeps keys in ascending openMs, so acc.values() comes out in time
                // order, and a minute split across two files merges into one entry.
                Map<Long, LqdHistoryImport.Minute> acc = new TreeMap<>();
                int decodedTrades = 0;
                // Each file is decoded from a zeroed carried state, so rows at a file's head that
                // lack the timestamp, price or volume flag are skipped until those values are set.
                for (Path p : dayFiles) {
                    decodedTrades += decodeFile(p, acc, t);
                    JcefShellMain.noteBootStage();
                }
                m.addAll(acc.values());
                source = sourceDir.toAbsolutePath() + " (" + dayFiles.size() + " .exo files)";
                // Runs inside the lock after a full decode; an IOException here leaves run before
                // the fields below are set.
                writeCache(dayFiles, fp, m, t);
            }
        }
        // Set after the lock is released; since the fields are volatile, other threads that read
        // them see the fully built list and tape.
        minutes = m;
        tape = t;
        candleCount = m.size();
        // The chart frames go out before the engine is seeded with the newest minute.
        if (pushToBrowser) pushCandles(m);
        if (!m.isEmpty()) {
            // Skipped when no minute holds a trade, since there is nothing to seed.
            engine.seedOpenCandle(m.get(m.size() - 1));
        }
        // The end shown is the last openMs plus one minute, an exclusive bound; a last minute
        // opening at 12:59 logs as 13:00.
        String range = m.isEmpty() ? "empty"
                : DAY_FMT.format(Instant.ofEpochMilli(m.get(0).openMs)) + " UTC"
                  + " .. " + DAY_FMT.format(Instant.ofEpochMilli(m.get(m.size() - 1).openMs + 60_000L)) + " UTC";
        System.out.println("[historical] loaded " + m.size() + " candles, " + range
                + " from " + source + " (" + t.n + " trades)");
    }

    /** Regular {@code *.exo} files in the source dir, sorted by path. */
    private List<Path> sourceFiles() throws IOException {
        // No directory yields an empty list, which run turns into an IllegalStateException.
        if (!Files.isDirectory(sourceDir)) return List.of();
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> s = Files.newDirectoryStream(sourceDir, "*.exo")) {
            for (Path p : s) {
                if (Files.isRegularFile(p)) files.add(p);
            }
        }
        // Date-prefixed names sort by day; a name such as _latest.exo, which also matches *.exo,
        // sorts after the digit-led names because '_' ranks above the digits.
        files.sort(Comparator.naturalOrder());
        return files;
    }

    private static int decodeWindowDays() {
        return JcefShellMain.decodeWindowDays();
    }

    /** Drops day files dated before (anchor − {@link #decodeWindowDays} days); the anchor
     *  is the goto anchor or, when unset, now. Files without an 8-digit date prefix stay. */
    private List<Path> boundDecodeWindow(List<Path> files) {
        // Zero or one file is returned as is, even when that file is older than the cutoff.
        if (files.size() <= 1) return files;
        long anchor = JcefShellMain.gotoAnchorMs();
        // Zero or a negative anchor means no goto target, so the current time is used.
        if (anchor <= 0) anchor = System.currentTimeMillis();
        // With a three-day window and the anchor on day D, the cutoff is the UTC date of D minus
        // 72 hours; a file for D−4 is dropped, while D−3 stays because isBefore is strict.
        var cutoff = Instant.ofEpochMilli(anchor - decodeWindowDays() * 86_400_000L)
                .atZone(ZoneOffset.UTC).toLocalDate();
        java.util.ArrayList<Path> kept = new java.util.ArrayList<>(files.size());
        int dropped = 0;
        for (Path p : files) {
            String n = p.getFileName().toString();
            // Names without eight leading digits, such as _latest.exo, skip the date test and are
            // kept.
            if (n.length() >= 8 && n.matches("\\d{8}.*")) {
                try {
                    // An eight-digit prefix that is not a real date throws DateTimeParseException,
                    // and the file is kept.
                    if (LocalDate.parse(n.substring(0, 8),
                            DateTimeFormatter.BASIC_ISO_DATE).isBefore(cutoff)) { dropped++; continue; }
                } catch (DateTimeParseException ignored) {}  // unparseable: keep
            }
            kept.add(p);
        }
        if (dropped > 0) {
            System.out.println("[historical] decode window " + decodeWindowDays()
                    + "d (anchor " + cutoff + ") — skipped " + dropped
                    + " old dao file(s), decoding " + kept.size());
        }
        return kept;
    }

    /** Single-file decode accumulating into the shared minute map + tape; returns the
     *  number of candle trades. */
    static int decodeFile(Path p, Map<Long, LqdHistoryImport.Minute> acc,
                                   LqdHistoryImport.ReplayTape t) throws Exception {
        // Starts from a zero timestamp, price and volume; only the trade count of the result is
        // returned.
        return decodeFileAnchored(p, acc, t, 0L, 0.0, 0.0).count();
    }

    /** Trade count and the carried-forward ts/px/vol state at the end of a file. */
    record DecodeEnd(int count, long ts, double px, double vol) {}

    /**
     * Decodes one {@code .exo} (five gzipped columns: flags, ts, px, vol, oi) into
     * {@code acc}, starting the carried-forward state from {@code startTs/startPx/startVol}.
     * Flag bits 1/2/4/8 advance the ts/px/vol/oi columns; bit {@code 0x10} marks a
     * liquidation, which only adds a rekt marker. A positive vol is a buy.
     */
    static DecodeEnd decodeFileAnchored(Path p, Map<Long, LqdHistoryImport.Minute> acc,
                                        LqdHistoryImport.ReplayTape t, long startTs, double startPx,
                                        double startVol) throws Exception {
        // The file holds one serialized List whose elements are the gzipped byte arrays, in the
        // order flags, ts, px, vol, oi.
        List<?> columns;
        try (ObjectInputStream in = openColumns(p)) {
            columns = (List<?>) in.readObject();
        }
        // Any other element count is rejected before a cast or decompression takes place.
        if (columns.size() != 5) {
            throw new IOException(p + ": expected 5 columns, got " + columns.size());
        }
        byte[] flags = gunzip((byte[]) columns.get(0));
        // The timestamp column is read as big-endian longs; the price, volume and oi columns as
        // big-endian IEEE doubles.
        long[] tsCol = toLongs(gunzip((byte[]) columns.get(1)));
        double[] pxCol = toDoubles(gunzip((byte[]) columns.get(2)));
        double[] volCol = toDoubles(gunzip((byte[]) columns.get(3)));
        double[] oiCol = toDoubles(gunzip((byte[]) columns.get(4)));
        // Each column has its own cursor, advanced only when its flag bit is set, so a column
        // stores only changed values; flags 7 then 4 give two rows that share ts and px and take
        // successive vol values.
        int ti = 0, pi = 0, vi = 0, oi = 0, n = 0;
        long curTs = startTs;
        double curPx = startPx, curVol = startVol;
        double lastTradePx = 0.0;
        // rekt markers seen before their minute has a trade
        Map<Long, List<double[]>> pendingRekts = new HashMap<>();
        for (int k = 0; k < flags.length; k++) {
            // Masking makes the signed byte an unsigned flag value from 0 to 255.
            int flag = flags[k] & 0xff;
            if ((flag & 1) != 0) curTs = tsCol[ti++];
            if ((flag & 2) != 0) curPx = pxCol[pi++];
            if ((flag & 4) != 0) curVol = volCol[vi++];
            // The oi cursor must advance even though the value is dropped, or the final
            // column-count check would fail.
            if ((flag & 8) != 0) {
                double openInterest = oiCol[oi++]; // not used by the candles
            }
            // The sign of the volume carries the side; a zero volume counts as a buy here but is
            // dropped by the next check.
            boolean isBuy = curVol >= 0.0;
            double absSz = Math.abs(curVol);
            // Rows with no price yet, zero size or no timestamp are skipped after their cursors
            // have advanced, so the column alignment is kept.
            if (curPx <= 0.0 || absSz <= 0.0 || curTs <= 0) continue;
            // Floors to the minute start: 90,500 ms becomes 60,000.
            long minuteMs = curTs / 60_000L * 60_000L;
            // Liquidation rows leave OHLC, volumes, counts, the tape and n untouched; they only
            // add rekt markers.
            if ((flag & 0x10) != 0) {
                // The mark is the last non-liquidation trade price seen in this file, or the
                // liquidation's own price if no trade came first.
                double markPx = lastTradePx > 0.0 ? lastTradePx : curPx;
                LqdHistoryImport.Minute minute = acc.get(minuteMs);
                // A negative price stores a sell-side marker, so the same price on opposite sides
                // gives two separate markers.
                double signedPx = isBuy ? curPx : -curPx;
                if (minute != null) {
                    mergeRekt(minute.rektos, signedPx, absSz, markPx);
                } else {
                    // The minute has no trade in acc yet; its markers wait here and attach when
                    // its first trade arrives, while those whose minute never trades in this file
                    // stay out of acc.
                    mergeRekt(pendingRekts.computeIfAbsent(minuteMs, key -> new ArrayList<>()), signedPx,
                            absSz, markPx);
                }
            } else {
                lastTradePx = curPx;
                // A new minute has only openMs set; the other fields keep the defaults of
                // LqdHistoryImport.Minute.
                LqdHistoryImport.Minute minute = acc.computeIfAbsent(minuteMs, key -> {
                    LqdHistoryImport.Minute fresh = new LqdHistoryImport.Minute();
                    fresh.openMs = minuteMs;
                    return fresh;
                });
                // remove attaches the waiting markers exactly once, to the first trade row of that
                // minute.
                List<double[]> pending = pendingRekts.remove(minuteMs);
                if (pending != null) {
                    minute.rektos.addAll(pending);
                }
                // An open of 0.0 means the minute has no trade yet; this works because rows priced
                // at or below zero never get here.
                if (minute.o == 0.0) {
                    minute.o = curPx;
                    minute.h = curPx;
                    minute.l = curPx;
                }
                if (curPx > minute.h) minute.h = curPx;
                if (curPx < minute.l) minute.l = curPx;
                minute.c = curPx;
                // Sum of price times size, the numerator of the minute's volume-weighted price.
                minute.tvp += curPx * absSz;
                // Clusters are keyed by exact price; slot 0 holds sell size and slot 1 buy size.
                double[] cluster = minute.clusters.computeIfAbsent(curPx, px -> new double[2]);
                if (isBuy) {
                    minute.buyVol += absSz;
                    minute.buyCnt++;
                    cluster[1] += absSz;
                    minute.asBuckets[minute.bucket(absSz, TSIZE_LIMITS)] += absSz;
                } else {
                    minute.sellVol += absSz;
                    minute.sellCnt++;
                    cluster[0] += absSz;
                    // Sell size goes to bsBuckets and buy size to asBuckets, indexed by the size
                    // bucket for TSIZE_LIMITS.
                    minute.bsBuckets[minute.bucket(absSz, TSIZE_LIMITS)] += absSz;
                }
                // The tape is null when the caller needs only minutes, as mergeLiveDao does.
                if (t != null) {
                    t.add(curTs, curPx, absSz, isBuy);
                }
                n++;
            }
        }
        // Every column must be fully used; leftover values throw an IOException naming each cursor
        // against its length, while a clean end returns the carried state for anchoring the next
        // file.
        if (ti == tsCol.length && pi == pxCol.length && vi == volCol.length && oi == oiCol.length) {
            return new DecodeEnd(n, curTs, curPx, curVol);
        }
        throw new java.io.IOException(p + ": column mismatch after decode"
                + " (ts " + ti + "/" + tsCol.length + ", px " + pi + "/" + pxCol.length
                + ", vol " + vi + "/" + volCol.length + ", oi " + oi + "/" + oiCol.length + ")");
    }

    /** Synthetic or with at most two prints per side. */
    static boolean isSyntheticMinute(LqdHistoryImport.Minute minute) {
        // An empty minute with no prints also counts, so it is always open to replacement.
        return minute.synthetic || minute.buyCnt <= 2 && minute.sellCnt <= 2;
    }

    /** Synthetic, or with some but at most two prints per side. */
    static boolean hasSyntheticPrints(LqdHistoryImport.Minute minute) {
        // Unlike isSyntheticMinute, an unflagged empty minute is excluded: counts 2/0 give true
        // for both, 0/0 give false here, and 3/0 give false for both.
        return minute.synthetic
                || (minute.buyCnt > 0 || minute.sellCnt > 0) && minute.buyCnt <= 2 && minute.sellCnt <= 2;
    }

    /**
     * Folds the freshest live dao dir into {@code list}: replaces synthetic minutes and
     * minutes the dao has more prints/volume for, and inserts minutes the list lacks.
     * Reconciles from the first synthetic day or {@link #DAO_RECONCILE_DAYS} days back,
     * whichever is later, then appends the {@code _latest.exo} tail. Returns the number
     * of minutes taken or inserted.
     */
    static int mergeLiveDao(List<LqdHistoryImport.Minute> list) {
        // Picks the candidate directory with the newest file modification time; when no candidate
        // has a file there is nothing to merge.
        Path dir = bestLiveDaoDir();
        if (dir == null || list == null) return 0;
        LocalDate firstSynthetic = null;
        // The list is scanned in its given order, so for an openMs-sorted list this finds the
        // earliest minute with synthetic prints.
        for (LqdHistoryImport.Minute minute : list) {
            if (hasSyntheticPrints(minute)) {
                firstSynthetic = Instant.ofEpochMilli(minute.openMs).atZone(ZoneOffset.UTC).toLocalDate();
                break;
            }
        }
        // The later of the two days wins: if 14 days back is D−14, a first synthetic minute on D−3
        // starts at D−3, while one on D−20 or none keeps D−14.
        LocalDate from = LocalDate.now(ZoneOffset.UTC).minusDays(DAO_RECONCILE_DAYS);
        if (firstSynthetic != null && firstSynthetic.isAfter(from)) {
            from = firstSynthetic;
        }
        if (from == null) return 0;
        List<Path> all = new ArrayList<>();
        // The pattern leaves out _latest.exo, which is decoded separately after the day files.
        try (DirectoryStream<Path> s = Files.newDirectoryStream(dir, "2*.exo")) {
            for (Path p : s) {
                if (Files.isRegularFile(p)) all.add(p);
            }
        } catch (IOException e) {
            return 0;
        }
        if (all.isEmpty()) return 0;
        // Sorted oldest first, so the cap below keeps the oldest files from the start day onward.
        all.sort(Comparator.naturalOrder());
        DateTimeFormatter fmt = DateTimeFormatter.BASIC_ISO_DATE;
        List<Path> picked = new ArrayList<>();
        for (Path p : all) {
            String name = p.getFileName().toString();
            try {
                // A name too short for substring, or one with no parseable date, throws; the
                // exception is caught and the file is skipped.
                if (!LocalDate.parse(name.substring(0, 8), fmt).isBefore(from)) picked.add(p);
            } catch (Exception ignored) {}
            if (picked.size() >= MAX_LIVE_DAO_FILES) break;
        }
        if (picked.isEmpty()) return 0;

        // Built on first need and maps openMs to a list position; -1 marks a minute already queued
        // in extra, so every openMs appears at most once in extra.
        Map<Long, Integer> index = null; // openMs -> position in list, -1 = inserted
        int taken = 0, syntheticReplaced = 0, healed = 0, inserted = 0, decoded = 0;
        long lo = Long.MAX_VALUE, hi = Long.MIN_VALUE;
        List<LqdHistoryImport.Minute> extra = new ArrayList<>();
        DecodeEnd end = null;
        for (Path p : picked) {
            TreeMap<Long, LqdHistoryImport.Minute> day = new TreeMap<>();
            try {
                // Day files are decoded without a tape and from zero state; end keeps the carried
                // state of the last file that decoded without error.
                end = decodeFileAnchored(p, day, null, 0L, 0.0, 0.0);
            } catch (Exception e) {
                System.out.println("[live-dao] " + p.getFileName() + " unreadable (skipped): " + e);
                continue;
            }
            // An empty day neither counts as decoded nor triggers the index build.
            if (day.isEmpty()) continue;
            decoded += day.size();
            lo = Math.min(lo, day.firstKey());
            hi = Math.max(hi, day.lastKey());
            if (index == null) {
                index = new HashMap<>(list.size() * 2);
                for (int i = 0; i < list.size(); i++) index.put(list.get(i).openMs, i);
            }
            for (Map.Entry<Long, LqdHistoryImport.Minute> e : day.entrySet()) {
                Integer pos = index.get(e.getKey());
                // Already queued by an earlier file, so the queued copy is swapped only when the
                // new one is richer.
                if (pos != null && pos < 0) {
                    replaceQueued(extra, e.getValue());
                    continue;
                }
                if (pos != null) {
                    LqdHistoryImport.Minute existing = list.get(pos);
                    // A synthetic or thin existing minute is replaced whatever the dao minute
                    // holds.
                    if (isSyntheticMinute(existing)) {
                        syntheticReplaced++;
                        list.set(pos, e.getValue());
                        index.put(e.getKey(), pos);
                        taken++;
                        continue;
                    }
                    // A real minute is replaced only when the dao has more prints or clearly more
                    // volume.
                    if (daoRicher(existing, e.getValue())) {
                        healed++;
                        list.set(pos, e.getValue());
                        taken++;
                    }
                    continue;
                }
                // Not in the list: the minute is queued and added after every file is read, so
                // positions in index stay valid.
                index.put(e.getKey(), -1);
                extra.add(e.getValue());
                inserted++;
            }
        }
        Path latest = dir.resolve("_latest.exo");
        if (Files.isRegularFile(latest)) {
            TreeMap<Long, LqdHistoryImport.Minute> tail = new TreeMap<>();
            try {
                // continue from the last day file's carried state
                decodeFileAnchored(latest, tail, null, end == null ? 0L : end.ts(), end == null ? 0.0 : end.px(),
                        end == null ? 0.0 : end.vol());
                int newer = 0;
                // Built here only when no day file produced a minute.
                if (index == null && !tail.isEmpty()) {
                    index = new HashMap<>(list.size() * 2);
                    for (int i = 0; i < list.size(); i++) index.put(list.get(i).openMs, i);
                }
                for (Map.Entry<Long, LqdHistoryImport.Minute> e : tail.entrySet()) {
                    Integer pos = index == null ? null : index.get(e.getKey());
                    // A minute the list lacks is queued, counted both as newer and as inserted,
                    // and widens the logged range.
                    if (pos == null) {
                        if (index != null) index.put(e.getKey(), -1);
                        extra.add(e.getValue());
                        newer++;
                        inserted++;
                        hi = Math.max(hi, e.getKey());
                        lo = Math.min(lo, e.getKey());
                        continue;
                    }
                    if (pos < 0) {
                        replaceQueued(extra, e.getValue());
                        continue;
                    }
                    LqdHistoryImport.Minute existing = list.get(pos);
                    // Same rule as for day files: replace a synthetic minute, or a real one only
                    // when the dao is richer.
                    if (!isSyntheticMinute(existing) && !daoRicher(existing, e.getValue())) continue;
                    list.set(pos, e.getValue());
                    taken++;
                    if (isSyntheticMinute(existing)) {
                        syntheticReplaced++;
                        continue;
                    }
                    healed++;
                }
                if (newer > 0) {
                    System.out.println("[live-dao] _latest.exo tail: +" + newer + " newer minutes");
                }
                decoded += tail.size();
            } catch (Exception e) {
                System.out.println("[live-dao] _latest.exo unreadable (skipped): " + e);
            }
        }
        if (!extra.isEmpty()) {
            // Appending then sorting by openMs keeps the list in time order; the list is changed
            // in place.
            list.addAll(extra);
            list.sort(Comparator.comparingLong(minute -> minute.openMs));
        }
        // Nothing taken and nothing decoded; when day files decoded but changed nothing, the
        // summary log below still runs.
        if (taken + inserted == 0 && decoded == 0) {
            System.out.println("[live-dao] " + dir + ": decoded 0 usable minutes from " + picked.size()
                    + " file(s) (reconcile from " + from + ")");
            return 0;
        }
        System.out.println("[live-dao] " + dir + ": " + taken + " minutes taken from real dao (" + syntheticReplaced
                + " synthetic replaced, " + healed + " WS-flap partials healed), " + inserted + " inserted (decoded "
                + decoded + " minutes" + (lo != Long.MAX_VALUE
                ? " " + DAY_FMT.format(Instant.ofEpochMilli(lo)) + " .. " + DAY_FMT.format(Instant.ofEpochMilli(hi))
                : "") + " UTC, " + picked.size() + " file(s) from " + from + ")");
        // Counts replacements and insertions; swaps inside extra and decoded-only minutes are not
        // counted.
        return taken + inserted;
    }

    /** Puts {@code dao} in place of the minute with its openMs queued in {@code extra} when it is richer. */
    private static void replaceQueued(List<LqdHistoryImport.Minute> extra, LqdHistoryImport.Minute dao) {
        // Searches from the end and stops at the first openMs match; since index lets each openMs
        // be queued once, at most one entry can match.
        for (int i = extra.size() - 1; i >= 0; i--) {
            if (extra.get(i).openMs != dao.openMs) continue;
            // When the dao copy is not richer, the queued minute stays.
            if (daoRicher(extra.get(i), dao)) extra.set(i, dao);
            return;
        }
    }

    /** True if the dao minute has more prints, or more than 0.5 more volume. */
    static boolean daoRicher(LqdHistoryImport.Minute have, LqdHistoryImport.Minute dao) {
        // Print count wins first: with 10 prints in both, 3.0 against 3.4 volume gives false
        // because 3.4 ≤ 3.5, while 3.6 gives true; 11 dao prints give true at any volume.
        int haveCnt = have.buyCnt + have.sellCnt;
        if (dao.buyCnt + dao.sellCnt > haveCnt) return true;
        double haveVol = have.buyVol + have.sellVol;
        return dao.buyVol + dao.sellVol > haveVol + 0.5;
    }

    /** The dao candidate dir with the most recently modified day file or {@code _latest.exo};
     *  {@code -Dexo.dev.dao=false} restricts the search to {@link #daoDirFor}. */
    private static Path bestLiveDaoDir() {
        // Case is ignored and whitespace trimmed; an unset property becomes "" and leaves all
        // candidates in play.
        boolean devDaoOff = "false".equalsIgnoreCase(System.getProperty("exo.dev.dao", "").trim());
        String sym = JcefShellMain.activePairSymbol();
        List<Path> candidates = devDaoOff ? List.of(daoDirFor(sym)) : daoCandidates(sym);
        Path best = null;
        long bestMs = -1L;
        for (Path dir : candidates) {
            long newest = -1L;
            // A directory that cannot be listed is skipped whole, and its _latest.exo is not
            // checked either.
            try (DirectoryStream<Path> s = Files.newDirectoryStream(dir, "2*.exo")) {
                for (Path p : s) {
                    if (Files.isRegularFile(p)) {
                        newest = Math.max(newest, Files.getLastModifiedTime(p).toMillis());
                    }
                }
            } catch (IOException e) {
                continue;
            }
            try {
                Path latest = dir.resolve("_latest.exo");
                if (Files.isRegularFile(latest)) {
                    newest = Math.max(newest, Files.getLastModifiedTime(latest).toMillis());
                }
            } catch (IOException ignored) {}
            // A directory with no files keeps -1 and is never chosen; on equal times the earlier
            // candidate stays because the test is strict.
            if (newest > 0L && newest > bestMs) {
                bestMs = newest;
                best = dir;
            }
        }
        return best;
    }

    /**
     * Package-level access to the same choice that mergeLiveDao makes.
     */
    static Path liveDaoDir() {
        return bestLiveDaoDir();
    }

    void pushCandles(List<LqdHistoryImport.Minute> list) {
        // The full list goes out twice, first under opcode 978 and then under opcode 1, before the
        // text frame that ends the load.
        sendChunked(978.0, list, "opcode-978 replay");
        sendChunked(1.0, list, "opcode-1 initial");
        // frameFn may be null, in which case only the binary frames are sent.
        if (frameFn != null) {
            frameFn.accept("loadMainData");
        }
    }

    /** Sends {@code list} as {@link #CHUNK}-minute messages, each led by {@code opcode}. */
    private void sendChunked(double opcode, List<LqdHistoryImport.Minute> list, String label) {
        int size = list.size();
        // Each chunk builds its own sink and goes out as one message, so the list is never encoded
        // as a single buffer.
        for (int start = 0; start < size; start += CHUNK) {
            DoubleSink sink = new DoubleSink();
            sink.add(opcode);
            // Both branches equal start + 1, so record i always gets sequence i + 1; the second
            // chunk begins at 5001.
            long seq = start == 0 ? 1L : start + 1L;
            int end = Math.min(start + CHUNK, size);
            for (int i = start; i < end; i++) {
                // The previous minute's openMs is passed even across chunk borders; only index 0
                // gets 0.
                long prevOpenMs = i > 0 ? list.get(i - 1).openMs : 0L;
                LqdHistoryImport.appendMinuteRecord(sink, seq + (i - start), list.get(i), prevOpenMs);
            }
            directSend.accept(sink.toBytes());
        }
        // Ceiling division: 12,345 minutes give (12,345 + 4,999) / 5000 = 3 messages.
        System.out.println("[historical] " + label + " sent: " + size + " candles (" + (size + CHUNK - 1) / CHUNK
                + " messages)");
    }

    /** Newest mtime XOR (file count &lt;&lt; 40). */
    private static long fingerprint(List<Path> files) throws IOException {
        // Only the newest modification time is used, so editing an older file leaves the
        // fingerprint unchanged.
        long newest = 0L;
        for (Path p : files) {
            newest = Math.max(newest, Files.getLastModifiedTime(p).toMillis());
        }
        // The shift binds tighter than XOR, so this is newest ^ (count << 40); with the mtime
        // unchanged, going from 3 to 4 files still changes the result.
        return newest ^ (long) files.size() << 40;
    }

    /** The cached fingerprint, or -1 when the header is foreign or unreadable. */
    private static long cacheFingerprint(File file) {
        // Only the 16-byte header is read: magic, version and fingerprint.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file), 4096))) {
            // The checks short-circuit; a foreign magic never reads the version, and a file too
            // short for the header throws, which returns -1.
            if (in.readInt() != CACHE_MAGIC || in.readInt() != CACHE_VERSION) {
                return -1L;
            }
            return in.readLong();
        } catch (Exception e) {
            return -1L;
        }
    }

    /** Writes to a temp file, then moves it over the cache. */
    private void writeCache(List<Path> files, long fp, List<LqdHistoryImport.Minute> m,
                            LqdHistoryImport.ReplayTape t) throws IOException {
        // The return of mkdirs is ignored; if the directory cannot be made, opening the temp file
        // throws.
        cacheFile.getParentFile().mkdirs();
        // The temp file sits next to the cache, so a partly written cache never carries the real
        // name.
        File tmp = new File(cacheFile.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp))) {
            out.writeInt(CACHE_MAGIC);
            out.writeInt(CACHE_VERSION);
            out.writeLong(fp);
            writeMinutes(out, m);
            writeTape(out, t);
        }
        // renameTo can return false when the target exists; deleting the old cache first lets
        // Files.move, which lacks REPLACE_EXISTING here, succeed.
        if (!tmp.renameTo(cacheFile)) {
            cacheFile.delete();
            Files.move(tmp.toPath(), cacheFile.toPath());
        }
    }

    /**
     * Each minute is a fixed 185 bytes (long openMs, four OHLC doubles, two volumes, two int
     * counts, boolean, tvp, 14 bucket doubles), then a counted list of cluster triples and a
     * counted list of rekt triples.
     */
    static void writeMinutes(DataOutputStream out, List<LqdHistoryImport.Minute> list) throws IOException {
        out.writeInt(list.size());
        for (LqdHistoryImport.Minute minute : list) {
            out.writeLong(minute.openMs);
            out.writeDouble(minute.o);
            out.writeDouble(minute.h);
            out.writeDouble(minute.l);
            out.writeDouble(minute.c);
            out.writeDouble(minute.buyVol);
            out.writeDouble(minute.sellVol);
            out.writeInt(minute.buyCnt);
            out.writeInt(minute.sellCnt);
            out.writeBoolean(minute.synthetic);
            out.writeDouble(minute.tvp);
            // Seven bucket slots are written per side, one more than the number of TSIZE_LIMITS
            // entries.
            for (int i = 0; i < 7; i++) {
                out.writeDouble(minute.bsBuckets[i]);
            }
            for (int i = 0; i < 7; i++) {
                out.writeDouble(minute.asBuckets[i]);
            }
            out.writeInt(minute.clusters.size());
            for (Map.Entry<Double, double[]> e : minute.clusters.entrySet()) {
                out.writeDouble(e.getKey());
                out.writeDouble(e.getValue()[0]);
                out.writeDouble(e.getValue()[1]);
            }
            out.writeInt(minute.rektos.size());
            for (double[] rekt : minute.rektos) {
                out.writeDouble(rekt[0]);
                out.writeDouble(rekt[1]);
                out.writeDouble(rekt[2]);
            }
        }
    }

    /**
     * Must read fields in exactly the order writeMinutes writes them; a single misplaced field
     * shifts every later minute and the tape.
     */
    private static List<LqdHistoryImport.Minute> readMinutes(DataInputStream in) throws IOException {
        int count = in.readInt();
        List<LqdHistoryImport.Minute> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            LqdHistoryImport.Minute minute = new LqdHistoryImport.Minute();
            minute.openMs = in.readLong();
            minute.o = in.readDouble();
            minute.h = in.readDouble();
            minute.l = in.readDouble();
            minute.c = in.readDouble();
            minute.buyVol = in.readDouble();
            minute.sellVol = in.readDouble();
            minute.buyCnt = in.readInt();
            minute.sellCnt = in.readInt();
            minute.synthetic = in.readBoolean();
            minute.tvp = in.readDouble();
            for (int k = 0; k < 7; k++) {
                minute.bsBuckets[k] = in.readDouble();
            }
            for (int k = 0; k < 7; k++) {
                minute.asBuckets[k] = in.readDouble();
            }
            int clusterCount = in.readInt();
            for (int k = 0; k < clusterCount; k++) {
                double px = in.readDouble();
                // Java evaluates arguments left to right, so slot 0 gets the sell size and slot 1
                // the buy size, as written.
                minute.clusters.put(px, new double[]{in.readDouble(), in.readDouble()});
            }
            int rektCount = in.readInt();
            for (int k = 0; k < rektCount; k++) {
                minute.rektos.add(new double[]{in.readDouble(), in.readDouble(), in.readDouble()});
            }
            list.add(minute);
        }
        return list;
    }

    /**
     * Columnar layout of 25 bytes per trade: all n timestamps, then prices, sizes and sides; only
     * the first n slots of each array are written.
     */
    static void writeTape(DataOutputStream out, LqdHistoryImport.ReplayTape t) throws IOException {
        out.writeInt(t.n);
        for (int i = 0; i < t.n; i++) {
            out.writeLong(t.ts[i]);
        }
        for (int i = 0; i < t.n; i++) {
            out.writeDouble(t.px[i]);
        }
        for (int i = 0; i < t.n; i++) {
            out.writeDouble(t.sz[i]);
        }
        for (int i = 0; i < t.n; i++) {
            out.writeBoolean(t.buy[i]);
        }
    }

    /** Reads the tape, keeping only the newest trades when the full tape would exceed
     *  512 MB (25 bytes per trade). */
    private static LqdHistoryImport.ReplayTape readTape(DataInputStream in) throws IOException {
        LqdHistoryImport.ReplayTape t = new LqdHistoryImport.ReplayTape();
        int total = in.readInt();
        int kept = total;
        // Multiplied as a long to avoid int overflow; the limit is 512 MiB, and 21,474,836 is that
        // limit divided by 25, rounded down.
        if (total * 25L > 536870912L) {
            // For example, 30,000,000 trades need 750,000,000 bytes, so 21,474,836 are kept and
            // the first 8,525,164 are skipped.
            kept = 21474836;
        }
        int skipped = total - kept;
        // Arrays hold at least one slot, even for an empty tape.
        t.ts = new long[Math.max(kept, 1)];
        t.px = new double[t.ts.length];
        t.sz = new double[t.ts.length];
        t.buy = new boolean[t.ts.length];
        if (skipped > 0) {
            System.out.println("[tape] cache read bounded \u2014 skipping the oldest " + skipped + " of " + total
                    + " trades (kept " + kept + ")");
        }
        // Because the layout is columnar, the skip is repeated before each column: 8 bytes per
        // skipped trade for ts, px and sz, and 1 byte for the side.
        skipFully(in, skipped * 8L);
        for (int i = 0; i < kept; i++) {
            t.ts[i] = in.readLong();
        }
        skipFully(in, skipped * 8L);
        for (int i = 0; i < kept; i++) {
            t.px[i] = in.readDouble();
        }
        skipFully(in, skipped * 8L);
        for (int i = 0; i < kept; i++) {
            t.sz[i] = in.readDouble();
        }
        skipFully(in, skipped);
        for (int i = 0; i < kept; i++) {
            t.buy[i] = in.readBoolean();
        }
        // n marks how many entries are valid; with zero trades it is 0 even though each array has
        // one slot.
        t.n = kept;
        return t;
    }

    /** Skips {@code bytes}, falling back to single-byte reads; stops at end of stream. */
    private static void skipFully(DataInputStream in, long bytes) throws IOException {
        long left = bytes;
        while (left > 0L) {
            // skip may return 0 before the end of stream, so a single-byte read tells a stall
            // apart from the end.
            long skipped = in.skip(left);
            if (skipped <= 0L) {
                // At the end of stream it returns quietly, leaving the next readLong or readDouble
                // to throw EOFException.
                if (in.read() < 0) return;
                left -= 1L;
                continue;
            }
            left -= skipped;
        }
    }

    /** Adds {@code vol} to the marker with the same signed price, else appends
     *  {@code {signedPx, vol, markPx}}. */
    private static void mergeRekt(List<double[]> rektos, double signedPx, double vol, double markPx) {
        // Matching uses exact double equality on the signed price; the newest markers are checked
        // first, and the mark price is overwritten with the latest one.
        for (int i = rektos.size() - 1; i >= 0; i--) {
            double[] rekt = rektos.get(i);
            if (rekt[0] == signedPx) {
                rekt[1] += vol;
                rekt[2] = markPx;
                return;
            }
        }
        // For example, {100, 1, 99} merged with (100, 2, 101) becomes {100, 3, 101}, while (−100,
        // 2, 101) adds a new marker.
        rektos.add(new double[]{signedPx, vol, markPx});
    }

    /** Days (yyyyMMdd) whose rekt markers were already attached. */
    private static File rektDaysFile() {
        // One yyyyMMdd per line, kept separately for each exchange folder and pair symbol.
        return JcefShellMain.DATA_DIR.resolve("hist-cache")
                .resolve(daoExchangeDir() + "-" + JcefShellMain.activePairSymbol() + "-rekt.days").toFile();
    }

    /**
     * The fixed root is used only when it holds a day file; otherwise daoDirFor is used if it is a
     * directory, else null. The choice rests on presence, not modification time.
     */
    private static Path markerDaoDir() {
        Path primary = Paths.get("C:\\Exocharts\\dao\\raw", daoExchangeDir(), JcefShellMain.activePairSymbol());
        try (DirectoryStream<Path> s = Files.newDirectoryStream(primary, "2*.exo")) {
            for (Path p : s) {
                if (Files.isRegularFile(p)) return primary;
            }
        } catch (IOException ignored) {}
        Path fallback = daoDirFor(JcefShellMain.activePairSymbol());
        return Files.isDirectory(fallback) ? fallback : null;
    }

    /**
     * Attaches dao liquidation markers to minutes that have none, decoding at most
     * {@link #MAX_LIVE_DAO_FILES} of the newest matching day files. Completed days
     * (all but the newest decoded one) are recorded in {@link #rektDaysFile} and not
     * decoded again.
     */
    static int mergeDaoRektos(List<LqdHistoryImport.Minute> list) {
        Path dir = markerDaoDir();
        if (dir == null || list == null || list.isEmpty()) return 0;
        Map<LocalDate, List<LqdHistoryImport.Minute>> byDay = new TreeMap<>();
        for (LqdHistoryImport.Minute minute : list) {
            // Only minutes with no markers take part; null entries and minutes with openMs ≤ 0 are
            // ignored.
            if (minute != null && minute.openMs > 0L && minute.rektos.isEmpty()) {
                byDay.computeIfAbsent(Instant.ofEpochMilli(minute.openMs).atZone(ZoneOffset.UTC).toLocalDate(),
                        day -> new ArrayList<>()).add(minute);
            }
        }
        if (byDay.isEmpty()) return 0;
        Set<String> doneDays = new HashSet<>();
        try {
            // A missing or unreadable record file leaves the set empty, so every matching day is
            // decoded; lines that are not eight characters long after trimming are dropped.
            for (String line : Files.readAllLines(rektDaysFile().toPath())) {
                String day = line.trim();
                if (day.length() == 8) doneDays.add(day);
            }
        } catch (IOException ignored) {}
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> s = Files.newDirectoryStream(dir, "2*.exo")) {
            for (Path p : s) {
                String name = p.getFileName().toString();
                // Twelve characters is the shortest name of an eight-digit date plus ".exo"; a
                // file qualifies only for a marker-less day that is not yet recorded.
                if (name.length() >= 12 && Files.isRegularFile(p)) {
                    String dayKey = name.substring(0, 8);
                    LocalDate date;
                    try {
                        date = LocalDate.parse(dayKey, DateTimeFormatter.BASIC_ISO_DATE);
                    } catch (Exception e) {
                        continue;
                    }
                    if (byDay.containsKey(date) && !doneDays.contains(dayKey)) {
                        files.add(p);
                    }
                }
            }
        } catch (IOException e) {
            return 0;
        }
        if (files.isEmpty()) return 0;
        files.sort(Comparator.naturalOrder());
        // Beyond the cap, only the newest files by name are kept.
        if (files.size() > MAX_LIVE_DAO_FILES) {
            files = new ArrayList<>(files.subList(files.size() - MAX_LIVE_DAO_FILES, files.size()));
        }
        // Holds only the minutes that had no markers, so minutes that had markers before this call
        // get none added.
        Map<Long, LqdHistoryImport.Minute> byMs = new HashMap<>();
        for (List<LqdHistoryImport.Minute> dayMinutes : byDay.values()) {
            for (LqdHistoryImport.Minute minute : dayMinutes) {
                byMs.put(minute.openMs, minute);
            }
        }
        int attached = 0;
        List<String> finished = new ArrayList<>();
        // The newest decoded day is left out of the record, so a later call decodes it again.
        String newestDay = files.get(files.size() - 1).getFileName().toString().substring(0, 8);
        for (Path p : files) {
            String day = p.getFileName().toString().substring(0, 8);
            try {
                attached += decodeRektsOnly(p, byMs);
                // A day is recorded only after its file decodes without an exception; files that
                // fail are retried on the next call.
                if (!day.equals(newestDay)) finished.add(day);
            } catch (Exception e) {
                System.err.println("[rekt-dao] " + p.getFileName() + " decode failed (markers skipped): " + e);
            }
        }
        if (!finished.isEmpty()) {
            try {
                // CREATE with APPEND adds to or starts the file; if the directory is missing the
                // write fails and is ignored, and those days are decoded again next time.
                Files.write(rektDaysFile().toPath(), finished, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException ignored) {}
            System.out.println("[rekt-dao] liquidation markers attached: " + attached + " (" + finished.size()
                    + " dao day(s), " + byDay.size() + " marker-less day(s) in cache)");
        }
        return attached;
    }

    /** Decodes only the liquidation rows of one file into the matching minutes of
     *  {@code byMs}; returns the number of markers attached. */
    private static int decodeRektsOnly(Path p, Map<Long, LqdHistoryImport.Minute> byMs) throws Exception {
        // Reads the same five-column format, but the oi column is never decompressed; its cursor
        // is only counted.
        List<?> columns;
        try (ObjectInputStream in = openColumns(p)) {
            columns = (List<?>) in.readObject();
        }
        if (columns.size() != 5) {
            throw new IOException(p + ": expected 5 columns, got " + columns.size());
        }
        byte[] flags = gunzip((byte[]) columns.get(0));
        long[] tsCol = toLongs(gunzip((byte[]) columns.get(1)));
        double[] pxCol = toDoubles(gunzip((byte[]) columns.get(2)));
        double[] volCol = toDoubles(gunzip((byte[]) columns.get(3)));
        int ti = 0, pi = 0, vi = 0, oi = 0, attached = 0;
        long curTs = 0L;
        double curPx = 0.0, curVol = 0.0, lastTradePx = 0.0;
        // The flag walk matches decodeFileAnchored's, but it always starts from zero state, with
        // no carried values from a previous file.
        for (int k = 0; k < flags.length; k++) {
            int flag = flags[k] & 0xff;
            if ((flag & 1) != 0) curTs = tsCol[ti++];
            if ((flag & 2) != 0) curPx = pxCol[pi++];
            if ((flag & 4) != 0) curVol = volCol[vi++];
            if ((flag & 8) != 0) oi++;
            if ((flag & 0x10) == 0) {
                // Tracks the last trade price with a non-zero volume, used as the mark for the
                // liquidations after it.
                if (curPx > 0.0 && curVol != 0.0) lastTradePx = curPx;
            } else {
                boolean isBuy = curVol >= 0.0;
                double absSz = Math.abs(curVol);
                if (!(curPx <= 0.0) && !(absSz <= 0.0) && curTs > 0L) {
                    // Liquidations whose minute is not in byMs, including minutes that already had
                    // markers, are skipped and not counted.
                    LqdHistoryImport.Minute minute = byMs.get(curTs / 60_000L * 60_000L);
                    if (minute != null) {
                        double markPx = lastTradePx > 0.0 ? lastTradePx : curPx;
                        mergeRekt(minute.rektos, isBuy ? curPx : -curPx, absSz, markPx);
                        attached++;
                    }
                }
            }
        }
        if (ti <= tsCol.length && pi <= pxCol.length && vi <= volCol.length) {
            return attached;
        }
        throw new IOException(p + ": column mismatch (ts " + ti + "/" + tsCol.length + ", px " + pi + "/"
                + pxCol.length + ", vol " + vi + "/" + volCol.length + ")");
    }

    private static byte[] gunzip(byte[] gz) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gz), 65536)) {
            // Starts with four times the compressed size as the buffer estimate and grows it as
            // the stream is read to its end.
            ByteArrayOutputStream out = new ByteArrayOutputStream(gz.length * 4);
            byte[] buf = new byte[65536];
            int read;
            while ((read = in.read(buf)) != -1) {
                out.write(buf, 0, read);
            }
            return out.toByteArray();
        }
    }

    /** Big-endian 8-byte words. */
    private static long[] toLongs(byte[] bytes) {
        // A trailing group of fewer than eight bytes is dropped.
        long[] out = new long[bytes.length / 8];
        for (int i = 0; i < out.length; i++) {
            // Big-endian: the first byte is the most significant, and masking stops sign
            // extension, so bytes 00 00 00 00 00 00 01 00 give 256.
            out[i] = (long) (bytes[i * 8] & 0xff) << 56 | (long) (bytes[i * 8 + 1] & 0xff) << 48
                    | (long) (bytes[i * 8 + 2] & 0xff) << 40 | (long) (bytes[i * 8 + 3] & 0xff) << 32
                    | (long) (bytes[i * 8 + 4] & 0xff) << 24 | (long) (bytes[i * 8 + 5] & 0xff) << 16
                    | (long) (bytes[i * 8 + 6] & 0xff) << 8 | bytes[i * 8 + 7] & 0xff;
        }
        return out;
    }

    private static double[] toDoubles(byte[] bytes) {
        // Each 64-bit word is reinterpreted as an IEEE 754 double bit pattern, not converted by
        // value.
        long[] bits = toLongs(bytes);
        double[] out = new double[bits.length];
        for (int i = 0; i < bits.length; i++) {
            out[i] = Double.longBitsToDouble(bits[i]);
        }
        return out;
    }
}
