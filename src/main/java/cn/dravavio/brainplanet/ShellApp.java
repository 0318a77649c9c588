/*
 * Keeps one ShellCache per process, made in onCreate, and one WebView shared by every activity.
 * acquireWebView builds the WebView on its first call inside a MutableContextWrapper, with
 * JavaScript and DOM storage on; later calls only point that wrapper at the calling activity.
 * cache() returns null before onCreate has run.
 */
package cn.dravavio.brainplanet;

import android.app.Activity;
import android.app.Application;
import android.content.MutableContextWrapper;
import android.webkit.WebSettings;
import android.webkit.WebView;

/** 进程入口：持有唯一的 ShellCache，以及跨 Activity 复用的 WebView。 */
public final class ShellApp extends Application {
    private static ShellApp instance;
    private ShellCache cache;
    private WebView web;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        cache = new ShellCache(this);
    }

    public static ShellCache cache() {
        return instance == null ? null : instance.cache;
    }

    /** 第一次调用时创建 WebView；之后把同一个 WebView 的 Context 切到新的 Activity。 */
    public static WebView acquireWebView(Activity activity) {
        ShellApp app = instance;
        if (app.web == null) {
            // Wrapping the activity lets later calls swap the base context instead of building a
            // new WebView.
            app.web = new WebView(new MutableContextWrapper(activity));
            WebSettings settings = app.web.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
        } else {
            ((MutableContextWrapper) app.web.getContext()).setBaseContext(activity);
        }
        return app.web;
    }
}
