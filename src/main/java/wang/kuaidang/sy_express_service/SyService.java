/*
 * Keeps SyAudioService, SyPushService and SyLocationService alive. onCreate starts any that are
 * missing and schedules heartBeatRunnable on a Handler to repeat the check every 61 seconds until
 * onDestroy. When SyPushService has to be started, this service sends an "SyExpress.SyPushService"
 * broadcast asking it to open its socket, but only if a userToken is stored in the "data"
 * preferences. A SocketStateReceiver listens for "JWebSocketClientState" broadcasts and, on API 26
 * and up, reposts the foreground notification with text for the connected or disconnected state.
 * Binding is refused.
 */
package wang.kuaidang.sy_express_service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * -------------------------------------------------------------
 * -------------------------------------------------------------
 * Keeps the voice broadcast, push and location services running
 * */
public class SyService extends Service {
    /**
     * 61 * 1000 ms, that is 61 seconds between service checks.
     */
    private static final long HEART_BEAT_RATE = 61 * 1000;
    // WebSocket state receiver
    private SocketStateReceiver mSocketStateReceiver;
    /**
     * Created during construction, so it uses the looper of the constructing thread, the main
     * thread for a service.
     */
    private Handler mHandler = new Handler();
    private static String TAG = "SyService";

    // foreground notification id
    private static final int GRAY_SERVICE_ID = 100;

