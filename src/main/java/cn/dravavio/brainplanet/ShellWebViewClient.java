/*
 * Connects WebView page events to a ShellCache and to the hosting MainActivity. Every request is
 * answered through cache.intercept, and navigations the cache does not allow are cancelled. A
 * failed main-frame load is replaced with offline HTML. Both onPageFinished and a main-frame error
 * hide the host's splash, so the splash goes away whether loading succeeds or fails. The activity
 * is held only weakly, so callbacks that arrive after it is gone skip the splash step.
 */
package cn.dravavio.brainplanet;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

/**
 * 把 WebView 的页面事件接到缓存层与生命周期回调上。
 *
 *   - shouldInterceptRequest：所有请求交给 ShellCache 决策
 *   - shouldOverrideUrlLoading：ShellCache 不放行的地址不让 WebView 加载
 *   - onReceivedError：主框架加载失败时替换为离线页
 *
 * onPageFinished 时 evaluateJavascript 注入一段 JS，给 html/body 设
 * overscroll-behavior 并屏蔽输入框以外的长按菜单与拖拽。
 */
public final class ShellWebViewClient extends WebViewClient {

    /**
     * A weak reference keeps this client from holding the activity in memory, so get() may return
     * null and every use checks for that.
     */
    private final WeakReference<MainActivity> activity;
    private final ShellCache cache;

    public ShellWebViewClient(MainActivity activity, ShellCache cache) {
        this.activity = new WeakReference<>(activity);
        this.cache = cache;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // If intercept returns null, WebView fetches the resource itself under the WebViewClient
        // contract.
        return cache.intercept(request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // 返回 true 表示由我们接管，WebView 不再加载该地址
        return !cache.isAllowed(url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The "http" prefix also matches "https", so the tweaks reach both kinds of web page and
        // no other scheme.
        if (url != null && url.startsWith("http")) {
            view.evaluateJavascript(PAGE_TWEAKS_JS, null);
        }
        MainActivity host = activity.get();
        if (host != null) {
            // Hiding the splash here and in onReceivedError means either outcome of a load removes
            // it.
            host.hideSplash();
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // 只针对主框架的失败请求兜底；子请求失败不要替换全屏
        if (!request.isForMainFrame()) {
            return;
        }
        // 以站点地址为 base 加载离线页，避免白屏
        view.loadDataWithBaseURL(
            ShellCache.START_URL,
            ShellCache.offlineHtml(),
            "text/html",
            "UTF-8",
            null
        );
        MainActivity host = activity.get();
        if (host != null) {
            host.hideSplash();
        }
    }

    /**
     * 注入页面的脚本（借 window.__bpShellReady 只生效一次）：
     *   - 给 html/body 设 overscroll-behavior: none，并去掉点按高亮
     *   - 屏蔽输入框以外的长按/右键菜单与拖拽
     */
    private static final String PAGE_TWEAKS_JS = "(function(){try{"
        + "if(window.__bpShellReady)return;"
        + "window.__bpShellReady=1;"
        + "var s=document.createElement('style');"
        + "s.textContent='html,body{overscroll-behavior:none;-webkit-tap-highlight-color:transparent}';"
        + "document.head.appendChild(s);"
        + "var f=function(t){return t&&(t.tagName==='INPUT'||t.tagName==='TEXTAREA'||t.isContentEditable)};"
        + "document.addEventListener('contextmenu',function(e){if(!f(e.target))e.preventDefault()},true);"
        + "document.addEventListener('dragstart',function(e){if(!f(e.target))e.preventDefault()},true);"
        + "}catch(e){}})()";
}
