package cn.lanronia.langzu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotifyPollerTest {

    private static final String ITEMS = "{\"serverTime\": 5000, \"items\": ["
            + "{\"sessionId\": \"a\", \"senderName\": \"灰狼\", \"text\": \"old\", \"createdAt\": 900},"
            + "{\"sessionId\": \"b\", \"senderName\": \"白狼\", \"text\": \"hi\", \"createdAt\": 1500},"
            + "{\"sessionId\": \"c\", \"senderName\": \"黑狼\", \"text\": \"yo\", \"createdAt\": 1200}]}";

    private Application app;
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new TestServer();
        MainActivity.uiVisible = false;
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void pollNotifiesNewerItemsAndAdvancesSince() {
        TestServer.login(app, 1000);
        server.body = ITEMS;
        assertEquals(2, NotifyPoller.poll(app));
        assertEquals(List.of("/api/notify/poll?since=1000 Bearer tok"), server.requests);
        assertEquals(2, TestServer.posted(app).size());
        for (Notification n : TestServer.posted(app)) {
            assertEquals(MessageNotifier.CHANNEL_ID, n.getChannelId());
            String title = n.extras.getString(Notification.EXTRA_TITLE);
            assertTrue(title, title.equals("白狼") || title.equals("黑狼"));
        }
        assertEquals(1500, LangZuBridge.getPollSince(app));
    }

    @Test
    public void pollWhileVisibleOnlyAdvancesSince() {
        TestServer.login(app, 1000);
        server.body = ITEMS;
        MainActivity.uiVisible = true;
        assertEquals(0, NotifyPoller.poll(app));
        assertTrue(TestServer.posted(app).isEmpty());
        assertEquals(1500, LangZuBridge.getPollSince(app));
    }

    @Test
    public void rejectedOrFailedPollChangesNothing() {
        TestServer.login(app, 1000);
        for (int status : new int[] {401, 500}) {
            server.status = status;
            server.body = ITEMS;
            assertEquals(0, NotifyPoller.poll(app));
        }
        server.status = 200;
        server.body = "not json";
        assertEquals(0, NotifyPoller.poll(app));
        assertEquals(3, server.requests.size());
        assertEquals("tok", LangZuBridge.getToken(app));
        assertEquals(1000, LangZuBridge.getPollSince(app));
        assertTrue(TestServer.posted(app).isEmpty());
    }

    @Test
    public void noTokenNoRequest() {
        assertEquals(0, NotifyPoller.poll(app));
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void firstPollWithoutItemsTakesServerTime() {
        TestServer.login(app, 0);
        server.body = "{\"serverTime\": 5000, \"items\": []}";
        NotifyPoller.poll(app);
        assertEquals(5000, LangZuBridge.getPollSince(app));
    }
}
