/*
 * Keeps a live order book and a second, cumulative "CPR" book for one symbol, and streams both to
 * a front end as numeric frames. A subclass parses each complete WebSocket text message and
 * updates the book through clearBook and putLevel. putLevel also records each positive quantity in
 * the CPR maps and in dirty maps that feed delta frames. After start, a daemon pump thread sends
 * an optional ping every 100 ms, pushes a full DOM frame, and pushes a gated CPR frame that is
 * either full or a delta. The pump also saves the CPR book to JSON now and then; the constructor
 * reloads it, and stop saves it one last time. Query methods such as snapshot, walkBook, depthNear
 * and querySize read the live book under bookLock.
 */
package org.ng.exocharts.desktop.jcef;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Base class for an exchange depth WebSocket feed. Keeps the live order book plus a
 * persisted CPR book, and pushes throttled DOM and CPR frames to the front end.
 * Subclasses supply the endpoint, the subscribe message and the message parser.
 */
public abstract class DepthFeed implements WebSocket.Listener {
  /**
   * Minimum gap between DOM frames, and also the pump period, because start schedules at the
   * smaller of the two push intervals.
   */
  public static final long DOM_PUSH_MS = 100;

  /**
   * Checked only on 100 ms pump ticks, so a steady stream of CPR frames goes out about every 200
   * ms: a frame sent at t=0 fails the check at t=100 (100 < 160) and passes at t=200.
   */
  public static final long CPR_PUSH_MS = 160;
  protected final String exchange;

  protected final String symbol;

  /**
   * Zero from the three-argument constructor; depthNear and walkBook then fall back to 0.01.
   */
  protected final double tickSize;

  /**
   * One client serves every reconnect; each connect attempt also carries its own 10 s timeout.
   */
  private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

  /**
   * Receives every DOM and CPR frame, always on the depth-pump thread.
   */
  private final Consumer<byte[]> directSend;

  /**
   * Null while disconnected: set once onOpen's subscribe is sent and cleared in onClose and
   * onError. Readers copy it to a local before use.
   */
  private volatile WebSocket ws;
  /**
   * Set only by stop and never cleared, so after stop neither start nor scheduleReconnect does
   * anything.
   */
  private volatile boolean closed;
  /**
   * Created once by the first start; start and stop are synchronized, so they never race on it.
   */
  private ScheduledExecutorService pump;

  /**
   * Only onText touches it; it joins message fragments until the last one arrives.
   */
  private final StringBuilder textBuffer = new StringBuilder();

  /**
   * Ascending by price, so the best bid is lastKey.
   */
  private final TreeMap<Double, Double> bids = new TreeMap<>();

  private final TreeMap<Double, Double> asks = new TreeMap<>();

  /**
   * Guards all six book maps and lastBookUpdateMs.
   */
  private final Object bookLock = new Object();

  /**
   * Reverse order, so firstKey is the highest bid. It keeps the last positive quantity seen at
   * each price: a zero quantity in putLevel never removes a level here, and only
   * sweepCrossedCprLevels does.
   */
  private final TreeMap<Double, Double> cprBids = new TreeMap<>(Collections.reverseOrder());

  private final TreeMap<Double, Double> cprAsks = new TreeMap<>();

  /**
   * CPR changes since the last CPR frame, with 0.0 marking a swept level. pushCpr clears it and
   * the delta frame carries it.
   */
  private final TreeMap<Double, Double> cprDirtyBids = new TreeMap<>(Collections.reverseOrder());

  private final TreeMap<Double, Double> cprDirtyAsks = new TreeMap<>();

  /**
   * Starts true, so the first gated CPR frame is a full one.
   */
  private volatile boolean cprFullResyncRequested = true;

  /**
   * The next pump tick with the gate open sends the whole CPR book instead of a delta.
   */
  public final void requestCprFullResync() { cprFullResyncRequested = true; }

  /**
   * Stays "INIT" until the first onOpen sets "LIVE"; nothing shown here sets it back.
   */
  public volatile String state = "INIT";

  /**
   * Stamped by clearBook and putLevel; paperBookSnapshot treats the book as stale after 10 s.
   */
  private long lastBookUpdateMs;

  protected DepthFeed(String exchange, String symbol, Consumer<byte[]> directSend) {
    this(exchange, symbol, directSend, 0.0);
  }

