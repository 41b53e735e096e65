/*
 * Tests SyLocationService by calling its location listener directly with hand-made fixes and by
 * driving its client through broadcasts to its action. setUp agrees to the AMap privacy terms,
 * clears the push service's static bound flag so every test starts unbound, then starts the
 * service and keeps the built instance; tearDown destroys every built service. Uploads are counted
 * as broadcasts whose func extra is uploadLocation. The bound case also checks the frame that
 * reaches a local dispatch server.
 */
package wang.kuaidang.sy_express_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;

import dispatch.DispatchServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SyLocationServiceTest {
    private Application app;
    private SyLocationService location;

    @Before
    public void setUp() throws Exception {
        // Static state survives between tests in the same run, so it is reset before the service
        // can read it.
        SyPushService.bindClientIdState = false;
        app = RuntimeEnvironment.getApplication();
        AMapLocationClient.updatePrivacyShow(app, true, true);
        AMapLocationClient.updatePrivacyAgree(app, true);
        app.startService(new Intent(app, SyLocationService.class));
        Services.settle();
        location = Services.get(SyLocationService.class);
    }

    @After
    public void tearDown() {
        Services.destroyAll();
    }

    private static AMapLocation fix(int errorCode, double latitude, double longitude) {
        AMapLocation fix = new AMapLocation("gps");
        fix.setErrorCode(errorCode);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        return fix;
    }

    private long uploads() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "uploadLocation".equals(i.getStringExtra("func"))).count();
    }

    @Test
    public void aFixReachesTheServerOnlyWhenBound() throws Exception {
        // While unbound, a good fix sends no uploadLocation broadcast at all.
        location.mLocationListener.onLocationChanged(fix(0, 22.5, 113.9));
        Services.settle();
        assertEquals(0, uploads());

        DispatchServer server = Services.startServer();
        try {
            Services.bindPush("tok-loc");
            location.mLocationListener.onLocationChanged(fix(0, 22.54, 113.94));
            // The frame is JSON whose param object carries the coordinates exactly as given, hence
            // the zero delta below.
            JSONObject param = JSONObject.parseObject(Services.frame(server, "server/DeliveryUser/uploadLocation")).getJSONObject("param");
            assertEquals(22.54, param.getDoubleValue("latitude"), 0);
            assertEquals(113.94, param.getDoubleValue("longitude"), 0);
            // By the time the bound upload arrives, SyService has also been built.
            assertNotNull(Services.get(SyService.class));
        } finally {
            Services.destroyAll();
            server.stop(1000);
        }
    }

    @Test
    public void broadcastsStartStopAndRestartTheClient() throws Exception {
        Services.waitUntil("the client started", () -> location.mLocationClient.isStarted());
        app.sendBroadcast(new Intent(SyLocationService.ACTION).putExtra("func", "stopLocation"));
        Services.settle();
        // stopLocation drops the client entirely instead of only pausing it; startLocation then
        // builds and starts one again.
        assertNull(location.mLocationClient);
        app.sendBroadcast(new Intent(SyLocationService.ACTION).putExtra("func", "startLocation"));
        Services.waitUntil("the client started again", () -> location.mLocationClient.isStarted());
        app.sendBroadcast(new Intent(SyLocationService.ACTION).putExtra("func", "destroyLocation"));
        Services.settle();
        assertNull(location.mLocationClient);
        // After destroyLocation the client comes back within 35 s of looper time, so the service
        // schedules its own restart on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
        assertNotNull(location.mLocationClient);
    }

    @Test
    public void missingPermissionIsNotifiedOnceUntilAGoodFix() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Error code 12 posts notification id 3 with the missing-permission title.
        location.mLocationListener.onLocationChanged(fix(12, 0, 0));
        Notification first = shadowOf(manager).getNotification(3);
        assertEquals("缺少定位权限", first.extras.getString(Notification.EXTRA_TITLE));
        location.mLocationListener.onLocationChanged(fix(12, 0, 0));
        // Same object: a repeated error while still unresolved does not post again.
        assertSame(first, shadowOf(manager).getNotification(3));
        SyPushService.bindClientIdState = true;
        // With the push flag set, a good fix re-arms the notice, so the next error posts a new
        // notification object.
        location.mLocationListener.onLocationChanged(fix(0, 22.6, 113.9));
        location.mLocationListener.onLocationChanged(fix(12, 0, 0));
        assertNotSame(first, shadowOf(manager).getNotification(3));
    }
}
