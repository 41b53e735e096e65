package wang.kuaidang.sy_express_service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowApplication;

import dispatch.DispatchServer;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The system's part that Robolectric leaves out: builds each started service and runs its start
 * command, hands its real binder to bindService, keeps the running-services list as an ArrayList,
 * as Android's own list is, and keeps the network's connectivity broadcast sticky, as a device with
 * a network does. Shared by the tests and the example.
 */
@Implements(ActivityManager.class)
public class Services extends ShadowActivityManager {
    /**
     * An ArrayList, as Android's list is; read and written under its own lock, and
     * getRunningServices hands out a copy, so callers never see later changes.
     */
    private static final ArrayList<RunningServiceInfo> RUNNING = new ArrayList<>();
    /**
     * One controller per service class, in start order; a second start of a running class reuses
     * it and only runs startCommand again.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> CREATED = new LinkedHashMap<>();
    /**
     * Never reset, so start ids keep growing across tests in the same run.
     */
    private static int startId;

    @Implementation
    protected List<RunningServiceInfo> getRunningServices(int maxNum) {
        synchronized (RUNNING) {
            return new ArrayList<>(RUNNING);
        }
    }

    /** Delivers what is due on the main looper and builds and starts every service started since. */
    public static void settle() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With a null receiver, registerReceiver returns the sticky intent now held; the broadcast
        // is sent only when there is none, so it goes once.
        if (context.registerReceiver(null, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)) == null) {
            context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Due broadcasts are delivered first, so any services they start are in the queue read
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        // Drains services started while this loop runs too, since a start command or its posts may
        // start more.
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = CREATED.get(type);
            if (controller == null) {
                // create() runs onCreate with this first intent.
                controller = Robolectric.buildService(type, intent).create();
                CREATED.put(type, controller);
                RunningServiceInfo info = new RunningServiceInfo();
                info.service = intent.getComponent();
                synchronized (RUNNING) {
                    RUNNING.add(info);
                }
                try {
                    // onBind runs once, at creation; every later bindService for the class gets
                    // this same binder.
                    IBinder binder = controller.get().onBind(intent);
                    app.setComponentNameAndServiceForBindServiceForIntent(
                            new Intent(RuntimeEnvironment.getApplication(), type), intent.getComponent(), binder);
                } catch (UnsupportedOperationException e) {
                    // SyService can't be bound.
                }
            }
            // onStartCommand with flags 0, each time the service is started.
            controller.startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The running instance of a service that was started, or null. */
    public static <T extends Service> T get(Class<T> type) {
        ServiceController<? extends Service> controller = CREATED.get(type);
        // null for a service never started, or since destroyAll.
        return controller == null ? null : type.cast(controller.get());
    }

    /** Settles until the condition holds, for at most 15 s. */
    public static void waitUntil(String what, BooleanSupplier condition) throws Exception {
        // Counted from the call; settle runs before every check, so even a condition already true
        // costs one settle.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails the test when time runs out rather than returning.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Starts the dispatch-server stand-in at the port that the manifest's SY_PUSH_WS_ROOT names. */
    public static DispatchServer startServer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String root = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("SY_PUSH_WS_ROOT");
        // Only the port is taken from the URI; a root with no explicit port gives -1.
        DispatchServer server = new DispatchServer(URI.create(root).getPort());
        server.startAndWait();
        return server;
    }

    /** Stores the token as setToken does, has the push service connect, and waits for the bind. */
    public static void bindPush(String token) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the token is stored before the service starts.
        app.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("userToken", token).commit();
        app.startService(new Intent(app, SyPushService.class));
        // The service is built before the broadcast, so it is there to take it.
        settle();
        app.sendBroadcast(new Intent(SyPushService.ACTION).putExtra("func", "initSocketClient"));
        waitUntil("bind_client_id", () -> SyPushService.bindClientIdState);
    }

    /** Waits for the first frame at the server that contains text, and returns it. */
    public static String frame(DispatchServer server, String text) throws Exception {
        waitUntil(text, () -> server.received().stream().anyMatch(f -> f.contains(text)));
        // The first matching frame; get cannot fail once waitUntil has returned.
        return server.received().stream().filter(f -> f.contains(text)).findFirst().get();
    }

    /**
     * Whether each receiver that this library registers while it runs, but the network one, takes
     * this app's broadcasts only (the manifest's Receiver takes the host's push and the boot).
     */
    public static boolean receiversNotExported() {
        // allMatch on an empty stream is true, so this holds when none of these receivers is
        // registered.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver.getClass().getName().startsWith(Services.class.getPackage().getName()))
                .filter(w -> !(w.broadcastReceiver instanceof Receiver))
                .filter(w -> !w.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION))
                .allMatch(w -> (w.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
    }

    /** Destroys every service built here and forgets them. */
    public static void destroyAll() {
        for (ServiceController<? extends Service> controller : CREATED.values()) {
            // onDestroy runs in start order; the statics are then cleared so the next test builds
            // fresh services.
            controller.destroy();
        }
        CREATED.clear();
        synchronized (RUNNING) {
            RUNNING.clear();
        }
    }
}
