/*
 * Runs as a WorkManager worker that calls NotifyPoller.poll, tries to start KeepAliveService, and
 * then calls AlarmScheduler.scheduleNext. ensure enqueues one unique periodic request that needs a
 * network, repeats every 15 minutes and first runs after 3 minutes. cancel removes that request by
 * the same unique name.
 */
package cn.lanronia.langzu;

import android.content.Context;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/**
 * WorkManager 周期作业：每 15 分钟由系统调度一次的兜底路径，需要联网。
 * 与 AlarmScheduler 互为备份。
 */
public class PollWork extends Worker {

    private static final String TAG = "LangZuWork";
    /**
     * Shared by ensure and cancel so both refer to the same unique work.
     */
    private static final String UNIQUE = "langzu_notify_poll";

    public PollWork(Context ctx, WorkerParameters params) {
        super(ctx, params);
    }

    @Override
    public Result doWork() {
        try {
            // poll catches its own exceptions and returns 0, and the service start is wrapped, so
            // the retry result is reached only when scheduleNext throws.
            NotifyPoller.poll(getApplicationContext());
            // 顺带把 KeepAliveService 也拉起来（若还活着会走 onStartCommand 再次续 alarm）
            try { KeepAliveService.start(getApplicationContext()); } catch (Exception ignored) {}
            // 每次跑完续排下一次闹钟
            AlarmScheduler.scheduleNext(getApplicationContext());
            return Result.success();
        } catch (Exception e) {
            Log.w(TAG, "work fail", e);
            return Result.retry();
        }
    }

    public static void ensure(Context ctx) {
        Constraints c = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // 15 minutes is WorkManager's minimum periodic interval.
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(PollWork.class, 15, TimeUnit.MINUTES)
                .setConstraints(c)
                .setInitialDelay(3, TimeUnit.MINUTES)
                .build();
        WorkManager.getInstance(ctx.getApplicationContext())
                .enqueueUniquePeriodicWork(UNIQUE, ExistingPeriodicWorkPolicy.KEEP, req);
    }

    public static void cancel(Context ctx) {
        WorkManager.getInstance(ctx.getApplicationContext()).cancelUniqueWork(UNIQUE);
    }
}
