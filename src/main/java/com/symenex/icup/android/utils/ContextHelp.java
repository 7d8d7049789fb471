/*
 * Shows a full-screen, title-less dialog with a transparent background, built from a
 * caller-supplied layout. It applies a font from assets to two text views, and a tap on cm_main
 * dismisses the dialog and then notifies an optional delegate. The delegate must be set before the
 * tap to receive onCloseDialog.
 */
package com.symenex.icup.android.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.TextView;

import com.symenex.icup.android.multi.R;

public class ContextHelp {

	private Activity context;
	private ContextHelpCloseDelegate mDelegate;
	int layoutId;

	public void setDelegate(ContextHelpCloseDelegate delegate) {
		this.mDelegate = delegate;
	}

	public interface ContextHelpCloseDelegate {
		public void onCloseDialog();
	}

	/**
	 * Each call loads the font and builds and shows a new Dialog. The layout must contain
	 * txtDesc1, txtDesc2 and cm_main, since findViewById returns null for a missing id and the
	 * next call on that view throws.
	 */
	@SuppressLint("NewApi")
	public void onCoachMark() {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(layoutId);
		// A touch outside closes the dialog without reaching the click listener, so onCloseDialog
		// is not called in that case.
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		Typeface tf = Typeface.createFromAsset(context.getAssets(),
				"fonts/test.ttf");
		TextView desc1 = (TextView) dialog.findViewById(R.id.txtDesc1);
		desc1.setTypeface(tf);
		TextView desc2 = (TextView) dialog.findViewById(R.id.txtDesc2);
		desc2.setTypeface(tf);

		View masterView = dialog.findViewById(R.id.cm_main);
		masterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (mDelegate != null) {
					mDelegate.onCloseDialog();
				}
			}
		});
		dialog.show();
	}

	public ContextHelp(Activity ctx, int xmlLayout) {
		context = ctx;
		layoutId = xmlLayout;
	}
}
