/*
 * Serves a WebView's requests from an in-memory path-to-bytes map and keeps that map current from
 * the origin in the background. The constructor fills the map in a fixed order: first the packed
 * bundle asset, or the assets/web tree if the bundle cannot be read or parsed. Files under the
 * disk cache root then overwrite same-named entries, and finally the local manifest's version
 * fields are read. intercept answers main-frame GETs with the cached shell document and other GETs
 * from memory, then disk, then network, and leaves non-GET requests to the network. remember
 * updates memory at once and writes disk on the shared pool, while refresh runs a throttled
 * background job that applies a newer remote manifest, replaces index.html and prefetches the
 * assets it references.
 */
package cn.dravavio.brainplanet;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebView 外壳缓存：启动时把 APK 内的 Bundle（或 assets/web 目录）与磁盘缓存装进内存，
 * 拦截请求时直接用内存内容响应；联网时按远端清单与 index.html 在后台刷新。
 */
public final class ShellCache {
    /**
     * The origin can be overridden through a JVM system property; START_URL, MANIFEST_URL and the
     * first allowed host all derive from it.
     */
    public static final String ORIGIN = System.getProperty("brainplanet.origin", "http://203.0.113.10");
    public static final String START_URL = ORIGIN + "/";
    private static final String SHELL_PATH = "/index.html";
    private static final String MANIFEST_PATH = "/bp-assets.json";
    private static final String MANIFEST_URL = ORIGIN + MANIFEST_PATH;
    private static final String PREF = "brainplanet-shell";
    private static final String PREF_VERSION = "asset-version";
    private static final String BUNDLE_ASSET = "webbundle.bin";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Hosts accepted by isAllowed: the host of ORIGIN plus three fixed names; scheme and port are
     * checked separately or not at all.
     */
    private static final Set<String> ALLOWED_HOSTS = new HashSet<>(Arrays.asList(
            URI.create(ORIGIN).getHost(),
            "app-host.example",
            "pages-host.example",
            "site-host.example"));
    /** 匹配 HTML 中对 assets 资源的引用，用于预取。 */
    private static final Pattern ASSET_REF =
            Pattern.compile("[\"'](/?assets/[^\"']+\\.(?:js|css|woff2?|png|jpe?g|svg))[\"']");
    private final AssetManager assets;
    private final File diskRoot;
    private final SharedPreferences prefs;
    /** 路径 → 内容的内存缓存。 */
    private final ConcurrentHashMap<String, byte[]> memory = new ConcurrentHashMap<>();
    /**
     * One fixed pool of 12 threads is shared by refresh jobs, per-file downloads, prefetches, soft
     * refreshes and disk writes; a refresh job occupies one worker while it waits on latches for
     * tasks queued to this same pool.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(12);
    /**
     * Keys that have already had one background refresh; entries are never removed, so each
     * non-asset key is re-fetched at most once per ShellCache instance.
     */
    private final Set<String> softRefreshed = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Callbacks waiting on the running refresh; guarded by this object's monitor and drained
     * together when the job finishes.
     */
    private final List<Callback> pending = new ArrayList<>();
    /**
     * Start time of the last refresh, used for the 60-second throttle; forceRefresh resets it to
     * 0.
     */
    private volatile long lastCheckMs = 0;
    /**
     * True from the moment a refresh job is queued until it drains pending, so concurrent callers
     * join the running job instead of starting another.
     */
    private volatile boolean refreshing = false;
    /**
     * Version and generatedAt come from the manifest present at startup; both stay empty if there
     * is none or it is not valid JSON.
     */
    private volatile String localVersion = "";
    private volatile String localGeneratedAt = "";
    /** 当前内存文件对齐到的发布版本；远端清单版本不同才允许切换。 */
    private volatile String appliedVersion = "";

