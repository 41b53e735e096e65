/*
 * Two static helpers: one returns the Android release string, and the other starts the system's
 * battery-optimization settings screen from the given activity.
 */
package wang.kuaidang.sy_express_service;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

/**
 * 工具类
 */
public class SyUtil {

    /**
     * 系统版本号
     */
    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 打开电池优化白名单设置
     */
    public static void enterWhiteListSetting(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        activity.startActivity(intent);
    }
}
