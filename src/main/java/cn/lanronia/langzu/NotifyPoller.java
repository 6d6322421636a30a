/*
 * Fetches new messages over HTTP using the stored bearer token, shows them as notifications, and
 * moves the stored poll_since cursor forward. poll runs every caller one at a time on a static
 * lock and turns any exception into a count of 0. pollLocked reads the token and cursor, sends a
 * GET to the poll endpoint, and reads the whole body. It parses serverTime and the items array,
 * notifies each item newer than the cursor unless MainActivity.uiVisible is set, and then writes
 * back the newest createdAt, or serverTime on the first run.
 */
package cn.lanronia.langzu;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 纯 Java 轮询器，不依赖 WebView，可在后台服务、广播和 Worker 中调用。
 * 请求 /api/notify/poll?since=X，把新消息转成系统通知。
 * since 用毫秒时间戳；首次保存 token 时写入，后续每次成功拉取推进到最新 createdAt。
 */
public final class NotifyPoller {

    private static final String TAG = "LangZuPoller";
    /** The server's base, from the system property langzu.server, read at each request. */
    static String server() { return System.getProperty("langzu.server", "https://langzu.example"); }

    private NotifyPoller() {}

    // 同一进程内串行化轮询，避免 KeepAlive / Alarm / Receiver 并发拉取导致 poll_since 互相覆盖。
    private static final Object LOCK = new Object();

    /** @return 本次弹出的新消息通知条数 */
    public static int poll(Context ctx) {
        // The lock only orders callers inside one process; the return value is the number of
        // notifications shown.
        synchronized (LOCK) {
            try {
                return pollLocked(ctx.getApplicationContext());
            } catch (Exception e) {
                Log.w(TAG, "poll fail", e);
                return 0;
            }
        }
    }

    private static int pollLocked(Context ctx) throws Exception {
        String token = LangZuBridge.getToken(ctx);
        // Without a token no request is made and the cursor is left unchanged.
        if (token == null || token.isEmpty()) return 0;
        long since = LangZuBridge.getPollSince(ctx);
        String urlStr = server() + "/api/notify/poll?since=" + since;
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        // These timeouts limit how long connecting and each blocking read can hold the lock.
        conn.setConnectTimeout(12_000);
        conn.setReadTimeout(15_000);
        conn.setRequestProperty("Authorization", "Bearer " + token);
        conn.setRequestProperty("Cache-Control", "no-cache");
        conn.setRequestProperty("Accept", "application/json");
        int code = conn.getResponseCode();
        // For status 400 and above the body comes from the error stream, which can be null; in
        // that case the connection is closed and 0 is returned.
        InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (is == null) { conn.disconnect(); return 0; }
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
        } finally {
            conn.disconnect();
        }
        // Rejected tokens and other non-2xx replies return 0 without touching the cursor or the
        // stored token.
        if (code == 401 || code == 403) return 0; // token 失效
        if (code < 200 || code >= 300) return 0;
        JSONObject root = new JSONObject(sb.toString());
        // If serverTime is missing, the device clock is used instead.
        long serverTime = root.optLong("serverTime", System.currentTimeMillis());
        JSONArray items = root.optJSONArray("items");
        // 前台(WebView 可见)期间不弹系统通知，
        // 但仍然更新 poll_since，让下次进入后台时不会把已经看过的补发出来。
        boolean shouldNotify = !MainActivity.uiVisible;
        int n = 0;
        long latest = since;
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.getJSONObject(i);
                String sid = it.optString("sessionId", "");
                String sender = it.optString("senderName", "狼族");
                String text = it.optString("text", "发来一条新消息");
                long createdAt = it.optLong("createdAt", 0L);
                // latest is updated before the skip checks, so the cursor also moves past items
                // received while the UI was visible.
                if (createdAt > latest) latest = createdAt;
                // With since=1000 and createdAt values 900, 1500 and 1200, only 1500 and 1200 are
                // notified and latest becomes 1500.
                if (createdAt <= since) continue;
                if (!shouldNotify) continue;
                MessageNotifier.show(ctx, sender, text, sid);
                n++;
            }
        }
        // 有更新的消息则推进起点；尚无起点时以 serverTime 作为起点
        if (latest > since) LangZuBridge.setPollSince(ctx, latest);
        else if (since == 0) LangZuBridge.setPollSince(ctx, serverTime);
        return n;
    }
}
