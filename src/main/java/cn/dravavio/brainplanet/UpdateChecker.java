/*
 * Checks a JSON update manifest from ShellCache.ORIGIN on a background thread, compares its
 * version codes with the installed one, and posts a dialog to the main thread only when a newer
 * version exists. fetch turns every failure into null, so check reads errors as "no update". show
 * builds the dialog and hands apkUrl to an outside viewer through ACTION_VIEW. When minVersionCode
 * is above the installed code, the dialog cannot be dismissed.
 */
package cn.dravavio.brainplanet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 启动时检查远程清单，发现新版本就弹框提示下载。
 *
 * 清单请求失败时延时 1.5 秒重试一次。
 *
 * 清单为 /app-update.json，格式如下：
 *   {
 *     "latestVersionCode": 3,
 *     "latestVersionName": "0.2",
 *     "notes": "一些更新描述",
 *     "apkUrl": "http://203.0.113.10/app-debug.apk",
 *     "minVersionCode": 2
 *   }
 *
 * "强制更新"逻辑：
 *   • minVersionCode 大于当前版本号 → "必须更新"弹框（不能取消）
 *   • 查询失败、清单非法 → 静默，不弹框
 */
public final class UpdateChecker {

    private static final String CONFIG_PATH = "/app-update.json";
    private static final int TIMEOUT_MS = 15_000;

    private UpdateChecker() {}

    public static void check(Activity activity) {
        int current = currentVersionCode(activity);
        // currentVersionCode returns 0 when the version cannot be read, so this skips the whole
        // check rather than comparing against a zero code.
        if (current <= 0) return;

        new Thread(() -> {
            // 第一次尝试
            JSONObject latest = fetch(ShellCache.ORIGIN + CONFIG_PATH);
            // 失败就延时重试一次
            if (latest == null) {
                try { Thread.sleep(1500); } catch (InterruptedException ignored) {}
                latest = fetch(ShellCache.ORIGIN + CONFIG_PATH);
            }
            if (latest == null) return;

            // A missing latestVersionCode defaults to the current code, so the return below fires.
            // For example, with current 2 and no key, remoteLatest is 2 and nothing is shown.
            int remoteLatest = latest.optInt("latestVersionCode", current);
            int remoteMin = latest.optInt("minVersionCode", 0);
            // force is only reached after this test. With current 2, latest 2 and min 3, no dialog
            // appears at all.
            if (current >= remoteLatest) return;

            String name = latest.optString("latestVersionName", "");
            String apk = latest.optString("apkUrl", "");
            String notes = latest.optString("notes", "");
            // With current 2, latest 3 and min 3, 2 < 3 gives a forced update. With min 0 or a
            // missing min, force is false.
            boolean force = current < remoteMin;

            // The dialog has to be built on the main thread, so the result is posted to the main
            // looper instead of calling show from this worker.
            new Handler(Looper.getMainLooper()).post(() -> show(activity, current, name, notes, apk, force));
        }, "bp-update-check").start();
    }

    private static int currentVersionCode(Activity activity) {
        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // getLongVersionCode is cast to int, which keeps only its low 32 bits.
                return (int) pi.getLongVersionCode();
            }
            return pi.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    private static JSONObject fetch(String urlText) {
        HttpURLConnection conn = null;
        try {
            // 加 ?t=<时间戳> 规避中间层缓存
            URL url = new URL(urlText + "?t=" + System.currentTimeMillis());
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("Cache-Control", "no-cache");
            // Any status other than 200, redirects included, is treated the same as a network
            // failure.
            if (conn.getResponseCode() != 200) return null;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            in.close();
            // A malformed body makes the JSONObject constructor throw, and the catch below turns
            // that into null.
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        } finally {
            // disconnect runs in finally, so the connection is released on success, on a non-200
            // status and on any exception.
            if (conn != null) conn.disconnect();
        }
    }

    private static void show(Activity activity, int current, String name, String notes, String apk, boolean force) {
        // The activity may have finished while the worker thread was fetching, and showing a
        // dialog on it then would fail.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        String title = force ? "需要更新后才能继续" : "发现新版本" + (name.isEmpty() ? "" : " " + name);
        StringBuilder msg = new StringBuilder();
        msg.append("当前版本：").append(current);
        if (!name.isEmpty()) msg.append("　最新版本：").append(name);
        if (!notes.isEmpty()) msg.append("\n\n").append(notes);
        msg.append("\n\n点「去下载」用浏览器下载安装包；覆盖安装即可，训练记录不会丢失。");

        DialogInterface.OnClickListener download = (DialogInterface dlg, int w) -> {
            // With an empty apkUrl the button does nothing more. A non-forced dialog still closes,
            // but a forced one stays.
            if (apk.isEmpty()) return;
            try {
                // Failures such as no app being able to open the URL are swallowed, so the dialog
                // just stays or closes as usual.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apk)));
            } catch (Exception ignored) {}
        };
        AlertDialog.Builder b = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg.toString())
                .setPositiveButton("去下载", download);
        if (!force) b.setNegativeButton("稍后", null);
        AlertDialog dialog = b.create();
        dialog.setCancelable(!force);
        dialog.setCanceledOnTouchOutside(!force);
        dialog.show();
        // 必须更新时，点「去下载」后弹框仍留着。
        if (force) dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> download.onClick(dialog, AlertDialog.BUTTON_POSITIVE));
    }
}
