/*
 * Keeps a WebSocket connection open for a delivery user as an Android service, binds the user
 * token when the socket opens, and turns server messages into notifications, audio broadcasts and
 * location broadcasts. Other components drive it through the ACTION broadcast with a func extra,
 * or through the binder. Connectivity changes and a 10-second heartbeat on the handler rebuild or
 * reconnect the client while isNeedReconnect is true. Location reports and message replies go
 * through mSyQueue, whose worker thread sends at most one task per second and only while the
 * socket is open; the bind request goes straight to the client. closeConnect and closeAfter form
 * the shared shutdown path: they stop the heartbeat, clear the queue and turn reconnecting off.
 * The client field, the static token and the bound flag are read and written by the main thread,
 * the library's socket threads and the worker threads.
 */
package wang.kuaidang.sy_express_service;

import android.annotation.SuppressLint;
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
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.util.ArrayList;

import org.java_websocket.enums.ReadyState;
import org.java_websocket.handshake.ServerHandshake;

public class SyPushService extends Service {
    private static final String TAG = "SyPushService";

    /**
     * Interval between heartbeat checks, 10 * 1000 = 10000 ms, so a dropped client is looked at
     * again within about ten seconds.
     */
    private static final long HEART_BEAT_RATE = 10 * 1000;

    /**
     * Action the command receiver listens for; senders choose the operation with the string extra
     * func.
     */
    public static final String ACTION = "SyExpress.SyPushService";

    /**
     * Static, so it outlives one service instance. socketOpenSuccess fills it from shared
     * preferences, removeToken clears it, and maskToken and sendFeedbackMessage read it.
     */
    public static String USER_TOKEN;

    /**
     * Becomes true only when the server answers with type bind_client_id. Errors, closes and a
     * missing token reset it. While it is false and the socket is open, each heartbeat resends the
     * binding.
     */
    public static Boolean bindClientIdState = false;
    /**
     * Null means there is no connection object. initSocketClient builds one only in that state,
     * and closeConnect or a close with code 404 or 1001 sets it back to null.
     */
    public JWebSocketClient client;

    private String WS_ROOT;
    private String API_DOMAIN;

    // 当需要在websocket连接失败时，重新连接
    public Boolean isNeedReconnect = true;
    /**
     * Handed out by onBind so bound callers in this process can reach this instance through
     * getService.
     */
    private SyPushServiceBinder mBinder = new SyPushServiceBinder();


    /**
     * Holds texts that sendMsg could not send at once; sendSuccessAfter removes its first entry.
     */
    private ArrayList<String> sendMsgQueue = new ArrayList<String>();

