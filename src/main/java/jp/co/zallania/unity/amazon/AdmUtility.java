/*
 * Static helpers that let Unity drive Amazon Device Messaging through UnityPlayer.currentActivity.
 * register and unregister start ADM registration or unregistration. getRegistrationId reads the ID
 * either at once or by polling on a background thread that reports to a RegistrationIdReceiver.
 * isSupported checks both that the ADM class can be loaded and that the device supports ADM. Each
 * call builds its own ADM instance, so no state is kept between calls.
 */
package jp.co.zallania.unity.amazon;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.unity3d.player.UnityPlayer;

import jp.co.zallania.unity.RegistrationIdReceiver;

public class AdmUtility {

    private static final String TAG = "ADMUtil";

    /** How long getRegistrationId(receiver) waits for ADM, in milliseconds. */
    private static final long REGISTER_TIMEOUT = 60 * 1000;
	
    /**
     * Returns true whenever ADM is supported, even if registration was already done. Registration
     * finishes asynchronously, so the ID can still be null right after this returns. Any exception
     * yields false.
     */
    public static boolean register(){
        if(!isSupported()){
            return false;
        }

        Activity activity = UnityPlayer.currentActivity;
	try{
            ADM adm = new ADM(activity);
	    if(adm.isSupported()){ // AmazonのADMが利用可能なデバイスか(KindleFire以外は使用可能かどうかの判定が必要)
	        if(adm.getRegistrationId() == null){ // 登録されているか
	            adm.startRegister(); // 登録
	            Log.d(TAG, "startRegister");
	        }
	        return true;
	    }
	}
	catch(Exception e){
	    e.printStackTrace();
	    Log.d(TAG, String.valueOf(e.getMessage()));
	}
	return false;
    }

    /**
     * Does not run the class check that isSupported does. Returns null when ADM is unsupported or
     * no ID has been issued yet.
     */
    public static String getRegistrationId(){
        Activity activity = UnityPlayer.currentActivity;
	ADM adm = new ADM(activity);
	if(adm.isSupported()){ // AmazonのADMが利用可能なデバイスか(KindleFire以外は使用可能かどうかの判定が必要)
	    return adm.getRegistrationId();
	}
	
	return null;
    }

    /**
     * Reports through the receiver rather than returning a value. The ID is awaited off the main
     * thread, and the receiver is called on the main thread in onPostExecute.
     */
    public static void getRegistrationId(final RegistrationIdReceiver receiver){
        Activity activity = UnityPlayer.currentActivity;
	
	new AsyncTask<ADM, Void, String>() {
	    @Override
	    protected String doInBackground(ADM... params) {
	        ADM adm = params[0];
		try{
		    // Polls once per millisecond until ADM reports an ID, for at most REGISTER_TIMEOUT.
		    long deadline = SystemClock.elapsedRealtime() + REGISTER_TIMEOUT;
		    while(adm.getRegistrationId() == null && SystemClock.elapsedRealtime() < deadline){
		        Thread.sleep(1);
		    }
		}
		catch(Exception e){
		    e.printStackTrace();
		}

		// The ID is read once more after the loop, so an ID that appears at the deadline or after
		// an interrupted sleep is still reported; only a null here counts as failure.
		return adm.getRegistrationId();
	    }

	    @Override
	    protected void onPostExecute(String registrationId) {
	        // Exactly one outcome, on the main thread.
	        if(registrationId == null){
	            receiver.onRegisterFailed("adm register failed");
	        } else {
	            receiver.onRegisterCompleted(registrationId);
	        }
            }		
	}.execute(new ADM(activity));
    }

    /**
     * Checking the class by name first lets devices without the ADM library answer false instead
     * of failing inside _isSupported.
     */
    public static boolean isSupported(){
	try {
	    Class.forName("com.amazon.device.messaging.ADM");
	} catch (ClassNotFoundException e) {
	    e.printStackTrace();
	    return false;
        }

        return _isSupported();
    }

    private static boolean _isSupported(){
        Activity activity = UnityPlayer.currentActivity;

	try{
	    return new ADM(activity).isSupported();
        }
	catch(NoClassDefFoundError e){
	    e.printStackTrace();
	}
	return false;
    }

    /**
     * Starts unregistration only when an ID exists. Like the one-argument getRegistrationId, it
     * uses ADM without the class check.
     */
    public static void unregister(){
        Activity activity = UnityPlayer.currentActivity;
		ADM adm = new ADM(activity);
		if(adm.isSupported()){ // AmazonのADMが利用可能なデバイスか(KindleFire以外は使用可能かどうかの判定が必要)
		    if(adm.getRegistrationId() != null){ // 登録されているか
		        adm.startUnregister(); // 登録解除
		    }
		}
    }

}
