/*
 * Shows the app name and version and, when logged in, a logout button. Tapping the button shows a
 * progress dialog and runs the Logout action asynchronously. respondLogout, registered as the
 * Logout responder, then hides the dialog and closes the screen on success.
 */
package com.zalravia.hutu.Activity;

import android.app.ProgressDialog;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.zalravia.hutu.Action.ActionType;
import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.ActivityUtils.HandleError;
import com.zalravia.hutu.ActivityUtils.UiUtils;
import com.zalravia.hutu.General.TaurenSettings;
import com.zalravia.hutu.R;

/**
 * 设置：应用名称和版本号，登录时可退出登录
 */
public class AboutAct extends ActBase implements View.OnClickListener {
	ProgressDialog mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setTitle("关于");
		// Registered in onCreate; ActBase.onDestroy unregisters it, so the callback never reaches
		// a destroyed instance.
		TNAction.regResponder(ActionType.Logout, this, "respondLogout");
		mProgress = UiUtils.progressDialog(this, R.string.progress_in);
		// Stays empty if the package lookup fails, which gives a bare "版本 " line.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		TextView text = new TextView(this);
		text.setGravity(Gravity.CENTER);
		text.setText(getString(R.string.app_name) + "\n版本 " + version);
		layout.addView(text);
		// Checked only once at creation, so the button does not appear or vanish later while the
		// screen is open.
		if (TaurenSettings.getInstance().isLogined()) {
			Button logout = new Button(this);
			logout.setText("退出登录");
			logout.setOnClickListener(this);
			layout.addView(logout);
		}
		setContentView(layout);
	}

	@Override
	protected void onDestroy() {
		// Dismissed here because hide in respondLogout leaves the dialog attached to this window.
		mProgress.dismiss();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		mProgress.show();
		TNAction.runActionAsync(ActionType.Logout);
	}

	public void respondLogout(TNAction aAction) {
		mProgress.hide();
		// When handleError returns true the screen stays open so the user can retry.
		if (HandleError.handleError(aAction, this))
			return;
		// 回到草地，其onResume显示未登录的头部
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			finish();
		return true;
	}
}
