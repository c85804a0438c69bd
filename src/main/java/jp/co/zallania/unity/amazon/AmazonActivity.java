/*
 * Unity native activity that starts ADM registration when created. While in the foreground it
 * listens for broadcasts with the ON_MESSAGE action and the MSG_CATEGORY category, and clears
 * notification 0 when one arrives. The receiver is created in onResume and removed in onPause, so
 * those two calls must stay paired.
 */
package jp.co.zallania.unity.amazon;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.unity3d.player.UnityPlayerNativeActivity;

public class AmazonActivity extends UnityPlayerNativeActivity {
	protected static final String TAG = "UnityPlayerNativeActivity";

	private BroadcastReceiver msgReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		register();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// A new receiver is made on each resume and kept in the field, so onPause unregisters
		// exactly the instance registered here.
		msgReceiver = createBroadcastReceiver();
		IntentFilter filter = new IntentFilter("jp.co.zallania.novel.ON_MESSAGE");
	    filter.addCategory("jp.co.zallania.novel.MSG_CATEGORY");
	    this.registerReceiver(msgReceiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		unregisterReceiver(msgReceiver);
	}
	
	private BroadcastReceiver createBroadcastReceiver(){
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent == null){
					return;
				}
				
				// 通知の削除
				NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
				// Clears only the untagged notification with ID 0, whatever the broadcast carries.
				nm.cancel(0);
			}
	    };
	}
	
	/**
	 * Registers only when ADM is supported and no ID exists yet; the ID itself arrives later from
	 * ADM.
	 */
	private void register(){
		ADM adm = new ADM(this);
		if(adm.isSupported()){ // AmazonのADMが利用可能なデバイスか(KindleFire以外は使用可能かどうかの判定が必要)
		    if(adm.getRegistrationId() == null){ // 登録されているか
		        adm.startRegister(); // 登録
		        Log.d(TAG, "startRegister");
		    }
		}
	}
	
	private void unregister(){
		ADM adm = new ADM(this);
		if(adm.isSupported()){ // AmazonのADMが利用可能なデバイスか(KindleFire以外は使用可能かどうかの判定が必要)
		    if(adm.getRegistrationId() != null){ // 登録されているか
		        adm.startUnregister(); // 登録解除
		    }
		}
	}
}