  /**
   * Loads the saved CPR book before start, so the first full CPR frame already carries the warm
   * levels.
   */
  protected DepthFeed(String exchange, String symbol, Consumer<byte[]> directSend, double tickSize) {
    this.exchange = exchange;
    this.symbol = symbol;
    this.directSend = directSend;
    this.tickSize = tickSize;
    restoreCprBook();
  }

  /**
   * Called again on every connect attempt, for the log, the URI and the failure note.
   */
  protected abstract String endpoint();

  protected abstract String subscribeMessage();

  /**
   * Polled on every pump tick; any non-null value is sent every 100 ms while connected.
   */
  protected String pingMessage() {
    return null;
  }

  /**
   * Does nothing when disconnected or when the message is null, and ignores send failures.
   */
  protected final void sendSubscribe() {
    WebSocket s = ws;
    String msg = subscribeMessage();
    if (s != null && msg != null) {
      try {
        s.sendText(msg, true);
      } catch (RuntimeException ignored) {

      }
    }
  }

  /**
   * Receives each complete text message. onText ignores the return value and logs and drops a
   * RuntimeException.
   */
  protected abstract boolean applyDepthMessage(String json);

  /**
   * Once the two dirty maps hold this many entries between them, pushDue asks for a full CPR frame
   * instead of a huge delta.
   */
  private static final int CPR_DIRTY_FULL_FOLD = 15000;

  /**
   * Clears only the live book; the CPR maps and dirty maps keep their levels.
   */
  protected final void clearBook() {
    synchronized (bookLock) {
      lastBookUpdateMs = System.currentTimeMillis();
      bids.clear();
      asks.clear();
    }
  }

  /**
   * A zero quantity removes the level from the live book, while the CPR book keeps its last
   * positive quantity there. Every update then re-checks the CPR book against the new top of book.
   */
  protected final void putLevel(boolean isBid, double price, double qty) {
    synchronized (bookLock) {
      lastBookUpdateMs = System.currentTimeMillis();
      if (qty == 0.0) {
        (isBid ? bids : asks).remove(price);
      } else {
        (isBid ? bids : asks).put(price, qty);
      }
      if (qty > 0.0) {
        (isBid ? cprBids : cprAsks).put(price, qty);
        (isBid ? cprDirtyBids : cprDirtyAsks).put(price, qty);
      }
      sweepCrossedCprLevels();
    }
  }

  /** Drops CPR levels that sit on the wrong side of a valid (uncrossed) live top of book. */
  private void sweepCrossedCprLevels() {
    double bestBid = bids.isEmpty() ? 0.0 : bids.lastKey();
    double bestAsk = asks.isEmpty() ? 0.0 : asks.firstKey();
    // Skips the sweep when a side is empty or the live book is locked or crossed, so a bad top of
    // book cannot wipe CPR levels.
    if (bestBid <= 0.0 || bestAsk <= 0.0 || bestBid >= bestAsk) return;
    while (!cprBids.isEmpty() && cprBids.firstKey() >= bestAsk) {
      double p = cprBids.firstKey();
      cprBids.remove(p);
      cprDirtyBids.put(p, 0.0);
    }
    while (!cprAsks.isEmpty() && cprAsks.firstKey() <= bestBid) {
      double p = cprAsks.firstKey();
      cprAsks.remove(p);
      cprDirtyAsks.put(p, 0.0);
    }
  }

  /**
   * False suppresses only DOM frames. lastDomPush still advances, and CPR frames depend only on
   * cprGate.
   */
  public volatile boolean pushToFrontend = true;

  /**
   * Null or false means no CPR frames. Dirty entries pile up until CPR_DIRTY_FULL_FOLD turns the
   * next push into a full frame.
   */
  public volatile BooleanSupplier cprGate;

  /**
   * Stamped only when a message is complete, not on each fragment.
   */
  public volatile long lastDataMs;

  private volatile BookSnapshot paperBookCache;

  private long paperBookBuiltMs;

