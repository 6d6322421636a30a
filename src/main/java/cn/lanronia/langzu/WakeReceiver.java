/*
 * Handles AlarmScheduler.ACTION_WAKE_POLL and USER_PRESENT broadcasts, ignoring any other action
 * and doing nothing when no token is stored. For an accepted broadcast it calls goAsync and works
 * on a new thread: it takes a 45-second partial wake lock, polls, and tries to start
 * KeepAliveService. In finally it then calls AlarmScheduler.scheduleNext, releases the lock and
 * finishes the broadcast.
 */
package cn.lanronia.langzu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

/**
 * 接收定时唤醒广播 (ACTION_WAKE_POLL) + USER_PRESENT。
 * onReceive 体内只 goAsync 后台拉消息，并主动续下一个 alarm，确保闹钟链不断。
 */
public class WakeReceiver extends BroadcastReceiver {

    private static final String TAG = "LangZuWake";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String act = intent.getAction();
        if (act == null) return;
        if (!(AlarmScheduler.ACTION_WAKE_POLL.equals(act)
                || Intent.ACTION_USER_PRESENT.equals(act))) return;
        // 未登录（无 token）就不做任何事，不启服务也不叫醒
        if (LangZuBridge.getToken(context) == null) return;

        // The application context is captured because the receiver's own context is valid only
        // during onReceive.
        final Context appCtx = context.getApplicationContext();
        // goAsync keeps the broadcast open after onReceive returns, until pr.finish is called.
        final PendingResult pr = goAsync();
        new Thread(() -> {
            PowerManager.WakeLock wl = null;
            try {
                PowerManager pm = (PowerManager) appCtx.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "langzu:wake-poll");
                    wl.setReferenceCounted(false);
                    // The timeout also frees the lock by itself if the poll hangs past 45 s.
                    wl.acquire(45_000); // 保证 poll 能跑完再放
                }
                int n = NotifyPoller.poll(appCtx);
                if (n > 0) Log.i(TAG, "notified " + n + " via " + act);
                // 顺便保活前台服务
                try { KeepAliveService.start(appCtx); } catch (Exception e) { Log.w(TAG, "restart service fail", e); }
            } catch (Exception e) {
                Log.w(TAG, "wake fail", e);
            } finally {
                // 无论成功与否都续下一个 alarm
                try { AlarmScheduler.scheduleNext(appCtx); } catch (Exception ignored) {}
                try {
                    if (wl != null && wl.isHeld()) wl.release();
                } catch (Exception ignored) {}
                // Placed in finally so every path, including failures, ends the broadcast exactly
                // once.
                pr.finish();
            }
        }, "langzu-wake").start();
    }
}
