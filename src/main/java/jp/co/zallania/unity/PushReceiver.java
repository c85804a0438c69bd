package jp.co.zallania.unity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives GCM messages and shows them as a notification and a popup.
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Utility.showNotifications(context, intent);
    }
}
