/*
 * Tests the update checker against a loopback HTTP server that serves a JSON feed, a release-API
 * answer and a zip package. The version it advertises comes from the shared volatile `served`,
 * which each test sets through `check`. The @BeforeAll points the checker at the server through
 * system properties and records every badge change in `badges`. The tests run in a fixed order:
 * the first downloads and stages the package once, and the later ones check the message and badge
 * text, the fallback when the feed fails, and numeric version comparison.
 */
package org.ng.exocharts.desktop.jcef;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Checks against a loopback feed and GitHub-style API; the download test runs first and stages once. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpdateCheckerTest {
    /**
     * Bound to a free port in serve and stopped in stop.
     */
    private static HttpServer server;
    /**
     * Read on the server's handler threads, hence volatile; it starts at the build's own version.
     */
    private static volatile String served = BuildVersion.VERSION;
    /**
     * When true, only /latest.json answers 500 while /gh still answers 200; only the fallback test
     * sets it, and it clears it in a finally block.
     */
    private static volatile boolean feedDown;
    private static byte[] pkg;
    /**
     * Each listener call is appended as "visible text", so a hidden badge with null text reads
     * "false null"; it is a copy-on-write list because the badge is posted from another thread.
     */
    private static final List<String> badges = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void serve() throws Exception {
        // Clears packages left by earlier runs, so the first test cannot find one already staged;
        // deleteTree does nothing when the folder is absent.
        deleteTree(JcefShellMain.DATA_DIR.resolve("updates"));
        Files.createDirectories(JcefShellMain.DATA_DIR);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            // A single entry of 300,000 zero bytes, at the path the first test expects under
            // stage-exit.
            z.putNextEntry(new ZipEntry("11Charts/11Charts.exe"));
            z.write(new byte[300_000]);
        }
        pkg = zip.toByteArray();
        // Port 0 takes a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/latest.json", ex -> send(ex, feedDown ? 500 : 200,
                "{\"version\":\"" + served + "\",\"assets\":{\"win\":{\"name\":\"p.zip\",\"url\":\""
                        + base + "/p.zip\"}}}"));
        // A non-package asset comes before the zip, and the tag carries a "v" prefix on the served
        // version.
        server.createContext("/gh", ex -> send(ex, 200, "{\"tag_name\":\"v" + served
                + "\",\"assets\":[{\"name\":\"notes.txt\",\"browser_download_url\":\"x\"},"
                + "{\"name\":\"p.zip\",\"browser_download_url\":\"" + base + "/p.zip\"}]}"));
        server.createContext("/p.zip", ex -> {
            // Sends a fixed length equal to pkg.length, which the first test compares with the
            // downloaded file size.
            ex.sendResponseHeaders(200, pkg.length);
            try (var out = ex.getResponseBody()) { out.write(pkg); }
        });
        server.start();
        // Both properties are set after start, so the URLs are live before any check reads them.
        System.setProperty("11charts.updateFeed", base + "/latest.json");
        System.setProperty("11charts.updateApi", base + "/gh");
        // Registered once, so it serves every test in the class.
        UpdateChecker.setListener((text, tip, visible, clickable) -> badges.add(visible + " " + text));
    }

    @AfterAll
    static void stop() { server.stop(0); }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, b.length);
        try (var out = ex.getResponseBody()) { out.write(b); }
    }

    /**
     * Sets `served` before calling checkNow, so the server answers with this version; if the
     * callback does not arrive within 10 s, get throws and the test fails.
     */
    private static String check(String version) throws Exception {
        served = version;
        CompletableFuture<String> result = new CompletableFuture<>();
        UpdateChecker.checkNow(result::complete);
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test @Order(1)
    void newerVersionDownloadsAndPreStagesThePackage() throws Exception {
        Assumptions.assumeFalse(JcefShellMain.IS_MAC, "macOS downloads on the badge click");
        assertTrue(check("7.0.0").startsWith("Update to v7.0.0 is available"));
        // The file names are built from the served version 7.0.0.
        Path zip = JcefShellMain.DATA_DIR.resolve("updates/11Charts-7.0.0-win64.zip");
        Path exe = JcefShellMain.DATA_DIR.resolve("updates/stage-exit/11Charts/11Charts.exe");
        long deadline = System.currentTimeMillis() + 10_000;
        // Waits up to 10 s for the thread named exo-update-auto to end; at the deadline the loop
        // stops anyway and the asserts below decide.
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("exo-update-auto"))
                && System.currentTimeMillis() < deadline) Thread.sleep(20);
        assertTrue(UpdateChecker.pendingUpdateReady());
        assertEquals(pkg.length, Files.size(zip));
        assertTrue(Files.isRegularFile(exe));
        // No leftover .part file shows that the download finished under its final name.
        assertFalse(Files.exists(zip.resolveSibling(zip.getFileName() + ".part")));
        Thread.sleep(100); // the staged badge is posted on the EDT
        assertTrue(badges.contains("true v7.0.0 ready - restart to install"), badges.toString());
    }

    @Test @Order(2)
    void newerVersionShowsTheBadge() throws Exception {
        badges.clear();
        // Assumes the build version is below 1.12.0.
        assertTrue(check("1.12.0").startsWith("Update to v1.12.0 is available"));
        assertTrue(UpdateChecker.isUpdateAvailable());
        // The listener joins visible and text with a space, and the text itself starts with a
        // space, hence the two spaces after "true".
        assertTrue(badges.contains("true  New version released: " + BuildVersion.VERSION + " -> 1.12.0!"),
                badges.toString());
    }

    @Test @Order(3)
    void sameVersionIsUpToDateAndHidesTheBadge() throws Exception {
        badges.clear();
        assertEquals("You are up to date (v" + BuildVersion.VERSION + ").", check(BuildVersion.VERSION));
        assertFalse(UpdateChecker.isUpdateAvailable());
        // Only the latest badge counts: the hidden badge with null text.
        assertEquals("false null", badges.get(badges.size() - 1));
    }

    @Test @Order(4)
    void failingFeedFallsBackToTheGithubRelease() throws Exception {
        // With the feed down, v8.1.0 can come only from the /gh tag.
        feedDown = true;
        try {
            assertTrue(check("8.1.0").startsWith("Update to v8.1.0 is available"));
        } finally {
            feedDown = false;
        }
    }

    @Test @Order(5)
    void versionsCompareNumericallySegmentBySegment() throws Exception {
        String[] v = BuildVersion.VERSION.split("\\.");
        int minor = Integer.parseInt(v[1]), patch = Integer.parseInt(v[2]);
        assertTrue(check(v[0] + "." + minor + "." + (patch + 1)).startsWith("Update"));
        // For example, a version 1.4.7 gives "1.4.10", which sorts below "1.4.7" as text but is
        // higher as numbers.
        assertTrue(check(v[0] + "." + minor + ".1" + "0".repeat(v[2].length())).startsWith("Update"), "numeric, not text");
        assertTrue(check(BuildVersion.VERSION + ".1").startsWith("Update"), "extra segment");
        assertTrue(check(BuildVersion.VERSION + ".0").startsWith("You are up to date"), "missing = 0");
        assertTrue(check(v[0] + "." + (minor - 1) + ".999").startsWith("You are up to date"));
        // "x" counts as 0, so for example 1.4.x reads as 1.4.0, which is not newer.
        assertTrue(check(v[0] + "." + minor + ".x").startsWith("You are up to date"), "non-number = 0");
    }

    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (var s = Files.walk(root)) {
            // Reverse path order deletes the children before their parent folders.
            for (Path p : s.sorted(java.util.Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
