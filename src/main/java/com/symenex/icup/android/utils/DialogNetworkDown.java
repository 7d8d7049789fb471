/*
 * Shows a full-screen, title-less dialog with a transparent background, built from a
 * caller-supplied layout. A tap on its cm_main view dismisses it and calls the delegate's
 * onCloseDialogRetry, if one is set. onNetworkOk lets the caller dismiss it without that callback.
 */
package com.symenex.icup.android.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import com.symenex.icup.android.multi.R;

public class DialogNetworkDown {

	private Activity context;
	private DialogNetworkDownDelegate mDelegate;
	int layoutId;

	public void setDelegate(DialogNetworkDownDelegate delegate) {
		this.mDelegate = delegate;
	}

	public interface DialogNetworkDownDelegate {
		public void onCloseDialogRetry();
	}

	Dialog dialog;
	
	/**
	 * onLoad must run first, since dialog is assigned only there. After several onLoad calls, this
	 * dismisses only the most recent dialog.
	 */
	public void onNetworkOk() {
		dialog.dismiss();
	}
	
	/**
	 * Each call creates a new Dialog and stores it in dialog. The layout must contain cm_main, or
	 * setting the listener throws.
	 */
	@SuppressLint("NewApi")
	public void onLoad() {
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(layoutId);
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		View masterView = dialog.findViewById(R.id.cm_main);
		masterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (mDelegate != null) {
					mDelegate.onCloseDialogRetry();
				}
			}
		});
		dialog.show();
	}

	public DialogNetworkDown(Activity ctx, int xmlLayout) {
		context = ctx;
		layoutId = xmlLayout;
	}
}
