package cn.dravavio.brainplanet;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

/** The web host that the tests control: a JDK HttpServer on the port that brainplanet.origin names. */
final class Origin implements AutoCloseable {
    /**
     * Keys are either a bare path or a path with its query. The maps are concurrent because
     * handler threads from the cached pool write them while the test thread reads them.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * Volatile so that handler threads see a change made by the test thread.
     */
    volatile boolean gzip;
    private final HttpServer server;

    Origin() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(ShellCache.ORIGIN).getPort()), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counted by path without the query, so /score?level=1 and /score?level=2 both count
            // under /score.
            hits.merge(path, 1, Integer::sum);
            // The path with its query is tried first, then the bare path, which lets tests publish
            // a different body per query.
            byte[] body = files.getOrDefault(exchange.getRequestURI().toString(), files.get(path));
            if (body == null) {
                // A length of -1 sends the headers with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                if (gzip) {
                    // The whole body is compressed before the headers go out, so the length sent
                    // below is the compressed size.
                    ByteArrayOutputStream packed = new ByteArrayOutputStream();
                    try (GZIPOutputStream out = new GZIPOutputStream(packed)) {
                        out.write(body);
                    }
                    body = packed.toByteArray();
                    exchange.getResponseHeaders().set("Content-Encoding", "gzip");
                }
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    Origin put(String path, String body) {
        files.put(path, body.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    int hits(String path) {
        return hits.getOrDefault(path, 0);
    }

    /** Stops the server once no update check is left running, so that none reaches the next test's server. */
    @Override
    public void close() {
        try {
            awaitUpdateThreads();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // A delay of 0 closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        return request(url, mainFrame, "GET");
    }

    static WebResourceRequest request(String url, boolean mainFrame, String method) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static String read(WebResourceResponse response) {
        try (InputStream in = response.getData()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs a refresh of the cache (or joins the one running) and returns what its callback got. */
    static boolean refresh(ShellCache cache, boolean force) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The one-element array lets the lambda store the result; counting down the latch makes
        // that write visible once await returns.
        boolean[] updated = new boolean[1];
        ShellCache.Callback callback = result -> {
            updated[0] = result;
            done.countDown();
        };
        if (force) cache.forceRefresh(callback); else cache.refresh(callback);
        // Fails the test if the callback has not run within 30 s, instead of hanging.
        if (!done.await(30, TimeUnit.SECONDS)) throw new AssertionError("refresh did not end");
        return updated[0];
    }

    /** Runs the update check that MainActivity posts 4 s after start, until its thread ends and its post is handled. */
    static void awaitUpdateCheck() throws InterruptedException {
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        awaitUpdateThreads();
        ShadowLooper.idleMainLooper();
    }

    private static void awaitUpdateThreads() throws InterruptedException {
        // Finds the check by thread name among all live threads, so any thread named
        // bp-update-check holds up the wait.
        await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("bp-update-check")));
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms by wall clock and fails after 10 s.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
