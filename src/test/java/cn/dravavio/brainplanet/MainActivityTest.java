/*
 * Robolectric tests of MainActivity: the view layout, the start URL and WebView settings, reuse of
 * the one WebView across recreate, the triggers that remove the splash, when new content reloads
 * the page, and how back and lifecycle calls reach the WebView. Each test opens a fresh Origin
 * whose app-update.json offers version code 1, and closes it afterwards. The helpers assume the
 * content view holds one ViewGroup whose child 0 is the WebView and whose child 1, while shown, is
 * the splash.
 */
package cn.dravavio.brainplanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.MutableContextWrapper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Origin origin;

    @Before
    public void startOrigin() throws Exception {
        origin = new Origin().put("/app-update.json", "{\"latestVersionCode\":1}");
    }

    @After
    public void stopOrigin() {
        origin.close();
    }

    static ViewGroup root(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView web(Activity activity) {
        return (WebView) root(activity).getChildAt(0);
    }

    private static boolean splashShown(Activity activity) {
        // Advances the main looper 300 ms first so posted splash steps run; a child count of 2
        // means the splash is still attached beside the WebView.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        return root(activity).getChildCount() == 2;
    }

    @Test
    public void startsAsAndroidDoes() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(activity.getApplication() instanceof ShellApp);
        WebView web = web(activity);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().height);
        assertEquals("http://127.0.0.1:18080/", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled() && web.getSettings().getDomStorageEnabled());
        assertEquals(0xFFFFF6E9, activity.getWindow().getStatusBarColor());
        assertTrue(splashShown(activity));

        // After recreate, the same WebView hangs under the new activity, its wrapper is now based
        // on that activity, and the splash is not shown a second time.
        controller.recreate();
        assertSame(web, web(controller.get()));
        assertSame(controller.get(), ((MutableContextWrapper) web.getContext()).getBaseContext());
        assertFalse(splashShown(controller.get()));
    }

    @Test
    public void splashHidesOnFinishProgressReadyOrTimeout() {
        MainActivity finished = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Every activity built here gets the same shared WebView, so web from the first one
        // reaches whichever clients the latest setup installed.
        WebView web = web(finished);
        shadowOf(web).getWebViewClient().onPageFinished(web, ShellCache.START_URL);
        assertFalse(splashShown(finished));

        MainActivity progressed = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Progress 90 leaves the splash up; progress 100 removes it.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 90);
        assertTrue(splashShown(progressed));
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertFalse(splashShown(progressed));

        MainActivity ready = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ShellWebBridge) shadowOf(web).getJavascriptInterface("BrainPlanetShell")).onReady();
        assertFalse(splashShown(ready));

        MainActivity waited = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Timeout case: 5500 ms plus the 300 ms in splashShown puts the clock at 5.8 s and the
        // splash is still up; 500 + 300 more reaches 6.6 s and it is gone.
        ShadowLooper.idleMainLooper(5500, TimeUnit.MILLISECONDS);
        assertTrue(splashShown(waited));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertFalse(splashShown(waited));
    }

    @Test
    public void newContentReloadsTheStartPageOnce() throws Exception {
        origin.put("/", "<p>new</p>");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Origin serves a new start page, so the refresh reports an update and the activity
        // reloads the WebView; a second onResult(true) does not reload again, and the count stays
        // at 1.
        assertTrue(Origin.refresh(ShellApp.cache(), false));
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(web(activity)).getReloadInvocations());

        activity.onResult(true);
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(web(activity)).getReloadInvocations());
    }

    @Test
    public void noReloadAfterATouchOrAwayFromTheStartPage() {
        MainActivity touched = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = web(touched);
        shadowOf(web).getWebViewClient().onPageFinished(web, ShellCache.START_URL);
        ShadowLooper.idleMainLooper();
        // A touch down after the start page has finished stops the reload that onResult(true)
        // would otherwise cause.
        touched.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        touched.onResult(true);

        MainActivity away = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Moving off the start URL also stops it; the zero below covers both activities, since
        // they share the WebView.
        web.loadUrl(ShellCache.ORIGIN + "/train");
        away.onResult(true);
        ShadowLooper.idleMainLooper();
        assertEquals(0, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void backResumePauseAndDestroyGoToTheWebView() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WebView web = web(activity);
        assertTrue(shadowOf(web).wasOnResumeCalled());

        shadowOf(web).setCanGoBack(true);
        // With history, back calls goBack and leaves the task in front; without history, the task
        // moves to the back.
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        // A download from the origin starts no activity.
        shadowOf(web).getDownloadListener().onDownloadStart(ShellCache.ORIGIN + "/a.zip", "ua", "", "application/zip", 1);
        assertNull(shadowOf(activity).getNextStartedActivity());

        controller.pause();
        assertTrue(shadowOf(web).wasOnPauseCalled());
        // Destroying the activity detaches the shared WebView so another activity can take it.
        controller.stop().destroy();
        assertNull(web.getParent());
    }
}
