/*
 * Hooks into DCloud app start-up: when the framework passes the Application to onCreate, SyService
 * is started with the application context, so it runs once the app process starts.
 */
package wang.kuaidang.sy_express_service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import io.dcloud.weex.AppHookProxy;

public class SyHookProxy implements AppHookProxy {
    String TAG = "SyHookProxy";
    public SyHookProxy() {
        //此处保持构造函数为空即可
    }

    /**
     * 框架存在Application传递调用。有需要截获application相关回调在此函数中实现即可。
     */
    @Override
    public void onCreate(Application application) {
        Log.e(TAG, "onCreate");
        Context ctx = application.getApplicationContext();
        Intent syService = new Intent(ctx, SyService.class);
        ctx.startService(syService);
    }

}
