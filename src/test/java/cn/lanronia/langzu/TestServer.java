package cn.lanronia.langzu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * A local server for tests, set as langzu.server: every path gets status and body; requests are kept.
 * Also reaches the app's page and bridge, and waits on the main looper.
 */
final class TestServer implements AutoCloseable {

    /** Each request as "<uri> <Authorization header>". */
    final List<String> requests = new CopyOnWriteArrayList<>();
    volatile int status = 200;
    volatile String body = "{}";
    private final HttpServer http;

    TestServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            requests.add(ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Authorization"));
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, b.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        });
        http.start();
        System.setProperty("langzu.server", "http://127.0.0.1:" + http.getAddress().getPort());
    }

    @Override
    public void close() {
        http.stop(0);
        System.clearProperty("langzu.server");
    }

    /** Stores a token and poll_since, as a login does. */
    static void login(Context ctx, long since) {
        ctx.getSharedPreferences(LangZuBridge.PREFS, 0).edit()
                .putString("token", "tok").putLong("poll_since", since).commit();
    }

    static List<Notification> posted(Context ctx) {
        return shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    static void assertServiceStarted(Context ctx) {
        assertEquals(KeepAliveService.class.getName(), shadowOf((Application) ctx.getApplicationContext())
                .getNextStartedService().getComponent().getClassName());
    }

    static WebView page(Activity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The bridge that MainActivity registered for the page. */
    static LangZuBridge bridge(Activity a) {
        return (LangZuBridge) shadowOf(page(a)).getJavascriptInterface("LangZuNative");
    }

    /** Runs the main looper until cond holds, for at most 10 s. */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!cond.getAsBoolean()) throw new AssertionError("timed out");
    }
}
