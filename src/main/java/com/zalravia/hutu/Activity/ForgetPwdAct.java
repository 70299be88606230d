/*
 * Resets a forgotten password in two steps, using the registration layout relabelled for this
 * purpose. The user first requests an SMS code for the mobile number, then sends the number, code
 * and new password. Each request runs as an async TNAction whose result comes back to a responder
 * registered by method name in onCreate. A shared progress dialog is shown before each request and
 * hidden in the responder, and a successful reset closes the screen.
 */
package com.zalravia.hutu.Activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.view.MenuItem;
import com.baidu.mobstat.StatService;
import com.zalravia.hutu.Action.ActionType;
import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.ActivityUtils.HandleError;
import com.zalravia.hutu.ActivityUtils.UiUtils;
import com.zalravia.hutu.R;
import com.zalravia.hutu.Utils.AppUtils;

public class ForgetPwdAct extends ActBase implements View.OnClickListener {
	ProgressDialog mProgress;
	EditText mobileInput;
	EditText smsCodeInput;
	EditText passwordInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setTitle("重置密码");

		// Responder names are strings, so respondGetSmsCode and respondForgetPassword must stay
		// public and keep a TNAction parameter.
		TNAction.regResponder(ActionType.GetSmsCode, this, "respondGetSmsCode");
		TNAction.regResponder(ActionType.ForgetPassword, this, "respondForgetPassword");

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
		mobileInput = (EditText)findViewById(R.id.register_mobile);
		smsCodeInput = (EditText)findViewById(R.id.register_code);
		passwordInput = (EditText)findViewById(R.id.register_password);

		findViewById(R.id.register_getcode).setOnClickListener(this);
		Button changePwd = (Button)findViewById(R.id.register_register);
		changePwd.setOnClickListener(this);
		// The register layout's password field and button are reused with reset wording.
		passwordInput.setHint("请输入新密码");
		changePwd.setText("重置密码");
	}

	@Override
	protected void configView() {
		// do nothing
	}

	@Override
	protected void onDestroy() {
		// Dismissed before super.onDestroy so the dialog is not left attached to a finished
		// activity.
		mProgress.dismiss();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return true;
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_getcode:
			getSmsCode();
			break;
		case R.id.register_register:
			changePwd();
			break;
		default:
			break;
		}
	}

	private void getSmsCode() {
		String mobile = mobileInput.getText().toString().trim();
		// Only an empty number is rejected here; its format is checked only when resetting.
		if (mobile.length() == 0) {
			return;
		}
		mProgress.show();
		TNAction.runActionAsync(ActionType.GetSmsCode, mobile);
	}

	private void changePwd() {
		String mobile = mobileInput.getText().toString().trim();
		String code = smsCodeInput.getText().toString().trim();
		String newPassword = passwordInput.getText().toString().trim();
		// Checks run in the order mobile, password, code, and the first failure shows an alert and
		// sends nothing. The mobile number must be exactly 11 characters and match the pattern.
		if (mobile.length() != 11 || !AppUtils.checkRegex("^((13[0-9])|(15[^4,\\D])|(14[5,7])|(18[^4,\\D]))\\d{8}$", mobile)) {
			UiUtils.alert(this, R.string.errorMsg_InvalidMobile);
			return;
		}
		if (newPassword.length() == 0) {
			UiUtils.alert(this, R.string.errorMsg_PasswordEmpty);
			return;
		}
		if (code.length() == 0) {
			UiUtils.alert(this, "请输入短信验证码");
			return;
		}
		// This message stays on the shared dialog, so a later code request shows it too.
		mProgress.setMessage("正在重置密码...");
		mProgress.show();
		// The new password is hashed twice with AppUtils.toMd5 before sending; the mobile number
		// and code are sent trimmed, as entered.
		TNAction.runActionAsync(ActionType.ForgetPassword, mobile, code, AppUtils.toMd5(AppUtils.toMd5(newPassword)));
	}

	public void respondGetSmsCode(TNAction aAction) {
		mProgress.hide();
		// The toast appears only when HandleError reports no error; the dialog is hidden either
		// way.
		if(!HandleError.handleError(aAction, this)) {
			UiUtils.showToast(this, "验证码已发出，注意查收");
		}
	}

	public void respondForgetPassword(TNAction aAction) {
		mProgress.hide();
		if(!HandleError.handleError(aAction, this)) {
			UiUtils.showToast(this, "密码重置成功");
			finish();
		}
	}
}
