// Stand-in for the Weex callback that hands a module's result back to the page's JavaScript.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);
}