    /**
     * Order matters: the disk overlay runs after the packaged load so downloaded files win, and
     * readLocalManifest runs after both so it sees the newest /bp-assets.json. appliedVersion
     * falls back to localVersion when no version has been stored.
     */
    public ShellCache(Context context) {
        Context app = context.getApplicationContext();
        assets = app.getAssets();
        diskRoot = new File(new File(app.getFilesDir(), "webcache"), "r");
        diskRoot.mkdirs();
        prefs = app.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        migrateLegacyDiskFiles();
        if (!loadBundleIntoMemory()) loadAssetDirIntoMemory("web", "");
        overlayDiskIntoMemory(diskRoot, "");
        readLocalManifest();
        appliedVersion = prefs.getString(PREF_VERSION, localVersion);
    }

    /**
     * Accepts only http or https URLs whose host is in ALLOWED_HOSTS; null, other schemes and URLs
     * that fail to parse all give false.
     */
    public boolean isAllowed(String url) {
        if (url == null) return false;
        if (!(url.startsWith("https://") || url.startsWith("http://"))) return false;
        try {
            return ALLOWED_HOSTS.contains(new URL(url).getHost());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * updated is true when a refresh downloaded manifest files or got a changed index.html, and
     * false when it was throttled or nothing changed.
     */
    public interface Callback { void onResult(boolean updated); }

    /** 内存中缓存的文件数。 */
    public int warmEntryCount() { return memory.size(); }

    /** 内存缓存总大小（字节）。 */
    public long warmBytes() {
        // Sums the current values; ConcurrentHashMap iteration is weakly consistent, so the total
        // can miss writes made during the loop.
        long n = 0;
        for (byte[] v : memory.values()) n += v.length;
        return n;
    }

    // ------------------------------------------------------------------
    //  拦截（任意线程）
    // ------------------------------------------------------------------

    public WebResourceResponse intercept(WebResourceRequest request) {
        String url = request.getUrl().toString();
        // These schemes are left to the WebView: returning null means the request is not
        // intercepted.
        if (url.startsWith("data:") || url.startsWith("blob:") || url.startsWith("about:")
                || url.startsWith("file:")) return null;
        // Any other URL on a host outside the allow list gets an empty 204, so the page cannot
        // load anything from other hosts.
        if (!isAllowed(url)) return emptyResponse();
        String path;
        // A URL that fails to parse is treated as the root path.
        try { path = new URL(url).getPath(); } catch (Exception e) { path = "/"; }
        // Service Worker 脚本一律返回空响应。
        if ("/sw.js".equals(path)) {
            return emptyResponse();
        }
        // 只有 GET 走缓存；其余方法照常发往网络。
        if (!"GET".equals(request.getMethod())) return null;
        // Every main-frame navigation gets the shell document whatever its path, so all
        // client-side routes render index.html.
        if (request.isForMainFrame()) return interceptDocument();
        String query = request.getUrl().getEncodedQuery();
        // The cache key includes the encoded query, so /a.js?v=1 and /a.js?v=2 are stored
        // separately, while the MIME type comes from the path alone.
        return interceptResource(url, path, query == null ? path : path + "?" + query);
    }

    /**
     * Serves index.html from memory, or from disk without promoting it into memory, then starts a
     * throttled refresh. Only when neither layer has it does it block on a network fetch, and it
     * falls back to the offline page when that fails or returns an empty body.
     */
    private WebResourceResponse interceptDocument() {
        byte[] body = memory.get(SHELL_PATH);
        if (body == null) body = readDisk(SHELL_PATH);
        if (body != null) {
            scheduleRefresh(null);   // 先用本地文档响应，再在后台刷新
            return bytesResponse(body, "text/html");
        }
        body = fetch(START_URL);   // 本地没有文档：取一次进缓存
        if (body == null || body.length == 0) {
            return bytesResponse(offlineHtml().getBytes(UTF8), "text/html");
        }
        remember(SHELL_PATH, body);
        return bytesResponse(body, "text/html");
    }

    /**
     * Returns null on a full miss so the WebView loads the resource itself. Paths under /assets/
     * are never re-fetched once they are cached.
     */
    private WebResourceResponse interceptResource(String url, String path, String key) {
        // 以带查询串的路径为键，依次取内存、磁盘、网络；非 /assets/ 资源命中后再后台刷新一次。
        byte[] body = memory.get(key);
        if (body == null) {
            body = readDisk(key);
            // A disk hit is promoted into memory only; the file is not rewritten.
            if (body != null) memory.put(key, body);
        }
        if (body == null) {
            body = fetch(url);
            // remember ignores empty bodies, so an empty network response is served this once but
            // is never cached.
            if (body != null) remember(key, body);
        }
        if (body == null) return null;
        // A resource outside /assets/ is served stale first and re-fetched once in the background;
        // the next request sees the new body.
        if (!isImmutable(path)) refreshSoftAsync(url, key);
        return bytesResponse(body, mimeOf(path));
    }

    // ------------------------------------------------------------------
    //  预热
    // ------------------------------------------------------------------

    /** 删除旧版以 64 位十六进制名命名的落盘文件。 */
    private void migrateLegacyDiskFiles() {
        File[] files = diskRoot.listFiles();
        if (files == null) return;
        for (File file : files) {
            // Only direct children named with exactly 64 lowercase hex characters plus .bin match;
            // the subdirectories of the path-based layout are left alone.
            if (file.isFile() && file.getName().matches("[0-9a-f]{64}\\.bin")) {
                file.delete();
            }
        }
    }

    /** 把 Bundle asset 解析进内存；没有或解析失败时返回 false。 */
    private boolean loadBundleIntoMemory() {
        // A false result makes the constructor fall back to the assets/web tree. parse runs before
        // putAll, so a parse failure adds no entries.
        byte[] archive = readAsset(BUNDLE_ASSET);
        if (archive == null) return false;
        try {
            memory.putAll(BundleFormat.parse(archive));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** 递归把 assets 目录下的文件装入内存。 */
    private void loadAssetDirIntoMemory(String assetDir, String memoryDir) {
        // Keys are built as memoryDir + "/" + name, so assets/web/index.html becomes /index.html,
        // matching request paths. A name that cannot be opened as a file is treated as a directory
        // and recursed into; an unlistable or empty directory adds nothing.
        String[] names;
        try {
            names = assets.list(assetDir);
        } catch (IOException e) {
            return;
        }
        if (names == null) return;
        for (String name : names) {
            String assetPath = assetDir + "/" + name;
            String relative = memoryDir + "/" + name;
            byte[] body = readAsset(assetPath);
            if (body != null) {
                memory.put(relative, body);
            } else {
                loadAssetDirIntoMemory(assetPath, relative);
            }
        }
    }

    /** 用磁盘缓存覆盖内存中的同名条目（跳过写入中的 .tmp 文件）。 */
    private void overlayDiskIntoMemory(File dir, String memoryDir) {
        // Keys mirror the directory layout under diskRoot. The .tmp files skipped here are the
        // partial writes that writeDiskSync names file.threadId.tmp.
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            String relative = memoryDir + "/" + file.getName();
            if (file.isDirectory()) {
                overlayDiskIntoMemory(file, relative);
            } else if (file.isFile() && !file.getName().endsWith(".tmp")) {
                byte[] body = readFile(file);
                if (body != null) memory.put(relative, body);
            }
        }
    }

    /**
     * Reads whichever /bp-assets.json is in memory after the bundle and disk overlay; invalid JSON
     * leaves both fields empty.
     */
    private void readLocalManifest() {
        byte[] body = memory.get(MANIFEST_PATH);
        if (body == null) return;
        try {
            JSONObject manifest = new JSONObject(new String(body, UTF8));
            localVersion = manifest.optString("version", "");
            localGeneratedAt = manifest.optString("generatedAt", "");
        } catch (JSONException ignored) {}
    }

    // ------------------------------------------------------------------
    //  联网刷新
    // ------------------------------------------------------------------

    public String contentVersion() {
        // Prefers the version applied from a remote manifest and falls back to the local
        // manifest's version while that is empty.
        return appliedVersion.isEmpty() ? localVersion : appliedVersion;
    }

    /** 强制刷新：绕过节流，并发请求合并，完成后回调。 */
    public synchronized void forceRefresh(Callback done) {
        // Zeroing the timestamp defeats only the time check; if a refresh is already running, the
        // callback is queued onto it.
        lastCheckMs = 0;
        refresh(done);
    }

    /**
     * Skips with callback(false) when the last start was under 60 s ago and memory is not empty;
     * an empty memory always refreshes. Example: after a start at t=0, a call at t=30000 ms
     * answers false at once, while a call at t=60000 runs. A throttled callback runs synchronously
     * on the caller's thread while this monitor is held.
     */
    public synchronized void refresh(Callback callback) {
        long now = System.currentTimeMillis();
        if (now - lastCheckMs < 60_000 && !memory.isEmpty()) {
            if (callback != null) callback.onResult(false);
            return;
        }
        // The callback is queued before the refreshing check, so callers arriving during a run
        // share its result.
        if (callback != null) pending.add(callback);
        if (refreshing) return;
        refreshing = true;
        // The throttle counts from the start of a refresh, not its end.
        lastCheckMs = now;

        pool.execute(new Runnable() {
            @Override public void run() {
                boolean updated = false;

                // 1) 版本清单：有新版本时按清单补齐文件
                byte[] manifest = fetch(MANIFEST_URL);
                if (manifest != null && shouldApplyManifest(manifest)) {
                    updated = applyManifest(manifest);
                }

                // 2) HTML：替换 index.html，内容有变时预取它引用的资源
                byte[] html = fetch(START_URL);
                if (html != null && html.length > 0) {
                    byte[] old = memory.get(SHELL_PATH);
                    // The old shell is compared before it is replaced; only a changed document
                    // triggers prefetch and reports updated.
                    boolean same = old != null && Arrays.equals(old, html);
                    remember(SHELL_PATH, html);
                    if (!same) {
                        precacheHtmlRefs(html);
                        updated = true;
                    }
                }

                List<Callback> fire;
                // Clearing refreshing and copying pending under the same monitor as refresh()
                // means any callback added after this point starts a new job instead of being
                // dropped.
                synchronized (ShellCache.this) {
                    refreshing = false;
                    fire = new ArrayList<>(pending);
                    pending.clear();
                }
                for (Callback cb : fire) {
                    // Callbacks run on the pool thread, and exceptions are swallowed so one
                    // failing callback does not stop the rest.
                    try { cb.onResult(updated); } catch (Throwable ignored) {}
                }
            }
        });
    }

    private void scheduleRefresh(Callback callback) {
        refresh(callback);
    }

    /**
     * Rejects an empty version, the version already applied, and any generatedAt not greater in
     * plain string order than the local one, which only orders correctly for same-width timestamp
     * strings. localGeneratedAt is set only at startup, so later manifests are always compared
     * against that value.
     */
    private boolean shouldApplyManifest(byte[] manifest) {
        try {
            JSONObject next = new JSONObject(new String(manifest, UTF8));
            String nextVersion = next.optString("version", "");
            String generatedAt = next.optString("generatedAt", "");
            if (nextVersion.isEmpty()) return false;
            // 已应用的版本不再重复应用；否则只接受生成时间晚于本地清单的版本。
            if (nextVersion.equals(appliedVersion)) return false;
            return generatedAt.compareTo(localGeneratedAt) > 0;
        } catch (JSONException e) {
            return false;
        }
    }

    /** 并发拉取清单里缺失或大小不符的文件，最后记下清单与版本。
     *  返回是否有文件需要更新。 */
    private boolean applyManifest(byte[] manifestBytes) {
        final JSONObject files;
        final String newVersion;
        try {
            JSONObject manifest = new JSONObject(new String(manifestBytes, UTF8));
            // Expects a files object mapping path to byte size; a manifest without it returns
            // false and changes nothing.
            files = manifest.getJSONObject("files");
            newVersion = manifest.optString("version", "");
        } catch (JSONException e) {
            return false;
        }
        List<String> missing = new ArrayList<>();
        final AtomicBoolean failed = new AtomicBoolean();
        Iterator<String> keys = files.keys();
        while (keys.hasNext()) {
            String path = keys.next();
            // A size of 0 or none checks presence only; a positive size that differs from the
            // cached length forces a download. Example: {"/assets/a.js": 1200} with a cached
            // 1100-byte entry is re-fetched.
            long size = files.optLong(path, 0);
            byte[] local = memory.get(path);
            if (local == null || (size > 0 && local.length != size)) {
                missing.add(path);
            }
        }

        // One count per download; when nothing is missing, the latch is already open.
        final CountDownLatch latch = new CountDownLatch(missing.size());
        for (final String path : missing) {
            pool.execute(new Runnable() {
                @Override public void run() {
                    try {
                        byte[] body = fetch(ORIGIN + path);
                        if (body != null) remember(path, body); else failed.set(true);
                    } finally {
                        latch.countDown();
                    }
                }
            });
        }
        boolean finished = false;
        try {
            // Waits at most 25 s; downloads still running after that keep going and may still
            // store their bodies.
            finished = latch.await(25, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and finished stays false, so the version is not
            // recorded.
            Thread.currentThread().interrupt();
        }
        if (!finished || failed.get()) return false;   // 有文件没拉到：不记版本，下次刷新再补

        remember(MANIFEST_PATH, manifestBytes);   // 文件全部拉到后才写入清单
        appliedVersion = newVersion;
        // Persisting the version makes the next start's appliedVersion skip this same manifest.
        prefs.edit().putString(PREF_VERSION, newVersion).apply();
        trimMemory(files);
        // True only when at least one file was downloaded; a manifest whose files were all present
        // records its version but reports no update.
        return !missing.isEmpty();
    }

    /**
     * 解析 HTML 中的 assets 引用，并发拉取内存中还没有的资源（最多等待 8 秒）。
     */
    private void precacheHtmlRefs(byte[] html) {
        Matcher m = ASSET_REF.matcher(new String(html, UTF8));
        final List<String> refs = new ArrayList<>();
        while (m.find()) {
            String p = m.group(1);
            // A leading slash is added so 'assets/x.js' and '/assets/x.js' share the key
            // /assets/x.js; each repeated reference still becomes its own task.
            if (!p.startsWith("/")) p = "/" + p;
            refs.add(p);
        }
        final CountDownLatch latch = new CountDownLatch(refs.size());
        for (final String p : refs) {
            pool.execute(new Runnable() { @Override public void run() {
                try {
                    if (!memory.containsKey(p)) {
                        byte[] body = fetch(ORIGIN + p);
                        if (body != null) remember(p, body);
                    }
                } finally { latch.countDown(); }
            }});
        }
        // The result of the wait is not checked; after 8 s the refresh continues even if
        // prefetches are still running.
        try { latch.await(8, TimeUnit.SECONDS); } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /** 超出内存预算时，把不在当前清单里的 /assets/ 条目移出内存并落盘，降到预算的 70%。 */
    private void trimMemory(JSONObject files) {
        // The budget is 96 MiB = 100,663,296 bytes, and trimming stops at 70,464,307 bytes (70%).
        // Example: at 110 MiB, non-manifest /assets/ entries are evicted in map order, not by age,
        // until about 67.2 MiB remain.
        long budget = 96L * 1024 * 1024;
        long used = warmBytes();
        if (used <= budget) return;
        Set<String> current = new HashSet<>();
        Iterator<String> keys = files.keys();
        while (keys.hasNext()) current.add(keys.next());
        for (String path : new ArrayList<>(memory.keySet())) {
            if (used <= budget * 7 / 10) break;
            if (!path.startsWith("/assets/") || current.contains(path)) continue;
            byte[] old = memory.remove(path);
            if (old != null) {
                // The evicted entry is written to disk synchronously, so interceptResource can
                // still read it back from disk.
                writeDiskSync(path, old);
                used -= old.length;
            }
        }
    }

    private void refreshSoftAsync(final String url, final String key) {
        // add returns false for a key that was already refreshed, which limits each key to one
        // background fetch.
        if (!softRefreshed.add(key)) return;
        pool.execute(new Runnable() { @Override public void run() {
            byte[] body = fetch(url);
            if (body != null && body.length > 0) remember(key, body);
        }});
    }

    /**
     * Paths under /assets/ are never soft-refreshed and are the only entries trimMemory may evict.
     */
    private boolean isImmutable(String path) {
        return path.startsWith("/assets/");
    }

    // ------------------------------------------------------------------
    //  磁盘层
    // ------------------------------------------------------------------

    private void remember(final String path, final byte[] body) {
        // Empty bodies are ignored so a failed or empty fetch never replaces cached content;
        // memory is updated before the disk write, so readers see the new body at once.
        if (body == null || body.length == 0) return;
        memory.put(path, body);
        pool.execute(new Runnable() { @Override public void run() {
            writeDiskSync(path, body);
        }});
    }

    /** 读取 assets 内的文件；失败（包括目录）时返回 null。 */
    private byte[] readAsset(String assetPath) {
        try {
            return readStream(assets.open(assetPath));
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] readStream(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int read;
        try {
            while ((read = stream.read(buffer)) > 0) out.write(buffer, 0, read);
        } finally {
            stream.close();
        }
        return out.toByteArray();
    }

    private byte[] readDisk(String path) {
        File file = diskFile(path);
        if (file == null || !file.isFile()) return null;
        return readFile(file);
    }

    /** 把以 / 开头的路径映射到 diskRoot 下的文件；落在 diskRoot 之外时返回 null。 */
    private File diskFile(String path) {
        if (path == null || !path.startsWith("/")) return null;
        // substring(1) drops the leading slash, and any query stays in the file name: /a.js?v=1
        // maps to r/a.js?v=1.
        File file = new File(diskRoot, path.substring(1));
        try {
            // Appending the separator keeps a sibling such as r2 from passing as r. /../x resolves
            // outside and is rejected, and "/" resolves to diskRoot itself, which also fails the
            // check.
            String root = diskRoot.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(root)) return null;
        } catch (IOException e) {
            return null;
        }
        return file;
    }

    private static byte[] readFile(File file) {
        try {
            return readStream(new FileInputStream(file));
        } catch (IOException e) {
            return null;
        }
    }

    private void writeDiskSync(String path, byte[] body) {
        if (body == null) return;
        File file = diskFile(path);
        if (file == null) return;
        File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
        // 每个线程写自己的临时文件，同一路径的并发写入互不干扰。
        File tmp = new File(file.getAbsolutePath() + "." + Thread.currentThread().getId() + ".tmp");
        try {
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(body);
                out.flush();
            }
            // If the rename fails, the temp file is deleted and any existing file keeps its old
            // content.
            if (!tmp.renameTo(file)) tmp.delete();
        } catch (IOException e) {
            tmp.delete();
        }
    }

    // ------------------------------------------------------------------
    //  回源（gzip 传输，进缓存前解压）
    // ------------------------------------------------------------------

    private byte[] fetch(String url) {
        // Runs on the calling thread, including the WebView's request thread in interceptDocument.
        // Returns null on non-2xx, any exception or a timeout (6 s connect, 15 s read). A 2xx with
        // no body yields an empty array, which callers treat as no content, and gzip bodies are
        // decompressed so the cache holds raw bytes.
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("Connection", "keep-alive");
            conn.setRequestProperty("Accept", "*/*");
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) return null;
            InputStream raw = conn.getInputStream();
            InputStream stream = "gzip".equalsIgnoreCase(conn.getContentEncoding())
                    ? new GZIPInputStream(raw) : raw;
            return readStream(stream);
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // ------------------------------------------------------------------
    //  响应
    // ------------------------------------------------------------------

    private static WebResourceResponse bytesResponse(byte[] body, String mime) {
        // Every response marks the body immutable for a year and names UTF-8, even for binary
        // types; the X-BrainPlanet-Cache value is fixed whichever layer supplied the body.
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "public, max-age=31536000, immutable");
        headers.put("X-BrainPlanet-Cache", "memory");
        return new WebResourceResponse(mime, "UTF-8", 200, "OK", headers,
                new ByteArrayInputStream(body));
    }

    /**
     * A 204 with no-store, so the WebView keeps no copy of the blocked or empty response.
     */
    private static WebResourceResponse emptyResponse() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        return new WebResourceResponse("text/plain", "UTF-8", 204, "No Content",
                headers, new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Case-insensitive suffix match on the path only; .json is served with the manifest type, and
     * any unknown suffix gets octet-stream.
     */
    private static String mimeOf(String path) {
        String lower = path.toLowerCase();
        if (lower.endsWith(".js") || lower.endsWith(".mjs")) return "application/javascript";
        if (lower.endsWith(".css")) return "text/css";
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html";
        if (lower.endsWith(".json") || lower.endsWith(".webmanifest")) return "application/manifest+json";
        if (lower.endsWith(".svg")) return "image/svg+xml";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".webp")) return "image/webp";
        if (lower.endsWith(".ico")) return "image/x-icon";
        if (lower.endsWith(".wav")) return "audio/wav";
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".ogg")) return "audio/ogg";
        if (lower.endsWith(".woff2")) return "font/woff2";
        if (lower.endsWith(".woff")) return "font/woff";
        if (lower.endsWith(".ttf")) return "font/ttf";
        return "application/octet-stream";
    }

