/*
 * Exposed to the WebView page: each @JavascriptInterface method runs on a WebView bridge thread,
 * not the UI thread, so the methods that use the activity hop over with runOnUiThread. The token
 * and poll cursor live in the private "langzu_native" preferences. The static accessors at the end
 * let NotifyPoller and the background components read them without a bridge instance. saveToken
 * also starts KeepAliveService and calls AlarmScheduler.ensure, while clearToken removes the keys
 * and calls AlarmScheduler.cancel.
 */
package cn.lanronia.langzu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * 仅 Android 使用的桥接：
 * - WebView 通过 JavascriptInterface 调用此对象。
 * - Web 端只传 token 一个字符串，原生把它落到 SharedPreferences，
 *   由 KeepAliveService/WakeReceiver/PollWork 后台轮询使用。
 */
public class LangZuBridge {

    /**
     * One preferences file holds the keys "token" and "poll_since", and the static accessors below
     * read the same file.
     */
    public static final String PREFS = "langzu_native";
    private static final String TAG = "LangZuBridge";

    private final Context appCtx;
    /**
     * Used only for runOnUiThread and startActivity; everything else goes through appCtx so
     * storage and service starts are not tied to the activity's lifetime.
     */
    private final MainActivity activity;

    public LangZuBridge(MainActivity activity) {
        this.activity = activity;
        this.appCtx = activity.getApplicationContext();
    }

    @JavascriptInterface
    public boolean isNative() { return true; }

    @JavascriptInterface
    public void saveToken(String token) {
        SharedPreferences sp = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A null or empty token acts like a logout and removes both keys, yet the service start
        // and alarm call below still run.
        if (token != null && !token.isEmpty()) {
            long now = System.currentTimeMillis();
            long existingSince = sp.getLong("poll_since", 0L);
            SharedPreferences.Editor ed = sp.edit().putString("token", token);
            // 首次保存 token 时记录起始时间，避免回拉历史整批通知
            if (existingSince <= 0) ed.putLong("poll_since", now);
            ed.apply();
        } else {
            sp.edit().remove("token").remove("poll_since").apply();
        }
        // 确保保活服务在登录后立即启动；注销则不主动 stop
        try { KeepAliveService.start(appCtx); } catch (Exception ignored) {}
        AlarmScheduler.ensure(appCtx);
    }

    @JavascriptInterface
    public void clearToken() {
        appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove("token").remove("poll_since").apply();
        // Unlike the empty-token path in saveToken, this calls AlarmScheduler.cancel and does not
        // start the service.
        AlarmScheduler.cancel(appCtx);
    }

    @JavascriptInterface
    public void notify(String title, String text, String sessionId) {
        try {
            // An empty or null title becomes the app name and a null text becomes an empty string,
            // so the builder always receives non-null text. Failures are logged rather than thrown
            // back to the page.
            MessageNotifier.show(appCtx, title == null || title.isEmpty() ? "狼族" : title,
                    text == null ? "" : text, sessionId);
        } catch (Exception e) {
            Log.w(TAG, "notify fail", e);
        }
    }

    @JavascriptInterface
    public void pingKeepAlive() {
        // Lets the page re-trigger the service start and alarm call at any time, for example after
        // returning from background.
        try { KeepAliveService.start(appCtx); } catch (Exception ignored) {}
        AlarmScheduler.ensure(appCtx);
    }

    @JavascriptInterface
    public void openUrl(String url) {
        if (url == null || url.isEmpty()) return;
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            try {
                Uri uri = Uri.parse(url);
                // 白名单：只允许 http(s) 跳转，防止 intent 等其他 scheme 滥用
                String scheme = uri.getScheme();
                if (scheme == null || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))) return;
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (Exception e) {
                Log.w(TAG, "openUrl fail", e);
            }
        });
    }

    @JavascriptInterface
    public void checkUpdate() {
        if (activity == null) return;
        activity.runOnUiThread(() -> AppUpdater.checkAndUpdate(activity, true));
    }

    @JavascriptInterface
    public String appVersion() {
        try {
            PackageInfo pi = appCtx.getPackageManager().getPackageInfo(appCtx.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= 28) {
                return String.valueOf(pi.getLongVersionCode());
            }
            return String.valueOf(pi.versionCode);
        } catch (Exception e) {
            return "0";
        }
    }

    /**
     * Returns null when no token is stored.
     */
    public static String getToken(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token", null);
    }

    /**
     * 0 means no start point yet; NotifyPoller then seeds the cursor from the server's time.
     */
    public static long getPollSince(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("poll_since", 0L);
    }

    public static void setPollSince(Context ctx, long ts) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong("poll_since", ts).apply();
    }
}
