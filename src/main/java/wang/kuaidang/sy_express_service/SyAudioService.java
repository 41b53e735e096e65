/*
 * Plays announcements one after another in the background. Requests arrive as app-internal
 * broadcasts with action SyExpress.SyAudioService, and the receiver turns each one into a single
 * task on a queue. The first push starts a thread that pops items and hands them to playAudioSrc.
 * Names containing .mp3 play from the app's audio assets, and any other value is sent as text to a
 * speech endpoint under the domain read from manifest metadata in onCreate. The shared mediaPlayer
 * field is the only signal between threads: non-null means busy, and the listeners set it to null
 * when playback ends or fails.
 */
package wang.kuaidang.sy_express_service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.net.URLEncoder;

public class SyAudioService extends Service {
    String TAG = "SyAudioService";
    /**
     * Bound clients get the live service instance through getService rather than through a message
     * interface.
     */
    private SyAudioServiceBinder mBinder = new SyAudioServiceBinder();
    public static final String ACTION = "SyExpress.SyAudioService";
    private static final int GRAY_SERVICE_ID = 1001;
    private volatile MediaPlayer mediaPlayer;
    /**
     * Stays null unless the manifest supplies a non-empty SY_PUSH_API_DOMAIN value.
     */
    private String API_DOMAIN;

