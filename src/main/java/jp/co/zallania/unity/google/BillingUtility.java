/*
 * Static wrapper over the Google Play In-app Billing service, using API version 3 and the "inapp"
 * type, for calls from Unity. bind connects to the Play Store billing service, and mServiceConn
 * stores the binder in mService. All query and purchase methods read mService, so the connection
 * must be established before they run. unbind releases it through the same connection object.
 * requestForListing returns raw SKU detail strings. requestForPurchase gets a buy intent and hands
 * it to BillingActivity, which reports the outcome to Unity. consume spends a purchase token.
 */
package jp.co.zallania.unity.google;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONException;

public class BillingUtility {

	/**
	 * Set asynchronously when the service connects and cleared on disconnect; null until then.
	 */
	static IInAppBillingService mService;

	static ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};

	public static void bind(){
		// Setting the package limits the bind to the Play Store's own billing service.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		UnityPlayer.currentActivity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	public static void unbind(){
		// Must pass the same ServiceConnection object that bind used.
		UnityPlayer.currentActivity.unbindService(mServiceConn);
	}

	/**
	 * Requests the details of the given items.
	 * 
	 * @return
	 * @throws RemoteException
	 * @throws JSONException
	 */
	public static String[] requestForListing(String[] ids) throws RemoteException, JSONException {

		Log.d("BillingUtility", "start");

		// Copies the requested IDs into the ITEM_ID_LIST key the service expects. For example,
		// {"a","b"} becomes a two-element list.
		Bundle querySkus = new Bundle();


		ArrayList<String> skuList = new ArrayList<String> ();
		for (int i = 0; i < ids.length; i++) {
			skuList.add(ids[i]);
			Log.d("BillingUtility", "item: " +ids[i]);
		}
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

		Context context = UnityPlayer.currentActivity;
		// Reading the field once keeps the null check and the call on the same reference, even if
		// onServiceDisconnected clears mService in between.
		IInAppBillingService service = mService;
		if (service == null) {
			Log.d("BillingUtility", "mService is null");
			// Every failure returns a one-element array holding an empty string, never an empty
			// array. This happens here and at the end.
			return new String[]{""};
		}

		// Each DETAILS_LIST entry is a JSON string describing one item; these strings are returned
		// as they are, without parsing.
		Bundle skuDetails = service.getSkuDetails(3, context.getPackageName(), "inapp", querySkus);

		int response = skuDetails.getInt("RESPONSE_CODE");
		if (response == 0) {

			ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

			if (responseList != null) {

				Log.d("BillingUtility", "response ok, count = " + responseList.size());

				// The array is sized to the list, so three details give a three-element array in
				// service order.
				String[] s = new String[responseList.size()];
				responseList.toArray(s);
				return s;

			}
		}

		Log.d("BillingUtility", "end");
		return new String[]{""};
	}

	/**
	 * Billing for MARKET content.
	 * 
	 * @param productId
	 * @throws RemoteException
	 * @throws IntentSender.SendIntentException
	 */
	public static void requestForPurchase(String productId, String developerPayload, String gameObject) throws RemoteException,
			IntentSender.SendIntentException {

		Activity activity = UnityPlayer.currentActivity;
		Intent intent = new Intent(activity, BillingActivity.class);

		// The developer payload is passed through to the service, which returns it within the
		// purchase data.
		Bundle buyIntentBundle = mService.getBuyIntent(3, activity.getPackageName(), productId, "inapp", developerPayload);

		if (buyIntentBundle != null) {

			// A missing RESPONSE_CODE reads as 0, so it goes on to the BUY_INTENT check.
			int responseCode = buyIntentBundle.getInt("RESPONSE_CODE", 0);
			
			switch (responseCode) {

			case 0:// RESULT_OK
				Parcelable item = buyIntentBundle.getParcelable("BUY_INTENT");
				if (item == null) {
					Log.e("BillingUtility", "BUY_INTENT is null");
					UnityPlayer.UnitySendMessage(gameObject, "onPurchaseFailed", "BUY_INTENT is null");
					return;
				}

				// Unity 側のゲームオブジェクトをBillingActivity に渡す
				intent.putExtra("gameObjectName", gameObject);
				// Copying the whole bundle means BillingActivity finds the PendingIntent under the
				// same "BUY_INTENT" key.
				intent.putExtras(buyIntentBundle);
				// Returns right after starting BillingActivity; the purchase result reaches Unity
				// later from that activity.
				activity.startActivity(intent);
				break;

			// Each failure code sends the same text that BillingActivity uses for it. Codes not
			// listed fall to "unknown code N".
			case 1: // RESULT_USER_CANCELED
				UnityPlayer.UnitySendMessage(gameObject, "onPurchaseFailed", "User pressed back or canceled a dialog");
				break;
				
			case 3:// BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
				UnityPlayer.UnitySendMessage(gameObject, "onPurchaseFailed", "Billing API version is not supported for the type requested");
				break;

			case 4: // BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE
				UnityPlayer.UnitySendMessage(gameObject, "onPurchaseFailed", "Requested product is not available for purchase");
				break;

			case 5: // RESULT_DEVELOPER_ERROR
				UnityPlayer.UnitySendMessage(gameObject, "onPurchaseFailed", "Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest");
				break;
				
			case 6: // RESULT_ERROR
				UnityPlayer.UnitySendMessage(gameObject, "onPurchaseFailed", "Fatal error during the API action");
				break;
				
			case 7: // RESULT_ITEM_ALREADY_OWNED
				UnityPlayer.UnitySendMessage(gameObject, "onPurchaseFailed", "Failure to purchase since item is already owned");
				break;
				
			case 8: // RESULT_ITEM_NOT_OWNED
				UnityPlayer.UnitySendMessage(gameObject, "onPurchaseFailed", "Failure to consume since item is not owned");
				break;

			default:
				UnityPlayer.UnitySendMessage(gameObject, "onPurchaseFailed", "unknown code " + responseCode);
				break;
			}

		} else {
			Log.d("BillingUtility", "failed to get buy intent");
			UnityPlayer.UnitySendMessage(gameObject, "onPurchaseFailed", "failed to get buy intent");
		}
	}

	public static void requestForPurchasedItems() throws RemoteException {

		Activity activity = UnityPlayer.currentActivity;

		// A null continuation token requests the first page of owned items.
		Bundle ownedItems = mService.getPurchases(3, activity.getPackageName(), "inapp", null);

		int response = ownedItems.getInt("RESPONSE_CODE");
		if (response == 0) {

			// These lists are parallel: index i in each describes the same purchase.
			ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

			for (int i = 0; i < purchaseDataList.size(); ++i) {
				String data = purchaseDataList.get(i);
				String signature = signatureList.get(i);
				String purchaseItemID = ownedSkus.get(i);
			}
		}
	}

	/**
	 * アイテムを消費する。
	 * 
	 * @param productId
	 * @throws RemoteException
	 */
	public static int consume(String productId, String purchaseToken) throws RemoteException {

		Activity activity = UnityPlayer.currentActivity;

		// Returns the service's response code, which is 0 when the purchase was consumed.
		return mService.consumePurchase(3, activity.getPackageName(), purchaseToken);
	}
}
