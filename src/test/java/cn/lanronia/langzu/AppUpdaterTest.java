package cn.lanronia.langzu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {

    private TestServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).getNextStartedActivity(); // the notification permission request
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void newerVersionOffersDownload() throws Exception {
        server.body = "{\"versionCode\": 2, \"url\": \"http://127.0.0.1/langzu.apk\"}";
        TestServer.bridge(activity).checkUpdate();
        TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/langzu.apk", view.getDataString());
        assertEquals(1, server.requests.size());
        assertEquals("/api/app/version", server.requests.get(0).split(" ")[0]);
    }

    @Test
    public void sameVersionSaysNewest() throws Exception {
        server.body = "{\"versionCode\": 1, \"url\": \"http://127.0.0.1/langzu.apk\"}";
        TestServer.bridge(activity).checkUpdate();
        TestServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void serverErrorSaysCheckFailed() throws Exception {
        server.status = 500;
        server.body = "{\"versionCode\": 9, \"url\": \"http://127.0.0.1/langzu.apk\"}";
        TestServer.bridge(activity).checkUpdate();
        TestServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("检查更新失败", ShadowToast.getTextOfLatestToast());
    }
}
