package org.ng.exocharts.desktop.jcef;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Comparator;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The desktop shell's auto-update checker.
 *
 * <p>Sources: the latest.json update feed first, then the public GitHub
 * releases API as a fallback. The platform asset is picked per OS:
 * win → {@code *.zip}, mac → {@code *.dmg}.</p>
 *
 * <p>Cadence: first check 20s after startup, then every 30 minutes for
 * the lifetime of the app.</p>
 *
 * <p>Windows: a newer package is downloaded in the background, pre-extracted,
 * and swapped into the install directory by a detached script when the app
 * closes (or right away through {@link #applyAndRestart}). The download goes
 * to a temp file and is promoted only after it finishes. macOS: a badge click
 * downloads the dmg and a detached script replaces the bundle after exit.</p>
 */
final class UpdateChecker {

    /** The shell's badge strip calls back through here — decoupled from Swing. */
    interface Listener {
        /** Visibility + clickability of the title-bar badge. */
        void onUpdateState(String text, String tooltip,
                           boolean visible, boolean clickable);
    }

    // ---- feeds (-D11charts.updateApi / -D11charts.updateFeed point them elsewhere) -------
    private static final String GH_API_LATEST = System.getProperty("11charts.updateApi",
            "https://api.github.com/repos/example-org/sample-app/releases/latest");
    private static final String VPS_FEED = System.getProperty("11charts.updateFeed",
            "https://updates.example/downloads/latest.json");
    // Manual fallback — opened in the browser when the downloaded package
    // cannot be opened with the OS handler.
    private static final String RELEASES_PAGE =
            "https://github.com/example-org/sample-app/releases";

    private static final long CHECK_INTERVAL_MS = 30 * 60 * 1000L;  // 30 min
    private static final long FIRST_CHECK_DELAY_MS = 20 * 1000L;    // first run 20s after start

    // Platform asset extension.
    private static final String PLATFORM_EXT = JcefShellMain.IS_MAC ? ".dmg" : ".zip";

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(15))
            .build();

    // Set by setListener; read from the background threads.
    private static volatile Listener listener;

    // The newer remote version found by the last successful check (null when
    // up to date). Volatile: written by the check thread, read by the EDT badge refresh.
    private static volatile String availableVersion;
    private static volatile String downloadUrl;
    private static volatile String downloadName;

    // Download-state guards.
    private static volatile boolean downloading;  // an async download is in flight
    private static volatile boolean checkerStarted;

    // The version whose badge was CLICKED — the badge hides for it (the install
    // happens at the next app close). Persisted in the state file and reloaded
    // at startup.
    private static volatile String clickedVersion;
    // Latest download progress (0..100, -1 = indeterminate) so a badge click
    // mid-download re-draws the live percentage instead of a stale pre-download
    // title. Volatile: written by the download thread, read by notifyProgress.
    private static volatile int lastProgressPct = -1;

    // The downloaded package waiting for the next app close
    // (DATA_DIR/updates/<asset>) — null until a download finishes; applyPendingOnExit
    // swaps it into the install dir when the app closes. Pre-staged at
    // download completion so the exit hook is a near-instant swap.
    private static volatile Path pendingFile;
    private static volatile String pendingVersion;

    // PRE-STAGED extracted image dir (see preStage). The exit hook reuses it so
    // closing the app skips the ZIP extraction and just swaps. Null until staged;
    // the exit hook extracts itself when null or invalidated.
    private static volatile Path pendingStage;

    // When set, a finished background download applies and restarts right away
    // instead of waiting for the app to close.
    private static volatile boolean applyWhenReady;

    private UpdateChecker() {}

    /** Sets the badge listener and re-pushes the current state. */
    static void setListener(Listener l) {
        listener = l;
        pushBadgeState();
    }

    /**
     * Start the periodic checker — scheduler-only (first check 20 s after
     * startup, then every 30 min), never a check on the calling thread.
     *
     * <p>SELF-TEST hook: with system property
     * {@code 11charts.selftest=updateclick[early]} a helper thread waits for the
     * pre-staged image ({@code ...=updateclick}) or for the background download
     * to begin ({@code ...=updateclickearly}), then invokes downloadAndOpen() —
     * exactly what a badge click does.</p>
     */
    static void startAsync() {
        if (checkerStarted) return;
        checkerStarted = true;
        Properties s = loadState();
        clickedVersion = s.getProperty("clickedVersion");
        ScheduledExecutorService ses =
                Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "exo-update-check");
                    t.setDaemon(true);
                    return t;
                });
        AtomicBoolean firstCheck = new AtomicBoolean(true);
        System.out.println("[update] scheduler armed (first check in "
                + FIRST_CHECK_DELAY_MS + " ms)");
        ses.scheduleWithFixedDelay(() -> {
            try {
                System.out.println("[update] tick firing");
                performCheck(firstCheck.compareAndSet(true, false));
            } catch (Throwable t) {
                System.err.println("[update] check failed: " + t);
            }
        }, FIRST_CHECK_DELAY_MS, CHECK_INTERVAL_MS, TimeUnit.MILLISECONDS);
        String selftest = System.getProperty("11charts.selftest", "");
        if (selftest.startsWith("updateclick")) {
            boolean early = selftest.endsWith("early"); // click mid-download
            Thread t = new Thread(() -> {
                try {
                    long deadline = System.currentTimeMillis() + 600_000;
                    while (System.currentTimeMillis() < deadline) {
                        boolean ready = early ? downloading : pendingStage != null;
                        if (ready) {
                            System.out.println("[update] SELFTEST badge click (early=" + early + ")");
                            downloadAndOpen();
                            return;
                        }
                        Thread.sleep(200);
                    }
                    System.out.println("[update] SELFTEST badge click timed out (nothing to click)");
                } catch (Throwable ignore) { }
            }, "exo-update-selftest");
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * Manual "Check for Updates": always runs a fresh check on a background
     * thread, ignoring the throttle, and reports the outcome to the consumer
     * on the EDT.
     */
    static void checkNow(Consumer<String> resultSink) {
        Thread t = new Thread(() -> {
            String result;
            try {
                boolean avail = performCheck(true);
                result = avail
                        ? "Update to v" + availableVersion + " is available" +
                          " — click \u201cUpdate!\u201d in the title bar."
                        : "You are up to date (v" + BuildVersion.VERSION + ").";
            } catch (Throwable t2) {
                System.err.println("[update] forced check failed: " + t2);
                result = "Update check failed (offline?). Try again later.";
            }
            String msg = result;
            EventQueue.invokeLater(() -> {
                pushBadgeState();
                if (resultSink != null) resultSink.accept(msg);
            });
        }, "exo-update-check-now");
        t.setDaemon(true);
        t.start();
    }

    /**
     * One check cycle. Returns true when an update is available (and sets
     * the availability fields as a side effect). {@code force} bypasses the
     * throttle.
     */
    private static boolean performCheck(boolean force) throws Exception {
        // While a download is in flight, skip the check and keep the current state.
        if (downloading) {
            return availableVersion != null;
        }
        Properties s = loadState();
        long lastCheck = readLong(s, "lastCheckMs");
        long now = System.currentTimeMillis();
        if (!force && now - lastCheck < CHECK_INTERVAL_MS)
            return isNewer(availableVersion, BuildVersion.VERSION);

        // Step 1 — primary: the latest.json feed. Platform asset picked by
        // the OS-appropriate key (mac → mac, else win): a mac user on a win-only release
        // correctly sees NO update instead of downloading the win64 binary.
        String version = null, url = null, assetName = null;
        try {
            String json = httpGetText(VPS_FEED, "application/json", Duration.ofSeconds(10));
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            version = stripV(root.get("version").getAsString());
            JsonObject assets = root.getAsJsonObject("assets");
            JsonObject av = assets == null ? null
                    : assets.getAsJsonObject(JcefShellMain.IS_MAC ? "mac" : "win");
            if (av == null) {
                System.out.println("[update] feed v" + version
                        + " has no " + (JcefShellMain.IS_MAC ? "mac" : "win")
                        + " asset (win-only release) — no update for this platform");
            } else {
                assetName = av.has("name") ? av.get("name").getAsString()
                        : "11Charts-" + version + PLATFORM_EXT;
                url = av.get("url").getAsString();
                System.out.println("[update] feed latest: v" + version + " (" + assetName + ")");
            }
        } catch (Throwable t) {
            System.err.println("[update] feed check failed: " + t);
            // Falls through to the GitHub mirror below.
        }

        // Step 2 — fallback: the public GitHub latest release.
        if (url == null) {
            try {
                String json = httpGetText(GH_API_LATEST, "application/vnd.github+json",
                        Duration.ofSeconds(12));
                JsonObject root = JsonParser.parseString(json).getAsJsonObject();
                String tag = root.get("tag_name").getAsString();
                version = stripV(tag);
                for (JsonElement ae : root.getAsJsonArray("assets")) {
                    JsonObject asset = ae.getAsJsonObject();
                    String n = asset.get("name").getAsString();
                    if (n.toLowerCase(Locale.ROOT).endsWith(PLATFORM_EXT)) {
                        assetName = n;
                        url = asset.get("browser_download_url").getAsString();
                        break;
                    }
                }
                System.out.println("[update] github latest: " + tag + " asset: " + assetName);
            } catch (Throwable t) {
                System.err.println("[update] github check failed: " + t);
                // Falls through — both sources down ⇒ treat as no update found.
            }
        }

        if (url == null) {
            // Both sources failed (offline / no assets). Record the FAILURE time —
            // deliberately NOT lastCheckMs — so the next tick still retries
            // (the throttle only trusts successful checks).
            s.setProperty("lastFailMs", Long.toString(now));
            saveState(s);
            return false;
        }

        // A reading was obtained — only NOW is the throttle window stamped.
        s.setProperty("lastCheckMs", Long.toString(now));
        saveState(s);
        boolean newer = isNewer(version, BuildVersion.VERSION);
        System.out.println("[update] compare: remote=v" + version
                + " local=v" + BuildVersion.VERSION + " newer=" + newer);
        if (!newer) {
            availableVersion = null;
            downloadUrl = null;
            downloadName = null;
            pushBadgeState();
            return false;
        }
        availableVersion = version;
        downloadUrl = url;
        downloadName = assetName;
        System.out.println("[update] update available: v" + version + " (" + assetName + ")");
        pushBadgeState();
        if (!JcefShellMain.IS_MAC) startAutoDownload(); // win: stage in background before the click
        return true;
    }

    // ---- AUTO-UPDATE (windows): apply-on-exit install --------------------

    private static final Object STAGE_LOCK = new Object(); // one stager at a time

    /** Batch line that makes a running script delete its own file. */
    static final String SELF_DELETE_LINE = "(goto) 2>nul & del \"%~f0\"\r\n";

    /** True while a downloaded package is staged for the next app close. */
    static boolean pendingUpdateReady() {
        return pendingFile != null && Files.exists(pendingFile);
    }

    /**
     * Pre-extract the staged package into DATA_DIR/updates/stage-exit while the
     * app is still alive (called right after a background download finishes), so
     * the exit hook is a near-instant swap instead of a ZIP extract on the close
     * path. Never throws — failure just leaves pendingStage null and the exit
     * hook extracts itself.
     */
    private static void preStage(Path zipFile) {
        synchronized (STAGE_LOCK) {
            pendingStage = null; // invalidate first — a half-staged dir must never serve
            try {
                Path stageRoot = JcefShellMain.DATA_DIR.resolve("updates").resolve("stage-exit");
                if (Files.exists(stageRoot)) deleteRecursively(stageRoot);
                Files.createDirectories(stageRoot);
                long startNanos = System.nanoTime();
                extractZipSafe(zipFile, stageRoot);
                Path inner = null;
                try (Stream<Path> kids = Files.list(stageRoot)) {
                    for (Path k : kids.toList()) {
                        if (Files.isDirectory(k)) { inner = k; break; }
                    }
                }
                if (inner == null || findLauncherExe(inner) == null) {
                    System.err.println("[update] pre-stage: no launcher image in "
                            + zipFile + " - the exit hook extracts");
                    return;
                }
                pendingStage = inner;
                System.out.println("[update] pre-staged " + inner + " in "
                        + (System.nanoTime() - startNanos) / 1_000_000
                        + " ms - closing the app swaps instantly");
            } catch (Throwable t) {
                pendingStage = null;
                System.err.println("[update] pre-stage failed (the exit hook extracts instead): " + t);
            }
        }
    }

    /**
     * Download the install package in the background as soon as a remote version
     * newer than the local one is detected, and store it for apply-on-exit. The
     * download goes to a .part temp file renamed atomically so a partial cache is
     * never treated as complete on the next launch. {@link #downloading} ensures
     * only one download thread runs.
     */
    private static synchronized void startAutoDownload() {
        if (downloading || pendingUpdateReady() || downloadUrl == null) return;
        downloading = true;
        String url = downloadUrl;
        String ver = availableVersion;
        String fname = "11Charts-" + ver + "-win64.zip";
        Thread t = new Thread(() -> {
            try {
                Path dir = JcefShellMain.DATA_DIR.resolve("updates");
                Files.createDirectories(dir);
                Path dst = dir.resolve(fname);
                lastProgressPct = -1;
                // CACHE HIT: this version was already downloaded by an earlier
                // launch — stage it again WITHOUT re-downloading, ending in the same
                // state as a fresh download.
                if (Files.exists(dst) && Files.size(dst) > 0) {
                    pendingFile = dst;
                    pendingVersion = ver;
                    notifyStaged(ver);
                    System.out.println("[update] auto-update staged (cached download): " + dst);
                    preStage(dst); // the exit hook swaps instantly without re-extracting
                    applyIfRequested(dst, ver);
                    return;
                }
                Path part = dir.resolve(fname + ".part"); // cached download absent — fetch it
                HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                        .header("User-Agent", "11Charts-Desktop/" + BuildVersion.VERSION).GET().build();
                HttpResponse<InputStream> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofInputStream());
                if (resp.statusCode() != 200)
                    throw new IllegalStateException("HTTP " + resp.statusCode());
                long total = resp.headers().firstValueAsLong("Content-Length").orElse(-1);
                long done = 0;
                long lastTick = 0;
                try (InputStream in = resp.body()) {
                    byte[] buf = new byte[65536];
                    int n;
                    try (OutputStream out = Files.newOutputStream(part)) {
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                            done += n;
                            long now = System.currentTimeMillis();
                            if (now - lastTick >= 1000) {
                                lastTick = now;
                                notifyProgress(ver, total > 0
                                        ? (int) (done * 100 / total) : -1);
                            }
                        }
                    }
                }
                Files.move(part, dst, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
                // Full download: hand it to apply-on-exit.
                pendingFile = dst;
                pendingVersion = ver;
                notifyStaged(ver);
                System.out.println("[update] auto-update staged: " + dst
                        + " (" + Files.size(dst) + " bytes) - installs at shutdown");
                preStage(dst); // the exit hook swaps instantly without re-extracting
                applyIfRequested(dst, ver);
            } catch (Throwable t2) {
                applyWhenReady = false; // never leave a pending apply armed on failure
                System.err.println("[update] auto-download failed (badge click still works): " + t2);
                notifyBadge("Update v" + ver + " — download failed — click to retry",
                        "Update v" + ver + " (installs on close)", true, true);
            } finally {
                downloading = false;
            }
        }, "exo-update-auto");
        t.setDaemon(true);
        t.start();
    }

    /**
     * When an immediate apply was requested, runs apply-and-restart the moment
     * the package is staged. Idempotent: the flag is consumed on the first stage.
     */
    private static void applyIfRequested(Path zipFile, String version) {
        if (!applyWhenReady) return;
        applyWhenReady = false;
        System.out.println("[update] badge click was pending - applying now");
        if (!applyAndRestart(zipFile, version)) {
            // Couldn't apply (dev run / no runtime dir) — stay "ready" so the
            // package installs at close and the next click retries.
            notifyBadge(badgeText(version),
                    "Ready - installs when the app is closed", true, true);
        }
    }

    /** Final "update staged" badge — for fresh downloads and reuse of a cached
     *  package. A clicked version hides the badge because the click means
     *  "install at close". */
    private static void notifyStaged(String version) {
        if (version.equals(clickedVersion)) {
            System.out.println("[update] badge hidden (click transaction armed) - "
                    + "installs at the app's next close");
            notifyBadge(null, null, false, false);
        } else {
            notifyBadge("v" + version + " ready - restart to install",
                    "Update v" + version + " (installs on close)", true, true);
        }
    }

    /** Persist the clicked version immediately (survives forced process kill). */
    private static void markClickedVersion(String version) {
        if (version == null) return;
        clickedVersion = version;
        synchronized (STATE_LOCK) {
            Properties s = loadState();
            s.setProperty("clickedVersion", version);
            saveState(s);
        }
    }

    /**
     * Apply-on-exit (Windows): runs synchronously. Reuses the pre-staged image
     * ({@link #pendingStage}) or extracts the pending package itself, then
     * launches a detached script that waits for THIS pid to exit, copies the
     * staged tree into the install dir and cleans up the stage and the ZIP.
     * It does not relaunch — the next start runs the new version.
     *
     * <p>Any failure degrades gracefully: the script is only launched AFTER a
     * successful stage, and a failed launch leaves everything untouched — the
     * pending ZIP stays in DATA_DIR/updates.</p>
     */
    static void applyPendingOnExit() {
        try {
            Path pending = pendingFile;
            String ver = pendingVersion;
            if (pending == null || !Files.exists(pending)) return;
            if (JcefShellMain.IS_MAC) return;
            Path install = detectInstallDir();
            if (install == null) return; // dev / non-package runtime — leave the ZIP, don't swap
            // REUSE the pre-staged extract when its image exists; fall back to
            // extracting ourselves when the pre-stage is missing or was invalidated.
            Path stage;
            synchronized (STAGE_LOCK) {
                Path pre = pendingStage;
                if (pre != null && Files.isDirectory(pre)) {
                    stage = pre;
                } else {
                    Path root = JcefShellMain.DATA_DIR.resolve("updates").resolve("stage-exit");
                    if (Files.exists(root)) deleteRecursively(root);
                    Files.createDirectories(root);
                    long startNanos = System.nanoTime();
                    extractZipSafe(pending, root);
                    Path inner = null;
                    // Same shape as the pre-stage: the package root IS the app image.
                    try (Stream<Path> kids = Files.list(root)) {
                        for (Path k : kids.toList()) {
                            if (Files.isDirectory(k)) { inner = k; break; }
                        }
                    }
                    stage = inner;
                    System.out.println("[update] exit hook extracted the package (no pre-stage) in "
                            + (System.nanoTime() - startNanos) / 1_000_000 + " ms");
                }
            }
            if (stage == null) return;
            String exe = findLauncherExe(stage);
            if (exe == null) return;
            // launchAfter=false: the exit-apply script does not start the app.
            String script = winUpdateScript(install.toAbsolutePath().normalize(), exe,
                    stage.toAbsolutePath().normalize(),
                    ProcessHandle.current().pid(), ver,
                    false, pending.toAbsolutePath().normalize());
            Path scriptFile = JcefShellMain.DATA_DIR.resolve("updates").resolve("apply-update-exit.cmd");
            Files.writeString(scriptFile, script, StandardCharsets.UTF_8);
            launchSwapScript(scriptFile);
            System.out.println("[update] exit-apply launched - swapping " + stage + " -> "
                    + install + " v" + ver + " (no relaunch; the next start runs the new version)");
        } catch (Throwable t) {
            // Keep the pending ZIP and never block the exit.
            System.err.println("[update] exit-apply failed (pending download kept): " + t);
        }
    }

    /** True when the last check found a newer version. */
    static boolean isUpdateAvailable() {
        return availableVersion != null;
    }

    /**
     * Primary update action — triggered by clicking the badge. Windows is handled
     * by {@link #downloadAndOpenWindows}; on macOS it downloads the package from
     * {@link #downloadUrl} with a live percentage, then applies it and restarts,
     * or opens it for a manual install when it cannot self-apply.
     */
    static void downloadAndOpen() {
        if (!JcefShellMain.IS_MAC) { downloadAndOpenWindows(); return; }
        if (downloading) return; // already downloading — the running task updates the badge
        String url = downloadUrl;
        if (url == null) { checkNow(null); return; } // no URL anymore — re-check so the next click can act
        downloading = true;
        String ver = availableVersion;
        String fname = downloadName != null ? downloadName : "11Charts-" + ver + PLATFORM_EXT;
        Thread t = new Thread(() -> {
            try {
                Path dir = JcefShellMain.DATA_DIR.resolve("updates");
                Files.createDirectories(dir);
                Path dst = dir.resolve(fname);
                Path part = dir.resolve(fname + ".part");
                HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                        .header("User-Agent", "11Charts-Desktop/" + BuildVersion.VERSION).GET().build();
                HttpResponse<InputStream> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofInputStream());
                if (resp.statusCode() != 200)
                    throw new IllegalStateException("HTTP " + resp.statusCode());
                long total = resp.headers().firstValueAsLong("Content-Length").orElse(-1);
                long done = 0;
                long lastTick = 0;
                try (InputStream in = resp.body()) {
                    byte[] buf = new byte[65536];
                    int n;
                    try (OutputStream out = Files.newOutputStream(part)) {
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                            done += n;
                            long now = System.currentTimeMillis();
                            if (now - lastTick >= 1000) {
                                lastTick = now;
                                // Live percentage in the badge while the download runs.
                                notifyProgress(ver, total > 0
                                        ? (int) (done * 100 / total) : -1);
                            }
                        }
                    }
                }
                Files.move(part, dst, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
                System.out.println("[update] downloaded " + dst + " (" + Files.size(dst) + " bytes)");
                if (applyAndRestart(dst, ver)) return; // swap + relaunch — old instance exits
                // Can't self-install (running from a dev runtime, or a non-package build) →
                // open the package for a manual install and clear the pending state.
                notifyBadge("Opening…", "Update v" + ver, true, true);
                open(dst);
                availableVersion = null;
                downloadUrl = null;
                notifyBadge(null, null, false, false);
            } catch (Throwable t2) {
                System.err.println("[update] download failed: " + t2);
                // Restore the badge so it can be retried; surface the failure.
                notifyBadge(badgeText(ver), "Download failed — click to retry", true, true);
            } finally {
                downloading = false;
            }
        }, "exo-update-download");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Windows badge click:
     * <ul>
     *   <li>a package is ALREADY staged: apply it and restart now; if that is not
     *       possible, open it with the OS handler;</li>
     *   <li>otherwise: mark the version as clicked (the badge hides) and let the
     *       running or a new background download stage it for apply-on-close.</li>
     * </ul>
     */
    private static void downloadAndOpenWindows() {
        if (pendingUpdateReady()) {
            Path pending = pendingFile;
            String ver = pendingVersion != null ? pendingVersion : availableVersion;
            if (applyAndRestart(pending, ver)) return;
            // Could not self-apply — hand the package to the OS handler.
            notifyBadge("Opening…", "Update v" + ver, true, true);
            open(pending);
            clearPending();
            notifyBadge(null, null, false, false);
            return;
        }
        if (downloadUrl == null) {
            applyWhenReady = false; // never leave a pending apply armed
            // Nothing available at all — re-check so the next badge click can act.
            checkNow(null);
            return;
        }
        // The click is the confirmation — the badge hides for this version.
        String ver = availableVersion;
        markClickedVersion(ver);
        if (downloading) {
            System.out.println("[update] badge click while the download is running - "
                    + "the badge hides once it is staged");
            notifyProgress(ver, lastProgressPct); // re-draw the live percentage, no longer clickable
            return;
        }
        System.out.println("[update] badge click - downloading, then installing at the next close");
        notifyProgress(ver, -1);
        startAutoDownload(); // apply-on-close installs the staged package
    }

    /** Drop any staged/pending update state (after an install or a manual open). */
    private static void clearPending() {
        pendingFile = null;
        pendingVersion = null;
        pendingStage = null;
        availableVersion = null;
        downloadUrl = null;
        downloadName = null;
        applyWhenReady = false;
    }

    /** Open a file with the OS default handler; falls back to the releases page. */
    private static void open(Path file) {
        try {
            Desktop.getDesktop().open(file.toFile());
        } catch (Throwable t) {
            // Desktop unsupported (headless) or no handler registered —
            // fall back to the public releases page in the default browser.
            System.err.println("[update] Desktop.open failed: " + t);
            try {
                Desktop.getDesktop().browse(URI.create(RELEASES_PAGE));
            } catch (Throwable t2) {
                System.err.println("[update] browse fallback failed: " + t2);
            }
        }
    }

    // ---- ONE-click self-update ---------------------------------
    // Apply the downloaded package in place: extract to a staging dir, then a detached
    // script (which survives our exit) waits for us to die, copies the staged tree into
    // the install, relaunches the new exe, and cleans up. detectInstallDir returns null
    // for a dev/non-package run.

    /** The install root (Windows: the dir holding the launcher exe + runtime\; mac: the .app), or null. */
    static Path detectInstallDir() {
        Path cs = codeSource();
        if (cs == null || cs.getParent() == null) return null;
        Path d = cs.getParent();
        if (JcefShellMain.IS_MAC) {
            // app-image: walk up from the jar to the *.app holding Contents/runtime.
            for (; d != null; d = d.getParent()) {
                Path name = d.getFileName();
                if (name != null && name.toString().endsWith(".app")
                        && Files.isDirectory(d.resolve("Contents/runtime"))) return d;
            }
            return null;
        }
        // Windows app-image: the install root holds the launcher exe + runtime\.
        for (; d != null; d = d.getParent()) {
            if ((Files.isRegularFile(d.resolve("11Charts.exe"))
                    || Files.isRegularFile(d.resolve("Exocharts.exe")))
                    && Files.isDirectory(d.resolve("runtime"))) {
                return d;
            }
        }
        return null;
    }

    private static Path codeSource() {
        try { return Path.of(UpdateChecker.class.getProtectionDomain()
                .getCodeSource().getLocation().toURI()); }
        catch (Throwable t) { return null; }
    }

    /**
     * Apply the package in place and relaunch. Returns true once the swap script is
     * launched and the app is quitting (caller must stop). Returns false if it can't self-apply
     * (wrong package type, no launcher image, or a failure while building) — the caller then
     * falls back to open(zip) for a manual install.
     */
    static boolean applyAndRestart(Path zip, String version) {
        try {
            if (JcefShellMain.IS_MAC) {
                if (!zip.getFileName().toString().endsWith(".dmg")) return false; // mac apply is dmg-only
                Path bundle = detectInstallDir();
                if (bundle == null) return false; // dev/non-bundle — fall back to open(dmg)
                return macApply(zip, bundle, version);
            }
            if (!zip.getFileName().toString().endsWith(".zip")) return false; // win can only swap a zip
            Path install = detectInstallDir();
            boolean fresh = (install == null);
            Path updatesDir = JcefShellMain.DATA_DIR.resolve("updates");
            // Reuse the pre-staged image when it belongs to this exact package:
            // the immediate apply then skips the extract entirely.
            Path stage;
            synchronized (STAGE_LOCK) {
                Path pre = pendingStage;
                Path pendingZip = pendingFile == null ? null : pendingFile.toAbsolutePath().normalize();
                stage = pre != null && Files.isDirectory(pre)
                        && zip.toAbsolutePath().normalize().equals(pendingZip) ? pre : null;
                if (stage != null) {
                    System.out.println("[update] immediate apply reuses the pre-staged image " + stage);
                }
            }
            if (stage == null) {
                Path stageRootDir = updatesDir.resolve("stage");
                if (Files.exists(stageRootDir)) deleteRecursively(stageRootDir);
                Files.createDirectories(stageRootDir);
                extractZipSafe(zip, stageRootDir);
                // The package root IS the app image.
                try (Stream<Path> kids = Files.list(stageRootDir)) {
                    for (Path k : kids.toList()) {
                        if (Files.isDirectory(k)) { stage = k; break; }
                    }
                }
            }
            if (stage == null) return false;

            String exe = findLauncherExe(stage); // package root inside the zip
            if (exe == null) {
                System.err.println("[update] no launcher exe in " + stage + " \u2014 falling back to manual install");
                return false;
            }

            // No detected install → first install into %LOCALAPPDATA%\11Charts.
            Path target = (fresh
                    ? Path.of(System.getenv("LOCALAPPDATA") != null ? System.getenv("LOCALAPPDATA")
                            : JcefShellMain.DATA_DIR.toString(), "11Charts")
                    : install).toAbsolutePath().normalize();
            String script = winUpdateScript(target, exe,
                    stage.toAbsolutePath().normalize(),
                    ProcessHandle.current().pid(), version,
                    true, zip.toAbsolutePath().normalize());
            // The script lives in updates/, not inside the stage tree it copies.
            Path scriptFile = updatesDir.resolve("apply-update.cmd");
            Files.writeString(scriptFile, script, StandardCharsets.UTF_8);

            launchSwapScript(scriptFile);
            System.out.println("[update] apply script launched \u2014 swapping " + stage + " -> " + target
                    + " then relaunching " + exe);
            clearPending();
            notifyBadge(fresh ? "First install v" + version + " \u2014 restarting\u2026"
                              : "Restarting to install v" + version + "\u2026",
                        "Update v" + version, true, false);
            exitApp();
            return true;
        } catch (Throwable t) {
            System.err.println("[update] apply failed: " + t);
            return false;
        }
    }

    /**
     * macOS one-click self-update — the counterpart of {@link #applyAndRestart}. The running
     * .app can't safely replace itself while it's executing, so a backgrounded shell script
     * waits for THIS pid to die, then attaches the downloaded dmg, copies the new bundle next
     * to the install, replaces the old one, detaches, and relaunches the fresh bundle.
     */
    private static boolean macApply(Path dmg, Path bundle, String version) {
        try {
            String dst = bundle.getParent().toString();   // install dir holding the .app
            String appName = bundle.getFileName().toString();
            String script =
                "#!/bin/bash\n"
                + "# 11Charts v" + version + " self-update (generated by the app)\n"
                + "DMG=\"" + dmg + "\"\n"
                + "DST=\"" + dst + "\"\n"
                + "BUNDLE=\"" + appName + "\"\n"
                + "PID=" + ProcessHandle.current().pid() + "\n"
                // Wait for THIS process to exit, then mount the dmg, replace the bundle, detach,
                // and relaunch. Runs in the background; if the relaunch fails it opens the dmg.
                + "(\n"
                + "  while kill -0 \"$PID\" 2>/dev/null; do sleep 1; done\n"
                + "  MNT=$(mktemp -d /tmp/11charts-update.XXXXXX)\n"
                + "  if hdiutil attach \"$DMG\" -nobrowse -readonly -mountpoint \"$MNT\" -quiet; then\n"
                + "    if [ -d \"$MNT/$BUNDLE\" ]; then\n"
                + "      rm -rf \"$DST/$BUNDLE.new\"\n"
                + "      if cp -R \"$MNT/$BUNDLE\" \"$DST/$BUNDLE.new\"; then\n"
                + "        rm -rf \"$DST/$BUNDLE\"\n"
                + "        mv \"$DST/$BUNDLE.new\" \"$DST/$BUNDLE\"\n"
                + "      fi\n"
                + "    fi\n"
                + "    hdiutil detach \"$MNT\" -quiet\n"
                + "  fi\n"
                + "  rm -rf \"$MNT\"\n"
                + "  open \"$DST/$BUNDLE\" 2>/dev/null || open \"$DMG\"\n"
                + "  rm -f \"$0\"\n"
                + ") >/dev/null 2>&1 &\n";
            Path scriptFile = JcefShellMain.DATA_DIR.resolve("updates").resolve("apply-update.sh");
            Files.createDirectories(scriptFile.getParent());
            Files.writeString(scriptFile, script, StandardCharsets.UTF_8);
            new ProcessBuilder("/bin/bash", scriptFile.toString()).start();
            System.out.println("[update] mac apply script launched \u2014 swapping " + bundle + " then relaunching");
            notifyBadge("Restarting to install v" + version + "\u2026", "Update v" + version, true, false);
            exitApp();
            return true;
        } catch (Throwable t) {
            System.err.println("[update] mac apply failed: " + t);
            return false;
        }
    }

    /** Launch the swap script in its own minimized console via {@code start}. */
    private static void launchSwapScript(Path scriptFile) throws Exception {
        new ProcessBuilder("cmd.exe", "/c", "start", "\"11Charts update\"", "/MIN",
                           "cmd.exe", "/c", scriptFile.toString()).start();
    }


    /**
     * The detached swap script. Waits for {@code pid} to vanish (capped at ~90 tries), then
     * for the launcher image to be gone (capped at 20 tries), copies the staged tree into the
     * install with robocopy, removes the stage and the ZIP, optionally relaunches, and deletes
     * itself. A robocopy failure writes {@code update-failed.log} into the install dir.
     */
    private static String winUpdateScript(Path install, String exeName, Path stage, long pid,
                                          String version, boolean launchAfter, Path zip) {
        // launchAfter=true is the immediate-apply path; the exit-apply script
        // just exits — the next start runs the new version.
        String zipPath = zip == null ? "" : zip.toAbsolutePath().normalize().toString();
        return "@echo off\r\n"
                + "rem 11Charts v" + version + " self-update (generated by the app)\r\n"
                + "set \"INSTALL=" + install + "\"\r\n"
                + "set \"STAGE=" + stage + "\"\r\n"
                + "set \"EXE=" + exeName + "\"\r\n"
                + "set \"ZIP=" + zipPath + "\"\r\n"
                + "set /a TRIES=0\r\n"
                // Wait for the old instance to vanish (capped — never hang on a stuck process).
                + ":wait\r\n"
                + "tasklist /FI \"PID eq " + pid + "\" /FO CSV 2>nul | findstr /C:\"" + pid + "\" >nul\r\n"
                + "if errorlevel 1 goto swap\r\n"
                + "set /a TRIES+=1\r\n"
                + "if %TRIES% GEQ 90 goto swap\r\n" // cap, then copy anyway
                + "ping -n 2 127.0.0.1 >nul\r\n"
                + "goto wait\r\n"
                + ":swap\r\n"
                // Also wait for the launcher image to be gone (it can outlive the JVM for a moment).
                + "set /a TRIES=0\r\n"
                + ":waitexe\r\n"
                + "tasklist /FI \"IMAGENAME eq %EXE%\" 2>nul | findstr /I /C:\"%EXE%\" >nul\r\n"
                + "if errorlevel 1 goto copy\r\n"
                + "set /a TRIES+=1\r\n"
                + "if %TRIES% GEQ 20 goto copy\r\n"
                + "ping -n 2 127.0.0.1 >nul\r\n"
                + "goto waitexe\r\n"
                + ":copy\r\n"
                + "if not exist \"%INSTALL%\" mkdir \"%INSTALL%\"\r\n"
                + "cd /d \"%INSTALL%\"\r\n"
                // robocopy exit codes >= 8 mean failure.
                + "robocopy \"%STAGE%\" \"%INSTALL%\" /E /IS /IT /NFL /NDL /NJH /NJS /NP /R:2 /W:1\r\n"
                + "if errorlevel 8 goto fail\r\n"
                + "rmdir /s /q \"%STAGE%\"\r\n"
                + "if exist \"%ZIP%\" del /f /q \"%ZIP%\"\r\n"
                + (launchAfter ? "start \"\" \"%INSTALL%\\%EXE%\"\r\n" : "")
                + SELF_DELETE_LINE
                + ":fail\r\n"
                + "echo %date% %time% update swap failed > \"%INSTALL%\\update-failed.log\"\r\n"
                + SELF_DELETE_LINE;
    }


    // ---- zip / filesystem helpers --------------------------------------

    /** Extract a zip into {@code destDir}, rejecting zip-slip (entries escaping destDir). */
    private static void extractZipSafe(Path zip, Path destDir) throws Exception {
        Path root = destDir.toAbsolutePath().normalize();
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(zip))) {
            byte[] buf = new byte[65536];
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                Path out = destDir.resolve(e.getName()).toAbsolutePath().normalize();
                if (!out.startsWith(root))
                    throw new IllegalStateException("zip-slip entry: " + e.getName());
                if (e.isDirectory()) { ensureDirectory(out); continue; }
                ensureDirectory(out.getParent());
                try (OutputStream os = Files.newOutputStream(out)) {
                    int n;
                    while ((n = zin.read(buf)) > 0) os.write(buf, 0, n);
                }
            }
        }
    }

    /**
     * Create a directory (incl. parents) even when the path is BLOCKED by a stray file where a
     * directory belongs. If creation fails, regular files on the ancestor chain are deleted,
     * then the dirs are created again.
     */
    private static void ensureDirectory(Path dir) throws IOException {
        try {
            Files.createDirectories(dir);
            return;
        } catch (IOException ignored) {
            // a file may be masquerading as one of the path's ancestors — clear it and retry once
        }
        for (Path p = dir; p != null && !p.equals(p.getRoot()); p = p.getParent()) {
            if (Files.isRegularFile(p)) Files.delete(p);
        }
        Files.createDirectories(dir);
    }

    /** Best-effort recursive delete, children before parents. */
    private static void deleteRecursively(Path root) {
        try (Stream<Path> s = Files.walk(root)) {
            s.sorted(Comparator.reverseOrder()).forEach(p -> {
                try { Files.deleteIfExists(p); } catch (Exception ignored) { }
            });
        } catch (Exception ignored) { }
    }

    /** The launcher exe inside an extracted package root (current name, then legacy). */
    private static String findLauncherExe(Path root) {
        for (String n : new String[]{"11Charts.exe", "Exocharts.exe"}) {
            if (Files.isRegularFile(root.resolve(n))) return n;
        }
        return null;
    }


    /** Quit the app so the freshly launched build doesn't collide with this instance. */
    private static void exitApp() {
        EventQueue.invokeLater(() -> {
            try { Thread.sleep(500); } catch (InterruptedException ignored) { }
            System.exit(0);
        });
    }

    // ---- plumbing -------------------------------------------------------

    /** Blocking GET returning the body text, throws on non-200. */
    private static String httpGetText(String url, String accept,
                                      Duration timeout) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(timeout)
                .header("Accept", accept)
                .header("User-Agent", "11Charts-Desktop/" + BuildVersion.VERSION)
                .GET().build();
        HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
        if (resp.statusCode() != 200)
            throw new IllegalStateException("HTTP " + resp.statusCode() + " from " + url);
        return resp.body();
    }

    private static String stripV(String v) {
        if (v == null) return null;
        return v.startsWith("v") ? v.substring(1) : v;
    }

    /** Numeric segment-wise "remote is strictly newer than local" (e.g. 4.0.10 vs 4.0.9). */
    private static boolean isNewer(String remote, String local) {
        if (remote == null) return false;
        int[] r = parseSegments(remote);
        int[] l = parseSegments(local);
        int n = Math.max(r.length, l.length);
        for (int i = 0; i < n; i++) {
            int rs = i < r.length ? r[i] : 0;
            int ls = i < l.length ? l[i] : 0;
            if (rs != ls) return rs > ls;
        }
        return false;
    }

    private static int[] parseSegments(String v) {
        String[] parts = v.trim().split("\\.");
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try { out[i] = Integer.parseInt(parts[i].trim()); }
            catch (NumberFormatException e) { out[i] = 0; }
        }
        return out;
    }

    /** The "New version released: <old> -> <new>!" badge text. */
    private static String badgeText(String newVer) {
        return " New version released: " + BuildVersion.VERSION + " -> " + newVer + "!";
    }

    /** Re-draw the badge at a download percentage (pct<0 ⇒ indeterminate). */
    private static void notifyProgress(String ver, int pct) {
        lastProgressPct = pct; // remember the live % so a mid-download click can re-draw it
        // A clicked version's badge is no longer clickable.
        String text = pct >= 0 ? "Downloading v" + ver + "\u2026 " + pct + "%"
                               : "Downloading v" + ver + "\u2026";
        boolean clicked = ver != null && ver.equals(clickedVersion);
        notifyBadge(text,
                    clicked ? "Update v" + ver + " (installs when the app is closed)"
                            : "Click once \u2014 the badge hides when the download finishes",
                    true, !clicked);
    }

    /** Post a badge update to the listener on the EDT. */
    private static void notifyBadge(String text, String tooltip, boolean visible, boolean clickable) {
        Listener l = listener;
        if (l == null) return;
        EventQueue.invokeLater(() -> l.onUpdateState(text, tooltip, visible, clickable));
    }

    /** Re-derive the badge from the current availability and click state. */
    private static void pushBadgeState() {
        if (downloading) return; // a download owns the badge right now
        String ver = availableVersion;
        if (ver != null && !ver.equals(clickedVersion)) {
            notifyBadge(badgeText(ver), "Download v" + ver, true, true);     // upgrade available
        } else {
            notifyBadge(null, null, false, false);                            // up-to-date or user already chose — hide
        }
    }

    // ---- update-state.properties helpers -------------------------------------

    private static Path stateFile() {
        return JcefShellMain.DATA_DIR.resolve("update-state.properties");
    }

    /**
     * Serializes ALL access to the state file: the checker tick writes it
     * (performCheck) and a badge click writes it too (markClickedVersion),
     * on different threads.
     */
    private static final Object STATE_LOCK = new Object();

    private static Properties loadState() {
        synchronized (STATE_LOCK) {
            Properties p = new Properties();
            try (InputStream in = Files.newInputStream(stateFile())) {
                p.load(in);
            } catch (Exception e) {
                // Missing/corrupt state → start fresh.
            }
            return p;
        }
    }

    private static void saveState(Properties p) {
        synchronized (STATE_LOCK) {
            // Never write back WITHOUT the click marker: re-apply the in-memory
            // marker when the properties being stored lack it.
            String armed = clickedVersion;
            if (armed != null && p.getProperty("clickedVersion") == null)
                p.setProperty("clickedVersion", armed);
            try (OutputStream out = Files.newOutputStream(stateFile())) {
                p.store(out, "11Charts update checker");
            } catch (Exception e) {
                // Non-fatal — next save retries.
            }
        }
    }

    private static long readLong(Properties p, String key) {
        try { return Long.parseLong(p.getProperty(key, "0")); }
        catch (NumberFormatException e) { return 0; }
    }
}
