/*
 * Checks the push registration paths: the Play Services check, GCM registration on a background
 * thread with its stored id and error, ADM registration through AdmUtility, and an ON_MESSAGE
 * broadcast that clears notifications. Each test sets up AmazonActivity through a controller it
 * keeps, so a test can pause and resume the game. Background work is awaited by polling with
 * waitUntil. Main-looper idles let broadcasts and posted callbacks run before the asserts.
 */
package jp.co.zallania.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import jp.co.zallania.unity.amazon.AdmUtility;
import jp.co.zallania.unity.amazon.AmazonActivity;
import jp.co.zallania.unity.google.GcmUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private ActivityController<AmazonActivity> controller;
    private Activity game;

    @Before
    public void startGame() {
        controller = Robolectric.buildActivity(AmazonActivity.class).setup();
        game = controller.get();
    }

    /**
     * Polls up to 500 times, sleeping 10 ms each time, for about five seconds in all. It then
     * asserts once more, so a timeout fails the test instead of slipping through. An exception
     * thrown by the condition propagates.
     */
    private static void waitUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    @Test
    public void playServicesCheckShowsDialogWhenMissing() {
        // With no com.google.android.gms package installed, the check is expected to return false
        // and show a dialog, while leaving the game running. Installing that package makes the
        // check return true.
        assertFalse(GcmUtility.checkPlayServices());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(game.isFinishing());

        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(game.getPackageManager()).installPackage(playServices);
        assertTrue(GcmUtility.checkPlayServices());
    }

    @Test
    public void gcmRegistrationIsStoredAndSentToUnity() throws Exception {
        // Registration runs on a background thread. The first "Unity" log entry marks that it has
        // finished, because the id reaches Unity as a logged GCM.SetRegistrationID call.
        GcmUtility.registerInBackground("1234567890");
        waitUntil(() -> !ShadowLog.getLogsForTag("Unity").isEmpty());
        String id = GcmUtility.getRegistrationId();
        assertFalse(id.isEmpty());
        assertEquals("GCM.SetRegistrationID(" + id + ")", ShadowLog.getLogsForTag("Unity").get(0).msg);
        // An empty error string means no failure was recorded.
        assertEquals("", GcmUtility.getError());

        ShadowPackageManager packages = shadowOf(game.getPackageManager());
        // After the app's versionCode is raised, the stored id is expected to read as empty, so a
        // saved id counts only for the version it was saved under.
        packages.getInternalMutablePackageInfo(game.getPackageName()).versionCode++;
        assertEquals("", GcmUtility.getRegistrationId());
    }

    @Test
    public void gcmRegistrationFailureIsKeptAsError() throws Exception {
        // An empty sender id is expected to fail with INVALID_SENDER. That error is kept, and the
        // id stays empty.
        GcmUtility.registerInBackground("");
        waitUntil(() -> !GcmUtility.getError().isEmpty());
        assertEquals("INVALID_SENDER", GcmUtility.getError());
        assertEquals("", GcmUtility.getRegistrationId());
    }

    @Test
    public void admRegistrationFromTheGameActivity() throws Exception {
        assertTrue(AdmUtility.isSupported());
        // The game activity registers with ADM while it is being created, so an id already exists
        // before this test asks for one.
        String registeredOnCreate = AdmUtility.getRegistrationId();
        assertNotNull(registeredOnCreate);

        AdmUtility.unregister();
        assertNull(AdmUtility.getRegistrationId());
        final String[] told = new String[2];
        RegistrationIdReceiver receiver = new RegistrationIdReceiver() {
            public void onRegisterCompleted(String registrationId) {
                told[0] = registrationId;
            }

            public void onRegisterFailed(String error) {
                told[1] = error;
            }
        };
        // With no id after unregister, the receiver form is expected to report "adm register
        // failed". Each poll advances the main looper's clock by one minute and runs whatever has
        // come due there.
        AdmUtility.getRegistrationId(receiver);
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            return told[1] != null;
        });
        assertEquals("adm register failed", told[1]);
        assertNull(told[0]);

        assertTrue(AdmUtility.register());
        final String id = AdmUtility.getRegistrationId();
        assertNotNull(id);
        // Running AsyncTasks inline makes the second request finish on the spot, so one looper
        // idle delivers the id. That id must match the one register just stored.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AdmUtility.getRegistrationId(receiver);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(id, told[0]);
    }

    @Test
    public void onMessageClearsNotificationOnlyWhileInFront() {
        ShadowNotificationManager notifications = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE));
        Intent onMessage = new Intent("jp.co.zallania.novel.ON_MESSAGE").addCategory("jp.co.zallania.novel.MSG_CATEGORY");
        Utility.showNotification("News", "New stage", "app_icon", null);

        // While the game is paused, the ON_MESSAGE broadcast must leave the notification in place.
        // After resume, the same broadcast must clear it.
        controller.pause();
        game.sendBroadcast(onMessage);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notifications.size());

        controller.resume();
        game.sendBroadcast(onMessage);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());
    }
}
