/*
 * Builds a dialog without a title that shows an indeterminate spinner beside one line of text;
 * createDialog assembles the views and keeps the TextView so setMessage can change it later.
 */
package com.zalravia.hutu.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 自定义等待对话框：转圈加一行文字
 */
public class CustomProgressDialog extends Dialog {
	private TextView mMessageView;

	public CustomProgressDialog(Context context) {
		super(context);
	}

	public static CustomProgressDialog createDialog(Context context) {
		CustomProgressDialog dialog = new CustomProgressDialog(context);
		// requestWindowFeature has to run before setContentView, and this order keeps that.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		// These paddings are raw pixels, not density-scaled units.
		layout.setPadding(30, 30, 30, 30);
		layout.addView(new ProgressBar(context));
		dialog.mMessageView = new TextView(context);
		dialog.mMessageView.setPadding(20, 0, 0, 0);
		layout.addView(dialog.mMessageView);
		dialog.setContentView(layout);
		return dialog;
	}

	public void setMessage(String message) {
		mMessageView.setText(message);
	}
}
