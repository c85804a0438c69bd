/*
 * Schedules and cancels a daily repeating RTC_WAKEUP alarm that fires a broadcast with the action
 * "AlarmAction.VIEW", carrying title, text, sound and icon names as extras. Each setAlarm overload
 * builds the extras with makeBundle, wraps them in a broadcast PendingIntent, and hands it to
 * AlarmManager starting at the next occurrence of the given hour and minute from getCalendar.
 * Every PendingIntent here uses the same action and request code 0, and extras play no part in
 * PendingIntent matching. So a new setAlarm replaces the earlier alarm, and unsetAlarm cancels it
 * without needing the extras.
 */
package jp.co.zallania.unity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class AlarmUtility {
    
    /**
     * Uses the current Unity activity as context; this overload puts no "large_icon" extra.
     */
    public static void setAlarm(int hour, int minutes, String title, String text, String iconName, String notifySound){
        Activity activity = UnityPlayer.currentActivity;

        PendingIntent pendingIntent = getPendingIntent(activity, makeBundle(title, text, notifySound, iconName));
        Calendar cal = getCalendar(hour, minutes);
        AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Activity.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    public static void setAlarm(int hour, int minutes, String title, String text, String iconName, String largeIconName, String notifySound){
        setAlarm(UnityPlayer.currentActivity, hour, minutes, title, text, iconName, largeIconName, notifySound);
    }

    /**
     * Takes the context explicitly instead of reading UnityPlayer.currentActivity, and adds the
     * "large_icon" extra to the shared bundle.
     */
    public static void setAlarm(Context ctx, int hour, int minutes, String title, String text, String iconName, String largeIconName, String notifySound){
        Bundle bundle = makeBundle(title, text, notifySound, iconName);
        bundle.putString("large_icon", largeIconName);
        PendingIntent pendingIntent = getPendingIntent(ctx, bundle);

        Calendar cal = getCalendar(hour, minutes);
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Activity.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }
    
    /**
     * Returns today at hour:minutes:00.000, or tomorrow if that moment is not after now. For
     * example, at 10:30 a request for 9:00 gives 9:00 tomorrow, and a request for 10:30 made at
     * exactly 10:30:00.000 also moves to tomorrow, since equality counts as past.
     */
    private static Calendar getCalendar(int hour, int minutes) {
        long now = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(now);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minutes);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        if(cal.getTimeInMillis() <= now){
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        return cal;
    }
    private static Bundle makeBundle(String title, String text, String notifySound, String iconName) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("text", text);
        bundle.putString("sound", notifySound);
        bundle.putString("icon", iconName);
        return bundle;
    }

    private static PendingIntent getPendingIntent(Context ctx, Bundle bundle) {
        Intent intent = new Intent("AlarmAction.VIEW");
        if(bundle != null){
            intent.putExtras(bundle);
        }
        // FLAG_UPDATE_CURRENT puts the new extras into an existing matching PendingIntent instead
        // of keeping the old ones.
        return PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    public static void unsetAlarm(){
        Activity activity = UnityPlayer.currentActivity;
        
        PendingIntent pendingIntent = getPendingIntent(activity, null);
        AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Activity.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
}