  /**
   * Returns up to maxLevels per side, best first, or null when a side is empty or the book is
   * older than 10 s. For 150 ms it hands back the cached snapshot without taking the lock, even if
   * maxLevels differs from the call that built it.
   */
  public final BookSnapshot paperBookSnapshot(int maxLevels) {
    long now = System.currentTimeMillis();
    BookSnapshot cached = paperBookCache;
    if (cached != null && (now - paperBookBuiltMs) < 150) {
      return now - lastBookUpdateMs <= 10_000 ? cached : null;
    }
    synchronized (bookLock) {
      if (bids.isEmpty() || asks.isEmpty() || now - lastBookUpdateMs > 10_000) {
        paperBookCache = null;
        return null;
      }
      List<BookSnapshot.Level> bl = new ArrayList<>(maxLevels);
      int n = 0;
      for (Map.Entry<Double, Double> e : bids.descendingMap().entrySet()) {
        if (n++ >= maxLevels) break;
        bl.add(new BookSnapshot.Level(e.getKey(), e.getValue()));
      }
      List<BookSnapshot.Level> al = new ArrayList<>(maxLevels);
      n = 0;
      for (Map.Entry<Double, Double> e : asks.entrySet()) {
        if (n++ >= maxLevels) break;
        al.add(new BookSnapshot.Level(e.getKey(), e.getValue()));
      }
      paperBookCache = new BookSnapshot(symbol, now, bl, al);
      paperBookBuiltMs = now;
      return paperBookCache;
    }
  }

  /**
   * Returns {bestBid, bidQty, bestAsk, askQty}, or null if either side is empty.
   */
  public final double[] bestLevels() {
    synchronized (bookLock) {
      if (bids.isEmpty() || asks.isEmpty()) return null;
      return new double[] {
          bids.lastKey(),  bids.get(bids.lastKey()),
          asks.firstKey(), asks.get(asks.firstKey())};
    }
  }

  /**
   * Prints to stdout: a summary line, the top 15 live levels per side, and up to 15 CPR levels per
   * side near the mid.
   */
  public final void dumpBook(String label) {
    synchronized (bookLock) {
      double bestBid = bids.isEmpty() ? 0 : bids.lastKey();
      double bestAsk = asks.isEmpty() ? 0 : asks.firstKey();
      double mid     = (bestBid > 0 && bestAsk > 0) ? (bestBid + bestAsk) / 2 : 0;
      System.out.println(label + ": state=" + state
          + " best=" + bestBid + "/" + bestAsk + " liveBids=" + bids.size()
          + " liveAsks=" + asks.size() + " cprBids=" + cprBids.size()
          + " cprAsks=" + cprAsks.size()
          + " lastDataAgoMs=" + (System.currentTimeMillis() - lastDataMs)
          + " resyncPending=" + cprFullResyncRequested
          + " lastCprPushAgoMs=" + (System.currentTimeMillis() - lastCprPush));

      int n = 0; StringBuilder sb = new StringBuilder(label + " LIVE bid top: ");
      for (Map.Entry<Double, Double> e : bids.descendingMap().entrySet()) {
        if (n++ >= 15) break;
        sb.append(e.getKey()).append('=').append(e.getValue()).append(' ');
      }
      System.out.println(sb);
      n = 0; sb = new StringBuilder(label + " LIVE ask top: ");
      for (Map.Entry<Double, Double> e : asks.entrySet()) {
        if (n++ >= 15) break;
        sb.append(e.getKey()).append('=').append(e.getValue()).append(' ');
      }
      System.out.println(sb);
      n = 0; sb = new StringBuilder(label + " CPR bids near mid: ");
      for (Map.Entry<Double, Double> e : cprBids.entrySet()) {
        if (mid > 0 && e.getKey() < mid - 100 * (mid - bestBid > 0 ? mid - bestBid : 1)) break;
        if (n++ >= 15) break;
        sb.append(e.getKey()).append('=').append(e.getValue()).append(' ');
      }
      System.out.println(sb);
      n = 0; sb = new StringBuilder(label + " CPR asks near mid: ");
      for (Map.Entry<Double, Double> e : cprAsks.entrySet()) {
        if (mid > 0 && e.getKey() > mid + 100 * (mid - bestBid > 0 ? mid - bestBid : 1)) break;
        if (n++ >= 15) break;
        sb.append(e.getKey()).append('=').append(e.getValue()).append(' ');
      }
      System.out.println(sb);
    }
  }

