package cn.dravavio.brainplanet;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's start, not a test: runs the app in Robolectric against the stub origin in stubs/
 * (python3 -m http.server 18080 --bind 127.0.0.1 --directory stubs) and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = MainActivityTest.web(activity);
        String url = shadowOf(web).getLastLoadedUrl();
        System.out.println("loaded:          " + url);

        // The WebView's part: ask the client for the start page, then report it finished.
        String page = Origin.read(shadowOf(web).getWebViewClient()
                .shouldInterceptRequest(web, Origin.request(url, true)));
        Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(page);
        System.out.println("document title:  " + (title.find() ? title.group(1) : "(none)"));
        shadowOf(web).getWebViewClient().onPageFinished(web, url);

        Origin.refresh(ShellApp.cache(), false);
        ShellWebBridge bridge = (ShellWebBridge) shadowOf(web).getJavascriptInterface("BrainPlanetShell");
        System.out.println("content version: " + bridge.contentVersion());

        Origin.awaitUpdateCheck();
        System.out.println("update dialog:   " + (ShadowAlertDialog.getLatestAlertDialog() == null
                ? "(none)" : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }
}