    public class SyAudioServiceBinder extends Binder {
        public SyAudioService getService() {
            return SyAudioService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    void registerBroadcast(){
        Log.d(TAG, "注册订单播报广播监听");
        IntentFilter filter = new IntentFilter();
        filter.addAction(SyAudioService.ACTION);
        // From Android 13 a runtime receiver must declare whether it is exported; this one takes
        // broadcasts only from this app, and before 13 ContextCompat keeps it to this app too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();
        registerBroadcast();
        //从Manifest里面读取内容,读取配置文件应该只读取一次
        try {
            ApplicationInfo appInfo = getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // The value is put directly in front of the endpoint path, with no separator, so it
            // needs its own trailing slash for the path to join.
            String api_domain = appInfo.metaData.getString("SY_PUSH_API_DOMAIN");
            if(api_domain!=null && !"".equals(api_domain)){
                API_DOMAIN = api_domain;
            }
            Log.d(TAG,"api域名"+API_DOMAIN);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed, but a new
        // instance starts with a new, empty queue.
        return START_STICKY;
    }
    MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mediaPlayer.start();
        }
    };
    MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Releasing the player and nulling the field is what lets the queue thread move on to
            // the next item.
            mediaPlayer.release();
            mediaPlayer=null;
        }
    };
    MediaPlayer.OnErrorListener onErrorListener =  new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            try {
                mediaPlayer.release();
                mediaPlayer = null;
            }catch (Exception e){
                e.printStackTrace();
            }
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener on the released player; the queue then plays the next item.
            return true;
        }
    };
    // Synchronized with onUnbind and onDestroy, which release the player on the main thread.
    private synchronized void playAudioSrc(String audioSrc){
        try {
            if(mediaPlayer==null){
                mediaPlayer = new MediaPlayer();
            }else{
                // reset returns a held player to the idle state so a new data source can be set on
                // it.
                mediaPlayer.reset();

            }
            mediaPlayer.setOnCompletionListener(onCompletionListener);
            mediaPlayer.setOnErrorListener(onErrorListener);
            // Any value containing .mp3, not only one ending in it, is treated as an asset; for
            // example new_order.mp3 opens audio/new_order.mp3.
            if(audioSrc.contains(".mp3")){
                String path = "audio/"+audioSrc;
                Log.d(TAG,"播放文件："+path);
                AssetFileDescriptor afd = getAssets().openFd(path);
                mediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
                // The player keeps its own reference to the file, so the descriptor can be closed
                // once the source is set.
                afd.close();
            }else{
                Log.d(TAG,"播放地址："+audioSrc);
                // The text is URL-encoded as UTF-8, so "Order 12" is sent as text=Order+12.
                mediaPlayer.setDataSource(API_DOMAIN+"api/baidu_aip_speech/text_to_audio?text="+URLEncoder.encode(audioSrc, "UTF-8"));
            }
            // The listener is set before prepareAsync, so a player that is prepared at once still
            // starts.
            mediaPlayer.setOnPreparedListener(onPreparedListener);
            mediaPlayer.prepareAsync();
        }catch (IOException e){
            Log.e(TAG,"语音播放报错了");
            e.printStackTrace();
            // The player that could not take this item is dropped, so the queue goes on.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
    /**
     * Overrides push so that a task pushed while the queue is idle starts the drain thread; clear
     * only delegates to the base queue.
     */
    private SyTaskQueue mSyQueue = new SyTaskQueue() {
        public void push(SyTask t){
            super.push(t);
            if(!this.isRunning()){
                //开启语音播放进程
                this.startRunning();
            }
        }
        public void clear() {
            super.clear();
        }
        public void startRunning(){
            // This running check makes repeated pushes reuse one drain thread instead of starting
            // another.
            if(!this.isRunning()){
                super.startRunning();
                Thread audioTask = new Thread(){
                    @Override
                    public void run() {
                        // A single background thread drains the queue in order. It waits 5 s while
                        // an item prepares or plays (the player is dropped once it completes or
                        // fails), 1 s after starting an item, and 2 s when the queue is empty.
                        while (isRunning()){
                            try {
                                //正在播放时等待播放结束
                                if(mediaPlayer!=null){
                                    Thread.sleep(5000);
                                    continue;
                                }
                                // A null from rpop is taken as an empty queue and falls through to
                                // the slower 2 s poll.
                                String audioSrc = rpop();
                                Log.d(TAG,"startRunning->audioSrc->"+audioSrc);
                                if(audioSrc != null){
                                    playAudioSrc(audioSrc);
                                    Thread.sleep(1000);
                                    continue;
                                }
                                //没有订单播报的时候缓慢检测数据
                                Thread.sleep(2000);
                            }catch (InterruptedException e){
                                // An interrupt is only logged; the loop goes on for as long as
                                // isRunning is true.
                                Log.e(TAG,"startRunning->run->脚本报错");
                                e.printStackTrace();
                            }
                        }
                    }
                };
                audioTask.start();
            }
        }
    };
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String AudioSrc = intent.getStringExtra("AudioSrc");
            String AudioText = intent.getStringExtra("AudioText");
            Log.d(TAG,"OrderAudioService 收到广播:"+AudioSrc);
            Log.d(TAG,"OrderAudioService 收到广播:"+AudioText);
            SyTask audioTask = new SyTask();
            audioTask.setName("audio");
            //存入播放列表
            Log.d(TAG,"OrderAudioService 写入队列");
            // Each broadcast queues exactly one task: a non-empty AudioSrc first, then a non-empty
            // AudioText, then the default asset. For example, AudioSrc "" with AudioText "New
            // order" queues the text for speech.
            if(AudioSrc!=null && !AudioSrc.equals("")) {
                audioTask.setValue(AudioSrc);
                mSyQueue.push(audioTask);
            }else if(AudioText!=null &&!AudioText.equals("")){
                audioTask.setValue(AudioText);
                mSyQueue.push(audioTask);
            } else {
                //约定好播放默认的语音文件
                audioTask.setValue("new_order.mp3");
                mSyQueue.push(audioTask);
            }
        }
    };
    @Override
    public synchronized boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        // Only the current item is stopped; the queue thread keeps running and starts the next
        // item once the field is null.
        if(mediaPlayer!=null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer=null;
        }
        // The base Service returns false here, so onRebind is not called when new clients bind
        // later.
        return super.onUnbind(intent);
    }

    @Override
    public synchronized void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Stops the queue thread with the service.
        mSyQueue.clear();
        if(mediaPlayer!=null){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Undoes the registration made in onCreate, so the receiver does not outlive the service.
        unregisterReceiver(mReceiver);
        // Passing true also removes the notification if the service was running in the foreground.
        stopForeground(true);
        super.onDestroy();
    }
}
