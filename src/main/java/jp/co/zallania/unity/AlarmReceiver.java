package jp.co.zallania.unity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the daily AlarmAction.VIEW broadcast that AlarmUtility schedules and shows what its
 * extras describe: the notification, in the big-picture style when "large_icon" is set, and the
 * popup.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra("title");
        String text = intent.getStringExtra("text");
        String icon = intent.getStringExtra("icon");
        String sound = intent.getStringExtra("sound");
        String largeIcon = intent.getStringExtra("large_icon");
        if (largeIcon == null) {
            Utility.showNotifications(context, title, text, icon, sound);
            return;
        }
        Utility.showNotification(context, title, text, icon, largeIcon, sound);
        Utility.showPopupNotification(context, title, text, icon);
    }
}
