/*
 * A single Robolectric run that prints a whole session and asserts nothing. run reads its inputs
 * from system properties, then alternates each action with a call to pump. pump settles started
 * services, advances the main looper and echoes new server frames and notifications. framesShown
 * and shown are the state pump keeps between calls, so each frame and each notification object is
 * printed once across the run. bound is written by the page's event callback and read by the retry
 * loop, and received scans the server's frames for a substring as a pump condition.
 */
package wang.kuaidang.sy_express_service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import dispatch.DispatchServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays the uni-app host on Robolectric: starts the dispatch-server stand-in, creates the
 * application hook, opens a page with SyPushModule and drives it as the page's JavaScript would,
 * hands the location service one fix, then has the server send each frame of the frames file.
 * Properties: token, latitude, longitude, frames.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Compared by identity: each Notification object the manager returns is printed the first time
     * it is seen, and a new object posted under the same id counts as new.
     */
    private final Set<Notification> shown = Collections.newSetFromMap(new IdentityHashMap<>());
    private DispatchServer server;
    /**
     * Index into server.received() of the next frame pump has not printed yet; it only grows, so
     * frames stay printed once across calls.
     */
    private int framesShown;
    /**
     * Once a bindServer event is seen this stays true, because the callback ORs into it.
     */
    private boolean bound;

    @Test
    public void run() throws Exception {
        String token = System.getProperty("token", "demo-token");
        double latitude = Double.parseDouble(System.getProperty("latitude", "22.5431"));
        double longitude = Double.parseDouble(System.getProperty("longitude", "113.9298"));
        // Each line of the frames file is one message the server pushes later; a missing file
        // makes readAllLines throw before anything starts.
        List<String> frames = Files.readAllLines(Paths.get(System.getProperty("frames", "example/frames.jsonl")));

        Application app = RuntimeEnvironment.getApplication();
        // The host app's part once the user has agreed to the privacy terms.
        AMapLocationClient.updatePrivacyShow(app, true, true);
        AMapLocationClient.updatePrivacyAgree(app, true);
        speaker(app);
        server = Services.startServer();
        System.out.println("dispatch server listening on port " + server.getPort());

        new SyHookProxy().onCreate(app);
        // pump ends on the first round in which this deadline has passed, so about two seconds of
        // settling follow onCreate before the page opens.
        long started = System.currentTimeMillis() + 2000;
        pump(() -> System.currentTimeMillis() > started);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SyPushModule module = new SyPushModule();
        module.mWXSDKInstance = new WXSDKInstance(activity) {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                System.out.println("JS event " + eventName + ": " + params);
                // For events without a state, params.get gives null and equals is false, so bound
                // is left as it was.
                bound |= "bindServer".equals(params.get("state"));
            }
        };
        JSCallback callback = result -> System.out.println("JS callback: " + result);
        System.out.println("JS setToken(" + token + ")");
        module.setToken(token);
        module.initSocketStateReceiver();
        // At most five attempts. Each attempt calls startMainService and pumps until both bound
        // and the push service's static bindClientIdState hold, or 20 s pass; only bound ends the
        // loop early.
        for (int i = 0; i < 5 && !bound; i++) {
            System.out.println("JS startMainService({})");
            module.startMainService(new JSONObject(), callback);
            pump(() -> bound && SyPushService.bindClientIdState);
        }

        AMapLocation fix = new AMapLocation("gps");
        fix.setErrorCode(0);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        System.out.println("location fix " + latitude + ", " + longitude);
        // The fix goes straight to the location service's listener instead of coming from the SDK.
        // Services.get gives null unless that service was built by an earlier settle.
        Services.get(SyLocationService.class).mLocationListener.onLocationChanged(fix);
        pump(() -> received("uploadLocation"));

        for (String frame : frames) {
            System.out.println("server sends " + frame);
            server.push(frame);
            // Each pushed frame is followed by eight seconds of pumping, so whatever the app does
            // in response is printed before the next frame.
            long end = System.currentTimeMillis() + 8000;
            pump(() -> System.currentTimeMillis() > end);
        }
        Services.destroyAll();
        server.stop(1000);
        System.out.println("done");
    }

    /** Robolectric's player stands in for the speaker: each source it is given is printed. */
    private static void speaker(Application app) throws Exception {
        // DataSource renders an asset's descriptor through the transform below. Keying by start
        // offset lets that string name the asset file instead of a bare offset.
        Map<Long, String> assets = new HashMap<>();
        for (String name : app.getAssets().list("audio")) {
            AssetFileDescriptor afd = app.getAssets().openFd("audio/" + name);
            assets.put(afd.getStartOffset(), "asset audio/" + name);
        }
        // Offsets not found among the assets print as a plain offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> assets.getOrDefault(offset, "file at " + offset));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            System.out.println("voice plays " + ReflectionHelpers.getField(source, "dataSource"));
            // Every source is given a 1500 ms duration and no preparation delay, so each item
            // finishes after 1.5 s of looper time.
            return new MediaInfo(1500, 0);
        });
    }

    private boolean received(String text) {
        return server.received().stream().anyMatch(f -> f.contains(text));
    }

    /** Runs the app for up to 20 s until done holds, printing frames and notifications as they come. */
    private void pump(BooleanSupplier done) throws Exception {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        long end = System.currentTimeMillis() + 20000;
        boolean finished;
        do {
            // The condition is read before this round's settling, so one more full round runs
            // after it first holds. A condition that never holds ends the loop after 20 s without
            // failing.
            finished = done.getAsBoolean() || System.currentTimeMillis() > end;
            Services.settle();
            // Each round advances 100 ms of looper time, so delayed posts and media completions
            // come due; the 50 ms real sleep below lets other threads, such as the socket, make
            // progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            List<String> frames = server.received();
            for (; framesShown < frames.size(); framesShown++) {
                System.out.println("server received " + frames.get(framesShown));
            }
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                if (shown.add(n)) {
                    System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE)
                            + " / " + n.extras.getString(Notification.EXTRA_TEXT));
                }
            }
            Thread.sleep(50);
        } while (!finished);
    }
}
