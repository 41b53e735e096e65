/*
 * Handles push notification and boot broadcasts by first starting SyService and then, for any
 * action other than boot, forwarding an announcement request to SyAudioService through an
 * app-scoped broadcast. A non-empty sound extra wins over the title, and the audio service later
 * chooses between an asset file, spoken text and its default file.
 */
package wang.kuaidang.sy_express_service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import io.dcloud.common.adapter.util.Logger;
import io.dcloud.feature.aps.NotificationReceiver;

public class Receiver extends NotificationReceiver {
    String TAG = "SyReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "onReceive");
        Log.e(TAG, "startActivity->" + context.getPackageName());
        // The service is started for every intent, including ones with no action, before any
        // extras are read.
        Intent syService = new Intent(context, SyService.class);
        context.startService(syService);
        try {
            String action=intent.getAction();
            if(action!=null){
                // Boot completion only logs here; the service start above has already run.
                if (action.equals("android.intent.action.BOOT_COMPLETED")){
                    Logger.d("ACTION_BOOT_COMPLETED:开机初始化.");
                }else {
                    String title = intent.getStringExtra("title");
                    String sound = intent.getStringExtra("sound");
                    // A missing or empty sound falls through to the title; with neither,
                    // SyAudioService plays the default file.
                    if (sound != null && !"".equals(sound)) {
                        Intent i = new Intent();
                        i.setAction("SyExpress.SyAudioService");
                        i.putExtra("AudioText", "");
                        i.putExtra("AudioSrc", sound);
                        // Setting the package keeps the broadcast inside this app, in line with
                        // the receiver SyAudioService registers as not exported.
                        i.setPackage(context.getPackageName());
                        context.sendBroadcast(i);
                    } else if (!"".equals(title)) {
                        Intent i = new Intent();
                        i.setAction("SyExpress.SyAudioService");
                        i.putExtra("AudioText", title);
                        i.putExtra("AudioSrc", "");
                        i.setPackage(context.getPackageName());
                        context.sendBroadcast(i);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
