/*
 * Connects a Weex JavaScript page to the app's background services. It stores the login token in
 * the "data" preferences and starts SyService, SyAudioService, SyPushService and
 * SyLocationService. It also binds the audio and push services to the hosting Activity. Once
 * PushServiceConnection delivers the push binder, the module reads that service's socket client to
 * answer open-state queries, forwards send and stop requests, and turns on reconnection. A
 * SocketStateReceiver registered on the Activity passes "JWebSocketClientState" broadcasts to the
 * page as onSocketStateChange global events. Several methods cast the Weex context to Activity, so
 * the module needs an Activity host; startMainService checks this before it binds anything.
 */
package wang.kuaidang.sy_express_service;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.ArrayList;

public class SyPushModule extends WXModule {

    /**
     * Request code passed to ActivityCompat.requestPermissions when
     * checkBackgroundLocationPermission asks for the three location permissions.
     */
    final private static int MY_PERMISSION_REQUEST_CODE = 10000;

    // WebSocket client
    private JWebSocketClient PushClient;
    // WebSocket push service
    private SyPushService.SyPushServiceBinder PushBinder;
    /**
     * Binder of the voice broadcast service, set in AudioServiceConnection.onServiceConnected;
     * checkService binds again while it is still null.
     */
    private SyAudioService.SyAudioServiceBinder AudioBinder;

    // WebSocket state receiver
    private SocketStateReceiver mSocketStateReceiver;

    private static String TAG = "SyPushModule";

    /**
     * Token held in memory by this module instance, which isUseToken and openWebSocket read;
     * SyService reads only the copy that setToken persists under "userToken".
     */
    private String TOKEN;


    /**
     * Long toast in the Weex context, used as the reply when a JS call passes no callback and for
     * bind and disconnect notices.
     */
    public void showToast(String msg) {
        Toast.makeText(mWXSDKInstance.getContext(), msg, Toast.LENGTH_LONG).show();
    }

    @JSMethod(uiThread = true)
    public void openSetting(){
        // Needs the Weex context to be an Activity, because SyUtil.enterWhiteListSetting is handed
        // one.
        SyUtil.enterWhiteListSetting((Activity)mWXSDKInstance.getContext());
    }


    /**
     * -----------------------------------------------------
     * Sets the token.
     *      newToken: the user's unique login credential
     */
    @JSMethod(uiThread = true)
    public void setToken(String newToken){
        // The in-memory copy is updated first, so an empty newToken also makes isUseToken return
        // false right away.
        TOKEN = newToken;
        // Store the token and hand it over to SyPushService
        SharedPreferences.Editor editor = mWXSDKInstance.getContext().getSharedPreferences( "data", Context.MODE_PRIVATE).edit();
        Log.d(TAG, "setToken:"+newToken);
        // Only the exact empty string clears the token; a null newToken is not equal to "" and
        // takes the store branch below.
        if ("".equals(newToken)){
            editor.remove("userToken");
            // commit writes synchronously, so the preference is already updated before the bound
            // push service is told to drop its token.
            editor.commit(); // commit the change
            Log.d(TAG, "setToken->remove:"+newToken);
            if (PushBinder != null){
                PushBinder
                        .getService()
                        .removeToken();
            }
        }else {
            // save the token
            editor.putString("userToken", TOKEN);
            editor.commit();
            Log.d(TAG, "setToken->putString:"+newToken);
            // When the push service is not bound yet, only the preference changes here.
            if (PushBinder != null){
                PushBinder
                        .getService()
                        .setToken(TOKEN);
            }
        }
    }

    /**Whether a token is set*/
    private boolean isUseToken(){
        // True only for a non-null, non-empty token; for example, after setToken("") it returns
        // false.
        return (TOKEN != null) && !"".equals(TOKEN);
    }

