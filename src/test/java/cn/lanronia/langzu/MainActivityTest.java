package cn.lanronia.langzu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String SERVER = "http://127.0.0.1:9";

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        System.setProperty("langzu.server", SERVER);
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(LangZuBridge.PREFS, 0);
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
    }

    @After
    public void tearDown() {
        System.clearProperty("langzu.server");
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    private LangZuBridge openApp() {
        return TestServer.bridge(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @Test
    public void opensPageWithBridgeAndTracksVisibility() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        WebView wv = TestServer.page(a);
        assertEquals(SERVER + "/", shadowOf(wv).getLastLoadedUrl());
        assertTrue(wv.getSettings().getJavaScriptEnabled());
        assertTrue(wv.getSettings().getDomStorageEnabled());
        assertTrue(TestServer.bridge(a).isNative());
        assertEquals("1", TestServer.bridge(a).appVersion());
        assertTrue(MainActivity.uiVisible);
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
        c.pause();
        assertFalse(MainActivity.uiVisible);
    }

    @Test
    public void notificationOpensItsSession() {
        LangZuBridge bridge = openApp();
        bridge.notify("", "你好", "s 1");
        List<Notification> posted = TestServer.posted(app);
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals("s 1", tap.getStringExtra("open_session"));
        // a fresh start
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals(SERVER + "/?open_session=s%201", shadowOf(TestServer.page(fresh)).getLastLoadedUrl());
        // already running
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        running.newIntent(tap);
        assertEquals(SERVER + "/?open_session=s%201", shadowOf(TestServer.page(running.get())).getLastLoadedUrl());
    }

    @Test
    public void notifyPostsOnePerSession() {
        LangZuBridge bridge = openApp();
        bridge.notify("", "a", "s1");
        bridge.notify("白狼", "b", "s2");
        bridge.notify("黑狼", "c", "s1");
        List<Notification> posted = TestServer.posted(app);
        assertEquals(2, posted.size());
        for (Notification n : posted) assertEquals("langzu_messages", n.getChannelId());
        bridge.notify(null, "d", "s3");
        Notification last = TestServer.posted(app).get(2);
        assertEquals("狼族", last.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void saveTokenStoresStartsAndArms() {
        LangZuBridge bridge = openApp();
        bridge.saveToken("t1");
        long since = prefs.getLong("poll_since", 0);
        assertTrue(since > 0);
        TestServer.assertServiceStarted(app);
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        prefs.edit().putLong("poll_since", 42).commit();
        bridge.saveToken("t2");
        assertEquals("t2", prefs.getString("token", null));
        assertEquals(42, prefs.getLong("poll_since", 0));
        bridge.saveToken("");
        assertFalse(prefs.contains("token"));
        assertFalse(prefs.contains("poll_since"));
    }

    @Test
    public void clearTokenCancelsAndPingKeepAliveRearms() throws Exception {
        LangZuBridge bridge = openApp();
        bridge.saveToken("t1");
        bridge.clearToken();
        assertFalse(prefs.contains("token"));
        assertFalse(prefs.contains("poll_since"));
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(app)
                .getWorkInfosForUniqueWork("langzu_notify_poll").get().get(0).getState());
        shadowOf(app).clearStartedServices();
        bridge.pingKeepAlive();
        TestServer.assertServiceStarted(app);
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }

    @Test
    public void openUrlOnlyForWebLinks() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestServer.bridge(a).openUrl("javascript:alert(1)");
        TestServer.bridge(a).openUrl("");
        assertNull(shadowOf(a).getNextStartedActivity());
        TestServer.bridge(a).openUrl("HTTPS://langzu.example/x");
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("HTTPS://langzu.example/x", view.getDataString());
    }
}
