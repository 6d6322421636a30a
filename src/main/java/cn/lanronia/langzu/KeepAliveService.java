/*
 * Runs a foreground service that shows a silent ongoing notification, holds a partial wake lock
 * with a one-hour timeout, and calls NotifyPoller.poll on its own background thread. onCreate sets
 * up both notification channels, the main-looper handler and the "langzu-poll" worker thread, then
 * acquires the lock. It then starts two self-reposting tasks: renewWake on the main looper every
 * 45 minutes, and pollTask on the worker looper after 5 s and then every 20 s. onStartCommand,
 * onTaskRemoved and onDestroy each call AlarmScheduler.ensure. onDestroy stops both tasks through
 * releaseWakeLock before quitting the worker thread.
 */
package cn.lanronia.langzu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * 后台保活前台服务。
 * 功能：(1) 常驻低优先级通知提高进程优先级；(2) 申请 PARTIAL WakeLock，
 * 让 CPU 在息屏后仍能轮询；(3) 注册 AlarmScheduler 兜底，与本 Service 双保险；
 * (4) 每 20s 调用一次 NotifyPoller.poll(ctx) 拉新消息，并通过 MessageNotifier 弹通知。
 */
public class KeepAliveService extends Service {

    private static final String TAG = "LangZuKeepAlive";
    public static final String CHANNEL_ID = "langzu_keepalive";
    /**
     * Every startForeground call passes this same id, so each start command replaces the one
     * ongoing notification instead of adding another.
     */
    public static final int NOTIFY_ID = 10086;
    private static final long POLL_MS = 20_000;          // 服务内部轮询间隔
    /**
     * Renewing at 45 minutes leaves a 15-minute margin before the 60-minute timeout passed to
     * acquire, so the lock is refreshed before it can lapse.
     */
    private static final long WAKE_RENEW_MS = 45 * 60_000L; // 每 45 分钟续 WakeLock，早于 60 分钟超时

    /**
     * Built once and reused across renewals; releaseWakeLock sets it to null, so any later acquire
     * builds a fresh lock.
     */
    private PowerManager.WakeLock wakeLock;
    private HandlerThread workerThread;
    /**
     * Bound to workerThread, so the blocking network call inside pollTask never runs on the main
     * looper.
     */
    private Handler workerHandler;
    private Handler mainHandler;

    /**
     * From API 26 a started service must be launched with startForegroundService and must then
     * call startForeground soon; onStartCommand does this on every start.
     */
    public static void start(Context ctx) {
        Intent i = new Intent(ctx, KeepAliveService.class);
        if (Build.VERSION.SDK_INT >= 26) {
            ctx.startForegroundService(i);
        } else {
            ctx.startService(i);
        }
    }

    public static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, KeepAliveService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MessageNotifier.ensureChannel(this);
        createChannel();
        mainHandler = new Handler(getMainLooper());
        workerThread = new HandlerThread("langzu-poll");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        // The lock is taken before pollTask is scheduled, so the first poll 5 s later already runs
        // with the CPU held.
        acquireWakeLock();
        // 同步注册 AlarmScheduler 兜底（双保险）
        AlarmScheduler.ensure(this);
        // 到点续锁
        mainHandler.postDelayed(renewWake, WAKE_RENEW_MS);
        // 启动轮询
        workerHandler.postDelayed(pollTask, 5_000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification n = buildNotification();
        // Android 14+ 显式带前台服务类型；失败时降级为普通前台启动。
        try {
            // On API 34+ the remote-messaging service type is passed explicitly. If that call
            // throws, the catch retries without a type; if the retry also throws, the exception
            // leaves onStartCommand.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(NOTIFY_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
            } else {
                startForeground(NOTIFY_ID, n);
            }
        } catch (Exception e) {
            startForeground(NOTIFY_ID, n);
        }
        // 每次启动都续 alarm
        AlarmScheduler.ensure(this);
        // START_STICKY asks the system to recreate the service after it kills the process.
        return START_STICKY;
    }

    /**
     * IMPORTANCE_LOW with a null sound keeps the ongoing notification quiet. Creating a channel id
     * that already exists does not reset the user's settings, so this runs on every onCreate.
     */
    private void createChannel() {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                "狼族消息保活", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("保持狼族后台运行并检查新消息");
        ch.setShowBadge(false);
        ch.setSound(null, null);
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(ch);
    }

    private Notification buildNotification() {
        Intent launch = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new copy when the notification is tapped.
        launch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, launch,
                Build.VERSION.SDK_INT >= 23
                        ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        : PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("狼族运行中")
                .setContentText("后台消息守护已开启")
                .setSmallIcon(getApplicationInfo().icon)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentIntent(pi)
                .build();
    }

    /**
     * Release-then-acquire restarts the 60-minute timeout. With reference counting off, one
     * release always drops the lock no matter how many acquires came before. Any exception is
     * swallowed, so the service keeps running without a lock.
     */
    private void acquireWakeLock() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            if (wakeLock == null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "langzu:keepalive");
                wakeLock.setReferenceCounted(false);
            }
            if (wakeLock.isHeld()) {
                try { wakeLock.release(); } catch (Exception ignored) {}
            }
            // 触发 timeout 60min，到点 renewWake 续锁
            wakeLock.acquire(60L * 60_000L);
        } catch (Exception ignored) {}
    }

    private void releaseWakeLock() {
        // Removes both repeating tasks so neither can repost itself once the service is being torn
        // down.
        if (mainHandler != null) mainHandler.removeCallbacks(renewWake);
        if (workerHandler != null) workerHandler.removeCallbacks(pollTask);
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception ignored) {}
        wakeLock = null;
    }

    /**
     * Runs on the main looper: it re-acquires the lock, calls AlarmScheduler.ensure, then reposts
     * itself. The chain ends only when releaseWakeLock removes it.
     */
    private final Runnable renewWake = new Runnable() {
        @Override
        public void run() {
            acquireWakeLock();
            AlarmScheduler.ensure(KeepAliveService.this);
            if (mainHandler != null) mainHandler.postDelayed(this, WAKE_RENEW_MS);
        }
    };

    /**
     * The finally block reposts even when poll throws, so a failure only delays the next attempt
     * by POLL_MS, 20 s.
     */
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            try {
                NotifyPoller.poll(KeepAliveService.this);
            } catch (Exception e) {
                Log.w(TAG, "poll fail", e);
            } finally {
                if (workerHandler != null) workerHandler.postDelayed(this, POLL_MS);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // 用户从最近任务滑走时续 alarm 并尝试重新拉起服务
        AlarmScheduler.ensure(getApplicationContext());
        // Uses the application context because this service's own context is going away; a refused
        // start is ignored.
        try { KeepAliveService.start(getApplicationContext()); } catch (Exception ignored) {}
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Calls AlarmScheduler.ensure before teardown so that path is still registered after the
        // service stops.
        AlarmScheduler.ensure(getApplicationContext());
        releaseWakeLock();
        if (workerThread != null) {
            // quitSafely lets messages that are already due finish and drops pending delayed ones;
            // pollTask was already removed above.
            workerThread.quitSafely();
            workerThread = null;
        }
        super.onDestroy();
    }
}
