/*
 * Shows message notifications on a high-importance channel with the default notification sound and
 * vibration, kept apart from the keep-alive channel. show makes sure the channel exists and builds
 * a PendingIntent that opens MainActivity with the session id attached. It then picks a
 * notification id from that session id, so a newer message from the same session replaces the
 * older one. Both LangZuBridge.notify and NotifyPoller call it.
 */
package cn.lanronia.langzu;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * 本地通知发送器：区别于 KeepAliveService 自带的常驻保活通知，
 * 这里用单独的 channel (langzu_messages) 提示"新消息"，可被用户单独关/开。
 *
 * id 按消息 sessionId 的 hashCode 分配，不同会话分开显示，同一会话的新消息会替换旧的。
 */
public final class MessageNotifier {

    public static final String CHANNEL_ID = "langzu_messages";
    /**
     * Offsets message ids into 20000–29999, the range produced by the formula in show.
     */
    private static final int BASE_ID = 20_000;

    private MessageNotifier() {}

    /**
     * Returns without doing anything below API 26. Sound and vibration settings only apply when
     * the channel is first created; later calls leave the user's choices alone.
     */
    public static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                "狼族新消息", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("长时间离线也能收到消息提醒");
        ch.enableVibration(true);
        ch.setShowBadge(true);
        ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
        nm.createNotificationChannel(ch);
    }

    public static void show(Context ctx, String title, String body, String sessionId) {
        ensureChannel(ctx);
        Intent launch = new Intent(ctx, MainActivity.class);
        // NEW_TASK is needed because ctx may be an application context from a background poll
        // rather than an activity.
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (sessionId != null && !sessionId.isEmpty()) {
            launch.putExtra(MainActivity.EXTRA_OPEN_SESSION, sessionId);
        }
        // A request code per session keeps one PendingIntent per session, so FLAG_UPDATE_CURRENT
        // does not overwrite another session's extra. For a hash of -123456, the low 16 bits give
        // 7616; a null id uses 0.
        int reqCode = sessionId != null ? (sessionId.hashCode() & 0xFFFF) : 0;
        PendingIntent pi = PendingIntent.getActivity(ctx, reqCode, launch,
                Build.VERSION.SDK_INT >= 23
                        ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT);

        // Auto-cancel clears the notification on tap. setOnlyAlertOnce(false) makes a replacement
        // under the same id sound again.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(ctx.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentIntent(pi);

        // Java's % keeps the dividend's sign, so the abs comes after it. For a hash of -123456:
        // -123456 % 10000 = -3456, abs gives 3456, and the id is 23456. A null session uses 20001.
        int nid = BASE_ID + (sessionId != null ? (Math.abs(sessionId.hashCode() % 10_000)) : 1);
        try {
            NotificationManagerCompat.from(ctx).notify(nid, b.build());
        } catch (SecurityException ignored) {
            // 无通知权限 → 放弃本次提示
        }
    }
}