    public SyService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; this service runs only through startService.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * -----------------------------------------------------------
     * Called when the service is created
     * */
    @Override
    public void onCreate() {
        // register the WebSocket broadcast receiver
        initSocketStateReceiver();
        // start all services
        startSyService();

        // The first heartbeat waits a full period, since startSyService has just run.
        mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);
        Log.d(TAG, "onCreate");
        super.onCreate();
    }

    // shows the service notification
    public void initNotification(String text1,String text2) {
        // Only SocketStateReceiver calls this, and only when API is above 25, so the last branch
        // is the one reached; the lower branches use an empty Notification.
        if(Build.VERSION.SDK_INT<18) {
            startForeground(GRAY_SERVICE_ID, new Notification());
        }else if(Build.VERSION.SDK_INT>=18 && Build.VERSION.SDK_INT<26){
            Intent innerIntent = new Intent(this, SyService.class);
            // Starts this service again before going foreground; for a running service this only
            // delivers another start request.
            startService(innerIntent);
            startForeground(GRAY_SERVICE_ID, new Notification());
        }else if(Build.VERSION.SDK_INT>25){
            Intent launch = new Intent();
            launch.setClassName(getPackageName(),"io.dcloud.PandoraEntry");
            // Tapping opens an activity named by a class string in this package;
            // FLAG_UPDATE_CURRENT updates an existing PendingIntent with request code 0 instead of
            // creating another.
            PendingIntent pendingIntent=PendingIntent.getActivity(this,0,launch,PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationManager notificationManager= (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Android O requires a notification channel
            NotificationChannel channel=new NotificationChannel("1001","\u540e\u53f0\u670d\u52a1",NotificationManager.IMPORTANCE_HIGH);
            // Creating channel "1001" again on each state change does not duplicate it.
            notificationManager.createNotificationChannel(channel);
            Notification builder=new NotificationCompat
                    .Builder(this,"1001").
                    setContentTitle(text1).
                    setContentText(text2).
                    setOngoing(true).
                    setSmallIcon(R.raw.push).
                    setCategory(Notification.CATEGORY_SERVICE).//category
                    setContentIntent(pendingIntent).//open the app on tap
                            build();
            // Posting it as the foreground notification keeps the service from being killed.
            startForeground(1,builder);//notification id

        }
    }

    /**
     * Registered once in onCreate and unregistered in onDestroy.
     */
    public void initSocketStateReceiver(){
        mSocketStateReceiver = new SocketStateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("JWebSocketClientState");
        // Not exported, so only this app's state broadcasts reach it.
        ContextCompat.registerReceiver(this, mSocketStateReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        Log.d(TAG, "initSocketStateReceiver");
    }

    /**
     * -----------------------------------------------------------
     * WebSocket state broadcast receiver
     * */
    class SocketStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "SocketStateReceiver->onReceive");
            // Gives -1 when the extra is missing, which matches neither case.
            int state = intent.getIntExtra("JWebSocketClientState", -1);
            switch (state) {
                case JWebSocketClient.STATE_ON:
                    // 13: connection closed
                    // 11: connection opened
                    if(Build.VERSION.SDK_INT>25) {
                        Log.d(TAG, "\u8bed\u97f3\u52a9\u624b\u6b63\u5728\u4e3a\u60a8\u670d\u52a1");
                        // Each state change replaces the title and text of the foreground
                        // notification.
                        initNotification("\u8bed\u97f3\u52a9\u624b\u6b63\u5728\u4e3a\u60a8\u670d\u52a1", "\u7f8e\u597d\u7684\u4e00\u5929\u4ece\u8dd1\u5355\u5f00\u59cb\uff5e");
                    }
                    break;
                case JWebSocketClient.STATE_OFF:
                    if(Build.VERSION.SDK_INT>25) {
                        Log.d(TAG, "\u8bed\u97f3\u52a9\u624b\u672a\u94fe\u63a5");
                        initNotification("\u8bed\u97f3\u52a9\u624b\u672a\u94fe\u63a5", "\u8bf7\u68c0\u67e5\u7f51\u7edc\u6216\u8d26\u53f7\u4fe1\u606f");
                    }
                    break;
            }
        }
    }

    /**
     * -------------------------------------------------------------
     * Checks whether the service with the given class name is running.
     * */
    public static boolean isServiceRunning(Context context, String ServiceName) {
        // Same lookup as SyPushModule.isServiceRunning: an exact fully qualified class-name match
        // among up to 1000 running services.
        if (TextUtils.isEmpty(ServiceName)) {
            return false;
        }
        ActivityManager myManager = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
        ArrayList<ActivityManager.RunningServiceInfo> runningService = (ArrayList<ActivityManager.RunningServiceInfo>) myManager.getRunningServices(1000);
        for (int i = 0; i < runningService.size(); i++) {
            if (runningService.get(i).service.getClassName().toString().equals(ServiceName)) {
                Log.i(TAG,"\u670d\u52a1\u6b63\u5728\u8fd0\u884c\uff1a"+runningService.get(i).service.getClassName().toString());
                return true;
            }
        }
        Log.i(TAG,"\u670d\u52a1\u672a\u8fd0\u884c\uff1a"+ServiceName);
        return false;
    }
    /**
     * Each start is guarded by isServiceRunning, so a heartbeat starts only services that have
     * stopped; the result is always true.
     */
    private boolean startSyService(){
        Log.d(TAG, "startSyService");
        Intent SyServiceIntent;
        // voice broadcast service
        SyServiceIntent = new Intent(this, SyAudioService.class);
        if(!isServiceRunning(getApplicationContext(), SyServiceIntent.getComponent().getClassName())){
            Log.e(TAG, "\u8bed\u97f3\u670d\u52a1\u672a\u8fd0\u884c");
            startService(SyServiceIntent);
        }
        // push service
        SyServiceIntent = new Intent(this, SyPushService.class);
        if(!isServiceRunning(getApplicationContext(), SyServiceIntent.getComponent().getClassName())){
            Log.e(TAG, "\u63a8\u9001\u670d\u52a1\u672a\u8fd0\u884c");
            // The socket request is broadcast only when the push service had to be started here; a
            // push service that is still running gets no request from this method.
            startService(SyServiceIntent);
            // start the WebSocket
            openWebSocket();
        }
        // location service
        SyServiceIntent = new Intent(this, SyLocationService.class);
        if(!isServiceRunning(getApplicationContext(), SyServiceIntent.getComponent().getClassName())){
            Log.e(TAG, "\u4f4d\u7f6e\u670d\u52a1\u672a\u8fd0\u884c");
            startService(SyServiceIntent);
        }
        return true;
    }
    /**
     * -----------------------------------------------------------
     * Starts the WebSocket
     * */
    private boolean openWebSocket(){
        // Reads the token persisted by SyPushModule.setToken; a missing key gives "" and no
        // broadcast is sent.
        SharedPreferences sharedPreferences= getSharedPreferences("data", Context.MODE_PRIVATE);
        String TOKEN = sharedPreferences.getString("userToken","");
        if (!"".equals(TOKEN)){
            Intent intent = new Intent();
            // The push service is reached by broadcast, with the func extra "initSocketClient",
            // because this service holds no binder to it.
            intent.setAction("SyExpress.SyPushService");
            intent.putExtra("func", "initSocketClient");
            sendBroadcast(intent);
            return true;
        }
        Log.d(TAG, "openWebSocket: \u672a\u7ed1\u5b9atoken");
        return false;
    }

    @Override
    public void onDestroy() {
        // stop posting new checks once destroyed
        mHandler.removeCallbacks(heartBeatRunnable);
        // unregister the broadcast receiver
        unregisterReceiver(mSocketStateReceiver);
        super.onDestroy();
    }

    private Runnable heartBeatRunnable = new Runnable() {
        @Override
        public void run() {
            Log.e(TAG, "\u5fc3\u8df3\u5305\u68c0\u6d4bservice\u72b6\u6001");
            // Each run re-checks all three services and then reposts itself, keeping a fixed
            // 61-second cycle until onDestroy removes it.
            startSyService();
            mHandler.postDelayed(this, HEART_BEAT_RATE);
        }
    };
}
