/*
 * Checks the app-level wiring under Robolectric against a local DispatchServer. Starting the app
 * through SyHookProxy must start the services and bind with the stored token. SyService must keep
 * its foreground notification in step with the socket state broadcasts. setUp accepts the location
 * SDK's privacy prompts before any service starts and clears the static bind flag that the first
 * test waits on.
 */
package wang.kuaidang.sy_express_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.amap.api.location.AMapLocationClient;

import dispatch.DispatchServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyServiceTest {
    private Application app;
    private DispatchServer server;

    @Before
    public void setUp() throws Exception {
        SyPushService.bindClientIdState = false;
        app = RuntimeEnvironment.getApplication();
        AMapLocationClient.updatePrivacyShow(app, true, true);
        AMapLocationClient.updatePrivacyAgree(app, true);
        server = Services.startServer();
    }

    @After
    public void tearDown() throws Exception {
        Services.destroyAll();
        server.stop(1000);
    }

    @Test
    public void appStartStartsTheServicesAndConnects() throws Exception {
        // The token goes under userToken in the data preferences, where the bind frame later picks
        // it up; commit writes it synchronously, so it is stored before onCreate runs.
        app.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("userToken", "tok-s").commit();
        new SyHookProxy().onCreate(app);
        Services.settle();
        assertNotNull(Services.get(SyService.class));
        assertNotNull(Services.get(SyAudioService.class));
        assertNotNull(Services.get(SyLocationService.class));
        assertTrue(Services.receiversNotExported());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "initSocketClient".equals(i.getStringExtra("func"))));
        // The bind frame must carry the stored token.
        assertTrue(Services.frame(server, "bindClientId").contains("tok-s"));
        // The flag is expected to turn true only after the server answers the bind with
        // bind_client_id.
        Services.waitUntil("bind_client_id", () -> SyPushService.bindClientIdState);
    }

    @Test
    public void socketStatesPostTheServiceNotification() throws Exception {
        app.startService(new Intent(app, SyService.class));
        // Without a token the push service closes its socket and reports 13 first.
        Services.waitUntil("state 13", () -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> i.getIntExtra("JWebSocketClientState", -1) == 13));
        // Settling after state 13 lets the service handle it first, so the 11 sent next is the
        // latest state it sees.
        Services.settle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // State 11 must post the foreground notification with id 1 on channel 1001.
        app.sendBroadcast(new Intent("JWebSocketClientState").putExtra("JWebSocketClientState", 11));
        Services.settle();
        Notification on = shadowOf(manager).getNotification(1);
        assertEquals(1, shadowOf(Services.get(SyService.class)).getLastForegroundNotificationId());
        assertEquals("1001", on.getChannelId());
        assertEquals("\u8bed\u97f3\u52a9\u624b\u6b63\u5728\u4e3a\u60a8\u670d\u52a1", on.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("\u7f8e\u597d\u7684\u4e00\u5929\u4ece\u8dd1\u5355\u5f00\u59cb\uff5e", on.extras.getString(Notification.EXTRA_TEXT));
        // State 13 must replace that notification under the same id 1 with other text.
        app.sendBroadcast(new Intent("JWebSocketClientState").putExtra("JWebSocketClientState", 13));
        Services.settle();
        Notification off = shadowOf(manager).getNotification(1);
        assertEquals("\u8bed\u97f3\u52a9\u624b\u672a\u94fe\u63a5", off.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("\u8bf7\u68c0\u67e5\u7f51\u7edc\u6216\u8d26\u53f7\u4fe1\u606f", off.extras.getString(Notification.EXTRA_TEXT));
    }
}
