package cn.lanronia.langzu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start: the phone's part under Robolectric, and no more. Not in the plain test run:
 * mvn test -Dtest=LaunchApp -Dlangzu.server=http://127.0.0.1:8787 -Dlangzu.token=TOKEN -Dlangzu.seconds=60
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        LangZuBridge bridge = TestServer.bridge(screen.get());
        System.out.println("page: " + shadowOf(TestServer.page(screen.get())).getLastLoadedUrl());
        System.out.println("LangZuNative: " + bridge.getClass().getName() + ", isNative " + bridge.isNative()
                + ", appVersion " + bridge.appVersion());

        // the page after login, then the user leaves the screen
        bridge.saveToken(System.getProperty("langzu.token", ""));
        System.out.println("logged in: token saved, poll_since " + LangZuBridge.getPollSince(app));
        screen.pause();

        // the system starts the service that saveToken asked for
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (KeepAliveService.class.getName().equals(i.getComponent().getClassName())) {
                Robolectric.buildService(KeepAliveService.class, i).create().startCommand(0, 1);
                System.out.println("KeepAliveService started");
                break;
            }
        }

        Set<Notification> shown = Collections.newSetFromMap(new IdentityHashMap<>());
        int seconds = Integer.parseInt(System.getProperty("langzu.seconds", "60"));
        for (int s = 0; s < seconds; s++) {
            Thread.sleep(1000);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            for (Notification n : TestServer.posted(app)) {
                if (shown.add(n)) {
                    System.out.println("notification [" + n.getChannelId() + "] "
                            + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                            + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            }
        }
        System.out.println("done after " + seconds + " s");
    }
}