  /**
   * Builds rows of {price, bidQty, askQty} from top to bottom. Example with levels=2, asks 101 and
   * 102, bids 100 and 99: 102, 101, 100, 99.
   */
  public final List<double[]> snapshot(int levels) {
    List<double[]> out = new ArrayList<>();
    synchronized (bookLock) {
      List<double[]> askRows = new ArrayList<>();
      int a = 0;
      for (Map.Entry<Double, Double> e : asks.entrySet()) {
        if (a++ >= levels) break;
        askRows.add(new double[] {e.getKey(), 0, e.getValue()});
      }
      Collections.reverse(askRows);
      out.addAll(askRows);
      int b = 0;
      for (Map.Entry<Double, Double> e : bids.descendingMap().entrySet()) {
        if (b++ >= levels) break;
        out.add(new double[] {e.getKey(), e.getValue(), 0});
      }
    }
    return out;
  }

  /**
   * A positive, finite tickSize argument wins, then the field, then 0.01. Example: ref 100, ticks
   * 5, t 0.5 sums levels from 97.5 to 102.5 inclusive. It returns -1 only for an empty side and 0
   * when no level falls in range.
   */
  public final double depthNear(boolean bid, double ref, int ticks, double tickSize) {
    double t = tickSize > 0 && Double.isFinite(tickSize) ? tickSize
        : (this.tickSize > 0 ? this.tickSize : 0.01);
    double lo = ref - ticks * t, hi = ref + ticks * t;
    synchronized (bookLock) {
      TreeMap<Double, Double> side = bid ? bids : asks;
      if (side.isEmpty()) return -1;
      double total = 0;
      for (Map.Entry<Double, Double> e : side.subMap(lo, true, hi, true).entrySet()) {
        total += e.getValue();
      }
      return total;
    }
  }

  /**
   * Simulates filling qty against the book. It returns {avgPx, lastPx, mid, levelsWalked, filled,
   * requested}, or null when qty ≤ 0 or the side is empty. A positive limit stops at the first
   * level priced worse than it.
   */
  public final double[] walkBook(boolean buy, double qty, double slipMult, double limit) {
    if (qty <= 0) return null;
    synchronized (bookLock) {
      NavigableMap<Double, Double> side = buy ? asks : bids.descendingMap();
      if (side.isEmpty()) return null;
      double bestPrice = side.firstKey();
      NavigableMap<Double, Double> opp = buy ? bids : asks;
      double oppBest = opp.isEmpty() ? 0 : (buy ? opp.lastKey() : opp.firstKey());
      // With the opposite side empty, the mid falls back to this side's best price.
      double mid = oppBest > 0 ? (bestPrice + oppBest) / 2 : bestPrice;
      double remaining = qty, cost = 0, lastPx = bestPrice;
      int walked = 0;
      for (Map.Entry<Double, Double> e : side.entrySet()) {
        double px = e.getKey();
        if (limit > 0 && (buy ? px > limit : px < limit)) break;
        double fill = Math.min(remaining, e.getValue());
        cost += fill * px; lastPx = px; walked++;
        remaining -= fill;
        // Treats a remainder under 1e-12 as fully filled, so floating-point rounding does not walk
        // one more level.
        if (remaining <= 1e-12) { remaining = 0; break; }
      }
      double filled = qty - remaining;
      // Without a limit, extrapolate the unfilled rest past the visible book, up to 5% from the last level.
      if (remaining > 0 && limit <= 0 && walked > 0) {
        // Uses the field tickSize, not a caller value. Example: tick 0.5 and slipMult 1 give a
        // step of 1.0; a buy whose last level was 100 then adds synthetic levels at 101 to 105 and
        // stops at the cap. Each synthetic level holds the average filled quantity per level
        // walked.
        double step = 2 * (tickSize > 0 ? tickSize : 0.01) * Math.max(0.01, slipMult);
        double avgQty = Math.max(filled / walked, 1e-12);
        double px = lastPx, hardCap = lastPx * (buy ? 1.05 : 0.95);
        while (remaining > 1e-12 && (buy ? px < hardCap : px > hardCap)) {
          px += buy ? step : -step;
          double fill = Math.min(remaining, avgQty);
          cost += fill * px; lastPx = px; walked++;
          remaining -= fill;
        }
        filled = qty - remaining;
      }
      // Nothing filled, for example when the limit is better than the best level: avg and last
      // price are 0, but mid and the requested qty are still reported.
      if (filled <= 1e-12) return new double[] {0, 0, mid, walked, 0, qty};
      return new double[] {cost / filled, lastPx, mid, walked, filled, qty};
    }
  }

