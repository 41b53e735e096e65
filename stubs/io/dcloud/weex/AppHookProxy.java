// Stand-in for the uni-app host's application hook interface: the host calls onCreate once the
// Application is created. Only the member that this library implements.
package io.dcloud.weex;

import android.app.Application;

public interface AppHookProxy {
    void onCreate(Application application);
}
