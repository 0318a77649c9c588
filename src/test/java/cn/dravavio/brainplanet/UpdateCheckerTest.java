/*
 * Tests the update check that MainActivity runs after start. offer publishes app-update.json with
 * the given latest and minimum version codes and an apkUrl on the origin, and
 * startAndWaitForTheCheck starts an activity and runs the check to its end through
 * Origin.awaitUpdateCheck. A newer version gives a cancelable dialog; a minimum above the app's
 * code gives one that cannot be dismissed.
 */
package cn.dravavio.brainplanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    private static final String APK = ShellCache.ORIGIN + "/app-debug.apk";
    private Origin origin;

    @Before
    public void startOrigin() throws Exception {
        origin = new Origin();
    }

    @After
    public void stopOrigin() {
        origin.close();
    }

    private MainActivity startAndWaitForTheCheck() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Origin.awaitUpdateCheck();
        return activity;
    }

    private void offer(int latest, int min) {
        origin.put("/app-update.json", "{\"latestVersionCode\":" + latest + ",\"latestVersionName\":\"0.2\","
                + "\"notes\":\"更快\",\"apkUrl\":\"" + APK + "\",\"minVersionCode\":" + min + "}");
    }

    @Test
    public void newerVersionOffersTheDownload() throws Exception {
        offer(2, 1);
        MainActivity activity = startAndWaitForTheCheck();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 0.2", shadowOf(dialog).getTitle());
        assertTrue(shadowOf(dialog).isCancelable());
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        // The positive button opens the apkUrl with ACTION_VIEW.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(APK, opened.getDataString());
    }

    @Test
    public void updateCheckIsSilentOnFailureAndForcedBelowMinimum() throws Exception {
        startAndWaitForTheCheck();
        // With no file published, each start requests app-update.json twice, and again twice with
        // unparseable JSON; the latest dialog is still null after the next start, so none of these
        // starts showed one.
        assertEquals(2, origin.hits("/app-update.json"));
        origin.put("/app-update.json", "not json");
        startAndWaitForTheCheck();
        assertEquals(4, origin.hits("/app-update.json"));
        // A latest code of 1, the app's own code as the bridge reports it, offers nothing.
        offer(1, 0);
        startAndWaitForTheCheck();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A minimum of 2 is above the app's 1, so the update is forced: the dialog is not
        // cancelable, has no negative button, and is still showing after the download opens.
        offer(3, 2);
        MainActivity activity = startAndWaitForTheCheck();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("需要更新后才能继续", shadowOf(dialog).getTitle());
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(APK, shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(dialog.isShowing());
    }
}