  /**
   * Sums the quantity priced no worse than lim, best first; an empty side gives 0.
   */
  public final double querySize(boolean buy, double lim) {
    synchronized (bookLock) {
      NavigableMap<Double, Double> side = buy ? asks : bids.descendingMap();
      double tot = 0;
      for (Map.Entry<Double, Double> e : side.entrySet()) {
        if (buy ? e.getKey() > lim : e.getKey() < lim) break;
        tot += e.getValue();
      }
      return tot;
    }
  }

  /**
   * Each call connects again; only the first call creates the pump. Setting the resync flag means
   * a reconnect sends the whole CPR book next. A failed connect waits 2 s and calls start again,
   * and keeps retrying until stop.
   */
  public final synchronized void start() {
    if (closed) return;
    cprFullResyncRequested = true;
    System.out.println("[depth] connecting " + endpoint());
    http.newWebSocketBuilder().connectTimeout(Duration.ofSeconds(10))
        .buildAsync(URI.create(endpoint()), this)
        .whenComplete((w, e) -> {
          if (e != null) {
            System.err.println("[depth] connect failed: " + e.getMessage());
            FeedDiagnostics.note("DEPTH", "orderbook WS " + endpoint()
                + " connect failed: " + FeedDiagnostics.rootMsg(e), true);
            scheduleReconnect();
          }
        });
    if (pump != null) return;
    pump = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "depth-pump");
      t.setDaemon(true); return t;
    });
    long tick = Math.min(DOM_PUSH_MS, CPR_PUSH_MS);
    // Starts after 18 ms and then runs every 100 ms.
    pump.scheduleAtFixedRate(this::pumpTick, 18, tick, TimeUnit.MILLISECONDS);
  }

  /**
   * Sets closed before aborting, so any later onClose or onError returns without reconnecting. It
   * saves the CPR book before the socket goes.
   */
  public final synchronized void stop() {
    closed = true;
    persistCprBook();
    WebSocket s = ws;
    if (s != null) s.abort();
    ScheduledExecutorService p = pump; pump = null;
    if (p != null) p.shutdownNow();
  }

  /**
   * 375 ticks × 100 ms saves the CPR book about every 37.5 s.
   */
  private static final int CPR_PERSIST_EVERY_TICKS = 375;

  /**
   * Split evenly, so at most 50,000 levels are saved per side.
   */
  private static final int CPR_PERSIST_MAX_LEVELS = 100_000;

  private int pumpTickCount;

  /**
   * Makes restore run once; later calls return at once.
   */
  private boolean cprBookRestored;

  /**
   * The file name uses only the symbol.
   */
  private Path cprBookFile() {
    return JcefShellMain.DATA_DIR.resolve("cpr-book").resolve(symbol + ".json");
  }

  /**
   * Expects {"bids":{price:qty}, "asks":{...}} and skips prices or quantities that are not
   * positive. Loaded levels go only into the CPR maps, not the dirty maps, so the resync flag is
   * what gets them to the front end. Any other failure leaves the book empty.
   */
  protected final void restoreCprBook() {
    if (cprBookRestored) return;
    cprBookRestored = true;
    try {
      Path f = cprBookFile();
      if (!Files.isRegularFile(f)) return;
      JsonObject root = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
      int loaded = 0;
      for (String side : new String[] {"bids", "asks"}) {
        if (!root.has(side) || !root.get(side).isJsonObject()) continue;
        boolean isBids = "bids".equals(side);
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject(side).entrySet()) {
          try {
            double price = Double.parseDouble(e.getKey());
            double qty = e.getValue() == null ? 0 : e.getValue().getAsDouble();
            if (price <= 0 || qty <= 0) continue;
            (isBids ? cprBids : cprAsks).put(price, qty);
            loaded++;
          } catch (NumberFormatException ignored) {
            /* one corrupt key must not sink warm start */
          }
        }
      }
      if (loaded > 0) {
        cprFullResyncRequested = true;
        System.out.println("[depth] CPR book restored: " + loaded
            + " level(s) from " + f.getFileName());
      }
    } catch (Exception e) {
      System.out.println("[depth] CPR book restore failed (starting empty): " + e.getMessage());
    }
  }

  /**
   * Copies under the lock and writes outside it. Two empty CPR maps write nothing, so an empty
   * book never replaces a saved one.
   */
  protected final void persistCprBook() {
    try {
      Map<String, Object> root = new LinkedHashMap<>();
      synchronized (bookLock) {
        if (cprBids.isEmpty() && cprAsks.isEmpty()) return;
        int perSide = CPR_PERSIST_MAX_LEVELS / 2;
        TreeMap<Double, Double> bids = new TreeMap<>();
        TreeMap<Double, Double> asks = new TreeMap<>();
        int n = 0;
        // cprBids iterates highest first, so the cap keeps the bids nearest the spread; the
        // cprAsks loop likewise keeps the lowest asks.
        for (Map.Entry<Double, Double> e : cprBids.entrySet()) {
          if (n++ >= perSide) break;
          bids.put(e.getKey(), e.getValue());
        }
        n = 0;
        for (Map.Entry<Double, Double> e : cprAsks.entrySet()) {
          if (n++ >= perSide) break;
          asks.put(e.getKey(), e.getValue());
        }
        root.put("bids", bids);
        root.put("asks", asks);
      }
      Path f = cprBookFile();
      Files.createDirectories(f.getParent());
      Path tmp = f.resolveSibling(f.getFileName() + ".tmp");

      // Writes to a sibling .tmp file and then moves it over the target. The move is atomic where
      // the file system allows it and a plain replace otherwise.
      Files.writeString(tmp, new GsonBuilder().disableHtmlEscaping().create().toJson(root));
      try {
        Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      } catch (IOException atomicUnsupported) {
        Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
      }
    } catch (Exception e) {
      /* a persist miss only loses one warm start, it is not a feed fault */
    }
  }

  @Override
  public final void onOpen(WebSocket w) {
    // Assigns ws once the subscribe is sent, so a pumpTick ping cannot take the socket's one
    // outstanding send from it; pumpTick and sendSubscribe use the socket from then on. A stop()
    // meanwhile found no socket to abort, so it is aborted here.
    state = "LIVE";
    System.out.println("[depth] open, subscribing " + subscribeMessage());
    w.sendText(subscribeMessage(), true).thenRun(() -> { if (closed) w.abort(); else ws = w; });
    // The default onOpen requests the first message.
    WebSocket.Listener.super.onOpen(w);
  }

  @Override
  public final CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
    textBuffer.append(data);
    // Only a complete message is parsed; fragments wait in the buffer.
    if (last) {
      String msg = textBuffer.toString();
      textBuffer.setLength(0);
      lastDataMs = System.currentTimeMillis();
      try { applyDepthMessage(msg); }
      catch (RuntimeException e) { System.err.println("[depth] parse error: " + e.getMessage()); }
    }
    // The default onText requests the next message.
    return WebSocket.Listener.super.onText(w, data, last);
  }

  @Override
  public final CompletionStage<?> onClose(WebSocket w, int code, String reason) {
    System.out.println("[depth] closed " + code);
    ws = null;
    // Reconnecting sleeps 2 s on the listener thread.
    scheduleReconnect();
    return null;
  }

  @Override
  public final void onError(WebSocket w, Throwable e) {
    System.err.println("[depth] error: " + e);
    ws = null;
    scheduleReconnect();
  }

  /**
   * Blocks the calling thread for 2 s; an interrupt abandons the reconnect.
   */
  private void scheduleReconnect() {
    if (closed) return;
    try { Thread.sleep(2000); } catch (InterruptedException ie) {
      Thread.currentThread().interrupt(); return;
    }
    start();
  }

  private void pumpTick() {
    try {
      WebSocket s = ws;
      String ping = pingMessage();
      if (s != null && ping != null) s.sendText(ping, true);
      pushDue();
      // Catching here matters: an exception escaping a scheduleAtFixedRate task cancels all later
      // runs.
      if ((++pumpTickCount % CPR_PERSIST_EVERY_TICKS) == 0) persistCprBook();
    } catch (RuntimeException ignored) {
      /* swallow: ONE bad tick must never stop the scheduler */
    }
  }

  private volatile long lastDomPush;
  private volatile long lastCprPush;

  /**
   * Sends nothing while both live sides and the CPR bids are empty. A DOM frame (type 4) goes out
   * at most every 100 ms. A CPR frame (type 27) needs the gate open, pending dirty entries or a
   * resync request, and 160 ms since the last CPR frame.
   */
  private void pushDue() {
    boolean booksEmpty;
    synchronized (bookLock) {
      booksEmpty = bids.isEmpty() && asks.isEmpty() && cprBids.isEmpty();
    }
    if (booksEmpty) return;
    long now = System.currentTimeMillis();
    if (now - lastDomPush >= DOM_PUSH_MS) {
      lastDomPush = now;
      if (pushToFrontend && !booksEmpty) {
        DoubleSink sink = new DoubleSink();
        pushBook(sink, 4.0);
        directSend.accept(sink.toBytes());
      }
    }
    BooleanSupplier g = cprGate;
    boolean gateOpen = g != null && g.getAsBoolean();
    boolean dirtyPending;
    synchronized (bookLock) {
      int dirtySize = cprDirtyBids.size() + cprDirtyAsks.size();
      dirtyPending = dirtySize > 0;

      // Too many pending deltas: send the whole CPR book instead.
      if (dirtySize >= CPR_DIRTY_FULL_FOLD) cprFullResyncRequested = true;
    }
    boolean full = gateOpen && cprFullResyncRequested;
    if (gateOpen && (full || dirtyPending) && now - lastCprPush >= CPR_PUSH_MS) {
      lastCprPush = now;
      // The flag clears only when a full frame is actually built, so a request made while the gate
      // is closed waits for it to open.
      if (full) cprFullResyncRequested = false;
      DoubleSink sink = new DoubleSink();
      pushCpr(sink, 27.0, full);
      directSend.accept(sink.toBytes());
    }
  }

  // Frame layout: type, [-3,-3 for a full frame], bid pairs, -1,-1, ask pairs, -2,-2, best bid, best ask.
  private void pushCpr(DoubleSink sink, double type, boolean full) {
    // Bid pairs come highest first and ask pairs lowest first, in both full and delta frames. The
    // dirty maps clear even after a full frame, since that frame supersedes them. The trailing
    // best prices come from the live book, with 0 for an empty side.
    sink.add(type);
    synchronized (bookLock) {

      if (full) {
        sink.add(-3.0);
        sink.add(-3.0);
      }
      TreeMap<Double, Double> src;
      TreeMap<Double, Double> askSrc;
      if (full) {
        src = cprBids;
        askSrc = cprAsks;
      } else {
        src = cprDirtyBids;
        askSrc = cprDirtyAsks;
      }
      for (Map.Entry<Double, Double> e : src.entrySet()) {
        sink.add(e.getKey());
        sink.add(e.getValue());
      }
      sink.add(-1.0);
      sink.add(-1.0);
      for (Map.Entry<Double, Double> e : askSrc.entrySet()) {
        sink.add(e.getKey());
        sink.add(e.getValue());
      }
      sink.add(-2.0);
      sink.add(-2.0);
      sink.add(bids.isEmpty() ? 0 : bids.lastKey());
      sink.add(asks.isEmpty() ? 0 : asks.firstKey());
      cprDirtyBids.clear();
      cprDirtyAsks.clear();
    }
  }

  /**
   * Always a full frame with the -3,-3 marker, in the same layout as pushCpr but built from the
   * live book.
   */
  private void pushBook(DoubleSink sink, double type) {
    sink.add(type);
    sink.add(-3.0);
    sink.add(-3.0);
    synchronized (bookLock) {
      for (Map.Entry<Double, Double> e : bids.descendingMap().entrySet()) {
        sink.add(e.getKey());
        sink.add(e.getValue());
      }
      sink.add(-1.0);
      sink.add(-1.0);
      for (Map.Entry<Double, Double> e : asks.entrySet()) {
        sink.add(e.getKey());
        sink.add(e.getValue());
      }
      sink.add(-2.0);
      sink.add(-2.0);
      sink.add(bids.isEmpty() ? 0 : bids.lastKey());
      sink.add(asks.isEmpty() ? 0 : asks.firstKey());
    }
  }
}
