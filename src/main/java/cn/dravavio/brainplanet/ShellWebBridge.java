/*
 * Methods called by page JavaScript, which run on a WebView background thread rather than the main
 * thread. Each reaches the activity through a weak reference, or the cache through ShellApp, and
 * returns an empty string or does nothing once that object is gone.
 */
package cn.dravavio.brainplanet;

import android.webkit.JavascriptInterface;

import java.lang.ref.WeakReference;

/**
 * 暴露给页面的 JS 接口：就绪通知、内容版本、应用版本与检查更新。
 */
public final class ShellWebBridge {
    private final WeakReference<MainActivity> activity;

    public ShellWebBridge(MainActivity activity) {
        this.activity = new WeakReference<MainActivity>(activity);
    }

    @JavascriptInterface
    public void onReady() {
        MainActivity owner = activity.get();
        if (owner != null) {
            // The UI-thread variant is used because bridge calls do not arrive on the main thread.
            owner.hideSplashOnUiThread();
        }
    }

    @JavascriptInterface
    public String contentVersion() {
        ShellCache cache = ShellApp.cache();
        return cache == null ? "" : cache.contentVersion();
    }

    @JavascriptInterface
    public String appVersion() {
        MainActivity owner = activity.get();
        return owner == null ? "" : owner.appVersionLabel();
    }

    @JavascriptInterface
    public void checkUpdate() {
        MainActivity owner = activity.get();
        if (owner != null) {
            owner.checkUpdateFromUi();
        }
    }
}
