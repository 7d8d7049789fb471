/*
 * Shows a full-screen, title-less dialog with a transparent background, built from a
 * caller-supplied layout. Tapping its cm_main view dismisses it and then calls the delegate's
 * onCloseDialogRetry, if a delegate was set before the tap.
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

public class DialogTimeout {

	private Activity context;
	private DialogTimeoutRetryDelegate mDelegate;
	int layoutId;

	public void setDelegate(DialogTimeoutRetryDelegate delegate) {
		this.mDelegate = delegate;
	}

	public interface DialogTimeoutRetryDelegate {
		public void onCloseDialogRetry();
	}

	Dialog dialog;

	/**
	 * Each call builds a new Dialog and replaces the reference in dialog. The layout must contain
	 * a view with id cm_main, otherwise findViewById returns null and setting the listener throws.
	 */
	@SuppressLint("NewApi")
	public void onLoad() {
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(layoutId);
		// A touch outside closes the dialog without running the click listener, so the retry
		// callback is skipped then.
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

	public DialogTimeout(Activity ctx, int xmlLayout) {
		context = ctx;
		layoutId = xmlLayout;
	}
}
