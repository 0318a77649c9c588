/*
 * Tests the WebViewClient, WebChromeClient and JavaScript bridge that MainActivity installs on the
 * shared WebView. They cover which navigations stay in the WebView, when the offline page or
 * injected script appears, that page dialogs, new windows and permission requests are refused, and
 * how the bridge reports versions.
 */
package cn.dravavio.brainplanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJsPromptResult;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebClientsTest {
    private Origin origin;
    private WebView web;

    @Before
    public void start() throws Exception {
        // The Java literal yields the JSON string v'1\\x, which decodes to v'1\x: a quote and a
        // backslash whose escaping the last test checks.
        origin = new Origin().put("/bp-assets.json", "{\"version\":\"v'1\\\\x\",\"generatedAt\":\"2026\",\"files\":{}}");
        web = MainActivityTest.web(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @After
    public void stopOrigin() {
        origin.close();
    }

    @Test
    public void navigationStaysOnAllowedHostsAndFailuresShowTheOfflinePage() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Origin URLs stay in the WebView (false); another host or an intent: URL is taken over
        // (true).
        assertFalse(client.shouldOverrideUrlLoading(web, Origin.request(ShellCache.ORIGIN + "/train", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, Origin.request("https://elsewhere.example/", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, Origin.request("intent://scan", true)));

        // A failed subresource loads nothing; a failed main-frame load of the start URL loads the
        // offline page, with the start URL as its base.
        client.onReceivedError(web, Origin.request(ShellCache.ORIGIN + "/a.png", false), null);
        assertNull(shadowOf(web).getLastLoadDataWithBaseURL());
        client.onReceivedError(web, Origin.request(ShellCache.START_URL, true), null);
        ShadowWebView.LoadDataWithBaseURL offline = shadowOf(web).getLastLoadDataWithBaseURL();
        assertEquals(ShellCache.START_URL, offline.baseUrl);
        assertEquals(ShellCache.offlineHtml(), offline.data);

        // about:blank gets no script; the start URL gets one that sets overscroll-behavior:none.
        client.onPageFinished(web, "about:blank");
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
        client.onPageFinished(web, ShellCache.START_URL);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("overscroll-behavior:none"));
    }

    @Test
    public void pageChromeIsRefused() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        JsResult alert = new JsResult(null);
        JsResult confirm = new JsResult(null);
        JsPromptResult prompt = ShadowJsPromptResult.newInstance();
        // Each dialog is reported as handled and then cancelled, rather than shown.
        assertTrue(chrome.onJsAlert(web, ShellCache.START_URL, "hi", alert));
        assertTrue(chrome.onJsConfirm(web, ShellCache.START_URL, "ok?", confirm));
        assertTrue(chrome.onJsPrompt(web, ShellCache.START_URL, "name?", "", prompt));
        for (JsResult result : new JsResult[] {alert, confirm, prompt}) {
            assertTrue(((ShadowJsResult) Shadow.extract(result)).wasCancelled());
        }
        assertFalse(chrome.onCreateWindow(web, false, true, null));

        boolean[] denied = new boolean[1];
        // A camera request from the origin is denied.
        chrome.onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(ShellCache.ORIGIN); }
            @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { }
            @Override public void deny() { denied[0] = true; }
        });
        assertTrue(denied[0]);
    }

    @Test
    public void bridgeReportsVersionsAndAnswersCheckUpdate() throws Exception {
        ShellWebBridge bridge = (ShellWebBridge) shadowOf(web).getJavascriptInterface("BrainPlanetShell");
        assertEquals("0.1 (1)", bridge.appVersion());
        // checkUpdate answers asynchronously, so the loop idles the main looper until some script
        // has been evaluated.
        bridge.checkUpdate();
        Origin.await(() -> {
            ShadowLooper.idleMainLooper();
            return shadowOf(web).getLastEvaluatedJavascript() != null;
        });
        // v'1\x is placed in a single-quoted JS string, with the quote escaped as \' and the
        // backslash doubled.
        assertEquals("window.__bpUpdateResult&&window.__bpUpdateResult('v\\'1\\\\x')",
                shadowOf(web).getLastEvaluatedJavascript());
        assertEquals("v'1\\x", bridge.contentVersion());
    }
}
