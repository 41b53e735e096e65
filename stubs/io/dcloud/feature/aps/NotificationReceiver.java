// Stand-in for the uni-app host's push receiver base class: a plain BroadcastReceiver that the
// host's push and boot broadcasts reach.
package io.dcloud.feature.aps;

import android.content.BroadcastReceiver;

public abstract class NotificationReceiver extends BroadcastReceiver {
}
