/*
 * Registration screen: the user enters a mobile number, requests an SMS code, enters the code and
 * a password, ticks the agreement box and submits. Both requests run asynchronously through
 * TNAction, and their results come back to respondGetSmsCode and respondRegister. One progress
 * dialog is shown before each request and hidden in each responder. The menu offers a jump to
 * login, and the agreement link opens UserKnowAct.
 */
package com.zalravia.hutu.Activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.baidu.mobstat.StatService;
import com.zalravia.hutu.Action.ActionType;
import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.ActivityUtils.HandleError;
import com.zalravia.hutu.ActivityUtils.UiUtils;
import com.zalravia.hutu.R;
import com.zalravia.hutu.Utils.AppUtils;

public class RegisterAct extends ActBase implements View.OnClickListener {
	/**
	 * One dialog shared by both requests; register() changes its message, and that message stays
	 * for later code requests.
	 */
	private ProgressDialog mProgress;
	private EditText mMobileInput, mPasswordInput, mCodeInput;
	/**
	 * Tracks the agreement checkbox by toggling on each click rather than reading the view; it
	 * starts false, so registration is refused until the box has been clicked an odd number of
	 * times.
	 */
	private boolean isCheck = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.register);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setTitle("注册");

		// Responders are named by string, so these must match the public method names below.
		TNAction.regResponder(ActionType.Register, this, "respondRegister");
		TNAction.regResponder(ActionType.GetSmsCode, this, "respondGetSmsCode");
		// Must follow setContentView, since init looks up views in the register layout.
		init();
	};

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

	protected void configView() {

	}

	private void init() {
		mProgress = UiUtils.progressDialog(this, R.string.progress_in);
		mMobileInput = (EditText) findViewById(R.id.register_mobile);
		mPasswordInput = (EditText) findViewById(R.id.register_password);
		mCodeInput = (EditText) findViewById(R.id.register_code);

		findViewById(R.id.register_getcode).setOnClickListener(this);
		findViewById(R.id.register_register).setOnClickListener(this);
		findViewById(R.id.user_know).setOnClickListener(this);
		findViewById(R.id.checkbox).setOnClickListener(this);
	}

	protected void onDestroy() {
		// The dialog was created against this activity, so it is dismissed before the activity
		// goes away.
		mProgress.dismiss();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.register, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menuitem_login:
			// Closing this screen after opening login means back from LoginAct does not return
			// here.
			runActivity("LoginAct", null);
			finish();
			break;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.user_know:
			runActivity("UserKnowAct", null);
			// The screen closes when the agreement is opened, so anything typed so far is lost.
			finish();

			break;
		case R.id.register_getcode:
			getSmsCode();
			break;

		case R.id.register_register:
			register();
			break;

		case R.id.checkbox:
			if (isCheck == false) {
				isCheck = true;
			} else {
				isCheck = false;

			}
			break;

		}

	}

	private void getSmsCode() {
		String mobile = mMobileInput.getText().toString().trim();
		// A blank number, after trimming, is ignored silently: no message, no request.
		if (mobile.length() != 0) {
			mProgress.show();
			TNAction.runActionAsync(ActionType.GetSmsCode, mobile);
		}
	}

	private void register() {
		String mobile = mMobileInput.getText().toString().trim();
		String code = mCodeInput.getText().toString().trim();
		String password = mPasswordInput.getText().toString().trim();

		// Any empty field or an unticked agreement gives one generic toast, not a message per
		// field.
		if (mobile.length() == 0 || password.length() == 0
				|| code.length() == 0 || !isCheck) {
			Toast.makeText(getApplicationContext(), "请按正确步骤注册！",
					Toast.LENGTH_SHORT).show();
		} else {
			mProgress.setMessage("正在注册...");
			mProgress.show();
			// The trimmed password goes out as toMd5 applied twice, followed by the literal type
			// "mobile" and the SMS code; a password with outer spaces hashes the same as one
			// without them.
			TNAction.runActionAsync(ActionType.Register, mobile,
					AppUtils.toMd5(AppUtils.toMd5(password)), "mobile", code);
		}
	}

	public void respondGetSmsCode(TNAction aAction) {
		mProgress.hide();
		// Only errors are reported here; on success the user goes on to enter the code.
		HandleError.handleError(aAction, this);
	}

	public void respondRegister(TNAction aAction) {
		mProgress.hide();
		// A true result means an error was handled, so the screen stays open for another try; only
		// success shows the toast and closes it.
		if (HandleError.handleError(aAction, this))
			return;

		UiUtils.showLongToast(this, "注册成功");
		finish();
	}
}