    //创建唤醒锁
    PowerManager.WakeLock wakeLock;
    /*
    * 获取电源锁，保持该服务在屏幕熄灭时仍然获取CPU时，保持运行
    * */
    private void acquireWakeLock() {
        // Only the first call creates and acquires the lock. It has no timeout and stays held
        // until onDestroy, so later clients reuse it.
        if (null == wakeLock) {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                    "PostLocationService");
            if (null != wakeLock) {
                wakeLock.acquire();
            }
        }
    }

    /*
    * 上传经纬度信息
    * */
    private static double lastLatitude = 0;
    /**
     * Queues a report only when a client exists and the latitude is non-zero and differs from the
     * last one queued. Only latitude is compared, so moving from (30.0, 120.0) to (30.0, 121.0)
     * queues nothing. With no client it starts one instead, and this report is not kept.
     */
    private void uploadLocation(double latitude,double longitude){
        Log.d(TAG, "uploadLocation: latitude->"+latitude);
        Log.d(TAG, "uploadLocation: longitude->"+longitude);
        Log.d(TAG, "uploadLocation: lastLatitude->"+lastLatitude);
        if(client != null){
            if(latitude != 0 && latitude != lastLatitude){
                JSONObject object = new JSONObject();
                JSONObject param = new JSONObject();
                param.put("latitude",latitude);
                param.put("longitude",longitude);
                object.put("param",param);
                object.put("route","server/DeliveryUser/uploadLocation");
                String sendData = object.toString();
                Log.e(TAG,"sendData:" + sendData);
                SyTask t = new SyTask();
                t.setCover(true);
                t.setName("uploadLocation");
                t.setValue(sendData);
                mSyQueue.push(t);
                // Static, so the comparison carries over to a new service instance; it changes
                // only when a report is actually queued.
                lastLatitude = latitude;
            }
        }else{
            // Honors the flag that closeAfter clears, so after a deliberate close, location
            // updates do not bring the socket back.
            if(isNeedReconnect){
                initSocketClient();
            }
        }
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return mBinder;
    }

    /**
     * 服务指令广播接收器，根据 func 执行对应操作
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing func extra gives null, which passes the empty-string test but matches no
            // branch, so the broadcast is ignored.
            String func = intent.getStringExtra("func");
            if (!"".equals(func)) {
                Log.d(TAG, "SyPushService 收到广播：" + func);
                if ("stopService".equals(func)) {
                    stopService();
                } else if ("initSocketClient".equals(func)) {
                    initSocketClient();
                } else if ("sendMsg".equals(func)) {
                    // Messages sent through this command go into the task queue, not through
                    // sendMsg, so they wait until the worker sees an open socket.
                    String msg = intent.getStringExtra("msg");
                    SyTask t = new SyTask();
                    t.setName("msg");
                    t.setValue(msg);
                    mSyQueue.push(t);
                } else if ("closeConnect".equals(func)) {
                    closeConnect();
                } else if ("setIsNeedReconnect".equals(func)) {
                    // A missing isbool extra reads as false, which turns reconnecting off.
                    Boolean isBool = intent.getBooleanExtra("isbool", false);
                    setIsNeedReconnect(isBool);
                } else if ("uploadLocation".equals(func)) {
                    double latitude = intent.getDoubleExtra("latitude", 0.0);
                    double longitude = intent.getDoubleExtra("longitude", 0.0);
                    uploadLocation(latitude, longitude);
                }
            }
        }
    };

    /**
     * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, so only this app can send func
     * commands to the service.
     */
    void registerBroadcast() {
        Log.d(TAG, "注册订单播报广播监听");
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION);
        ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
        registerBroadcast();
        try {
            // Reads both endpoints from the manifest meta-data; a missing entry leaves its field
            // null, and initSocketClient builds its URI from WS_ROOT.
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            String apiDomain = appInfo.metaData.getString("SY_PUSH_API_DOMAIN");
            if ((apiDomain != null) && ("" != apiDomain)) {
                API_DOMAIN = apiDomain;
            }
            String wsRoot = appInfo.metaData.getString("SY_PUSH_WS_ROOT");
            if ((wsRoot != null) && ("" != wsRoot)) {
                WS_ROOT = wsRoot;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The network receiver is registered after the command receiver; onDestroy unregisters
        // both.
        registerNetworkReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed; this method
        // opens no connection itself.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        mSyQueue.clear();
        // Both receivers go away before closeConnect, so no command or network broadcast can start
        // a new client during teardown.
        unregisterReceiver(mReceiver);
        unregisterReceiver(mNetworkReceiver);
        closeConnect();
        // The wake lock taken with the first client is released with the service.
        if (null != wakeLock) {
            wakeLock.release();
        }
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /*
    * 关闭组件和消息推送
    * */
    public void stopService() {
        // Closes the socket and turns reconnecting off through closeAfter. The service itself
        // stays created with its receivers registered, so a later initSocketClient command can
        // open a new client.
        this.closeConnect();
        this.stopForeground(true);
    }

    /*
    * 程序版本号
    * */
    private String getVersionName() {
        // Returns an empty string if the package lookup fails; the value is sent in the device
        // block of the bind request.
        String versionName = "";
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            versionName = info.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    //定时检测websocket连接
    private Handler mHandler = new Handler();
    /**
     * Runs on the handler and reposts itself at the end, so each run schedules the next until
     * closeAfter or a 404/1001 close removes it. An open but unbound socket gets the binding
     * resent; a closed one is reconnected only while isNeedReconnect is true.
     */
    private Runnable heartBeatRunnable = new Runnable() {

        @Override
        public void run() {
            Log.e(TAG, "心跳包检测websocket连接状态");
            if (client != null) {
                Log.e(TAG, "已初始化");
                Log.e(TAG, "getReadyState：" + client.getReadyState());
                Log.e(TAG, "isClosed：" + client.isClosed());
                if (client.isOpen()) {
                    if (!bindClientIdState) {
                        socketOpenSuccess();
                    }
                }
                if (client.isClosed() && isNeedReconnect) {
                    reconnectWs();
                }
            } else {
                //如果client已为空，重新初始化连接
                initSocketClient();
            }
            //每隔一定的时间，对长连接进行一次心跳检测
            mHandler.postDelayed(this, HEART_BEAT_RATE);
        }
    };

    /**
     * Returned from onBind; getService gives callers in the same process direct access to this
     * service instance.
     */
    public class SyPushServiceBinder extends Binder {
        public SyPushService getService() {
            return SyPushService.this;
        }
    }

    //初始化websocket连接
    public void initSocketClient() {
        // The URI is built on every call, even when a client already exists and nothing else
        // happens, so a changed token does not replace a live client.
        URI uri = URI.create(WS_ROOT);
        if (client == null) {
            Log.e(TAG, "开始初始化：SocketClient");
            client = new JWebSocketClient(uri) {
                @Override
                public void onMessage(String message) {
                    // Every incoming message, whatever its type, is answered with
                    // {"action":"ping"} before handleMessage parses it.
                    Log.e(TAG, "收到的消息：" + message);
                    super.onMessage(message);
                    //ping消息回执
                    JSONObject resObj = new JSONObject();
                    resObj.put("action","ping");
                    String resJSON = resObj.toString();
                    send(resJSON);
                    //业务处理
                    handleMessage(message);
                }

                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    super.onOpen(handshakedata);
                    //验证账户信息
                    socketOpenSuccess();
                }


                @Override
                public void onError(Exception ex) {
                    Log.e(TAG, "onError:" + ex.getMessage());
                    super.onError(ex);
                    // An error only resets the bound flag and announces STATE_OFF; reconnecting is
                    // left to the heartbeat and the network receiver, which see the closed state.
                    bindClientIdState = false;
                    Intent intent = new Intent();
                    intent.setAction("JWebSocketClientState");//action与接收器相同
                    intent.putExtra("JWebSocketClientState", JWebSocketClient.STATE_OFF);
                    sendBroadcast(intent);
                }

                @Override
                public void send(String text) {
                    // Every outgoing text is logged here with the token masked, including the
                    // tasks the queue worker sends.
                    Log.e(TAG, "send:" + maskToken(text));
                    super.send(text);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    Log.e(TAG, "onClose->code:" + String.valueOf(code));
                    Log.e(TAG, "onClose->reason:" + reason);
                    Log.e(TAG, "onClose->remote:" + String.valueOf(remote));
                    bindClientIdState = false;
                    // Codes 404 and 1001 drop the client and stop the heartbeat, so nothing
                    // reconnects until initSocketClient runs again. Any other code, for example
                    // 1006, keeps the client, and the next heartbeat finds it closed and calls
                    // reconnectWs if allowed. Code 1001 also asks the audio service to announce
                    // the account problem.
                    if (code == 404 || code == 1001) {
                        client = null;
                        mHandler.removeCallbacks(heartBeatRunnable);
                        if (code == 1001) {
                            //播报下
                            Intent mIntent = new Intent();
                            mIntent.setAction("SyExpress.SyAudioService");
                            mIntent.putExtra("AudioText", "服务已断开，账户信息异常");
                            mIntent.putExtra("AudioSrc", "accout_error.mp3");
                            sendBroadcast(mIntent);
                        }
                    }
                    super.onClose(code, reason, remote);
                    // Receivers of JWebSocketClientState get STATE_OFF on every close, after the
                    // library's own close handling.
                    Intent intent = new Intent();
                    intent.setAction("JWebSocketClientState");//action与接收器相同
                    intent.putExtra("JWebSocketClientState", JWebSocketClient.STATE_OFF);
                    sendBroadcast(intent);
                }
            };
            // The client must be assigned before connect reads it on its own thread. The heartbeat
            // starts only together with a new client.
            connect();
            mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);//开启心跳检测
            //开启唤醒
            this.acquireWakeLock();
        }

    }

    /*
    * 接单业务逻辑
    * */
    private void handleMessage(String message) {
        // Any type outside the four cases below is ignored by the switch, but the msg_id reply at
        // the end still runs for it.
        JSONObject result = JSONObject.parseObject(message);
        String resultType = result.getString("type");
        if ((resultType != "onConnect") && (resultType != null)) {
            JSONObject dataObj = result.getJSONObject("data");
            switch (resultType) {
                case "bind_client_id":
                    // Only this server reply marks the binding done, and it starts location
                    // tracking through a broadcast to the location service.
                    bindClientIdState = true;
                    //开启定位
                    Intent intent = new Intent();
                    intent.setAction("SyExpress.SyLocationService");
                    intent.putExtra("func","startLocation");
                    sendBroadcast(intent);
                    break;
                case "notify":
                    String notifyContent = dataObj.getString("audio_text");
                    checkLockAndShowNotification("消息通知", notifyContent);
                    break;
                case "order":
                    String audio = dataObj.getString("audio");
                    String audioText = dataObj.getString("content");
                    // audio_num is read from the top level, not from data. A value of 3 sends the
                    // same broadcast three times; 0, 1 or a missing field send it once.
                    int audioNum = result.getIntValue("audio_num");
                    //处理通知
                    if (null != audioText && !"".equals(audioText)) {
                        checkLockAndShowNotification("订单通知", audioText);
                    }
                    //处理音频
                    if (null != audio && !"".equals(audio)) {
                        Log.d(TAG, "发送广播 start");
                        if (audioNum > 1) {
                            Intent mIntent = new Intent();
                            mIntent.setAction("SyExpress.SyAudioService");
                            mIntent.putExtra("AudioText", "");
                            mIntent.putExtra("AudioSrc", audio);
                            for (int i = 0; i < audioNum; i++) {
                                sendBroadcast(mIntent);
                            }
                        } else {
                            Intent mIntent = new Intent();
                            mIntent.setAction("SyExpress.SyAudioService");
                            mIntent.putExtra("AudioText", "");
                            mIntent.putExtra("AudioSrc", audio);
                            sendBroadcast(mIntent);
                        }
                        Log.d(TAG, "发送广播 end");
                    } else if (null != audioText && !"".equals(audioText)) {
                        Log.d(TAG, "发送广播 start");
                        Intent mIntent = new Intent();
                        mIntent.setAction("SyExpress.SyAudioService");
                        mIntent.putExtra("AudioText", audioText);
                        mIntent.putExtra("AudioSrc", "");
                        if (audioNum > 1) {
                            for (int i = 0; i < audioNum; i++) {
                                sendBroadcast(mIntent);
                            }
                        } else {
                            sendBroadcast(mIntent);
                        }
                        Log.d(TAG, "发送广播 end");
                    }
                    break;
                case "close":
                    // closeAfter turns reconnecting off, clears the queue and stops the heartbeat.
                    // Unlike closeConnect, it leaves the client object in place.
                    closeAfter();
                    //播报下
                    Intent mIntent = new Intent();
                    mIntent.setAction("SyExpress.SyAudioService");
                    mIntent.putExtra("AudioText", "服务已断开，账户信息异常");
                    mIntent.putExtra("AudioSrc", "accout_error.mp3");
                    sendBroadcast(mIntent);
                    //停止定位
                    Intent intentClose = new Intent();
                    intentClose.setAction("SyExpress.SyLocationService");
                    intentClose.putExtra("func", "stopLocation");
                    sendBroadcast(intentClose);
                    break;

            }
        }
        //处理完之后，服务器要求回送的消息
        int msgId = result.getIntValue("msg_id");
        if (msgId > 0) {
            //如果有回送的msg_id，执行api回执
            this.sendFeedbackMessage(msgId);
        }
    }


    /*
    * 初始化token
    * */
    public void setToken(String token) {
        // Only null or *** reaches the log, never the token itself.
        Log.d(TAG, "setToken->token:" + (token == null ? "null" : "***"));
        Log.d(TAG, "setToken->USER_TOKEN:" + (USER_TOKEN == null ? "null" : "***"));
        // Acts only when a token is already known, which socketOpenSuccess sets; with no stored
        // token the call changes nothing. On a different token it stores it and calls
        // initSocketClient, which does nothing while a client exists.
        if (null != USER_TOKEN) {
            if (USER_TOKEN == token) {
                //如果未改变token 直接返回 等待绑定组件回调处理即可
            } else {
                this.USER_TOKEN = token;
                this.initSocketClient();
                Log.d(TAG, "setToken->initSocketClient");
            }
        }
    }

    /*
    * The user token is logged as ***, as setToken logs it.
    * */
    private static String maskToken(String text) {
        // Replaces every occurrence of the current token with ***. With no token or an empty one
        // the text comes back unchanged, and a null text stays null.
        return (text == null || USER_TOKEN == null || "".equals(USER_TOKEN)) ? text : text.replace(USER_TOKEN, "***");
    }

    public void removeToken() {
        Log.d(TAG, "removeToken");
        // Clearing the token and then closing also turns reconnecting off, so no later heartbeat
        // or network change binds again.
        this.USER_TOKEN = null;
        this.closeConnect();
        Log.d(TAG, "removeToken->closeConnect");
    }

    /*
    * 绑定用户验证信息
    * */
    private void socketOpenSuccess() {
        // The token comes from the private preferences file data under key userToken, not from
        // setToken. An empty or missing value closes the connection, which also turns reconnecting
        // off.
        SharedPreferences sharedPreferences = getSharedPreferences("data", MODE_PRIVATE);
        String userToken = sharedPreferences.getString("userToken", "");
        if (!"".equals(userToken)) {
            USER_TOKEN = userToken;
            Log.e(TAG, "websocket连接成功");
            Log.e(TAG, "userToken:***");
            //发送绑定信息
            JSONObject sendDataObj = new JSONObject();
            JSONObject param = new JSONObject();
            param.put("token", userToken);

            JSONObject device = new JSONObject();
            device.put("os", SyUtil.getSystemVersion());
            device.put("platform", "Android");
            device.put("type", "app");
            device.put("version", this.getVersionName());
            param.put("device", device);
            sendDataObj.put("param", param);
            sendDataObj.put("route", "server/DeliveryUser/bindClientId");
            String sendData = sendDataObj.toString();
            Log.e(TAG, "sendData:" + maskToken(sendData));
            // The bind request goes straight through sendMsg instead of the task queue, since the
            // socket is open here. STATE_ON is broadcast right after sending, before the server's
            // bind_client_id reply sets bindClientIdState.
            sendMsg(sendData);
            Intent bindCilentIdSuccessBcReceiverIntent = new Intent();
            bindCilentIdSuccessBcReceiverIntent.setAction("JWebSocketClientState");
            bindCilentIdSuccessBcReceiverIntent.putExtra("JWebSocketClientState", JWebSocketClient.STATE_ON);
            sendBroadcast(bindCilentIdSuccessBcReceiverIntent);
        } else {
            bindClientIdState = false;
            Log.e(TAG, "websocket连接成功,token不存在");
            //如果未设置token值
            closeConnect();
        }
    }

    /*
    * 用户接收消息后执行回送消息反馈
    * */
    private void sendFeedbackMessage(Integer msgId) {
        // Whole seconds by integer division; for example, 12345678 ms becomes 12345.
        long timeSeconds = System.currentTimeMillis() / 1000;//秒数
        JSONObject retJob = new JSONObject();
        retJob.put("token", USER_TOKEN);
        retJob.put("msg_id", msgId);
        retJob.put("time", timeSeconds);
        JSONObject apiObj = new JSONObject();
        apiObj.put("route", "server/cater_push_order/reply");
        apiObj.put("param", retJob);
        String sendData = apiObj.toString();
        Log.e(TAG, "sendData:" + maskToken(sendData));
        SyTask t = new SyTask();
        t.setId(msgId.toString());
        t.setName("reply");
        t.setValue(sendData);
        mSyQueue.push(t);
    }


    /**
     * 连接
     */
    private void connect() {
        // Runs on a new thread because connectBlocking and reconnectBlocking wait for the
        // handshake. A fresh client is connected, and a closing or closed one is reconnected. An
        // open or connecting client is left alone.
        new Thread() {
            @Override
            public void run() {
                try {
                    Log.e(TAG, "连接websocket");
                    //connectBlocking多出一个等待操作，会先连接再发送，否则未连接发送会报错
                    if (!client.isOpen()) {
                        Log.e(TAG, "未开启");
                        if (client.getReadyState().equals(ReadyState.NOT_YET_CONNECTED)) {
                            Log.e(TAG, "已初始化");
                            try {
                                Log.e(TAG, "执行链接");
                                // An IllegalStateException here is swallowed, and the thread
                                // simply ends.
                                client.connectBlocking();
                            } catch (IllegalStateException e) {
                            }

                        } else if (client.getReadyState().equals(ReadyState.CLOSING) ||
                                client.getReadyState().equals(ReadyState.CLOSED)) {
                            Log.e(TAG, "关闭中或已关闭");
                            Log.e(TAG, "执行链接");
                            client.reconnectBlocking();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }.start();

    }

    /**
     * push starts the worker whenever isRunning reports false, so queued tasks never wait for an
     * explicit start.
     */
    private SyTaskQueue mSyQueue = new SyTaskQueue() {
        public void push(SyTask mSyTask) {
            super.push(mSyTask);
            if (!isRunning()) {
                this.startRunning();
            }
        }

        public void clear() {
            super.clear();
        }

        public void startRunning() {
            if (!isRunning()) {
                super.startRunning();
                // The worker polls. With an open socket it sends one task per pass and sleeps 1 s,
                // so five queued tasks take about five seconds. With an empty queue or no open
                // socket it sleeps 5 s and checks again.
                new Thread() {
                    public void run() {
                        while (isRunning()) {
                            try {
                                if (client != null && client.getReadyState().equals(ReadyState.OPEN)) {
                                    String task = rpop();
                                    if (task != null) {
                                        client.send(task);
                                        Thread.sleep(1000);
                                    } else {
                                        Thread.sleep(5000);
                                    }
                                } else {
                                    Thread.sleep(5000);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }.start();
            }
        }
    };

    /**
     * 发送消息
     *
     * @param msg
     */
    public void sendMsg(String msg) {
        // With an open client the text is sent at once. Otherwise it is stored in sendMsgQueue,
        // and connect or a new client is started, so this call does not send it.
        try {
            if (client != null) {
                Log.e(TAG, "准备发送的消息：" + maskToken(msg));
                //未联接则先加入队列
                if (!client.getReadyState().equals(ReadyState.OPEN)) {
                    Log.e(TAG, "未链接，添加到队列中");
                    sendMsgQueue.add(msg);
                    connect();
                } else {
                    Log.e(TAG, "开始发送的消息：" + maskToken(msg));
                    client.send(msg);
                }
            } else {
                sendMsgQueue.add(msg);
                initSocketClient();
            }
        } catch (Exception e) {
            Log.e(TAG, "发送消息报错了");
            e.printStackTrace();
        }
    }

    /*
    * 用于异步完之后的回调
    * */
    public void sendSuccessAfter() {
        Log.e(TAG, "发送完成之后的钩子");
        //如果队列中还存在消息，移除第一条
        if (sendMsgQueue.size() > 0) {
            sendMsgQueue.remove(0);
            Log.d(TAG, "发送下一条,还剩" + String.valueOf(sendMsgQueue.size()) + "条");
        } else {
            Log.d(TAG, "队列发送完毕");
        }
    }

    /**
     * client is set to null in finally, so even a failing close leaves the service without a
     * client, and closeAfter always runs afterwards.
     */
    public void closeConnect() {
        try {
            if (null != client) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            client = null;
        }
        this.closeAfter();
    }

    public void closeAfter() {
        isNeedReconnect = false;//关闭链接时，不需要重连
        mSyQueue.clear();
        // Removing the callback keeps the heartbeat off until initSocketClient builds a new client
        // and posts it again.
        mHandler.removeCallbacks(heartBeatRunnable);
    }
//----------------------------------------推送通知部分------------------------------------------------

    /*
    * 通知消息
    * */
    private void checkLockAndShowNotification(String title, String content) {
        sendNotification(title,content);
    }

    private void sendNotification(String title, String content) {
        //hbuilder
        if (Build.VERSION.SDK_INT > 18 && Build.VERSION.SDK_INT < 26) {
            Intent _intent = new Intent();
            // In both branches, a tap opens an activity of this package that is named by string.
            _intent.setClassName(getPackageName(), "io.dcloud.PandoraEntry");
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification.Builder builder1 = new Notification.Builder(this);
            Notification notification;
            notification = builder1.setContentTitle("消息通知")
                    .setContentText(content)
                    .setSmallIcon(R.raw.push)
                    .setTicker(content)
                    .setContentIntent(PendingIntent.getActivity(this, 0, _intent, Intent.FLAG_ACTIVITY_NEW_TASK))
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .build();
            notificationManager.notify(1, notification);

        }else if(Build.VERSION.SDK_INT > 25){
            Intent _intent = new Intent();
            _intent.setClassName(getPackageName(), "io.dcloud.PandoraEntry");
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent for every
            // notification.
            @SuppressLint("WrongConstant") PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, _intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // 1. 获取系统的通知管理器服务
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // 适配Android8.0,设置推送消息的重要程度
            // IMPORTANCE_HIGH：发出声音，并显示在状态栏
            NotificationChannel channel = new NotificationChannel("1001", "消息通知", NotificationManager.IMPORTANCE_HIGH);
            // Creating channel 1001 on every call is harmless, because the system keeps an
            // existing channel's importance as it is.
            manager.createNotificationChannel(channel);

            // 2. 创建Builder
            Notification n = new NotificationCompat.Builder(this, "1001")
                    .setAutoCancel(true)
                    .setSmallIcon(R.raw.push)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setWhen(System.currentTimeMillis())
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentIntent(pendingIntent)
                    .build();

            // 3. 发送通知推送消息
            manager.notify((int) System.currentTimeMillis(), n);
        }


    }

    /**
     * Id passed to startForeground in GrayInnerService.
     */
    private static final int GRAY_SERVICE_ID = 1001;

    /**
     * Each start enters the foreground with an empty notification, leaves it again at once and
     * stops itself.
     */
    public static class GrayInnerService extends Service {
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            startForeground(GRAY_SERVICE_ID, new Notification());
            stopForeground(true);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    /*
    * 客户端重连机制
    * */
    public void setIsNeedReconnect(Boolean isNeedReconnect) {
        // Turns reconnecting back on after closeAfter has cleared it; reached through the
        // setIsNeedReconnect broadcast command.
        this.isNeedReconnect = isNeedReconnect;
    }

    /**
     * 开启重连
     */
    private void reconnectWs() {
        new Thread() {
            @Override
            public void run() {
                try {
                    Log.e(TAG, "准备重连");
                    // This waits 500 ms, then reads the client once; a client dropped during the
                    // wait is not reconnected.
                    Thread.sleep(500);
                    Log.e(TAG, "开启重连");
                    // A local copy of the field keeps the checks below working on one client even
                    // if another thread nulls the field. A connecting or open client falls into
                    // the last branch and is left as is.
                    JWebSocketClient client = SyPushService.this.client;
                    if (client == null) {
                        return;
                    }
                    Log.e(TAG, "getReadyState：" + client.getReadyState());
                    if (client.getReadyState().equals(ReadyState.NOT_YET_CONNECTED)) {
                        try {
                            Log.e(TAG, "未链接");
                            client.connectBlocking();
                        }catch(IllegalStateException e){
                        }
                    } else if (client.getReadyState().equals(ReadyState.CLOSING) ||
                            client.getReadyState().equals(ReadyState.CLOSED)) {
                        Log.e(TAG, "关闭中或者已经关闭");
                        client.reconnectBlocking();
                    } else {
                        Log.e(TAG, "好像已经链接了，状态不匹配");
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 注册网络状态监听广播接收器
     */
    void registerNetworkReceiver() {
        Log.d(TAG, "注册网络状态监听");
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered without an export flag, unlike the command receiver.
        registerReceiver(mNetworkReceiver, filter);
    }

    /**
     * 网络状态变换广播接收器
     */
    private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo info;
            String action = intent.getAction();
            Log.d(TAG, "网络状态变化:" + action);
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                info = connectivityManager.getActiveNetworkInfo();
                // Mobile and Wi-Fi are handled the same way: a closed client is reconnected and a
                // missing one is rebuilt, both only while isNeedReconnect is true. Ethernet, other
                // types and no network only log.
                if (info != null && info.isAvailable()) {
                    int type = info.getType();
                    Log.d(TAG, "网络变化：" + type + "--" + info.getTypeName());
                    switch (type) {
                        case ConnectivityManager.TYPE_MOBILE:
                            Log.d(TAG, "当前网络：移动网络");
                            if (client != null) {
                                Log.d(TAG, "client已初始化");
                                if (client.isClosed() && isNeedReconnect) {
                                    Log.d(TAG, "client已关闭");
                                    reconnectWs();
                                }
                            } else {
                                Log.d(TAG, "client未初始化");
                                if (isNeedReconnect) {
                                    Log.d(TAG, "client需要重新链接");
                                    initSocketClient();
                                }
                            }
                            break;
                        case ConnectivityManager.TYPE_WIFI:// 在wifi的状态下
                            Log.d(TAG, "当前网络：wifi网络");
                            if (client != null) {
                                Log.d(TAG, "client已初始化");
                                if (client.isClosed() && isNeedReconnect) {
                                    Log.d(TAG, "client已关闭，需要重新链接");
                                    reconnectWs();
                                }
                            } else {
                                Log.d(TAG, "client未初始化");
                                if (isNeedReconnect) {
                                    Log.d(TAG, "client需要重新链接");
                                    initSocketClient();
                                }
                            }
                            break;
                        case ConnectivityManager.TYPE_ETHERNET:
                            Log.d(TAG, "当前网络：网线连接");
                            break;
                        default:
                            break;
                    }
                } else {
                    Log.d(TAG, "client->" + client);
                    Log.d(TAG, "当前网络：无网络");
                }
            }
        }
    };

}
