package cn.lanronia.langzu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 检查更新：GET /api/app/version → {"versionCode": n, "url": "..."}，
 * 有新版本时弹窗，确认后交给浏览器下载 APK。
 */
public final class AppUpdater {

    private static final String TAG = "LangZuUpdater";

    private AppUpdater() {}

    /** manual: the user asked, so "newest" and failures are told too; otherwise only the dialog shows. */
    public static void checkAndUpdate(Activity activity, boolean manual) {
        new Thread(() -> {
            long latest = -1, current = 0;
            String url = null;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(NotifyPoller.server() + "/api/app/version").openConnection();
                conn.setConnectTimeout(12_000);
                conn.setReadTimeout(15_000);
                try {
                    int code = conn.getResponseCode();
                    if (code < 200 || code >= 300) throw new IllegalStateException("HTTP " + code);
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    try (InputStream is = conn.getInputStream()) { is.transferTo(body); }
                    JSONObject root = new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
                    url = root.getString("url");
                    latest = root.getLong("versionCode");
                } finally {
                    conn.disconnect();
                }
                PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                current = Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode;
            } catch (Exception e) {
                Log.w(TAG, "check fail", e);
                latest = -1;
            }
            final long newest = latest, own = current;
            final String apk = url;
            activity.runOnUiThread(() -> {
                if (activity.isFinishing()) return;
                if (newest > own) {
                    new AlertDialog.Builder(activity)
                            .setTitle("发现新版本")
                            .setMessage("新版本 " + newest + " 已发布，是否下载更新？")
                            .setPositiveButton("更新", (d, w) -> {
                                try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apk))); } catch (Exception ignored) {}
                            })
                            .setNegativeButton("取消", null)
                            .show();
                } else if (manual) {
                    Toast.makeText(activity, newest < 0 ? "检查更新失败" : "已是最新版本", Toast.LENGTH_SHORT).show();
                }
            });
        }, "langzu-update").start();
    }
}
