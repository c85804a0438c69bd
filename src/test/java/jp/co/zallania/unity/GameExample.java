package jp.co.zallania.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Date;

import jp.co.zallania.unity.amazon.AmazonActivity;
import jp.co.zallania.unity.google.BillingUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The example: does a Unity game's part under Robolectric, Android's host here. It starts the
 * game's activity as the Unity player would, calls a few entry points as a game script does and
 * prints what came back. Run it with: mvn -B -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void play() throws Exception {
        Robolectric.buildActivity(AmazonActivity.class).setup();
        Context game = UnityPlayer.currentActivity;

        Utility.showNotification("Daily bonus", "Your bonus is ready", "app_icon", null);
        Notification notification = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        System.out.println("notification 0: " + notification.extras.getString(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getString(Notification.EXTRA_TEXT));

        System.out.println("device id: \"" + Utility.getDeviceID() + "\"");

        AlarmUtility.setAlarm(9, 0, "Good morning", "Come back and play", "app_icon", null);
        ScheduledAlarm alarm = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        System.out.println("daily alarm: first at " + new Date(alarm.getTriggerAtMs()) + ", every " + alarm.getIntervalMs() / 3600000 + " h");

        // The Play Store is not here: its stand-in is connected where Android's host connects a bound service.
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", "BillingService"), new PlayStoreBillingService(game, "gem_pack"));
        BillingUtility.bind();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("store listing: " + Arrays.toString(BillingUtility.requestForListing(new String[] {"gem_pack", "gold_pack"})));
        BillingUtility.unbind();
    }
}
