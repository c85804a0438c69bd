/*
 * Builds the popup dialog shown by NotifyActivity from its iconID, name and message arguments, and
 * sizes it to a 16:9 box that fits the screen. Back or an outside touch cancels the dialog, and
 * both cancel and any button click end the host activity. button1 sends the task to the
 * background; any other clicked view launches the app's launcher activity.
 */
package jp.co.zallania.unity;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NotifyDialogFragment extends DialogFragment implements View.OnClickListener {
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		final int iconID = bundle.getInt("iconID");
		final String name = bundle.getString("name");
		final String message = bundle.getString("message");

		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    	// Without the dialog_notify layout, the plain, title-less dialog is returned unsized and
    	// with no content.
    	int layoutID = Utility.getID(getActivity(), "layout", "dialog_notify");
    	if (layoutID == 0) {
        	return dialog;
    	}

		View view = dialog.getLayoutInflater().inflate(layoutID, null);
		if(view == null) {
			return null;
		}
		dialog.setContentView(view);

		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		@SuppressWarnings("deprecation")
		Display disp = wm.getDefaultDisplay();
		Point size = new Point();
		getDisplaySize(disp, size);
		int width = size.x;
		int height = size.y;
		float dialogWidth = 0;
		float dialogHeight = 0;
		// Landscape screens get half the width and portrait screens 80%, and the height then
		// follows a 640:360 ratio. If that height exceeds 90% of the screen height, it is capped
		// and the width recomputed. For 1080x1920 the box is 864x486; for 2000x500 it starts at
		// 1000x562.5, caps to 450 and becomes 800x450.
		if(width > height) {
			dialogWidth = (float) (width * 0.5);
		} else {
			dialogWidth = (float) (width * 0.8);
		}

		dialogHeight = dialogWidth / 640 * 360;
		if(dialogHeight > height * 0.9) {
			dialogHeight = (float) (height * 0.9);
			dialogWidth = dialogHeight / 360.0f * 640;
		}
		dialog.getWindow().setLayout((int)dialogWidth, (int)dialogHeight);

		// Each view is looked up by a framework id and is optional, so the layout may leave any of
		// them out.
		TextView titleView = view.findViewById(android.R.id.title);
		if(titleView != null) {
			titleView.setText(name);
		}

		TextView messageView = view.findViewById(android.R.id.message);
		if(messageView != null) {
			messageView.setText(message);
		}

		ImageView icon = view.findViewById(android.R.id.icon);
		if(icon != null) {
			icon.setImageResource(iconID);
		}

		Button button1 = view.findViewById(android.R.id.button1);
		if(button1 != null) {
			button1.setOnClickListener(this);
		}

		Button button2 = view.findViewById(android.R.id.button2);
		if(button2 != null) {
			button2.setOnClickListener(this);
		}

		return dialog;
	}

	/**
	 * Calls Display.getSize through reflection so the code still runs where that method is
	 * missing, falling back to the deprecated getWidth and getHeight. Other reflection failures
	 * are printed and leave size as it was passed in.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	void getDisplaySize(Display disp, Point size) {
        try {
            Method getSize = Display.class.getMethod("getSize", Class.forName("android.graphics.Point"));
            getSize.invoke(disp, size);
        } catch (NoSuchMethodException e) {
            size.x = disp.getWidth();
            size.y = disp.getHeight();
        } catch(ClassNotFoundException e) {
                e.printStackTrace();
        } catch ( InvocationTargetException e ) {
                e.printStackTrace();
        } catch ( IllegalAccessException e ) {
                e.printStackTrace();
        }
	}

	/**
	 * Back or an outside touch also finishes the host activity, so it ends together with the
	 * dialog.
	 */
	public void onCancel(DialogInterface dialog){
	    getActivity().finish();
	    super.onCancel(dialog);
	}

	public void onClick(View v){
		dismiss();

		if(v.getId() == android.R.id.button1) {
			getActivity().moveTaskToBack(true);
		} else {
			startMainActivity(getActivity());
		}

		getActivity().finish();
    }

	/**
	 * Does nothing when no package manager or launcher intent is available.
	 * FLAG_ACTIVITY_SINGLE_TOP reuses that activity if it is already on top instead of stacking
	 * another copy.
	 */
	private void startMainActivity(Context context) {
		String packageName = context.getPackageName();
		PackageManager pkgManager = context.getPackageManager();
		if(pkgManager == null) {
			return;
		}
		Intent intent = pkgManager.getLaunchIntentForPackage(packageName);
		if(intent == null) {
			return;
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}
}
