/*
 * Handles Google Cloud Messaging registration for Unity. registerInBackground gets an ID on a new
 * thread, saves it with the current app versionCode in the private "GcmUtility" preferences, and
 * sends it to the Unity object "GCM" through SetRegistrationID. Failures are saved as an error
 * message that getError reads back. getRegistrationId returns the saved ID, but returns an empty
 * string when the saved versionCode differs from the running one, so an app update makes the
 * caller register again.
 */
package jp.co.zallania.unity.google;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

/**
 * Google Cloud Messaging (GCM) 関係のユーティリティクラス
 */
public class GcmUtility {

	private final static String TAG = "GcmUtility";

	private final static String PROPERTY_REG_ID = "property_reg_id";
	private final static String PROPERTY_APP_VERSION = "property_app_version";
	private final static String PROPERTY_REG_ERROR = "property_reg_error";
	/**
	 * Request code passed to the Play Services error dialog.
	 */
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 1;

	/**
	 * Google Play Servicesがインストールされているかどうかの確認
	 * 非対応の場合アプリを終了
	 * @return Play Service APIが有効な場合は true
	 */
	public static boolean checkPlayServices() {

		Activity activity = UnityPlayer.currentActivity;

		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		// A user-recoverable problem shows the Play Services dialog; any other problem finishes
		// the host activity. Both cases return false.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
				activity.finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * 現在のアプリのバージョンを取得
	 * @param context コンテキスト
	 * @return アプリのバージョン数
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (Exception e) {
			// Any lookup failure is rethrown unchecked. Inside registerInBackground it is caught
			// and saved as the error.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * 登録IDを取得するための非同期処理を開始
	 */
	public static void registerInBackground(final String senderId) {

		// Clears the previous error first, so getError returns "" while registration is pending
		// and after it succeeds.
		setError("");
		new Thread(new Runnable() {
			@Override
			public void run() {
				Activity activity = UnityPlayer.currentActivity;	
				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity);
					// register blocks on the network, which is why this runs on its own thread
					// rather than the Unity or UI thread.
					String regId = gcm.register(senderId);
					// 登録IDをローカルに保存する
					storeRegistrationId(activity, regId);
					// The ID is saved before Unity is notified, so a getRegistrationId call made
					// while handling SetRegistrationID already returns it.
					sendRegistrationIdToBackend(regId);
				} catch (Exception ex) {
					ex.printStackTrace();
					// Any failure in registering, saving or sending ends up here, and only its
					// message is kept for getError.
					setError(ex.getMessage());
				}
			}
		}).start();

	}

	private static void sendRegistrationIdToBackend(String regId) {
		// Unityに登録IDを送信する
		UnityPlayer.UnitySendMessage("GCM", "SetRegistrationID", regId);
	}

	/**
	 * アプリ内に登録IDとアプリのバージョンを保存
	 * @param context コンテキスト
	 * @param regId 登録ID
	 */
	private static void storeRegistrationId(Context context, String regId) {
		SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// commit writes synchronously, so the values are saved before Unity is told of the ID.
		editor.commit();
	}

	private static void setError(String error){
		getGCMPreferences(UnityPlayer.currentActivity).edit().putString(PROPERTY_REG_ERROR, error).commit();
	}

	public static String getError(){
		return getGCMPreferences(UnityPlayer.currentActivity).getString(PROPERTY_REG_ERROR, "");
	}
	
	public static String getRegistrationId(){

		Activity activity = UnityPlayer.currentActivity;

		final SharedPreferences prefs = getGCMPreferences(activity);

		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		// A missing ID reads as the "" default and is reported as not registered.
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}

		// アプリのバージョンが変わっている場合は空文字を返す
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(activity);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * プリファレンス取得
	 * @param context コンテキスト
	 * @return SharedPreferences
	 */
	private static SharedPreferences getGCMPreferences(Context context) {
		return context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
	}

	public static void onResume(){
	}
}
