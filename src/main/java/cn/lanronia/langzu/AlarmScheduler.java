package cn.lanronia.langzu;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

/**
 * 闹钟链：每次唤醒后由 WakeReceiver 续排下一次，与 PollWork 互为备份。
 */
public final class AlarmScheduler {

    private static final String TAG = "LangZuAlarm";
    public static final String ACTION_WAKE_POLL = "cn.lanronia.langzu.ACTION_WAKE_POLL";
    private static final long DELAY_MS = 5 * 60_000L;

    private AlarmScheduler() {}

    /** Arms the alarm and the WorkManager backup. */
    public static void ensure(Context ctx) {
        scheduleNext(ctx);
        try { PollWork.ensure(ctx); } catch (Exception e) { Log.w(TAG, "work ensure fail", e); }
    }

    /** One wake-up alarm a few minutes ahead; it replaces the pending one. */
    public static void scheduleNext(Context ctx) {
        long at = SystemClock.elapsedRealtime() + DELAY_MS;
        try {
            AlarmManager am = ctx.getSystemService(AlarmManager.class);
            if (Build.VERSION.SDK_INT >= 23) {
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, wakeIntent(ctx));
            } else {
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, wakeIntent(ctx));
            }
        } catch (Exception e) {
            Log.w(TAG, "alarm fail", e);
        }
    }

    public static void cancel(Context ctx) {
        try { ctx.getSystemService(AlarmManager.class).cancel(wakeIntent(ctx)); } catch (Exception ignored) {}
        try { PollWork.cancel(ctx); } catch (Exception ignored) {}
    }

    private static PendingIntent wakeIntent(Context ctx) {
        Intent i = new Intent(ctx, WakeReceiver.class).setAction(ACTION_WAKE_POLL);
        return PendingIntent.getBroadcast(ctx, 0, i,
                Build.VERSION.SDK_INT >= 23
                        ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        : PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
