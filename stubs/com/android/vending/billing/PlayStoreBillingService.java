/*
 * Stand-in for the Play Store's billing service, which is not on this machine. It answers
 * unpaid: it sells the product ids it is given, and its purchase screen always ends with the user
 * backing out, so nothing is ever owned. A run hands it to BillingUtility.bind() where Android's
 * host connects a bound service.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlayStoreBillingService extends IInAppBillingService.Stub {

    private final Context context;
    private final List<String> productIds;

    public PlayStoreBillingService(Context context, String... productIds) {
        this.context = context;
        this.productIds = Arrays.asList(productIds);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (productIds.contains(id)) {
                details.add("{\"productId\":" + JSONObject.quote(id) + ",\"type\":" + JSONObject.quote(type) + "}");
            }
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!productIds.contains(sku)) {
            return response(4);
        }
        Intent screen = new Intent(context, PurchaseActivity.class);
        Bundle bundle = response(0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return bundle;
    }

    /**
     * Nothing is owned, so nothing can be consumed.
     */
    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return 8;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    /**
     * The store's purchase screen: the purchase is not paid, so the user backs out.
     */
    public static class PurchaseActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
            finish();
        }
    }
}
