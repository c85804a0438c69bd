/*
 * Hosts the popup started by Utility.showPopupNotification. It copies the iconID, name and message
 * extras from its starting Intent into arguments for a NotifyDialogFragment, shows that dialog,
 * and lets the window appear over the lock screen. The keyguard lock taken in disableKeyguard is
 * kept in a field so that onDestroy can reenable it.
 */
package jp.co.zallania.unity;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

public class NotifyActivity extends FragmentActivity {

	/**
	 * Null until disableKeyguard creates it, which is why onDestroy checks for null.
	 */
	private KeyguardLock keyguardLock;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Intent intent = getIntent();
		int iconID = intent.getIntExtra("iconID", 0);
		String name = intent.getStringExtra("name");
		String message = intent.getStringExtra("message");

		Bundle bundle = new Bundle();
		bundle.putInt("iconID", iconID);
		bundle.putString("name", name);
		bundle.putString("message", message);

		DialogFragment notifyDialog = new NotifyDialogFragment();
		notifyDialog.setArguments(bundle);
		notifyDialog.show(getSupportFragmentManager(), "PushNotify");
		disableKeyguard(this);
	}

	public void disableKeyguard(Activity activity) {
		Window window = activity.getWindow();
		// These flags let this window show above the lock screen and dismiss a non-secure keyguard
		// while it is visible.
		window.addFlags(
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED 
				|	WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
		);
		KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Activity.KEYGUARD_SERVICE);
		keyguardLock = keyguardManager.newKeyguardLock("novel");
		// disableKeyguard throws SecurityException without the DISABLE_KEYGUARD permission; the
		// exception is only printed, and the window flags above still apply.
		try{
			keyguardLock.disableKeyguard();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Gives the lock screen back once the popup is gone.
		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
		}
	}
}
