/*
 * Drives SyPushService against a local DispatchServer under Robolectric. Each test binds with its
 * own token, then has the server push frames or sends command broadcasts. It checks what reaches
 * the server, the notification manager and the audio and location broadcasts. The socket works on
 * its own threads, so results arrive later, and tests wait for them through the Services helpers
 * instead of asserting at once.
 */
package wang.kuaidang.sy_express_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import dispatch.DispatchServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SyPushServiceTest {
    private Application app;
    private DispatchServer server;

    @Before
    public void setUp() throws Exception {
        // Static fields outlive a single test, so the bind flag and token are cleared before each
        // one; goingAwayDropsTheClientAndSpeaks reads bindClientIdState directly.
        SyPushService.bindClientIdState = false;
        SyPushService.USER_TOKEN = null;
        app = RuntimeEnvironment.getApplication();
        server = Services.startServer();
    }

    @After
    public void tearDown() throws Exception {
        Services.destroyAll();
        // stop(1000) gives the server up to 1000 ms to shut down after the services are gone.
        server.stop(1000);
    }

    /**
     * Builds the command broadcast SyPushService listens for: its ACTION with the command name in
     * the func extra, to which callers add the command's own extras.
     */
    private Intent command(String func) {
        return new Intent(SyPushService.ACTION).putExtra("func", func);
    }

    private List<Intent> broadcasts(String action) {
        // Copies the recorded broadcasts first, so the stream works on a snapshot while other
        // threads may still be sending.
        return new ArrayList<>(shadowOf(app).getBroadcastIntents()).stream()
                .filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    private List<String> audio(String extra) {
        // Collects one string extra from every audio broadcast in send order; a broadcast without
        // that extra yields null, so the list size counts broadcasts, not values.
        return broadcasts(SyAudioService.ACTION).stream().map(i -> i.getStringExtra(extra)).collect(Collectors.toList());
    }

    private static boolean logged(String text) {
        // Searches every captured log message, which lets tests check that a token never appears
        // in the log.
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(text));
    }

    private Notification notification() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Services.waitUntil("a notification", () -> !shadowOf(manager).getAllNotifications().isEmpty());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void connectsBindsAndAnswersEveryFrame() throws Exception {
        Services.bindPush("tok-1");
        JSONObject bind = JSONObject.parseObject(Services.frame(server, "server/DeliveryUser/bindClientId"));
        JSONObject param = bind.getJSONObject("param");
        assertEquals("tok-1", param.getString("token"));
        JSONObject device = param.getJSONObject("device");
        assertEquals(Build.VERSION.RELEASE, device.getString("os"));
        assertEquals("Android", device.getString("platform"));
        assertEquals("app", device.getString("type"));
        assertEquals("1.2.23061201", device.getString("version"));
        // 11 is the state these tests pair with an open socket, 13 the one they pair with a closed
        // one.
        assertEquals(11, broadcasts("JWebSocketClientState").get(0).getIntExtra("JWebSocketClientState", -1));
        assertEquals("startLocation", broadcasts(SyLocationService.ACTION).get(0).getStringExtra("func"));
        // A frame holding the action key is expected to be a ping, the heartbeat that later
        // reconnects a closed client.
        assertEquals("ping", JSONObject.parseObject(Services.frame(server, "\"action\"")).getString("action"));
        assertFalse(logged("tok-1"));
    }

    @Test
    public void connectsWhenCreatedAndClosesWithoutAStoredToken() throws Exception {
        app.startService(new Intent(app, SyPushService.class));
        Services.settle();
        SyPushService push = Services.get(SyPushService.class);
        Services.waitUntil("the socket closed", () -> push.client == null
                && broadcasts("JWebSocketClientState").stream().anyMatch(i -> i.getIntExtra("JWebSocketClientState", -1) == 13));
        assertFalse(push.isNeedReconnect);
        assertTrue(server.received().isEmpty());
    }

    @Test
    public void orderPushNotifiesAndRepeatsTheAudio() throws Exception {
        Services.bindPush("tok-2");
        // audio_num 3 must turn into exactly three AudioSrc broadcasts of the same file.
        server.push("{\"type\":\"order\",\"audio_num\":3,\"data\":{\"content\":\"Order 12\",\"audio\":\"order.mp3\"}}");
        Notification n = notification();
        assertEquals("订单通知", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Order 12", n.extras.getString(Notification.EXTRA_TEXT));
        Services.waitUntil("three broadcasts", () -> audio("AudioSrc").size() == 3);
        assertEquals("[order.mp3, order.mp3, order.mp3]", audio("AudioSrc").toString());

        server.push("{\"type\":\"order\",\"data\":{\"content\":\"Order 13\"}}");
        Services.waitUntil("the text broadcast", () -> audio("AudioText").contains("Order 13"));
        // The second order has no audio file, so its content is spoken as text: that one broadcast
        // plus the three earlier ones, whose AudioText is null, makes 4.
        assertEquals(4, audio("AudioText").size());
    }

    @Test
    public void notifyPushNotifies() throws Exception {
        Services.bindPush("tok-3");
        server.push("{\"type\":\"notify\",\"data\":{\"audio_text\":\"Rain tonight\"}}");
        Notification n = notification();
        assertEquals("消息通知", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Rain tonight", n.extras.getString(Notification.EXTRA_TEXT));
        // API 25, the last level without notification channels, has a notification too.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is static, so it is swapped by reflection and restored in finally; otherwise
        // later tests in the run would see API 25.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            server.push("{\"type\":\"notify\",\"data\":{\"audio_text\":\"Wind tonight\"}}");
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            Services.waitUntil("the API 25 notification", () -> shadowOf(manager).getNotification(1) != null);
            assertEquals("Wind tonight", shadowOf(manager).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void closePushStopsReconnectAudioAndLocation() throws Exception {
        Services.bindPush("tok-4");
        SyPushService push = Services.get(SyPushService.class);
        // A close frame must stop location, turn reconnecting off and play accout_error.mp3
        // exactly once.
        server.push("{\"type\":\"close\"}");
        Services.waitUntil("stopLocation", () -> broadcasts(SyLocationService.ACTION).stream()
                .anyMatch(i -> "stopLocation".equals(i.getStringExtra("func"))));
        assertFalse(push.isNeedReconnect);
        assertEquals("[accout_error.mp3]", audio("AudioSrc").toString());
    }

    @Test
    public void goingAwayDropsTheClientAndSpeaks() throws Exception {
        Services.bindPush("tok-5");
        SyPushService push = Services.get(SyPushService.class);
        // Stopping the server closes the connection from its side; the service must then drop its
        // client, play the error audio and leave the bind flag false.
        server.stop(1000);
        Services.waitUntil("the client dropped", () -> push.client == null);
        Services.waitUntil("the audio", () -> audio("AudioSrc").contains("accout_error.mp3"));
        assertFalse(SyPushService.bindClientIdState);
    }

    @Test
    public void receiptReachesTheServer() throws Exception {
        Services.bindPush("tok-6");
        // msg_id 42 must come back in a reply frame with the same token and a timestamp in
        // seconds, hence the division by 1000, within 60 s of now.
        server.push("{\"type\":\"notify\",\"msg_id\":42,\"data\":{\"audio_text\":\"x\"}}");
        JSONObject param = JSONObject.parseObject(Services.frame(server, "server/cater_push_order/reply")).getJSONObject("param");
        assertEquals("tok-6", param.getString("token"));
        assertEquals(42, param.getIntValue("msg_id"));
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - param.getLongValue("time")) < 60);
        assertFalse(logged("tok-6"));
    }

    @Test
    public void commandsReachTheServer() throws Exception {
        Services.bindPush("tok-7");
        SyPushService push = Services.get(SyPushService.class);
        // The first location reaches the server with its exact coordinates.
        app.sendBroadcast(command("uploadLocation").putExtra("latitude", 31.25).putExtra("longitude", 121.5));
        JSONObject param = JSONObject.parseObject(Services.frame(server, "uploadLocation")).getJSONObject("param");
        assertEquals(31.25, param.getDoubleValue("latitude"), 0);
        assertEquals(121.5, param.getDoubleValue("longitude"), 0);
        // This point, with longitude 121.6, and the next, with latitude 0.0, must not produce
        // uploadLocation frames.
        app.sendBroadcast(command("uploadLocation").putExtra("latitude", 31.25).putExtra("longitude", 121.6));
        app.sendBroadcast(command("uploadLocation").putExtra("latitude", 0.0).putExtra("longitude", 121.7));
        app.sendBroadcast(command("sendMsg").putExtra("msg", "{\"route\":\"hello\"}"));
        // The test relies on commands being handled in send order: once hello arrives, both
        // location commands before it have been handled, so the count of 1 is final.
        Services.frame(server, "hello");
        assertEquals(1, server.received().stream().filter(f -> f.contains("uploadLocation")).count());

        // closeConnect must drop the client and turn reconnecting off; setIsNeedReconnect then
        // sets the flag again, and initSocketClient must connect and bind anew, making two bind
        // frames.
        app.sendBroadcast(command("closeConnect"));
        Services.settle();
        assertEquals(null, push.client);
        assertFalse(push.isNeedReconnect);
        app.sendBroadcast(command("setIsNeedReconnect").putExtra("isbool", true));
        app.sendBroadcast(command("initSocketClient"));
        Services.waitUntil("a second bind", () -> binds() == 2);
        assertTrue(push.isNeedReconnect);
    }

    @Test
    public void networkChangeAndHeartbeatReconnectAClosedClient() throws Exception {
        Services.bindPush("tok-8");
        SyPushService push = Services.get(SyPushService.class);
        // closeBlocking closes the socket but leaves push.client set, so the connectivity
        // broadcast and then the heartbeat must each find a closed client and reconnect, taking
        // the bind count from 1 to 2 and then 3.
        push.client.closeBlocking();
        Services.waitUntil("the socket closed", () -> push.client.isClosed());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Services.waitUntil("a second bind", () -> binds() == 2);
        push.client.closeBlocking();
        Services.waitUntil("the socket closed", () -> push.client.isClosed());
        // Advancing the main looper by 10 s lets the heartbeat timer fire without waiting in real
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Services.waitUntil("a third bind", () -> binds() == 3);
    }

    /**
     * Counts the bindClientId frames received so far; each reconnect that binds adds one.
     */
    private long binds() {
        return server.received().stream().filter(f -> f.contains("bindClientId")).count();
    }
}
