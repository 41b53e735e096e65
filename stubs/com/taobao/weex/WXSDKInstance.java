// Stand-in for the Weex page instance: it holds the page's Context. The host would hand a global
// event to the page's JavaScript; there is no JavaScript engine here, so it is logged.
package com.taobao.weex;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        Log.d("WXSDKInstance", eventName + ":" + params);
    }
}
