/*
 * Hosts the Google Play purchase screen for Unity. BillingUtility.requestForPurchase starts it
 * with the buy-intent bundle and the "gameObjectName" extra. It launches the BUY_INTENT with
 * request code 1001 and turns the result into UnitySendMessage calls to that game object. A
 * successful purchase sends setSignature and then onPurchased; every other outcome sends
 * onPurchaseFailed with a text. It finishes itself once the 1001 result has been handled.
 */
package jp.co.zallania.unity.google;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.unity3d.player.UnityPlayer;

public class BillingActivity extends FragmentActivity {

	/**
	 * Name of the Unity object that receives every message this activity sends; it is read in
	 * onCreate before the purchase screen can return a result.
	 */
	String gameObjectName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An empty centered layout, so the activity shows nothing of its own behind the purchase
		// screen.
		LinearLayout view = new LinearLayout(this);
		view.setGravity(Gravity.CENTER);
		setContentView(view);

		// unity 側のゲームオブジェクト名
		gameObjectName = getIntent().getStringExtra("gameObjectName");

		// On this path and the null-PendingIntent path, failure is sent and no purchase screen is
		// launched.
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			Log.e("BillingActivity", "Extras are null");
			UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseFailed", "Extras are null");
			return;
		}

		PendingIntent pendingIntent = extras.getParcelable("BUY_INTENT");

		if (pendingIntent != null) {

			// 課金画面開始
			try {
				// 1001 is the code onActivityResult matches. The fill-in intent is empty and all
				// flag values are 0.
				startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
				UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseFailed", e.getMessage());
				return;
			}
		} else {
			Log.e("BillingActivity", "failed to get pendintIntent");
			UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseFailed", "failed to get pendintIntent");
		}

	}
	
	/**
	 * Writes only to the debug log; nothing is shown to the user.
	 */
	public void alert(String message){
		Log.d("BillingActivity", message);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Results for other request codes are ignored and do not finish the activity.
		if (requestCode == 1001) {
			// A missing RESPONSE_CODE reads as 0, so it takes the success branch. That branch then
			// sends "no data" unless both purchase data and signature are present.
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			alert("resultCode = " + resultCode + ", responseCode = " + responseCode);
			if (resultCode == RESULT_OK) {
				// Maps each billing response code to the same failure text that
				// BillingUtility.requestForPurchase uses. For example, 7 becomes "item is already
				// owned".
				switch (responseCode) {
				case 0: // 購入情報有り
					if (dataSignature != null && purchaseData != null) {
						// The signature is sent before the purchase data, so Unity already holds
						// it when onPurchased arrives.
						UnityPlayer.UnitySendMessage(gameObjectName, "setSignature", dataSignature);
						UnityPlayer.UnitySendMessage(gameObjectName, "onPurchased", purchaseData);
					} else {
						UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseFailed", "no data");
					}
					break;
					
				case 1:
					UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseFailed", "User pressed back or canceled a dialog");
					break;
			
				case 3:
					UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseFailed", "Billing API version is not supported for the type requested");
					break;
					
				case 4:
					UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseFailed", "Requested product is not available for purchase");
					break;
					
				case 5:
					UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseFailed", "Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest");
					break;
					
				case 6:
					UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseFailed", "Fatal error during the API action");
					break;					
				
				case 7:
					UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseFailed", "Failure to purchase since item is already owned");
					break;
					
				case 8:
					UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseFailed", "Failure to consume since item is not owned");
					break;
				
				default:
					UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseFailed", "unknown code " + responseCode);
					break;
				}

			} else if (resultCode == RESULT_CANCELED) {
				alert("canceled");
				UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseFailed", "canceled");

			} else {
				alert("unknown state.");
				UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseFailed", "unknown state.");
			}
			
			// Reached for every 1001 result, whether success or failure, so the activity closes
			// once Unity has been told.
			finish();
		}
	}
}
