/*
 * Checks BillingUtility and BillingActivity against PlayStoreBillingService, which Robolectric
 * hands to the app when it binds the Play Store billing intent. Calls the code makes to a Unity
 * game object are read back, in order, as "Unity" log messages of the form
 * object.method(argument). A purchase goes from requestForPurchase to a started BillingActivity
 * named for the game object. BillingActivity then starts the store screen for a result and turns
 * that result into onPurchased or onPurchaseFailed messages.
 */
package jp.co.zallania.unity.google;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.zallania.unity.amazon.AmazonActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private Activity game;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(AmazonActivity.class).setup().get();
    }

    /** Connects the store where Android's host connects a bound service, and binds. */
    private void bindTo(IBinder store) {
        // The action and Play Store package match what bind() asks for, so the shadow connects the
        // given binder. The idle then delivers the connection on the main looper.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(game.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), store);
        BillingUtility.bind();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> sentToUnity() {
        List<String> messages = new ArrayList<String>();
        // Collects every message logged under "Unity", oldest first. The list grows over a test,
        // so later checks index into it.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private BillingActivity startBillingActivity() {
        Intent started = shadowOf(game).getNextStartedActivity();
        // The target game object travels to BillingActivity as "gameObjectName". Building the
        // activity from that intent runs its purchase flow.
        assertEquals("Shop", started.getStringExtra("gameObjectName"));
        return Robolectric.buildActivity(BillingActivity.class, started).setup().get();
    }

    @Test
    public void listingWhileBound() throws Exception {
        bindTo(new PlayStoreBillingService(game, "gem"));
        // Only "gem" is sold, so of the two ids asked for, only its details come back, as the JSON
        // the store built.
        assertArrayEquals(new String[] {"{\"productId\":\"gem\",\"type\":\"inapp\"}"},
                BillingUtility.requestForListing(new String[] {"gem", "gold"}));

        BillingUtility.unbind();
        shadowOf(Looper.getMainLooper()).idle();
        // After unbind, a listing request returns a single empty string.
        assertArrayEquals(new String[] {""}, BillingUtility.requestForListing(new String[] {"gem"}));
    }

    @Test
    public void purchaseOnTheUnpaidStoreIsCanceled() throws Exception {
        bindTo(new PlayStoreBillingService(game, "gem"));
        // "gold" is not sold, so the store answers 4 and the failure reaches Unity at once,
        // without any BillingActivity being started.
        BillingUtility.requestForPurchase("gold", "payload", "Shop");
        assertEquals(Arrays.asList("Shop.onPurchaseFailed(Requested product is not available for purchase)"), sentToUnity());
        assertNull(shadowOf(game).getNextStartedActivity());

        BillingUtility.requestForPurchase("gem", "payload", "Shop");
        BillingActivity billing = startBillingActivity();
        IntentForResult screen = shadowOf(billing).getNextStartedActivityForResult();
        // BillingActivity starts the store's purchase screen for a result, with request code 1001.
        assertEquals(1001, screen.requestCode);

        // Creating the store's purchase activity runs its onCreate, which sets a canceled result.
        // Feeding that result back yields onPurchaseFailed(canceled) and finishes BillingActivity.
        Activity store = Robolectric.buildActivity(PlayStoreBillingService.PurchaseActivity.class, screen.intent).create().get();
        shadowOf(billing).receiveResult(screen.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        assertEquals("Shop.onPurchaseFailed(canceled)", sentToUnity().get(1));
        assertTrue(billing.isFinishing());
    }

    @Test
    public void paidPurchaseAndFailedResultsReachUnity() throws Exception {
        bindTo(new PlayStoreBillingService(game, "gem"));
        BillingUtility.requestForPurchase("gem", "payload", "Shop");
        BillingActivity billing = startBillingActivity();
        Intent screen = shadowOf(billing).getNextStartedActivityForResult().intent;
        // Paid, which only a test may answer.
        shadowOf(billing).receiveResult(screen, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gem\"}").putExtra("INAPP_DATA_SIGNATURE", "signed"));
        // Response code 7 maps to the already-owned message. An intent with no extras maps to "no
        // data". On a paid result, setSignature is sent before onPurchased.
        shadowOf(billing).receiveResult(screen, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7));
        shadowOf(billing).receiveResult(screen, Activity.RESULT_OK, new Intent());
        assertEquals(Arrays.asList("Shop.setSignature(signed)", "Shop.onPurchased({\"productId\":\"gem\"})",
                "Shop.onPurchaseFailed(Failure to purchase since item is already owned)", "Shop.onPurchaseFailed(no data)"),
                sentToUnity());

        // Built with no intent extras, BillingActivity reports "Extras are null" to a game object
        // name of null, hence the "null." prefix.
        Robolectric.buildActivity(BillingActivity.class).setup();
        assertEquals("null.onPurchaseFailed(Extras are null)", sentToUnity().get(4));
    }

    @Test
    public void ownedItemsAreReadAndConsumeAnswersTheStore() throws Exception {
        bindTo(new PlayStoreBillingService(game, "gem"));
        // Nothing is owned, so the store answers 8 to consume, and BillingUtility hands that code
        // back unchanged.
        BillingUtility.requestForPurchasedItems();
        assertEquals(8, BillingUtility.consume("gem", "token"));

        // A store that owns one item, which only a test may set up.
        bindTo(new PlayStoreBillingService(game, "gem") {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle owned = super.getPurchases(apiVersion, packageName, type, continuationToken);
                owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add("gem");
                owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add("{\"productId\":\"gem\"}");
                owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("signed");
                return owned;
            }
        });
        // Bound again to a store that reports one owned gem, the read must finish without
        // throwing. Nothing is asserted about what reaches Unity.
        BillingUtility.requestForPurchasedItems();
    }
}
