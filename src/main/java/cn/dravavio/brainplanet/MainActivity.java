/*
 * Hosts the shared WebView from ShellApp full-screen under a splash overlay, wires in the shell's
 * view clients and the "BrainPlanetShell" JavaScript bridge, and loads the start page. ShellCache
 * refreshes the shell assets in the background on create and on each resume. When it reports an
 * update, the page is reloaded at most once, and only if the user has not touched it since the
 * splash went away and it still shows the start URL or origin. The boolean fields are shared
 * between these lifecycle callbacks, delayed runnables and cache callbacks, and each one makes a
 * step happen only once per activity instance.
 */
package cn.dravavio.brainplanet;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.FrameLayout;

public final class MainActivity extends Activity implements ShellCache.Callback {

    /**
     * The same colour fills the root layout and both system bars.
     */
    private static final int BG = Color.parseColor("#FFF6E9");

    private WebView web;
    private FrameLayout root;
    private View splash;
    private ShellCache cache;
    private boolean splashHidden = false;
    /**
     * Becomes true only on touches after the splash is gone, and from then on it blocks the
     * automatic hot reload.
     */
    private boolean userInteracted = false;
    /**
     * Limits onResult to a single reload for this activity instance.
     */
    private boolean hotReloaded = false;
    private boolean updateChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme);
        configureSystemBars();

        cache = ShellApp.cache();
        web = ShellApp.acquireWebView(this);

        // Detach from any previous owner so it can be embedded in this Activity.
        if (web.getParent() instanceof ViewGroup) {
            ((ViewGroup) web.getParent()).removeView(web);
        }

        root = new FrameLayout(this);
        root.setBackgroundColor(BG);
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        splash = new View(this);
        splash.setBackgroundResource(R.drawable.splash_background);
        // A clickable splash consumes touches, so nothing reaches the WebView underneath while it
        // is showing.
        splash.setClickable(true);
        root.addView(splash, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        setContentView(root);

        // After 4s, check for updates in the background (once).
        root.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (updateChecked) return;
                updateChecked = true;
                UpdateChecker.check(MainActivity.this);
            }
        }, 4000L);

        // These are set on every create because the WebView may be reused, and each call replaces
        // whatever the previous owner had installed.
        web.setWebViewClient(new ShellWebViewClient(this, cache));
        web.setWebChromeClient(new ShellChromeClient(this));
        web.addJavascriptInterface(new ShellWebBridge(this), "BrainPlanetShell");
        web.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String ua, String cd, String mime, long len) {
                // Downloads are ignored.
            }
        });

        // On recreation, a WebView that already holds a page is shown as it is; only a fresh start
        // loads START_URL.
        if (savedInstanceState != null && web.getUrl() != null) {
            hideSplash();
        } else {
            web.loadUrl(ShellCache.START_URL);
        }

        // Safety net: never leave the splash blocking the UI.
        root.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Harmless if the page already hid the splash, because hideSplash returns early
                // once splashHidden is set.
                hideSplash();
            }
        }, 6000L);

        // Refresh shell assets in background; onResult() may trigger one reload.
        cache.refresh(this);
    }

    private void configureSystemBars() {
        Window w = getWindow();
        w.setStatusBarColor(BG);
        w.setNavigationBarColor(BG);
        // The light-bar flags request dark icons to match the light background.
        View d = w.getDecorView();
        int flags = d.getSystemUiVisibility();
        flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        d.setSystemUiVisibility(flags);
    }

    /**
     * The flag is set before the animation starts, so repeated calls cannot start a second fade;
     * the view is removed after the 180 ms fade ends. It must run on the UI thread.
     */
    public void hideSplash() {
        if (splashHidden || splash == null || root == null) return;
        splashHidden = true;
        splash.animate().alpha(0f).setDuration(180).withEndAction(new Runnable() {
            @Override
            public void run() {
                try {
                    root.removeView(splash);
                } catch (Throwable ignored) {
                }
            }
        }).start();
    }

    /**
     * For callers off the UI thread; it posts hideSplash to the main thread.
     */
    public void hideSplashOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideSplash();
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touches while the splash is up do not count, so early taps do not cancel a pending hot
        // reload.
        if (splashHidden) userInteracted = true;
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns a label such as "1.2 (12)", using the long version code on API 28 and above, or ""
     * if the package lookup fails.
     */
    public String appVersionLabel() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            int code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? (int) pi.getLongVersionCode()
                    : pi.versionCode;
            return pi.versionName + " (" + code + ")";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Forces a cache refresh and then reports the content version to the page. The callback may
     * arrive off the UI thread, so the JavaScript call is posted to the view, and the && guard
     * skips it when the page has not defined window.__bpUpdateResult.
     */
    public void checkUpdateFromUi() {
        final ShellCache cache = ShellApp.cache();
        final WebView view = web;
        if (cache == null || view == null) return;
        cache.forceRefresh(new ShellCache.Callback() {
            @Override
            public void onResult(boolean updated) {
                // Escaped so the version cannot break out of the JS string literal.
                final String version = String.valueOf(cache.contentVersion())
                        .replace("\\", "\\\\").replace("'", "\\'");
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.evaluateJavascript(
                                "window.__bpUpdateResult&&window.__bpUpdateResult('" + version + "')",
                                null);
                    }
                });
            }
        });
    }

    @Override
    public void onResult(boolean updated) {
        // Example: updated is true, the user has not touched the page and the URL equals
        // START_URL, so it reloads once; if the user has moved to another URL, nothing happens.
        if (!updated || hotReloaded || userInteracted || web == null) return;
        String u = web.getUrl();
        if (u == null) return;
        if (!u.equals(ShellCache.START_URL) && !u.equals(ShellCache.ORIGIN)) return;
        hotReloaded = true;
        // The cache callback may arrive on a background thread, and WebView calls must run on the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                web.reload();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) web.onResume();
        // onResume also follows onCreate, so startup issues two refreshes; the onResult guards
        // still allow only one reload.
        if (cache != null) cache.refresh(this);
    }

    @Override
    protected void onPause() {
        if (web != null) web.onPause();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        if (web != null && web.canGoBack()) {
            web.goBack();
        } else {
            // Sends the task to the background instead of finishing, so the activity and its
            // WebView stay alive.
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is detached only if this root still owns it, so the shared instance can be
        // adopted by the next activity, and one already taken elsewhere is left alone.
        if (web != null && root != null && web.getParent() == root) {
            root.removeView(web);
        }
        super.onDestroy();
    }
}