    /**
     * -----------------------------------------------------------
     * Weex teardown
     * */
    @Override
    public void onActivityDestroy() {
        Log.e(TAG,"onActivityDestroy");
        // unbind the voice broadcast service; a connection that was never bound throws, as an
        // unregistered receiver does below
        try {
            ((Activity)mWXSDKInstance.getContext()).unbindService(AudioServiceConnection);
        } catch (IllegalArgumentException e) {
        }
        // unbind the WebSocket service
        try {
            ((Activity)mWXSDKInstance.getContext()).unbindService(PushServiceConnection);
        } catch (IllegalArgumentException e) {
        }
        // unregister the broadcast receiver
        try {
            Log.e(TAG,"\u5378\u8f7d\u94fe\u63a5");
            ((Activity) mWXSDKInstance.getContext()).unregisterReceiver(mSocketStateReceiver);
        } catch (IllegalArgumentException e) {
        }
        // Logged even when one of the steps above threw, because each IllegalArgumentException is
        // caught and ignored.
        Log.d(TAG, "unbindService->success");
        // The Weex base teardown runs last, after the module has released its bindings and
        // receiver.
        super.onActivityDestroy();

    }

    /**
     * -------------------------------------------------------------
     * Starts the background services and sets the token.
     *      opts.token: the user's unique credential
     *      callback: result callback
     * */
    @JSMethod(uiThread = true)
    public void startMainService(JSONObject opts,JSCallback callback){
        // opts.token may be absent; the call still goes ahead when a token was set earlier through
        // setToken.
        String token = opts.getString("token");
        // Result codes are "2" when no token exists anywhere, "3" when there is no Activity host,
        // and "1" when services were started; for example, opts {} with no stored TOKEN replies
        // code "2".
        if (!isUseToken() && (token==null || "".equals(token))){
            if (callback!=null){
                JSONObject result = new JSONObject();
                result.put("code","2");
                result.put("msg","\u672a\u8bbe\u7f6etoken");
                callback.invoke(result);
            }else{
                showToast("\u672a\u8bbe\u7f6etoken");
            }
        }else {
            // A non-empty token in opts replaces the stored one and is persisted through setToken
            // before any service is touched.
            if (token != null && !token.equals("")){
                setToken(token);
                Log.e(TAG,"\u8bbe\u7f6etoken\uff1a"+token);
            }
            // When the push socket is already open, this path binds, registers and launches
            // directly; otherwise checkService starts or rebinds whatever is missing.
            if (isOpenServiceSync()){

                // The Activity check protects the Activity casts inside bindAudioService,
                // initSocketStateReceiver and bindWebSocketService.
                if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity){
                    // bind the voice broadcast service
                    bindAudioService();
                    // register the broadcast receiver
                    initSocketStateReceiver();
                    // bind the WebSocket service
                    bindWebSocketService();
                    // needs <uses-permission android:name="android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS" />
                    // ask to be whitelisted from battery optimization
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:"+mWXSDKInstance.getContext().getPackageName()));
                    ((Activity)mWXSDKInstance.getContext()).startActivity(intent);
                    Log.e(TAG,"\u83b7\u53d6\u7535\u6c60\u4f18\u5316\u767d\u540d\u5355");

                    Log.d(TAG, "\u68c0\u67e5SyService\u670d\u52a1");
                    // SyService is started only when isServiceRunning does not find its class name
                    // among the running services.
                    Context context = mWXSDKInstance.getContext();
                    Intent serviceIntent = new Intent(context, SyService.class);
                    if(!SyPushModule.isServiceRunning(context, serviceIntent.getComponent().getClassName())){
                        Log.e(TAG, "SyService\u670d\u52a1\u672a\u8fd0\u884c");
                        context.startService(serviceIntent);
                    }
                    // The reply goes through the callback when one is given; otherwise the same
                    // message is shown as a toast.
                    if (callback!=null){
                        JSONObject result = new JSONObject();
                        result.put("code","1");
                        result.put("msg","\u5df2\u5f00\u542f\u542c\u5355\u670d\u52a1");
                        callback.invoke(result);
                    }else{
                        showToast("\u5df2\u5f00\u542f\u542c\u5355\u670d\u52a1");
                    }
                }else{
                    if (callback!=null){
                        JSONObject result = new JSONObject();
                        result.put("code","3");
                        result.put("msg","mWXSDKInstance\u4e0d\u5b58\u5728");
                        callback.invoke(result);
                    }else{
                        showToast("mWXSDKInstance\u4e0d\u5b58\u5728");
                    }
                }
            }else {
                Log.d(TAG, "\u68c0\u67e5SyService\u670d\u52a1");
                // checkService only starts services and begins binding, so code "1" is sent
                // without waiting for the binding to finish.
                checkService();
                if (callback!=null){
                    JSONObject result = new JSONObject();
                    result.put("code","1");
                    result.put("msg","\u5df2\u5f00\u542f\u670d\u52a1");
                    callback.invoke(result);
                }else{
                    showToast("\u5df2\u5f00\u542f\u670d\u52a1");
                }
            }
        }
    }
    /**
     * -------------------------------------------------------------
     * Checks whether the service with the given class name is running.
     * */
    public static boolean isServiceRunning(Context context, String ServiceName) {
        // A null or empty name returns false before the system is queried.
        if (TextUtils.isEmpty(ServiceName)) {
            return false;
        }
        ActivityManager myManager = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
        // Asks ActivityManager for up to 1000 running services and compares each component class
        // name exactly; callers pass the fully qualified name taken from an Intent's component,
        // such as wang.kuaidang.sy_express_service.SyService.
        ArrayList<ActivityManager.RunningServiceInfo> runningService = (ArrayList<ActivityManager.RunningServiceInfo>) myManager.getRunningServices(1000);
        for (int i = 0; i < runningService.size(); i++) {
            if (runningService.get(i).service.getClassName().toString().equals(ServiceName)) {
                Log.i(TAG,"\u670d\u52a1\u6b63\u5728\u8fd0\u884c\uff1a"+runningService.get(i).service.getClassName().toString());
                // Returns on the first match; false only after the whole list is scanned.
                return true;
            }
        }
        Log.i(TAG,"\u670d\u52a1\u672a\u8fd0\u884c\uff1a"+ServiceName);
        return false;
    }
    /**
     * Checks the four services one at a time: missing ones are started, and the audio and push
     * services, when running, get a missing binding or a fresh socket client.
     */
    public void checkService(){
        Log.d(TAG, "checkService");
        Context context = mWXSDKInstance.getContext();
        Intent intent = new Intent(context, SyService.class);
        if(!SyPushModule.isServiceRunning(context, intent.getComponent().getClassName())){
            Log.e(TAG, "SyService\u670d\u52a1\u672a\u8fd0\u884c");
            context.startService(intent);
        }

        Intent audioIntent = new Intent(context, SyAudioService.class);
        if(!SyPushModule.isServiceRunning(context, audioIntent.getComponent().getClassName())){
            Log.e(TAG, "\u8bed\u97f3\u670d\u52a1\u672a\u8fd0\u884c");
            context.startService(audioIntent);
        }else{
            Log.e(TAG, "\u8bed\u97f3\u670d\u52a1\u5df2\u8fd0\u884c");

            Log.e(TAG, "\u68c0\u67e5\u8bed\u97f3\u670d\u52a1\u7ed1\u5b9a\u72b6\u6001");
            // AudioBinder belongs to this module instance, so a service that is already running
            // may still be unbound here.
            if( AudioBinder == null ){
                Log.e(TAG, "AudioBinder\u672a\u7ed1\u5b9a");
                Log.e(TAG, "\u6267\u884cAudioBinder\u7ed1\u5b9a");
                bindAudioService();
            }

        }

        Intent pushIntent = new Intent(context, SyPushService.class);
        if(!SyPushModule.isServiceRunning(context, pushIntent.getComponent().getClassName())){
            Log.e(TAG, "\u63a8\u9001\u670d\u52a1\u672a\u8fd0\u884c");
            context.startService(pushIntent);
        }else {
            Log.e(TAG, "\u63a8\u9001\u670d\u52a1\u5df2\u8fd0\u884c");

            Log.e(TAG, "\u68c0\u67e5client\u7ebf\u7a0b");
            // The socket is rebuilt only when the cached client is null or closed; with no binder
            // yet, binding leads to openWebSocket through PushServiceConnection.
            if(PushClient == null || PushClient.isClosed()) {
                Log.e(TAG, "client\u7ebf\u7a0b\u672a\u521d\u59cb\u5316\u6216\u5df2\u5173\u95ed");

                Log.e(TAG, "\u68c0\u67e5PushBinder");
                if( PushBinder == null ){
                    Log.e(TAG, "PushBinder\u672a\u7ed1\u5b9a");
                    Log.e(TAG, "\u6267\u884cPushBinder\u7ed1\u5b9a");
                    bindWebSocketService();
                }else{
                    Log.e(TAG, "PushBinder\u5df2\u7ed1\u5b9a");
                    SyPushService syPushService = PushBinder.getService();
                    Log.e(TAG, "\u5f00\u59cb\u521d\u59cb\u5316client\u7ebf\u7a0b");
                        // With a binder at hand, the connection is rebuilt directly on the running
                        // service instead of waiting for another bind.
                        syPushService.initSocketClient();
                }
            }
        }

        // The location service is only started if missing; this module never binds it.
        Intent locationIntent = new Intent(context, SyLocationService.class);
        if(!SyPushModule.isServiceRunning(context, locationIntent.getComponent().getClassName())){
            Log.e(TAG, "\u4f4d\u7f6e\u670d\u52a1\u672a\u8fd0\u884c");
            context.startService(locationIntent);
        }
    }
    /**
     * -------------------------------------------------------------
     * Voice broadcast service connection
     * */
    private ServiceConnection AudioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e(TAG,"\u8bed\u97f3\u670d\u52a1\u4e0e\u6d3b\u52a8\u6210\u529f\u7ed1\u5b9a");
            // Stored so that checkService can tell the binding exists and skip binding again.
            AudioBinder = (SyAudioService.SyAudioServiceBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG,"\u63a8\u9001\u670d\u52a1\u4e0e\u6d3b\u52a8\u65ad\u5f00");
        }
    };

    /**
     * BIND_AUTO_CREATE creates SyAudioService if it is not running; AudioBinder is set later,
     * asynchronously, in AudioServiceConnection.
     */
    private void bindAudioService() {
        Context context = mWXSDKInstance.getContext();
        Intent bindIntent = new Intent(context, SyAudioService.class);
        ((Activity)mWXSDKInstance.getContext()).bindService(bindIntent, AudioServiceConnection,  Context.BIND_AUTO_CREATE);
        Log.d(TAG, "bindAudioService");
    }

    /**
     * -----------------------------------------------------------
     * Stops the WebSocket service
     * */
    @JSMethod(uiThread = true)
    public void stopWebSocket(JSCallback callback){
        // The reply is code "1" whether or not a socket was open.
        JSONObject result = new JSONObject();
        // PushClient is assigned only where PushBinder is also set, so an open socket here means
        // PushBinder is non-null.
        if (isOpenServiceSync()){
            // stop reconnecting
            PushBinder.getService().isNeedReconnect = false;
            // close the connection
            PushBinder.getService().closeConnect();
            Log.d(TAG, "\u505c\u6b62WebSocket\u670d\u52a1");
        }
        result.put("code", "1");
        result.put("msg", "success");

        callback.invoke(result);
    }
    /**
     * -----------------------------------------------------------
     * Starts the WebSocket
     * */
    private boolean openWebSocket(){
        // Returns true only when a token is set and the push service is bound. Without the binder,
        // checkService starts the bind, whose callback calls this method again, and false is
        // returned.
        if (isUseToken()){
            if (PushBinder != null){
                // reconnect when dropped
                PushBinder.getService().isNeedReconnect = true;
                // open the connection
                PushBinder.getService().initSocketClient();

                // Location permissions are requested after the connection is started, including
                // background location on API 29 and up.
                checkBackgroundLocationPermission();
                return true;
            }
            checkService();
            Log.d(TAG, "\u672a\u7ed1\u5b9a\u540e\u53f0\u670d\u52a1\uff0c\u8bf7\u91cd\u8bd5");
        }else{
            // The toast shows the current TOKEN, which is null or empty on this branch.
            showToast("\u672a\u7ed1\u5b9atoken\uff1a"+TOKEN);
        }
        return false;
    }

    /*Requests location permissions including background location*/
    protected boolean checkBackgroundLocationPermission() {
        boolean ret = true;
        Activity context = (Activity) mWXSDKInstance.getContext();
        // Only API 29 (Q) and later are checked, since ACCESS_BACKGROUND_LOCATION exists from that
        // level; older versions make no request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Log.d(TAG,"checkBackgroundLocationPermission: \u5f00\u59cb\u68c0\u67e5\u6743\u9650");
            String[] permissionArrayA = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
            };
            if (checkPermissionAllGranted(permissionArrayA)) {
                Log.d(TAG,"checkBackgroundLocationPermission: \u5df2\u6709\u5168\u90e8\u6743\u9650");
            }else{
                Log.d(TAG,"checkBackgroundLocationPermission: \u5f00\u59cb\u7533\u8bf7\u6743\u9650");
                // The request is asynchronous; the user's answer arrives in the Activity's
                // permission result callback with MY_PERMISSION_REQUEST_CODE, not in this return
                // value.
                ActivityCompat.requestPermissions(
                        context,
                        permissionArrayA,
                        MY_PERMISSION_REQUEST_CODE
                );
            }
        }
        return ret;
    }
    /*Checks that all permissions are granted*/
    private boolean checkPermissionAllGranted(String[] permissionArray) {
        // Stops at the first permission not granted, so only that one is logged; an empty array
        // returns true.
        for (String permission : permissionArray) {
            if (ContextCompat.checkSelfPermission(mWXSDKInstance.getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG,"checkPermissionAllGranted: \u6ca1\u6709\u6743\u9650->"+permission);
                return false;
            }
        }
        return true;
    }
    @JSMethod(uiThread = true)
    public void startWebSocket(JSCallback callback){
        JSONObject result = new JSONObject();
        // Code "1" means a bound service was told to connect and "0" means it was not; msg is
        // "success" in both cases.
        if (openWebSocket()){
            result.put("code", "1");
        }else{
            result.put("code", "0");
        }
        result.put("msg", "success");
        callback.invoke(result);
    }

    /**
     * -----------------------------------------------------------
     * Whether the WebSocket is open, synchronous
     * */
    @JSMethod(uiThread = true)
    public boolean isOpenServiceSync(){
        // Reads the bound push service's current client, which it replaces on each reconnect.
        if (PushBinder != null){
            PushClient = PushBinder.getService().client;
        }
        // Without a binder, the client cached from an earlier bind is used; the result is true
        // only for a non-null client that is not closed.
        return (PushClient != null  && !PushClient.isClosed());
    }
    /**
     * -----------------------------------------------------------
     * Whether the WebSocket is open
     * */
    @JSMethod(uiThread = true)
    public void isOpenService(JSCallback callback){
        JSONObject result = new JSONObject();
        // Callback form of isOpenServiceSync for JS callers: code "1" when open, "0" otherwise.
        if (isOpenServiceSync()){
            result.put("code", "1");
        }else{
            result.put("code", "0");
        }
        result.put("msg", "success");
        callback.invoke(result);
    }

    /**
     * -----------------------------------------------------------
     * Sends socket data
     * */
    @JSMethod(uiThread = true)
    public void sendSocketData(JSONObject sendData, JSCallback callback){
        JSONObject result = new JSONObject();
        // When the socket is open, sendData goes to the bound push service as JSON text.
        if (isOpenServiceSync()){
            PushBinder.getService().sendMsg(sendData.toJSONString());
            result.put("code", "1");
            result.put("msg", "\u5df2\u53d1\u9001");
        }else{
            // On code "0" the data is dropped, not kept for a later send.
            result.put("code", "0");
            result.put("msg", "\u670d\u52a1\u672a\u5f00\u542f\u6216\u8005\u5df2\u65ad\u5f00");
        }
        callback.invoke(result);
    }

    /**
     * -----------------------------------------------------------
     * Unregisters the WebSocket state receiver
     * */
    @JSMethod(uiThread = true)
    public void closeSocketReceiver(){
        ((Activity)mWXSDKInstance.getContext()).unregisterReceiver(mSocketStateReceiver);
    }

    /**
     * Binding callbacks for SyPushService; the connected callback is what opens the socket after
     * bindWebSocketService.
     */
    private ServiceConnection PushServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e(TAG,"\u63a8\u9001\u670d\u52a1\u4e0e\u6d3b\u52a8\u6210\u529f\u7ed1\u5b9a");
            showToast("\u63a8\u9001\u670d\u52a1\u670d\u52a1\u6210\u529f\u7ed1\u5b9a");
            // Set only here and never cleared in this class; stopWebSocket, sendSocketData and
            // openWebSocket reach the service through it.
            PushBinder = (SyPushService.SyPushServiceBinder) service;
            SyPushService syPushService = PushBinder.getService();
            // The cached client may still be null or closed at this point; isOpenServiceSync reads
            // it again from the service on each call.
            PushClient = syPushService.client;
            // Reconnection is turned on even without a token, whereas openWebSocket below turns it
            // on only when a token exists.
            syPushService.isNeedReconnect = true;

            // PushBinder is now set, so this either starts the connection or, with no token, shows
            // the missing-token toast; it does not go through checkService.
            openWebSocket();

            // fire event
            JSONObject params = new JSONObject();
            params.put("state", "bindServer");
            // Tells the page that the binding exists through the global onSocketStateChange event
            // with state "bindServer".
            mWXSDKInstance.fireGlobalEventCallback("onSocketStateChange", params);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG,"\u63a8\u9001\u670d\u52a1\u4e0e\u6d3b\u52a8\u65ad\u5f00");
            showToast("\u63a8\u9001\u670d\u52a1\u670d\u52a1\u65ad\u5f00");

            // fire event
            JSONObject params = new JSONObject();
            params.put("state", "unbindServer");
            // State "unbindServer" is the counterpart of "bindServer" on the same global event.
            mWXSDKInstance.fireGlobalEventCallback("onSocketStateChange", params);
        }
    };

    /**
     * BIND_AUTO_CREATE creates SyPushService if needed; the socket opens only later, in
     * PushServiceConnection.onServiceConnected.
     */
    private void bindWebSocketService() {
        Context context = mWXSDKInstance.getContext();
        Intent bindIntent = new Intent(context, SyPushService.class);
        ((Activity) mWXSDKInstance.getContext()).bindService(bindIntent, PushServiceConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "bindWebSocketService");
    }

    /**
     * -----------------------------------------------------------
     * WebSocket state broadcast receiver
     * */
    class SocketStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 13: connection closed
            // 11: connection opened
            int state = intent.getIntExtra("JWebSocketClientState", -1);

            JSONObject params = new JSONObject();
            // fire event
            switch (state) {
                // Only STATE_ON and STATE_OFF reach the page, as "on" and "off".
                case JWebSocketClient.STATE_ON:
                    params.put("state", "on");
                    mWXSDKInstance.fireGlobalEventCallback("onSocketStateChange", params);
                    break;
                case JWebSocketClient.STATE_OFF:
                    params.put("state", "off");
                    mWXSDKInstance.fireGlobalEventCallback("onSocketStateChange", params);
                    break;

            }
            onSocketStateChanged(intent);
        }


    }
    private void onSocketStateChanged(Intent intent) {
    }

    @JSMethod(uiThread = true)
    public void initSocketStateReceiver(){
        // A receiver registered by an earlier call is unregistered before the field is replaced.
        try {
            ((Activity) mWXSDKInstance.getContext()).unregisterReceiver(mSocketStateReceiver);
        } catch (IllegalArgumentException e) {
        }
        // Each call makes a new receiver, and the unregister above keeps only one registered per
        // module.
        mSocketStateReceiver = new SocketStateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // The action string is the same as the extra key read in SocketStateReceiver.onReceive.
        intentFilter.addAction("JWebSocketClientState");
        // Not exported, so only this app's state broadcasts reach it.
        ContextCompat.registerReceiver((Activity) mWXSDKInstance.getContext(), mSocketStateReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        Log.d(TAG, "initSocketStateReceiver");
    }

}
