/*
 * Robolectric tests of ShellCache against an Origin. They cover how intercept answers from memory,
 * disk, a packed bundle or the web asset folder, which requests it leaves alone or answers empty,
 * and how refresh applies a manifest. disk writes straight into the on-disk cache, packed builds a
 * Context whose assets come from a temporary zip, and get sends a GET through intercept and
 * returns null when the request is left to the network.
 */
package cn.dravavio.brainplanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShellCacheTest {
    private Origin origin;
    private Application app;

    @Before
    public void start() throws Exception {
        origin = new Origin();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopOrigin() {
        origin.close();
    }

    private File disk(String path, String body) throws Exception {
        // Files mirror URL paths under webcache/r; the start page / is kept there as /index.html,
        // which a test below waits for.
        File file = new File(app.getFilesDir(), "webcache/r" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The application with the given files packed as its APK's assets. */
    private Context packed(String... namesAndBodies) throws Exception {
        File zip = File.createTempFile("assets", ".zip");
        zip.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < namesAndBodies.length; i += 2) {
                out.putNextEntry(new ZipEntry("assets/" + namesAndBodies[i]));
                // ISO-8859-1 maps each char to one byte, so a binary bundle turned into a String
                // the same way is written back unchanged.
                out.write(namesAndBodies[i + 1].getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(zip.getPath());
        // getApplicationContext is overridden to return the wrapper too, so a lookup through it
        // still reaches the packed assets.
        return new ContextWrapper(app) {
            @Override public Context getApplicationContext() { return this; }
            @Override public AssetManager getAssets() { return assets; }
        };
    }

    private static String get(ShellCache cache, String path, boolean mainFrame) {
        WebResourceResponse response = cache.intercept(Origin.request(ShellCache.ORIGIN + path, mainFrame));
        return response == null ? null : Origin.read(response);
    }

    @Test
    public void clientServesPagesAndFilesFromTheCache() throws Exception {
        origin.put("/", "<title>home</title>").put("/assets/app.js", "js").put("/logo.svg", "v1");
        WebView web = MainActivityTest.web(Robolectric.buildActivity(MainActivity.class).setup().get());
        WebViewClient client = shadowOf(web).getWebViewClient();

        WebResourceResponse page = client.shouldInterceptRequest(web, Origin.request(ShellCache.START_URL, true));
        assertEquals("text/html", page.getMimeType());
        assertEquals("<title>home</title>", Origin.read(page));
        WebResourceResponse script = client.shouldInterceptRequest(web, Origin.request(ShellCache.ORIGIN + "/assets/app.js", false));
        assertEquals("application/javascript", script.getMimeType());
        assertEquals("js", Origin.read(script));
        // After the origin changes the logo, the first request only has its type checked. The
        // await then polls until v2 is served, and the counts show the logo fetched twice and
        // app.js once.
        origin.put("/logo.svg", "v2");
        WebResourceResponse logo = client.shouldInterceptRequest(web, Origin.request(ShellCache.ORIGIN + "/logo.svg", false));
        assertEquals("image/svg+xml", logo.getMimeType());
        ShellCache cache = ShellApp.cache();
        Origin.await(() -> "v2".equals(get(cache, "/logo.svg", false)));
        Thread.sleep(200);
        assertEquals(2, origin.hits("/logo.svg"));
        assertEquals(1, origin.hits("/assets/app.js"));

        // With the origin closed, the page and the script are still served from what was fetched
        // before.
        origin.close();
        assertEquals("<title>home</title>", get(cache, "/", true));
        assertEquals("js", get(cache, "/assets/app.js", false));
    }

    @Test
    public void emptyAnswersPassThroughAndTheOfflinePage() throws Exception {
        // With no origin and nothing cached, a /sw.js request and a request to another host get an
        // empty 204, a data: URL is left to the WebView with null, and the start page gets the
        // offline page.
        origin.close();
        ShellCache cache = ShellApp.cache();
        WebResourceResponse worker = cache.intercept(Origin.request(ShellCache.ORIGIN + "/sw.js", false));
        WebResourceResponse foreign = cache.intercept(Origin.request("https://elsewhere.example/x.js", false));
        for (WebResourceResponse empty : new WebResourceResponse[] {worker, foreign}) {
            assertEquals(204, empty.getStatusCode());
            assertEquals("", Origin.read(empty));
        }
        assertNull(cache.intercept(Origin.request("data:text/plain,hi", false)));
        assertEquals(ShellCache.offlineHtml(), get(cache, "/", true));
    }

    @Test
    public void queriesAreKeptApartAndOtherMethodsGoToTheNetwork() throws Exception {
        origin.put("/score?level=1", "one").put("/score?level=2", "two").put("/save", "saved");
        ShellCache cache = ShellApp.cache();
        assertEquals("one", get(cache, "/score?level=1", false));
        assertEquals("two", get(cache, "/score?level=2", false));
        // A POST is not served by the cache, and the cache does not fetch it either, so /save gets
        // no hit.
        assertNull(cache.intercept(Origin.request(ShellCache.ORIGIN + "/save", false, "POST")));
        assertEquals(0, origin.hits("/save"));
    }

    @Test
    public void keptFilesAreServedFromDisk() throws Exception {
        origin.put("/", "<p>kept</p>");
        ShellCache cache = ShellApp.cache();
        ShellCache other = new ShellCache(app);
        assertEquals("<p>kept</p>", get(cache, "/", true));
        File index = new File(app.getFilesDir(), "webcache/r/index.html");
        // The page may reach disk only after the response, so the test waits for the file before
        // closing the origin.
        Origin.await(index::isFile);
        // This file is written after both caches were built and was never fetched, yet it is
        // served, so disk is read when a request comes in; the second cache also serves the page
        // from disk.
        disk("/assets/late.css", "late");
        origin.close();

        assertEquals("late", get(cache, "/assets/late.css", false));
        assertEquals("<p>kept</p>", get(other, "/", true));
    }

    @Test
    public void warmStartLoadsTheBundleThenDisk() throws Exception {
        origin.close();
        disk("/index.html", "disk");
        // A .bin file whose name is 64 characters long, sitting in the cache folder, is deleted
        // when the cache is built.
        File legacy = disk("/" + "ab".repeat(32) + ".bin", "old");
        // Both a bundle and a web/ folder are packed. The disk copy of /index.html wins over the
        // bundle's, /assets/a.js comes from the bundle, web/only.js is not served, and the content
        // version is read from the bundled bp-assets.json.
        Context context = packed(
                "webbundle.bin", new String(BundleFormatTest.bundle("/index.html", "packed", "/assets/a.js", "a",
                        "/bp-assets.json", "{\"version\":\"v1\",\"generatedAt\":\"2026-01\"}"), StandardCharsets.ISO_8859_1),
                "web/only.js", "web");
        ShellCache cache = new ShellCache(context);
        assertFalse(legacy.exists());
        assertEquals("disk", get(cache, "/", true));
        assertEquals("a", get(cache, "/assets/a.js", false));
        assertNull(get(cache, "/only.js", false));
        assertEquals("v1", cache.contentVersion());
    }

    @Test
    public void warmStartWithoutABundleLoadsTheWebFolder() throws Exception {
        origin.close();
        // Without webbundle.bin, the web/ asset folder is served, mapped by path with the web
        // prefix dropped.
        ShellCache cache = new ShellCache(packed("web/index.html", "web", "web/assets/app.css", "css"));
        assertEquals("web", get(cache, "/", true));
        assertEquals("css", get(cache, "/assets/app.css", false));
    }

    @Test
    public void refreshAppliesANewerManifestAndPage() throws Exception {
        // On disk a.js has 2 bytes against 3 in the manifest, while ok.js has 2, matching its
        // entry; only a.js and the missing new.js are downloaded.
        disk("/assets/a.js", "xx");
        disk("/assets/ok.js", "ok");
        String manifest = "{\"version\":\"v2\",\"generatedAt\":\"2026-06\","
                + "\"files\":{\"/assets/a.js\":3,\"/assets/ok.js\":2,\"/assets/new.js\":3}}";
        origin.put("/bp-assets.json", manifest).put("/assets/a.js", "aaa").put("/assets/new.js", "nnn")
                .put("/assets/ok.js", "OK").put("/", "<script src=\"/assets/ref.js\"></script>")
                .put("/assets/ref.js", "ref").gzip = true;
        ShellCache cache = new ShellCache(app);
        assertTrue(Origin.refresh(cache, false));

        assertEquals(1, origin.hits("/assets/a.js"));
        assertEquals(1, origin.hits("/assets/new.js"));
        assertEquals(0, origin.hits("/assets/ok.js"));
        // ref.js is not in the manifest, but it is fetched because the new start page refers to
        // it.
        assertEquals(1, origin.hits("/assets/ref.js"));
        assertEquals("v2", cache.contentVersion());
        // The applied version is also stored under asset-version in the brainplanet-shell
        // preferences.
        assertEquals("v2", app.getSharedPreferences("brainplanet-shell", 0).getString("asset-version", ""));
        origin.close();
        assertEquals("aaa", get(cache, "/assets/a.js", false));
        assertEquals("nnn", get(cache, "/assets/new.js", false));
        assertEquals("ref", get(cache, "/assets/ref.js", false));
        assertEquals(manifest, get(cache, "/bp-assets.json", false));
    }

    @Test
    public void olderOrAppliedManifestIsNotApplied() throws Exception {
        disk("/bp-assets.json", "{\"version\":\"v1\",\"generatedAt\":\"2026-05\",\"files\":{}}");
        origin.put("/bp-assets.json", "{\"version\":\"v0\",\"generatedAt\":\"2026-01\",\"files\":{\"/assets/x.js\":1}}")
                .put("/assets/x.js", "x");
        // The origin's v0 manifest does not replace the v1 manifest on disk.
        ShellCache older = new ShellCache(app);
        Origin.refresh(older, false);
        assertEquals("v1", older.contentVersion());

        // With asset-version already at v2 in preferences, the origin's v2 manifest is skipped:
        // refresh reports no update and x.js is never fetched.
        app.getSharedPreferences("brainplanet-shell", 0).edit().putString("asset-version", "v2").commit();
        origin.put("/bp-assets.json", "{\"version\":\"v2\",\"generatedAt\":\"2026-09\",\"files\":{\"/assets/x.js\":1}}");
        ShellCache applied = new ShellCache(app);
        assertFalse(Origin.refresh(applied, false));
        assertEquals(0, origin.hits("/assets/x.js"));
    }

    @Test
    public void refreshRunsOnceAMinuteUnlessForced() throws Exception {
        origin.put("/", "<p>a</p>");
        ShellCache cache = ShellApp.cache();
        assertTrue(Origin.refresh(cache, false));
        int checks = origin.hits("/bp-assets.json");
        // A second refresh right after the first fetches no manifest and reports false; a forced
        // one fetches it once more.
        assertFalse(Origin.refresh(cache, false));
        assertEquals(checks, origin.hits("/bp-assets.json"));
        Origin.refresh(cache, true);
        assertEquals(checks + 1, origin.hits("/bp-assets.json"));
    }
}
