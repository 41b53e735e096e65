// Stand-in for the Weex module base class: the host sets mWXSDKInstance and calls
// onActivityDestroy when the page's Activity goes away.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public abstract class WXModule {
    public WXSDKInstance mWXSDKInstance;

    public void onActivityDestroy() {
    }
}