    /**
     * A self-contained page with inline CSS only; its button reloads the page, which routes the
     * navigation back through interceptDocument.
     */
    public static String offlineHtml() {
        return "<!doctype html><html lang=\"zh-CN\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,viewport-fit=cover\">"
                + "<title>脑力训练星球</title><style>"
                + "*{box-sizing:border-box}html,body{height:100%;margin:0}body{display:grid;place-items:center;"
                + "padding:32px;background:radial-gradient(120% 90% at 50% 0%,#EAF1FF,#DCE8FF 55%,#C8D9FF);"
                + "color:#0B1B4D;font-family:system-ui,-apple-system,'PingFang SC','Microsoft YaHei',sans-serif}"
                + ".c{width:min(420px,100%);padding:34px 30px;text-align:center;border:1px solid rgba(11,27,77,.09);"
                + "border-radius:28px;background:rgba(255,255,255,.9);box-shadow:0 24px 60px -30px rgba(11,27,77,.4)}"
                + "h1{margin:0 0 12px;font-size:22px}p{margin:0 0 8px;font-size:14px;line-height:1.7;color:#4B5C86}"
                + ".h{margin-top:14px;font-size:12.5px;color:#8492B4}button{margin-top:22px;padding:12px 30px;"
                + "border:0;border-radius:999px;background:linear-gradient(135deg,#4DE0FF,#3B6BFF);"
                + "color:#fff;font-size:15px;font-weight:700}</style></head><body><main class=\"c\">"
                + "<h1>暂时连不上星球</h1><p>网络不可用，训练内容还没缓存到这台设备。</p>"
                + "<p class=\"h\">你的训练记录与星星都保存在本机，联网后会自动继续显示。</p>"
                + "<button onclick=\"location.reload()\">重新连接</button></main></body></html>";
    }
}
