/*
 * Restricts what pages can do in the WebView. JS dialogs are cancelled without showing anything,
 * new windows and permission requests are refused, and reaching full progress asks the activity to
 * hide its splash screen. The activity is held weakly, so nothing happens once it has been
 * collected.
 */
package cn.dravavio.brainplanet;

import android.os.Message;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

/** 取消 JS 对话框、拒绝新窗口与权限请求；页面加载完成后隐藏启动页。 */
public final class ShellChromeClient extends WebChromeClient {
    private final WeakReference<MainActivity> activity;

    public ShellChromeClient(MainActivity activity) {
        this.activity = new WeakReference<MainActivity>(activity);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // cancel resolves the JS call (confirm gives false, prompt null), and returning true tells
        // the WebView the dialog was handled.
        result.cancel();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        result.cancel();
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        result.cancel();
        return true;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // Returning false refuses window.open and target=_blank windows.
        return false;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        request.deny();
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (newProgress >= 100) {
            MainActivity owner = activity.get();
            if (owner != null) {
                owner.hideSplash();
            }
        }
    }
}
