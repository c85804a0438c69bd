/*
 * Collects static helpers for the Unity side: resource lookup by name, a device identifier, system
 * notifications, the full-screen popup and a share intent. Incoming extras enter through
 * showNotifications(Context, Intent), which picks a plain or big-picture system notification and
 * then also starts the popup. The name-based overloads turn drawable names into ids with getID
 * before reaching the id-based ones. Every system notification is posted with id 0, so each
 * replaces the last, and tapping it opens the launcher activity on top of its declared parent
 * stack.
 */
package jp.co.zallania.unity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class Utility {
    /**
     * Returns 0 when defName is null or no resource of that type and name exists in this package.
     */
    public static int getID(Context context, String defType, String defName) {
        if (defName == null) {
            return 0;
        }
        String packageName = context.getPackageName();
        Log.d("getID", "packageName = " + packageName);
        return context.getResources().getIdentifier(defName, defType, packageName);
    }
	
    @SuppressLint("NewApi")
    public static String getDeviceID()  {
        Log.d("getDeviceID", "start");
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.d("getDeviceID","currentActivity is null.");
        }
        return getDeviceID(activity);

    }
    
    /**
     * Never returns null. If the SIM serial cannot be read, it falls through to the Wi-Fi path,
     * and any failure there yields an empty string.
     */
    public static String getDeviceID(Context context)  {
        /*
         * SIMシリアル（ICCID）を優先して使い、取得できない場合はWi-FiのMACアドレスを使う。
         */
        TelephonyManager tel = null;
        String mac;

        //get sim number
        Log.d("getDeviceID", "getSystemService(Activity.TELEPHONY_SERVICE)");
        try {
            tel = (TelephonyManager)context.getSystemService(Activity.TELEPHONY_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (tel != null) {
            Log.d("getDeviceID", "getSimSerialNumber");
            String sim = null;
            try {
                // Reading the SIM serial can throw SecurityException without the phone-state
                // permission; the catch lets the Wi-Fi fallback run instead.
                sim = tel.getSimSerialNumber();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (sim != null) {
                Log.d("sim serial", sim);
                return sim;
            }
        }

        //if sim_number is null then mac address
        Log.d("getDeviceID", "getSystemService(Context.WIFI_SERVICE)");
        WifiManager wifi;
        try {
            wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        if(wifi == null) {
            return "";
        }

        Log.d("getDeviceID", "getConnectionInfo");
        WifiInfo info = null;
        try {
            info = wifi.getConnectionInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(info == null) {
            return "";
        }
        
        Log.d("getDeviceID", "getMacAddress");
        mac=null;
        try {
            mac = info.getMacAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(mac == null) {
            return "";
        }
        Log.d("mac address", mac);
        return mac;
    }

    /**
     * Does nothing when the intent has no extras. The payload is logged key by key, and getString
     * yields null for any value that is not a String.
     */
    public static void showNotifications(final Context context, Intent intent) {
        Bundle bundle = intent.getExtras();

        if (bundle != null && !bundle.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (String key : bundle.keySet()) {
                builder.append(String.format("%s=%s\n", key, bundle.getString(key)));
            }
            Log.d("PushReceiver.onReceive:", "payload = " + builder.toString());

            // Reads the keys icon, sound, name, message and big_icon. A big_icon extra selects the
            // big-picture notification, and the popup is started in either case, with the icon
            // name resolved through getID.
            String icon = bundle.getString("icon");
            String sound = bundle.getString("sound");
            String title = bundle.getString("name");
            String content = bundle.getString("message");
            String bigIcon = bundle.getString("big_icon");
            if(bigIcon != null){
                Utility.showNotification(context, title, content, icon, bigIcon, sound);
            } else {
                Utility.showNotification(context, title, content, icon, sound);
            }
            Utility.showPopupNotification(context, title, content, icon);
        }
    }
    
	/**
	 * A missing drawable leaves iconRes at 0, which later means no small icon is set and the popup
	 * receives id 0.
	 */
	public static void showNotifications(Context context, String title, String content, String iconName, String sound){
        int iconRes = 0;
        if(iconName != null){
            iconRes = getID(context, "drawable", iconName);
            if(iconRes==0){
                Log.d("getIdentifier", "cannot find resource id for "+iconName);
            }
        }
        showNotifications(context, title, content, iconRes, sound);
	}

	/**
	 * A null title or content suppresses both the system notification and the popup.
	 */
	public static void showNotifications(Context context, String title, String content, int iconRes, String sound) {
		if (title == null
				|| content == null) {
			return;
		}

		showNotification(context, title, content, iconRes, sound);
        showPopupNotification(context, title, content, iconRes);
	}
    
    /**
     * Resolves the icon name against the current Unity activity; a name that is not found gives 0.
     */
    public static void showNotification(String title, String message, String smallIconName, String notifySound) {
        Activity activity = UnityPlayer.currentActivity;
        int smallIcon = getID(activity, "drawable", smallIconName);
        showNotification(activity, title, message, smallIcon, notifySound);
    }

    public static void showNotification(Context context, String title, String message, String smallIconName, String notifySound) {
        showNotification(context, title, message, getID(context, "drawable", smallIconName), notifySound);
    }
    
    /**
     * Builds and posts the plain notification. Tapping it opens the launcher activity with its
     * parent stack, and auto-cancel then clears the notification.
     */
    public static void showNotification(Context context, String title, String message, int smallIconID, String notifySound) {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                    .setTicker(message)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE)
                    ;

        //set sound
        if(notifySound != null){
            builder.setSound(Uri.parse("android.resource://"+context.getPackageName()+"/raw/"+notifySound));
        } else {
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        }
        
        // An id of 0 means the drawable lookup failed, so no small icon is set in that case.
        if(smallIconID != 0) {
            builder.setSmallIcon(smallIconID);
        }
        String packageName = context.getPackageName();
        Intent activityIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(activityIntent.getComponent());
        stackBuilder.addNextIntent(activityIntent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent);
        
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 is shared with the big-picture path, so posting here replaces any notification this
        // class showed before.
        notificationManager.notify(0, builder.build());
    }
    
    public static void showPopupNotification(Context context, String title, String message, String iconName) {
        showPopupNotification(context, title, message, getID(context, "drawable", iconName));
    }
    
    /**
     * Wakes and brightens the screen for at most 15 seconds. The timed acquire releases itself, so
     * no release call is needed.
     */
    public static void showPopupNotification(Context context, String title, String message, int iconID) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        WakeLock wakeLock = powerManager.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                |   PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "novel"
        );
        wakeLock.acquire(15 * 1000);
  
        Intent intent = new Intent(context, NotifyActivity.class);
        // NEW_TASK is required when starting an activity from a context that may be a receiver or
        // service rather than an activity. The extras use the keys NotifyActivity reads.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("iconID", iconID);
        intent.putExtra("name", title);
        intent.putExtra("message", message);
        context.startActivity(intent);
    }

	/**
	 * Appends packageName to the text after a space. With an image path, the path is parsed as a
	 * URI and sent as a PNG stream; otherwise the share is text only. The intent is started
	 * directly, without a chooser.
	 */
	public static void startShareIntent(String text, String imagePath,String packageName) {
		Activity activity = UnityPlayer.currentActivity;

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);

		intent.putExtra(Intent.EXTRA_TEXT, text + " " + packageName);
		if(imagePath == null) {
			intent.setType("text/plain");
		} else {
			Uri uri = Uri.parse(imagePath);
			intent.setType("image/png");
			intent.putExtra(Intent.EXTRA_STREAM, uri);
		}
		activity.startActivity(intent);
	}

    /**
     * Shared builder for the big-picture path. It applies the same sound and small-icon rules as
     * the id-based showNotification but resolves the icon name itself.
     */
    private static NotificationCompat.Builder getBuilder(Context context, String title, String message, String smallIconName, String notifySound) {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                    .setTicker(message)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE)
                    ;
        
        //set sound
        if(notifySound != null){
            builder.setSound(Uri.parse("android.resource://"+context.getPackageName()+"/raw/"+notifySound));
        } else {
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        }

        int smallIconID = getID(context, "drawable", smallIconName);
        if(smallIconID != 0) {
            builder.setSmallIcon(smallIconID);
        }
        return builder;
    }
    
    /**
     * Builds the same launcher-activity back stack as the plain path, but skips addParentStack
     * when the package has no launch intent.
     */
    private static PendingIntent getPendingIntent(Context context){
        String packageName = context.getPackageName();
        Intent activityIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        if(activityIntent!=null) {
            stackBuilder.addParentStack(activityIntent.getComponent());
        }
        stackBuilder.addNextIntent(activityIntent);
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void showNotification(String title, String message, String smallIconName, String bigPicture, String notifySound){
        Activity activity = UnityPlayer.currentActivity;
        showNotification(activity, title, message, smallIconName, bigPicture, notifySound);
    }

    /**
     * The BigPictureStyle is bound to the builder, so style.build() yields the builder's
     * notification with the picture, big title and summary text. It is posted under the same id 0.
     */
    public static void showNotification(Context context, String title, String message, String smallIconName, String bigPicture, String notifySound){
        NotificationCompat.Builder builder = getBuilder(context, title, message, smallIconName, notifySound);

        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle(builder);
        int bigPictureID = getID(context, "drawable", bigPicture);
        style.bigPicture(BitmapFactory.decodeResource(context.getResources(), bigPictureID));
        style.setBigContentTitle(title);
        style.setSummaryText(message);

        builder.setContentIntent(getPendingIntent(context));

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, style.build());
    }
}
