package cn.lanronia.langzu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.PowerManager;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class BackgroundPollingTest {

    private static final String ONE_ITEM = "{\"serverTime\": 5000, \"items\": ["
            + "{\"sessionId\": \"s\", \"senderName\": \"白狼\", \"text\": \"hi\", \"createdAt\": 2000}]}";

    private Application app;
    private TestServer server;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new TestServer();
        server.body = ONE_ITEM;
        MainActivity.uiVisible = false;
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
    }

    @After
    public void tearDown() {
        server.close();
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    private List<WorkInfo> work() throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork("langzu_notify_poll").get();
    }

    private void assertAlarmWakesReceiver() {
        Intent wake = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(AlarmScheduler.ACTION_WAKE_POLL, wake.getAction());
        assertEquals(WakeReceiver.class.getName(), wake.getComponent().getClassName());
    }

    @Test
    public void ensureArmsAlarmAndWorkOnceAndCancelRemovesBoth() throws Exception {
        AlarmScheduler.ensure(app);
        AlarmScheduler.ensure(app);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertAlarmWakesReceiver();
        assertEquals(1, work().size());
        assertEquals(WorkInfo.State.ENQUEUED, work().get(0).getState());
        AlarmScheduler.cancel(app);
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(WorkInfo.State.CANCELLED, work().get(0).getState());
    }

    @Test
    public void wakeAlarmPollsAndRearms() throws Exception {
        TestServer.login(app, 1000);
        app.sendBroadcast(new Intent(AlarmScheduler.ACTION_WAKE_POLL).setPackage(app.getPackageName()));
        TestServer.waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        assertEquals(1, TestServer.posted(app).size());
        assertAlarmWakesReceiver();
        TestServer.assertServiceStarted(app);
    }

    @Test
    public void wakeWithoutTokenOrForOtherActionDoesNothing() {
        new WakeReceiver().onReceive(app, new Intent(AlarmScheduler.ACTION_WAKE_POLL));
        TestServer.login(app, 1000);
        new WakeReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(server.requests.isEmpty());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void pollWorkPollsRestartsServiceAndArms() {
        TestServer.login(app, 1000);
        PollWork w = TestWorkerBuilder.from(app, PollWork.class, Executors.newSingleThreadExecutor()).build();
        assertEquals(ListenableWorker.Result.success(), w.doWork());
        assertEquals(1, TestServer.posted(app).size());
        TestServer.assertServiceStarted(app);
        assertAlarmWakesReceiver();
    }

    @Test
    public void keepAliveServiceRunsInForegroundAndPolls() throws Exception {
        TestServer.login(app, 1000);
        ServiceController<KeepAliveService> c = Robolectric.buildService(KeepAliveService.class).create().startCommand(0, 1);
        Notification ongoing = shadowOf(c.get()).getLastForegroundNotification();
        assertEquals(KeepAliveService.CHANNEL_ID, ongoing.getChannelId());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertAlarmWakesReceiver();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        TestServer.waitFor(() -> TestServer.posted(app).stream().anyMatch(n -> n.getChannelId().equals(MessageNotifier.CHANNEL_ID)));
        c.get().onTaskRemoved(null);
        TestServer.assertServiceStarted(app);
        c.destroy();
        assertFalse(lock.isHeld());
        assertAlarmWakesReceiver();
    }
}
