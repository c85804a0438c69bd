/*
 * Checks Utility's notification, popup, device-id and share helpers against Robolectric shadows.
 * Each test starts AmazonActivity and reads posted notifications as notification 0 from the shadow
 * manager. A popup is followed by taking the started NotifyActivity intent and building that
 * activity from it. Resource names such as "app_icon" are resolved as drawables in the game's
 * package. The expected values show how a missing icon, missing text and missing device
 * identifiers are handled.
 */
package jp.co.zallania.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.zallania.unity.amazon.AmazonActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    private Activity game;
    private ShadowNotificationManager notifications;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(AmazonActivity.class).setup().get();
        notifications = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private int appIcon() {
        // Resolves the icon the way a resource name is expected to map to a drawable. It returns 0
        // when no such drawable exists.
        return game.getResources().getIdentifier("app_icon", "drawable", game.getPackageName());
    }

    @Test
    public void notificationCarriesTextIconSoundAndOpensGame() {
        // The text also serves as the ticker text. The sound name "chime" is expected as a raw
        // resource URI in the game's package, and tapping the notification opens AmazonActivity.
        Utility.showNotification("Bonus", "Ready", "app_icon", "chime");
        Notification notification = notifications.getNotification(0);
        assertEquals("Bonus", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ready", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Ready", notification.tickerText.toString());
        assertEquals(appIcon(), notification.icon);
        assertEquals(Uri.parse("android.resource://example.appmaker.game/raw/chime"), notification.sound);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AmazonActivity.class.getName(), open.getComponent().getClassName());

        // An icon name that does not resolve gives icon 0. With a null sound, the notification is
        // expected to use DEFAULT_ALL defaults.
        Utility.showNotification(game, "Bonus", "Ready", "missing_icon", null);
        notification = notifications.getNotification(0);
        assertEquals(0, notification.icon);
        assertEquals(Notification.DEFAULT_ALL, notification.defaults);
    }

    @Test
    public void bigPictureNotificationReplacesPlainOne() {
        Utility.showNotification("Bonus", "Ready", "app_icon", null);
        // The five-argument form adds a large icon. Both calls post under id 0, so the count stays
        // at 1 and the big-picture one replaces the plain one. It repeats the title as the big
        // title and carries a picture.
        Utility.showNotification("Event", "Starts now", "app_icon", "app_icon", null);
        assertEquals(1, notifications.size());
        Notification notification = notifications.getNotification(0);
        assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Event", notification.extras.getString(Notification.EXTRA_TITLE_BIG));
        assertTrue(notification.extras.containsKey(Notification.EXTRA_PICTURE));
    }

    private ActivityController<NotifyActivity> popup() {
        // The popup must be started in a new task. Building NotifyActivity from that same intent
        // gives it the extras that Utility put there.
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(NotifyActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return Robolectric.buildActivity(NotifyActivity.class, started).setup();
    }

    @Test
    public void popupWakesScreenAndShowsDialog() {
        Utility.showPopupNotification(game, "Bonus", "Ready", "app_icon");
        // A wake lock is expected to be held as soon as the popup is requested, before
        // NotifyActivity exists.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        ActivityController<NotifyActivity> popup = popup();
        KeyguardManager keyguard = (KeyguardManager) game.getSystemService(Context.KEYGUARD_SERVICE);
        // The keyguard must be disabled while the popup is up and re-enabled once it is destroyed.
        // The test checks both sides.
        assertFalse(shadowOf(keyguard.newKeyguardLock("test")).isEnabled());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Bonus", ((TextView) dialog.findViewById(android.R.id.title)).getText().toString());
        assertEquals("Ready", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ImageView icon = dialog.findViewById(android.R.id.icon);
        assertEquals(appIcon(), shadowOf(icon.getDrawable()).getCreatedFromResId());
        WindowManager.LayoutParams size = dialog.getWindow().getAttributes();
        // The dialog height is expected to be 360/640 of its width, within 1 pixel for rounding: a
        // width of 640 gives a height of 360.
        assertEquals(size.width * 360 / 640, size.height, 1);
        popup.destroy();
        assertTrue(shadowOf(keyguard.newKeyguardLock("test")).isEnabled());
    }

    @Test
    public void popupButtonsAndCancelFinishIt() {
        // This overload takes the icon as a resource id instead of a name.
        Utility.showPopupNotification(game, "Bonus", "Ready", appIcon());
        NotifyActivity popup = popup().get();
        // button1 only finishes the popup and starts nothing.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertTrue(popup.isFinishing());
        assertNull(shadowOf(popup).getNextStartedActivity());

        Utility.showPopupNotification(game, "Bonus", "Ready", appIcon());
        popup = popup().get();
        // button2 finishes the popup and also opens AmazonActivity with SINGLE_TOP.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        assertTrue(popup.isFinishing());
        Intent open = shadowOf(popup).getNextStartedActivity();
        assertEquals(AmazonActivity.class.getName(), open.getComponent().getClassName());
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);

        Utility.showPopupNotification(game, "Bonus", "Ready", appIcon());
        popup = popup().get();
        // Dialog.cancel delivers its cancel callback through a posted message, so the looper is
        // idled before the test checks that the popup finished.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(popup.isFinishing());
    }

    @Test
    public void notificationsFromValuesShowBothOrNothing() {
        // If either the title or the text is null, nothing is posted and no popup starts. With
        // both present, both appear, and the popup intent carries the text as "message".
        Utility.showNotifications(game, "Bonus", null, "app_icon", null);
        Utility.showNotifications(game, null, "Ready", "app_icon", null);
        assertEquals(0, notifications.size());
        assertNull(shadowOf(game).getNextStartedActivity());

        Utility.showNotifications(game, "Bonus", "Ready", "app_icon", null);
        assertEquals("Bonus", notifications.getNotification(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ready", popup().getIntent().getStringExtra("message"));
    }

    @Test
    public void deviceIdIsSimSerialElseWifiMacElseEmpty() {
        WifiManager wifi = (WifiManager) game.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        shadowOf(info).setMacAddress("12:34:56:78:9a:bc");
        shadowOf(wifi).setConnectionInfo(info);
        // Without READ_PHONE_STATE the SIM serial is not used, so the Wi-Fi MAC is returned.
        assertEquals("12:34:56:78:9a:bc", Utility.getDeviceID());

        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("8981100000000000000");
        // Once the permission is granted and a serial is set, the serial takes priority over the
        // MAC.
        assertEquals("8981100000000000000", Utility.getDeviceID());

        shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber(null);
        shadowOf(info).setMacAddress(null);
        shadowOf(wifi).setConnectionInfo(info);
        // With neither a serial nor a MAC, the result is the empty string, not null.
        assertEquals("", Utility.getDeviceID());
    }

    @Test
    public void shareSendsTextOrPngStream() {
        // With no image path, the share is plain text: the message and the third argument joined
        // by one space.
        Utility.startShareIntent("Play with me", null, "example.appmaker.game");
        Intent share = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Play with me example.appmaker.game", share.getStringExtra(Intent.EXTRA_TEXT));

        // With a file path, the type becomes image/png and the path is sent as an EXTRA_STREAM
        // URI.
        Utility.startShareIntent("Play with me", "file:///sdcard/shot.png", "example.appmaker.game");
        share = shadowOf(game).getNextStartedActivity();
        assertEquals("image/png", share.getType());
        assertEquals(Uri.parse("file:///sdcard/shot.png"), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
