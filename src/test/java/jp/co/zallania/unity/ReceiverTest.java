/*
 * Checks the two broadcast paths that end in a notification: a daily alarm that AlarmUtility
 * schedules and the test then fires by sending its PendingIntent, and a GCM RECEIVE broadcast sent
 * to the game. Each test starts AmazonActivity and keeps shadows of the notification and alarm
 * managers. After each send it idles the main looper so the receiver runs before the asserts. A
 * delivered message is expected to post notification 0 and start NotifyActivity. The
 * notification's template extra tells the plain style (null) from the big-picture one.
 */
package jp.co.zallania.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Calendar;

import jp.co.zallania.unity.amazon.AmazonActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {

    /**
     * One minute in milliseconds. The trigger checks allow a window one minute wide below the
     * exact offset, because setAlarm gets only an hour and a minute and the seconds of now are not
     * carried.
     */
    private static final long MINUTE = 60 * 1000L;

    private Activity game;
    private ShadowNotificationManager notifications;
    private ShadowAlarmManager alarms;

    @Before
    public void startGame() {
        // The game activity is started first, as the Unity player would start it, so the
        // Context-free AlarmUtility calls below have a running game.
        game = Robolectric.buildActivity(AmazonActivity.class).setup().get();
        notifications = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE));
        alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
    }

    private void assertPopupStarted() {
        // getNextStartedActivity removes the intent it returns, so each call here uses up one
        // popup start, and a later check needs a new one.
        Intent popup = shadowOf(game).getNextStartedActivity();
        assertEquals(NotifyActivity.class.getName(), popup.getComponent().getClassName());
    }

    private String template() {
        // Reads notification id 0, so a later post with the same id replaces what this returns.
        return notifications.getNotification(0).extras.getString(Notification.EXTRA_TEMPLATE);
    }

    @Test
    public void dailyAlarmFiresTheNotificationItDescribes() throws Exception {
        Calendar inTwoHours = Calendar.getInstance();
        // For example, at 10:37:25 the alarm is set for 12:37, so the wait is 2 h minus 25 s,
        // which falls inside the window checked below.
        long now = inTwoHours.getTimeInMillis();
        // Adding two hours can cross midnight: 23:10 gives 01:10, which is still reached two hours
        // later, on the next day.
        inTwoHours.add(Calendar.HOUR_OF_DAY, 2);
        AlarmUtility.setAlarm(inTwoHours.get(Calendar.HOUR_OF_DAY), inTwoHours.get(Calendar.MINUTE), "Morning", "Come back", "app_icon", null);

        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // RTC_WAKEUP with INTERVAL_DAY is a wall-clock alarm that wakes the device and repeats
        // every 24 hours.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        long wait = alarm.getTriggerAtMs() - now;
        assertTrue(wait > 120 * MINUTE - MINUTE && wait <= 120 * MINUTE);

        // Sending the PendingIntent delivers the broadcast to AlarmReceiver, and the idle lets it
        // run. No large icon was given, so a plain notification (null template) and the popup are
        // expected.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Morning", notifications.getNotification(0).extras.getString(Notification.EXTRA_TITLE));
        assertNull(template());
        assertPopupStarted();
    }

    @Test
    public void pastTimeMovesToTomorrowAndUnsetCancels() {
        Calendar now = Calendar.getInstance();
        // The seven-argument setAlarm adds a large icon. The current minute has already begun, so
        // it counts as past and the first trigger lands a day later: at 10:37:25 it is 10:37
        // tomorrow, 24 h minus 25 s away.
        AlarmUtility.setAlarm(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), "Morning", "Come back", "app_icon", "app_icon", null);
        long wait = alarms.getNextScheduledAlarm().getTriggerAtMs() - now.getTimeInMillis();
        assertTrue(wait > 24 * 60 * MINUTE - MINUTE && wait <= 24 * 60 * MINUTE);

        // unsetAlarm must cancel the alarm, leaving none scheduled.
        AlarmUtility.unsetAlarm();
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void alarmWithLargeIconShowsBigPicture() throws Exception {
        // Passes the activity in explicitly. The 9:00 time does not matter here, because the test
        // fires the alarm itself instead of waiting for it.
        AlarmUtility.setAlarm(game, 9, 0, "Event", "Starts now", "app_icon", "app_icon", null);
        // With "large_icon" set, AlarmReceiver posts the big-picture notification and also starts
        // the popup.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Notification.BigPictureStyle.class.getName(), template());
        assertPopupStarted();
    }

    @Test
    public void gcmMessageShowsNotificationAndPopup() {
        // The category is the game's package. With no "name" or "message" extras, nothing may be
        // posted. The same Intent is reused below, and each putExtra adds to it.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(game.getPackageName());
        game.sendBroadcast(message);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());

        // With both extras present, "name" becomes the notification title and the popup starts.
        game.sendBroadcast(message.putExtra("name", "Plain").putExtra("message", "No icon"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Plain", notifications.getNotification(0).extras.getString(Notification.EXTRA_TITLE));
        assertPopupStarted();

        // Adding "icon" and "big_icon" switches to BigPictureStyle, which replaces notification 0.
        game.sendBroadcast(message.putExtra("name", "News").putExtra("message", "New stage")
                .putExtra("icon", "app_icon").putExtra("big_icon", "app_icon"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("News", notifications.getNotification(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notification.BigPictureStyle.class.getName(), template());
        assertPopupStarted();
    }
}
