/*
 * Tests PushService, which GumpSDK.init starts to fetch messages from /v2/message/getMessage.do
 * and post notifications for them. Each test builds the service from the intent init started, then
 * calls pushTask.run directly so the first fetch happens on the test thread. Ids of messages
 * already shown are stored in GumpPreference as a comma-separated list and sent back as the ids
 * parameter. The service's executor, reached through the private field ses, reruns the task after
 * the server's interval. stopTimers shuts every such executor down after each test so no task
 * outlives it.
 */
package com.lormebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lormebex.sdk.demo.MainActivity;
import com.lormebex.sdk.demo.R;
import com.lormebex.sdk.http.ApiHelper;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * PushService, started by GumpSDK.init, fetches messages and posts notifications. The
 * stand-in keeps its messages for the whole class, so each test uses its own message ids.
 */
public class PushTest extends StandInTestCase {
    private final List<PushService> services = new ArrayList<>();
    private Activity game;

    @After
    public void stopTimers() throws Exception {
        // ses is private, so the test reaches it by reflection.
        Field ses = PushService.class.getDeclaredField("ses");
        ses.setAccessible(true);
        for (PushService service : services) {
            ((ExecutorService) ses.get(service)).shutdownNow();
        }
    }

    @Test
    public void initStartsServiceWhoseTaskNotifiesAndReschedules() {
        // A short interval lets the executor rerun the task within waitFor's time.
        server.setPushInterval(1000);
        server.addPushMessage(1, 1, "Gift", "A gift awaits");
        PushService service = startService();
        service.pushTask.run();

        Map<String, String> params = server.lastParams("/v2/message/getMessage.do");
        // No message has been shown yet, so the request sends no ids.
        assertEquals("", params.get("ids"));
        assertEquals(Locale.getDefault().getLanguage(), params.get("lang"));
        assertEquals("4.5.3", params.get("version"));
        assertEquals("app1", params.get("appId"));

        Notification n = notifications().getNotification(2); // posted under id + 1
        assertEquals(R.drawable.gump_push_icon, n.icon);
        assertEquals(R.layout.custom_notification, n.contentView.getLayoutId());
        // The RemoteViews are inflated with the activity as context so the test can read the title
        // and description texts.
        View content = n.contentView.apply(game, new FrameLayout(game));
        assertEquals("Gift", ((TextView) content.findViewById(R.id.title)).getText().toString());
        assertEquals("A gift awaits", ((TextView) content.findViewById(R.id.desc)).getText().toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(shownIds().contains("1"));

        // the executor runs the task again after the server's 1000 ms, sending the shown ids
        server.addPushMessage(4, 1, "More", "Another gift");
        // Message 4 is posted as notification 5. The test never calls run again, so that
        // notification can only come from the executor's rerun.
        waitFor(() -> notifications().getNotification(5) != null);
        assertTrue(server.lastParams("/v2/message/getMessage.do").get("ids").contains("1"));
    }

    @Test
    public void onlyTypeOneNotifiesAndShownIdsAreNotFetchedAgain() {
        // A one-hour interval keeps the executor from rerunning during the test, so only the
        // direct run() calls fetch.
        server.setPushInterval(3600000);
        server.addPushMessage(10, 1, "Common", "shown");
        server.addPushMessage(11, 2, "Banner", "not shown");
        server.addPushMessage(12, 0, "Unknown", "not shown");
        PushService service = startService();
        service.pushTask.run();
        // Messages 10, 11 and 12 would be posted as notifications 11, 12 and 13. Only type 1,
        // message 10, is posted.
        assertNotNull(notifications().getNotification(11));
        assertNull(notifications().getNotification(12));
        assertNull(notifications().getNotification(13));
        List<String> shown = shownIds();
        assertTrue(shown.contains("10"));
        assertFalse(shown.contains("11") || shown.contains("12"));

        // The second run must send the stored ids unchanged, and it must not add id 10 a second
        // time.
        String ids = GumpPreference.getPreference(game).getPushIds();
        service.pushTask.run();
        assertEquals(ids, server.lastParams("/v2/message/getMessage.do").get("ids"));
        assertEquals(1, Collections.frequency(shownIds(), "10"));
    }

    @Test
    public void unreachableServerLeavesTaskRunning() throws Exception {
        PushService service = startService();
        // Binding to port 0 then closing the socket leaves a local port with nothing listening, so
        // connections to it are refused.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        socket.close();
        System.setProperty(Constants.SERVER_URI_PROPERTY, "http://127.0.0.1:" + socket.getLocalPort());
        Field helper = ApiHelper.class.getDeclaredField("apiHelper");
        helper.setAccessible(true);
        // Nulling ApiHelper's static apiHelper field keeps the next fetch from going through the
        // instance built before the URI changed.
        helper.set(null, null);

        service.pushTask.run(); // throws if a failed fetch breaks the task
        assertTrue(notifications().getAllNotifications().isEmpty());
        // The failed fetch recorded no shown ids.
        assertEquals("", GumpPreference.getPreference(game).getPushIds());
    }

    private PushService startService() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // A null callback is passed, since these tests only need the service that init starts.
        GumpSDK.init(game, "app1", "key1", null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PushService.class.getName(), started.getComponent().getClassName());
        // Only create() runs. The test drives pushTask itself instead of going through a start
        // command.
        PushService service = Robolectric.buildService(PushService.class, started).create().get();
        services.add(service);
        return service;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private List<String> shownIds() {
        // The stored ids form a comma-separated string, such as "1,4", which becomes ["1", "4"].
        return Arrays.asList(GumpPreference.getPreference(game).getPushIds().split(","));
    }
}
