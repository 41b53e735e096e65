/*
 * Tests SyPushModule as a uni-app page would call it, against a local dispatch server. Every
 * JSCallback result is collected in results and every global event in events as name:state. The
 * Weex instance returns page as its context, so a test can swap the activity for the application
 * to get the no-activity answer. Result codes come from the code field of the last result. The
 * userToken preference and the push service's static USER_TOKEN, client and bindClientIdState are
 * read to check the token path. tearDown destroys the built services and stops the server.
 */
package wang.kuaidang.sy_express_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocationClient;
import com.taobao.weex.WXSDKInstance;

import dispatch.DispatchServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SyPushModuleTest {
    private final List<Object> results = new CopyOnWriteArrayList<>();
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private Application app;
    private Activity activity;
    private Context page;
    private SyPushModule module;
    private DispatchServer server;

    @Before
    public void setUp() throws Exception {
        // Both are static fields of the push service that outlive a test, so they are reset before
        // the server and page are set up.
        SyPushService.bindClientIdState = false;
        SyPushService.USER_TOKEN = null;
        app = RuntimeEnvironment.getApplication();
        AMapLocationClient.updatePrivacyShow(app, true, true);
        AMapLocationClient.updatePrivacyAgree(app, true);
        server = Services.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = activity;
        module = new SyPushModule();
        module.mWXSDKInstance = new WXSDKInstance(activity) {
            @Override
            public Context getContext() {
                return page;
            }

            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                events.add(eventName + ":" + params.get("state"));
            }
        };
    }

    @After
    public void tearDown() throws Exception {
        Services.destroyAll();
        server.stop(1000);
    }

    private String code() {
        // Only the most recent answer counts; with no answer yet this throws instead of returning
        // a code.
        return ((JSONObject) results.get(results.size() - 1)).getString("code");
    }

    private String token() {
        // Null when the key is absent, which is how an empty setToken shows up.
        return app.getSharedPreferences("data", Context.MODE_PRIVATE).getString("userToken", null);
    }

    /** Calls startMainService as the page does until the push service is bound with an open socket. */
    private void startUntilBound(String token) throws Exception {
        JSONObject opts = new JSONObject();
        opts.put("token", token);
        // The first call carries the token and leads to the bind. The second call, made once
        // bound, is followed by the bindServer event the next wait looks for.
        module.startMainService(opts, results::add);
        Services.waitUntil("bind_client_id", () -> SyPushService.bindClientIdState);
        module.startMainService(new JSONObject(), results::add);
        Services.waitUntil("bindServer", () -> events.contains("onSocketStateChange:bindServer"));
        assertTrue(module.isOpenServiceSync());
    }

    @Test
    public void startMainServiceStartsBindsAndAsksForTheWhitelist() throws Exception {
        startUntilBound("tok-m1");
        assertEquals("tok-m1", token());
        assertEquals("1", code());
        assertTrue(Services.get(SyPushService.class).client.isOpen());
        module.startMainService(new JSONObject(), results::add);
        assertEquals("1", code());
        // Once the push is bound, startMainService also asks through the activity for exemption
        // from battery optimizations.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).getNextStartedActivity().getAction());
        List<String> started = new ArrayList<>();
        // Drains the started-services queue, keeping only this library's classes by package
        // prefix.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().startsWith(SyPushModule.class.getPackage().getName())) {
                started.add(i.getComponent().getShortClassName());
            }
        }
        // Robolectric lists each bindService among the started services; nothing else of this
        // library was started (the AMap SDK starts its own service when the location starts).
        assertEquals("[.SyAudioService, .SyPushService]", started.toString());
    }

    @Test
    public void startMainServiceAnswersNoTokenAndNoActivity() throws Exception {
        module.startMainService(new JSONObject(), results::add);
        // Code 2 with no token, and nothing is started.
        assertEquals("2", code());
        assertNull(shadowOf(app).peekNextStartedService());
        startUntilBound("tok-m2");
        page = app;
        module.startMainService(new JSONObject(), results::add);
        // Code 3 once the page's context is the application and not an Activity.
        assertEquals("3", code());
    }

    @Test
    public void setTokenStoresAndHandsItToTheBoundService() throws Exception {
        startUntilBound("tok-m3");
        SyPushService push = Services.get(SyPushService.class);
        module.setToken("tok-m4");
        assertEquals("tok-m4", token());
        assertEquals("tok-m4", SyPushService.USER_TOKEN);
        // An empty token removes the preference, clears the static token and drops the bound
        // service's client.
        module.setToken("");
        assertNull(token());
        assertNull(SyPushService.USER_TOKEN);
        assertNull(push.client);
    }

    @Test
    public void connectionControlAnswersWithItsCodes() throws Exception {
        // Before anything is bound, startWebSocket answers 0.
        module.startWebSocket(results::add);
        assertEquals("0", code());
        startUntilBound("tok-m5");
        module.startWebSocket(results::add);
        assertEquals("1", code());
        module.isOpenService(results::add);
        assertEquals("1", code());
        JSONObject data = new JSONObject();
        data.put("route", "server/test/echo");
        module.sendSocketData(data, results::add);
        assertEquals("1", code());
        Services.frame(server, "server/test/echo");
        module.stopWebSocket(results::add);
        assertEquals("1", code());
        // The close completes asynchronously, hence the wait; after an explicit stop the service
        // does not plan to reconnect.
        Services.waitUntil("the socket closed", () -> !module.isOpenServiceSync());
        assertFalse(Services.get(SyPushService.class).isNeedReconnect);
        module.isOpenService(results::add);
        assertEquals("0", code());
        module.sendSocketData(data, results::add);
        assertEquals("0", code());
    }

    @Test
    public void isOpenServiceFollowsTheServicesCurrentSocket() throws Exception {
        app.startService(new Intent(app, SyPushService.class));
        Services.settle();
        SyPushService push = Services.get(SyPushService.class);
        // Started with no token, the push service closes its first socket and gives up, leaving no
        // client.
        Services.waitUntil("the socket without a token closed", () -> push.client == null && !push.isNeedReconnect);
        module.initSocketStateReceiver();
        JSONObject opts = new JSONObject();
        opts.put("token", "tok-m7");
        module.startMainService(opts, results::add);
        // The on event reaches the page only because initSocketStateReceiver was called above.
        Services.waitUntil("on", () -> events.contains("onSocketStateChange:on"));
        module.isOpenService(results::add);
        assertEquals("1", code());
        JSONObject data = new JSONObject();
        data.put("route", "server/test/current");
        module.sendSocketData(data, results::add);
        assertEquals("1", code());
        Services.frame(server, "server/test/current");
        module.stopWebSocket(results::add);
        module.startWebSocket(results::add);
        // Stopping and starting opens a second socket that binds again; isOpenService must report
        // on that new socket, giving 1.
        Services.waitUntil("the second bind", () -> server.received().stream().filter(f -> f.contains("bindClientId")).count() == 2);
        module.isOpenService(results::add);
        assertEquals("1", code());
    }

    @Test
    public void socketStatesBecomeEventsUntilTheReceiverIsClosed() throws Exception {
        module.initSocketStateReceiver();
        assertTrue(Services.receiversNotExported());
        // States 11 and 13 come out as the on and off events, in send order.
        app.sendBroadcast(new Intent("JWebSocketClientState").putExtra("JWebSocketClientState", 11));
        app.sendBroadcast(new Intent("JWebSocketClientState").putExtra("JWebSocketClientState", 13));
        Services.settle();
        assertEquals("[onSocketStateChange:on, onSocketStateChange:off]", events.toString());
        module.closeSocketReceiver();
        app.sendBroadcast(new Intent("JWebSocketClientState").putExtra("JWebSocketClientState", 11));
        Services.settle();
        // After closeSocketReceiver no further events arrive.
        assertEquals(2, events.size());
    }

    @Test
    public void activityDestroyUnbindsAndStopsTheEvents() throws Exception {
        startUntilBound("tok-m6");
        module.startMainService(new JSONObject(), results::add);
        Services.settle();
        events.clear();
        module.onActivityDestroy();
        Services.settle();
        // onActivityDestroy fires unbindServer once and also detaches the state receiver, so the
        // later off state produces no event.
        assertEquals("[onSocketStateChange:unbindServer]", events.toString());
        app.sendBroadcast(new Intent("JWebSocketClientState").putExtra("JWebSocketClientState", 13));
        Services.settle();
        assertEquals(1, events.size());
    }

    @Test
    public void activityDestroyWithNothingBoundStillStopsTheEvents() throws Exception {
        module.initSocketStateReceiver();
        // Android throws for a connection that was never bound.
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        module.onActivityDestroy();
        app.sendBroadcast(new Intent("JWebSocketClientState").putExtra("JWebSocketClientState", 13));
        Services.settle();
        // Even when unbinding throws, the state receiver is removed, so the off state produces no
        // event.
        assertTrue(events.isEmpty());
    }

    @Test
    public void openSettingOpensTheWhitelistScreen() {
        // openSetting opens the battery-optimization settings list, not the per-app request that
        // startMainService uses.
        module.openSetting();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
