/*
 * Serves as either a nickname editor or a password editor, chosen by the PageType extra. init
 * adapts the fields to that mode, and the menu's OK item calls changeNick or changePassword. Each
 * of these validates the input, shows progress and starts an asynchronous action. Its responder,
 * registered in onCreate, hides the progress dialog and closes the screen on success.
 */
package com.zalravia.hutu.Activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.baidu.mobstat.StatService;
import com.zalravia.hutu.Action.ActionType;
import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.ActivityUtils.HandleError;
import com.zalravia.hutu.ActivityUtils.UiUtils;
import com.zalravia.hutu.R;
import com.zalravia.hutu.Utils.AppUtils;

public class EditUserInfoAct extends ActBase {
	/**
	 * Either "ChangeNick" or "ChangePassword"; it must be present, because it is compared with
	 * equals without a null check.
	 */
	String mPageType;
	String mNickName;
	EditText mEditText1, mEditText2;
	ProgressDialog mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_userinfo);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setTitle("修改昵称");

		TNAction.regResponder(ActionType.ChangePassword, this,
				"respondChangePassword");
		TNAction.regResponder(ActionType.SetUserNick, this,
				"respondSetUserNick");

		mPageType = getIntent().getStringExtra("PageType");
		mNickName = getIntent().getStringExtra("nick");
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	private void init() {
		mProgress = UiUtils.progressDialog(this, R.string.progress_in);
		mEditText1 = (EditText) findViewById(R.id.edit_userinfo_input_1);
		mEditText2 = (EditText) findViewById(R.id.edit_userinfo_input_2);
		// Password mode reveals the second field for the new password; any PageType other than the
		// two known ones keeps the nickname layout empty, and OK then does nothing.
		if (mPageType.equals("ChangePassword")) {
			getSupportActionBar().setTitle("修改密码");
			mEditText2.setVisibility(View.VISIBLE);
			mEditText1.setHint("请输入旧密码");
		} else if (mPageType.equals("ChangeNick")) {
			mEditText1.setText(mNickName);
		}

	}

	@Override
	protected void onDestroy() {
		mProgress.dismiss();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.edit_userinfo, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menuitem_ok:
			if (mPageType.equals("ChangeNick")) {
				changeNick();
			} else if (mPageType.equals("ChangePassword")) {
				changePassword();
			}
			break;
		}
		return true;
	}

	private void changePassword() {
		// Surrounding whitespace is trimmed, so it never becomes part of either password.
		String oldPwd = mEditText1.getText().toString().trim();
		String newPwd = mEditText2.getText().toString().trim();

		if (oldPwd.length() == 0) {
			UiUtils.showToast(this, "请输入旧密码");
		} else if (newPwd.length() == 0) {
			UiUtils.showToast(this, "请输入新密码");
		} else {
			mProgress.show();
			// Each password passes through toMd5 twice before being sent, so the action receives
			// only the double-hashed values.
			TNAction.runActionAsync(ActionType.ChangePassword,
					AppUtils.toMd5(AppUtils.toMd5(oldPwd)),
					AppUtils.toMd5(AppUtils.toMd5(newPwd)));
		}
	}

	private void changeNick() {
		String nick = mEditText1.getText().toString().trim();

		if (nick.length() == 0) {
			UiUtils.showToast(this, "请输入昵称");
		} else {
			mProgress.show();
			TNAction.runActionAsync(ActionType.SetUserNick, nick);
		}

	}

	/**
	 * On success the screen closes with a toast; on error HandleError deals with it and the screen
	 * stays open for another try.
	 */
	public void respondChangePassword(TNAction aAction) {
		mProgress.hide();
		if (!HandleError.handleError(aAction, this)) {
			UiUtils.showToast(this, "密码修改成功");
			finish();
		}
	}

	public void respondSetUserNick(TNAction aAction) {
		mProgress.hide();
		if (!HandleError.handleError(aAction, this)) {
			UiUtils.showToast(this, "昵称修改成功");
			finish();
		}
	}
}
