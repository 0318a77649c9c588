package cn.dravavio.brainplanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Origin origin;

    @Before
    public void startOrigin() throws Exception {
        origin = new Origin().put("/", "<title>t</title>");
    }

    @After
    public void stopOrigin() {
        origin.close();
    }

    @Test
    public void startsAsAndroidDoes() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(activity.getApplication() instanceof ShellApp);
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        root = (ViewGroup) root.getChildAt(0);
        WebView web = (WebView) root.getChildAt(0);
        assertEquals(2, root.getChildCount());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().width);
        assertEquals("http://127.0.0.1:18080/", shadowOf(web).getLastLoadedUrl());
        assertEquals(0xFFFFF6E9, activity.getWindow().getStatusBarColor());

        controller.recreate();
        ViewGroup again = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        assertSame(web, again.getChildAt(0));
    }
}
