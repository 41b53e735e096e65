/*
 * Runs a background location service on the AMap SDK that requests a fix every 35 seconds. While
 * SyPushService.bindClientIdState is set, it broadcasts each successful fix's latitude and
 * longitude to the push service's action and starts SyService again if it is not running. Other
 * components drive it either by starting the service, which calls startLocation, or by sending a
 * broadcast on ACTION whose "func" extra selects start or teardown. The AMap client and its option
 * object are shared state: destroyLocation nulls both, so initLocation must rebuild them before
 * the client is used again. A 35-second heartbeat on a Handler recreates a missing client, and a
 * permission failure raises a one-time user notification.
 */
package wang.kuaidang.sy_express_service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import java.util.ArrayList;

public class SyLocationService extends Service {
    private static final String TAG = "SyLocationService";
    /**
     * Registers the receiver with RECEIVER_NOT_EXPORTED so other apps cannot reach it. onDestroy
     * unregisters the same receiver, so this must run once per instance, as onCreate does.
     */
    void registerBroadcast() {
        Log.d(TAG, "注册订单播报广播监听");
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ACTION);
        ContextCompat.registerReceiver(this, mReceiver, mFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }
    @Override
    public void onCreate() {
        Log.e(TAG,"onCreate");
        super.onCreate();
        registerBroadcast();
        // The first heartbeat fires 35000 ms after creation. It reposts itself, so this single
        // post keeps it running until onDestroy removes it.
        mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start request restarts tracking. A failure while building the client is only
        // printed, so the start command still completes.
        try {
            startLocation();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e(TAG,"onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG,"onDestroy");
        // Stops the self-reposting heartbeat so it no longer recreates the client after teardown.
        mHandler.removeCallbacks(heartBeatRunnable);
        destroyLocation();
        // Pairs with registerBroadcast in onCreate. Unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(mReceiver);
        stopForeground(true);
    }
    public static final String ACTION = "SyExpress.SyLocationService";
    /**
     * Created eagerly but set to null by destroyLocation; initLocation recreates and reconfigures
     * it.
     */
    public AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
    /**
     * Null until initLocation runs and again after destroyLocation. startLocation and the
     * heartbeat both test it for null to decide whether to rebuild.
     */
    public AMapLocationClient mLocationClient = null;
    // 通知ID
    private final static int GRAY_SERVICE_ID = 1001;
    // 通道
    private NotificationManager notificationManager = null;
    // 标志变量
    boolean isCreateChannel = false;
    /**
     * Set once the missing-permission notification has been shown, so repeated failed fixes do not
     * notify again. handleLocation clears it after it forwards a fix.
     */
    boolean isNotificationLocationAuthority = false;
    // Binder类
    public class SyLocationServiceBinder extends Binder {
        public  SyLocationService getService() {
            return SyLocationService.this;
        }
    }
    private SyLocationServiceBinder mBinder = new SyLocationServiceBinder();
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG,"onBind");
        return mBinder;
    }
    /**
     * Ensures the client exists and applies the current option. It then stops before starting, so
     * a repeated call, for example a second onStartCommand or a startLocation broadcast, restarts
     * a running client with these settings.
     */
    private void startLocation() throws Exception {
        if(mLocationClient == null) {
            initLocation();
        }
        mLocationClient.setLocationOption(mLocationOption);
        mLocationClient.stopLocation();
        mLocationClient.startLocation();
    }
    public void initLocation() throws Exception {
        // destroyLocation() 会清空定位参数，重新启动时需要重建
        if (mLocationOption == null) {
            mLocationOption = new AMapLocationClientOption();
        }
        // Requests transport-purpose fixes without addresses, rejects mock locations and allows
        // cached results. The interval equals the heartbeat's 35000 ms.
        mLocationOption.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.Transport);
        mLocationOption.setNeedAddress(false);
        mLocationOption.setMockEnable(false);
        mLocationOption.setInterval(HEART_BEAT_RATE);
        mLocationOption.setLocationCacheEnable(true);
        // Only builds the client and attaches the listener once per new client; fixes are
        // requested in startLocation.
        if(mLocationClient == null) {
            mLocationClient = new AMapLocationClient(getApplicationContext());
            mLocationClient.setLocationListener(mLocationListener);
        }
    }
    /**
     * Does nothing when no client exists, so teardown from both the receiver and onDestroy can
     * repeat. Otherwise it stops requests, detaches the listener, releases the client and nulls
     * both fields so later callers rebuild them.
     */
    private void destroyLocation() {
        if (mLocationClient != null) {
            mLocationClient.disableBackgroundLocation(true);
            mLocationClient.stopLocation();
            mLocationClient.unRegisterLocationListener(mLocationListener);

            mLocationClient.onDestroy();
            mLocationClient = null;
            mLocationOption = null;
        }
    }
    AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            if (amapLocation != null) {
                if(amapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                    handleLocation(amapLocation);
                    Log.d(TAG, "定位成功");
                } else {
                    // Notifies only while the flag is clear. For example, three permission
                    // failures in a row produce one notification, and another can appear only
                    // after a forwarded fix resets the flag.
                    if(amapLocation.getErrorCode() == AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION && !isNotificationLocationAuthority) {
                        isNotificationLocationAuthority = true;
                        sendNotification("缺少定位权限", "请开启手机->位置服务，可能应用无后台定位权限，请勿长时间后台运行");
                    }
                    Log.e("AmapError","location Error, ErrCode:"
                            + amapLocation.getErrorCode() + ", errInfo:"
                            + amapLocation.getErrorInfo());
                }
            }
        }
    };
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields null. Null passes the empty-string check but matches no
            // command, so it is ignored like an unknown value.
            String func = intent.getStringExtra("func");
            if(!"".equals(func)) {
                Log.d(TAG,"SyLocaltionService 收到广播：" + func);
                if("destroyLocation".equals(func)) {
                    destroyLocation();
                } else if("stopLocation".equals(func)) {
                    destroyLocation();
                } else if("startLocation".equals(func)) {
                    try {
                        startLocation();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
    public void handleLocation(AMapLocation mapLocation) {
        // While this flag is false, the fix is dropped and the permission flag is left unchanged.
        if (SyPushService.bindClientIdState) {
            Context context = getApplicationContext();
            Intent intent = new Intent();
            intent.setAction("SyExpress.SyPushService");
            // Limiting the broadcast to this package keeps the coordinates inside the app;
            // latitude and longitude travel as double extras.
            intent.setPackage(context.getPackageName());
            intent.putExtra("func", "uploadLocation");
            intent.putExtra("latitude", mapLocation.getLatitude());
            intent.putExtra("longitude", mapLocation.getLongitude());
            // 发送广播
            context.sendBroadcast(intent);
            Intent serviceIntent = new Intent(SyLocationService.this, SyService.class);
            // 检查服务
            Log.d(TAG, "检查main服务");
            // Each forwarded fix also checks SyService. The fully qualified class name from the
            // intent's component is matched against running services, and the service is started
            // if it is absent.
            if(!this.isServiceRunning(getApplicationContext(), serviceIntent.getComponent().getClassName())){
                Log.e(TAG, "main服务未运行");
                // 启动main服务
                startService(serviceIntent);
            }
            isNotificationLocationAuthority = false;
        }

    }
    // 心跳检测时间
    private static final long HEART_BEAT_RATE = 35 * 1000;
    /**
     * Bound to the looper of the thread that constructs the service, which runs the heartbeat
     * callbacks.
     */
    private Handler mHandler = new Handler();
    private Runnable heartBeatRunnable = new Runnable() {

        @Override
        public void run() {
            Log.e(TAG,"心跳包检测定位任务状态");
            // Rebuilds only a client that teardown removed. This does not call startLocation, so
            // requests resume with a later start command or broadcast.
            if(mLocationClient == null) {
                try {
                    initLocation();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mHandler.postDelayed(this, HEART_BEAT_RATE);
        }

    };
    /**
     * Builds a notification that opens the activity named by class string. On API 26 and above it
     * must carry a channel, which isCreateChannel limits to one creation per service instance.
     */
    private Notification buildNotification() {
        Notification.Builder builder = null;
        Notification notification = null;
        if (Build.VERSION.SDK_INT >= 26) {
            //Android O上对Notification进行了修改，如果设置的targetSDKVersion>=26建议使用此种方式创建通知
            if (notificationManager == null) {
                notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            // The channel id is the package name with "001" appended.
            String channelId = getPackageName()+"001";
            if(!isCreateChannel) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId,
                        NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableLights(true);//开启指示灯
                notificationChannel.setLightColor(Color.BLUE); //指示灯颜色
                notificationChannel.setShowBadge(true); //显示桌面角标
                notificationManager.createNotificationChannel(notificationChannel);
                isCreateChannel = true;
            }
            builder = new Notification.Builder(getApplicationContext(), channelId);
        } else {
            builder = new Notification.Builder(getApplicationContext());
        }
        Intent notificationIntent = new Intent();
        notificationIntent.setClassName(getPackageName(), "io.dcloud.PandoraEntry");
        PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setSmallIcon(R.raw.push)
                .setContentTitle("正在使用LBS位置服务")
                .setContentText("如您不需要，可退出软件")
                .setContentIntent(intent)
                .setWhen(System.currentTimeMillis());
        // Notification.Builder.build() exists from API 16; older releases use getNotification().
        if (Build.VERSION.SDK_INT >= 16) {
            notification = builder.build();
        } else {
            return builder.getNotification();
        }
        return notification;
    }
    private static final String NOTIFICATION_CHANNEL_NAME = "Location";

    /**
     * Enters the foreground with an empty notification under id 1001, leaves it again at once and
     * stops itself, so each start command ends this service straight away.
     */
    public static class GrayInnerService extends Service {

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            startForeground(GRAY_SERVICE_ID, new Notification());
            stopForeground(true);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        @Nullable
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

    }

    /**
     * Always uses notification id 3, so a later call replaces the earlier notification instead of
     * stacking. API 19 to 25 uses the plain builder, API 26 and above first creates the
     * high-importance channel "3", and API 18 or below shows nothing.
     */
    private void sendNotification(String tip, String detail){
        if(Build.VERSION.SDK_INT > 18 && Build.VERSION.SDK_INT < 26) {
            Intent intent = new Intent();
            intent.setClassName(getPackageName(), "io.dcloud.PandoraEntry");
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            int notificationId = 3;
            PendingIntent intent_detail = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            Notification notification = new Notification.Builder(this).setContentTitle(tip)
                    .setContentText(detail)
                    .setSmallIcon(R.raw.push)
                    .setTicker(detail)
                    .setContentIntent(intent_detail)
                    .setPriority(Notification.PRIORITY_DEFAULT).build();
            manager.notify(notificationId, notification);
        } else if(Build.VERSION.SDK_INT > 25){
            Intent intent = new Intent();
            intent.setClassName(getPackageName(), "io.dcloud.PandoraEntry");
            PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            /**
             * 创建一个NotificationChannel
             */
           NotificationChannel channel = new NotificationChannel("3", "定位通知", NotificationManager.IMPORTANCE_HIGH);
           manager.createNotificationChannel(channel);
            Notification notification = new NotificationCompat.Builder(this,"3")
                    .setAutoCancel(true)
                    //设置小图标
                    .setSmallIcon(R.raw.push)
                    //设置抬头题目
                    .setContentTitle(tip)
                    //设置抬头详细信息
                    .setContentText(detail)
                    //设置发送时间
                    .setWhen(System.currentTimeMillis())
                    // 设置默认的声音、指示灯与振动
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentIntent(pi)
                    .build();

            manager.notify(3, notification);
        }
    }
    /**
     * Schedules a wake-up 20 × 60 × 1000 = 1,200,000 ms ahead that starts this service, so
     * onStartCommand restarts tracking. API 23+ uses setExactAndAllowWhileIdle to fire during
     * Doze, API 19–22 uses setExact because plain set is inexact there, and older releases use
     * set. The fixed request code 0 gives a matching PendingIntent, so each call replaces the
     * pending alarm.
     */
    public void startAlarm(){

        AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);

        Intent i = new Intent(this, SyLocationService.class);

        PendingIntent pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        long triggerAtTime = System.currentTimeMillis() + 20 * 60 * 1000;

        if (Build.VERSION.SDK_INT >= 23) {
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtTime, pi);
        } else if (Build.VERSION.SDK_INT >= 19) {
            manager.setExact(AlarmManager.RTC_WAKEUP, triggerAtTime, pi);
        } else {
            manager.set(AlarmManager.RTC_WAKEUP, triggerAtTime, pi);
        }
    }
    /**
     * 判断某服务是否正在运行的方法
     *
     * @param mContext 上下文
     * @param serviceName 是包名+服务的类名
     * @return true代表正在运行，false代表服务没有正在运行
     */
    public static boolean isServiceRunning(Context mContext, String serviceName) {
        // A null or empty name returns false without querying the system.
        if (TextUtils.isEmpty(serviceName)) {
            return false;
        }
        boolean isRunning = false;
        ActivityManager myManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Reads at most 1000 entries; on Android 8.0 and later this call lists only the caller's
        // own services.
        ArrayList<ActivityManager.RunningServiceInfo> runningService = (ArrayList<ActivityManager.RunningServiceInfo>) myManager
                .getRunningServices(1000);
        for (int i = 0; i < runningService.size(); i++) {
            // Exact, case-sensitive match on the class name; the first hit ends the scan.
            if (runningService.get(i).service.getClassName().toString()
                    .equals(serviceName)) {
                isRunning = true;
                Log.i(TAG,"服务正在运行："+ runningService.get(i).service.getClassName().toString());
                break;
            }
        }
        if(!isRunning) {
            Log.i(TAG,"服务未运行："+ serviceName);
        }
        return isRunning;
    }
}
