/*
 * Signs in with a mobile number and password. Input is checked first, then a Login action runs
 * with type "mobile". On success the number, plus the password if the box is ticked, is stored in
 * the MyUserInfo preferences before the page returns RESULT_OK. The same preferences prefill the
 * form when the page opens.
 */
package com.zalravia.hutu.Activity;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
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

public class LoginMobileAct extends ActBase implements View.OnClickListener {
	private EditText mMobileInput;
	private EditText mPasswordInput;
	private ProgressDialog mProgress;
	/**
	 * Remember-password box; loadUserData restores it from isSave, and saveUserData reads it.
	 */
	private CheckBox rem_psw;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_mobile);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setTitle("手机号登录");
		TNAction.regResponder(ActionType.Login, this, "respondLogin");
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
		mMobileInput = (EditText) findViewById(R.id.login_mobile);
		mPasswordInput = (EditText) findViewById(R.id.login_password);
		rem_psw = (CheckBox) findViewById(R.id.login_checkBox);
		findViewById(R.id.login_forgetpwd).setOnClickListener(this);
		findViewById(R.id.login_login).setOnClickListener(this);
		loadUserData();
	}
	
	@Override
	protected void configView() {
	}

	@Override
	protected void onDestroy() {
		mProgress.dismiss();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.login, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		// Opening RegisterAct also closes this page.
		case R.id.menuitem_register:
			runActivity("RegisterAct", null);
			finish();
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_forgetpwd:
			runActivity("ForgetPwdAct", null);
			break;
		case R.id.login_login:
			login();
			break;
		}
	}

	private void login() {
		String mobile = mMobileInput.getText().toString().trim();
		String password = mPasswordInput.getText().toString().trim();
		// Needs exactly 11 characters that match a 13, 14, 15 or 18 prefix followed by eight
		// digits; a failure shows an alert and sends nothing.
		if (mobile.length() != 11 || !AppUtils.checkRegex("^((13[0-9])|(15[^4,\\D])|(14[5,7])|(18[^4,\\D]))\\d{8}$", mobile)) {
			UiUtils.alert(this, R.string.errorMsg_InvalidMobile);
		} else if (password.length() == 0) {
			UiUtils.alert(this, R.string.errorMsg_PasswordEmpty);
		} else {
			mProgress.show();
			// Sends the double MD5 of the trimmed password with no type prefix, unlike the
			// third-party routes in LoginAct, and tags the request "mobile".
			TNAction.runActionAsync(ActionType.Login, mobile, AppUtils
					.toMd5(AppUtils.toMd5(password)), "mobile");
		}
	}

	 //保存用户名与密码
    private void saveUserData() {
		
		SharedPreferences sp;
		sp = getSharedPreferences("MyUserInfo", MODE_PRIVATE);
		SharedPreferences.Editor spEd = sp.edit();
		// Stores the raw field text, not the trimmed text used for login; when unticked, the
		// number is kept and the password is blanked.
		if (rem_psw.isChecked()) 
		{
			spEd.putBoolean("isSave", true);
			spEd.putString("name", mMobileInput.getText().toString());
			spEd.putString("password", mPasswordInput.getText().toString());
		} 
		else 
		{
			spEd.putBoolean("isSave", false);
			spEd.putString("name", mMobileInput.getText().toString());
			spEd.putString("password", "");
		}
		spEd.commit();
	}
	
	 //调用保存的用户名与密码
	private void loadUserData() {
		SharedPreferences sp;
		sp = getSharedPreferences("MyUserInfo", MODE_PRIVATE);
		String username = sp.getString("name", "");
		String userpassword = sp.getString("password", "");
		Boolean isCheck  = sp.getBoolean("isSave",false);

		
		// Fields are filled when either stored value is non-empty, so a saved number alone still
		// prefills the form, with an empty password.
		if (!"".equals(username) || !"".equals(userpassword)) 
		{
			mMobileInput.setText(username);
			mPasswordInput.setText(userpassword);
			if (isCheck)
			{
				rem_psw.setChecked(true);
			}
			else
			{
				rem_psw.setChecked(false);
			}
		}
	
	}

	/**
	 * Hides the dialog on every result; errors go to HandleError and leave the page open.
	 */
	public void respondLogin(TNAction aAction) {
		mProgress.hide();
		if (!HandleError.handleError(aAction, this)) {	
			Toast.makeText(LoginMobileAct.this, "登录成功", Toast.LENGTH_SHORT).show();
		    setResult(RESULT_OK);
		   // Runs only after a successful login, so a failed attempt leaves the previously stored
		   // values unchanged.
		   saveUserData();    //保存用户名密码

			finish();
		}
	}

}
