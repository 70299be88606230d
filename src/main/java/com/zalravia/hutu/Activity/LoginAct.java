/*
 * Offers four sign-in routes and finishes with RESULT_OK once one succeeds. Telecom, QQ and Weibo
 * each end in an asynchronous Login action whose inputs are an id, a double MD5 of a type prefix
 * plus that id, and the type name. respondLogin reads that type back to pick the follow-up action
 * that sets the nickname or profile, and respondSetUserInfo then closes the page. Mobile login
 * runs in LoginMobileAct, and its success is passed on through onActivityResult. Ids and tokens
 * are held in fields between the SDK callbacks and the action responders.
 */
package com.zalravia.hutu.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.baidu.mobstat.StatService;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.zalravia.hutu.Action.ActionType;
import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.ActivityUtils.HandleError;
import com.zalravia.hutu.ActivityUtils.UiUtils;
import com.zalravia.hutu.R;
import com.zalravia.hutu.Utils.AppUtils;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.sso.SsoHandler;

import org.json.JSONObject;

public class LoginAct extends ActBase implements View.OnClickListener {
	/**
	 * Request code for LoginMobileAct; any other request code is treated as a third-party SDK
	 * result.
	 */
	private static final int REQUEST_CODE_LOGIN = 1;
	private String accessToken;
	private String loginId;
	/**
	 * Filled by respondTelecomLogin and read by loginTelecom and the SetUserNick step, so both
	 * stay null until the telecom lookup finishes.
	 */
	private String telecomUserId;
	private String telecomUserName;
	private ProgressDialog mProgress;
	/**
	 * Each login route clears the other SDK field, so at most one of mTencent and mSsoHandler
	 * receives onActivityResult: the one used last.
	 */
	private Tencent mTencent; 
	private Weibo mWeibo;
	private SsoHandler mSsoHandler;
	private Oauth2AccessToken mAccessToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setTitle("登录");
		// The strings name the public respond* methods below; the three user-info actions share
		// respondSetUserInfo because all of them end the same way.
		TNAction.regResponder(ActionType.TelecomLogin, this, "respondTelecomLogin");
		TNAction.regResponder(ActionType.Login, this, "respondLogin");
		TNAction.regResponder(ActionType.GetSinaUid, this, "respondGetSinaUid");
		TNAction.regResponder(ActionType.SetQQUserInfo, this, "respondSetUserInfo");
		TNAction.regResponder(ActionType.SetSinaUserInfo, this, "respondSetUserInfo");
		TNAction.regResponder(ActionType.SetUserNick, this, "respondSetUserInfo");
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
		findViewById(R.id.login_telecom).setOnClickListener(this);
		findViewById(R.id.login_qq).setOnClickListener(this);
		findViewById(R.id.login_sina).setOnClickListener(this);
		findViewById(R.id.login_mobile).setOnClickListener(this);
		findViewById(R.id.user_know).setOnClickListener(this);
	}
	
	@Override
	protected void configView() {
		// createStatus is inherited; when it is 0 the telecom lookup starts, and its responder
		// shows the telecom button only if the lookup finishes.
		if(createStatus == 0)
			TNAction.runActionAsync(ActionType.TelecomLogin);
	}

	@Override
	protected void onDestroy() {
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
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_telecom:
			loginTelecom();
			break;
		case R.id.login_qq:
			loginQQ();
			break;
		case R.id.login_sina:
			loginSina();
			break;
		case R.id.login_mobile:
			Intent intent = new Intent(this, LoginMobileAct.class);
			startActivityForResult(intent, REQUEST_CODE_LOGIN);
			break;
		case R.id.user_know:
			// The page closes right after opening UserKnowAct.
			runActivity("UserKnowAct", null);
			finish();
			break;
		}
	}

	/**
	 * Uses the id from respondTelecomLogin; the password sent is MD5(MD5("telecom_" + id)) and the
	 * type input is "telecom".
	 */
	private void loginTelecom() {
		mProgress.setMessage("正在登录...");
		mProgress.show();
		TNAction.runActionAsync(ActionType.Login, telecomUserId, AppUtils
				.toMd5(AppUtils.toMd5("telecom_" + telecomUserId)), "telecom");
	}
	
	private void loginQQ() {
		// QQ登录授权
		mTencent = Tencent.createInstance("QQ_APP_ID", getApplicationContext());
		// A valid session skips the dialog and logs in with the stored openid and token; otherwise
		// login asks for scope "all", and the listener continues the same way.
		if (!mTencent.isSessionValid()) {
			IUiListener listener = new IUiListener() {
			    @Override
			    public void onError(UiError error) {
			            Toast.makeText(getApplicationContext(), "Auth error : " + error.errorDetail, Toast.LENGTH_LONG).show();
			    }
			    @Override
			    public void onComplete(JSONObject jobj) {
				    // The openid becomes loginId, and the token is kept for SetQQUserInfo once
				    // login succeeds.
				    loginId = jobj.optString("openid");
				    accessToken = jobj.optString("access_token");
				    mProgress.setMessage("正在登录...");
				    mProgress.show();
				    TNAction.runActionAsync(ActionType.Login, loginId, AppUtils.toMd5(AppUtils.toMd5("qq_" + loginId)), "qq"); 
				    
			    }
			    @Override
			    public void onCancel() {
			        	Toast.makeText(getApplicationContext(), "Auth cancel", Toast.LENGTH_LONG).show();
			    }
			};
			// Cleared so onActivityResult forwards results only to mTencent.
			mSsoHandler = null;
			mTencent.login(this, "all", listener);
		} else {
		    loginId = mTencent.getOpenId();
		    accessToken = mTencent.getAccessToken();
		    mProgress.setMessage("正在登录...");
		    mProgress.show();
		    TNAction.runActionAsync(ActionType.Login, loginId, AppUtils.toMd5(AppUtils.toMd5("qq_" + loginId)), "qq"); 
		}
	}
	
	private void loginSina() {
		// 新浪微博登录
		 mTencent = null;
		 mWeibo = Weibo.getInstance("WEIBO_APP_KEY", "http://app.example/binding/weibo_token", "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");		
		 mSsoHandler = new SsoHandler(this, mWeibo);
		 mSsoHandler.authorize(new AuthDialogListener(), null);
	}
	
	 /**
	  * 手机号登录成功后结束本页，其他请求交给第三方授权回调
	  */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_LOGIN) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
		} else {
			if (mTencent != null)
				mTencent.onActivityResult(requestCode, resultCode, data);
			if (mSsoHandler != null)
				mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * On Finished, output 0 is the telecom user id and output 1 the name; on any other result the
	 * telecom views keep their layout visibility.
	 */
	public void respondTelecomLogin(TNAction aAction) {
		if (aAction.result == TNAction.TNActionResult.Finished) {
			findViewById(R.id.login_telecom).setVisibility(View.VISIBLE);
			findViewById(R.id.login_telecom_hint).setVisibility(View.VISIBLE);
			telecomUserId = (String) aAction.outputs.get(0);
			telecomUserName = (String) aAction.outputs.get(1);
		}
	}

	public void respondLogin(TNAction aAction) {
		// Index 2 is the type string passed by whichever route called Login. LoginAct and
		// LoginMobileAct both register for Login, so mobile results reach this method too and are
		// skipped.
		String type = (String) aAction.inputs.get(2);
		if (type.equals("mobile")) {
			// 手机号登录由 LoginMobileAct 处理
			return;
		} else {
			if (HandleError.handleError(aAction, this))
				return;
		}
		// When output 0 is the string "false", the page finishes at once with RESULT_OK and no
		// user-info step. Otherwise the step for the type runs and its responder finishes the
		// page; an unknown type finishes without setting a result.
		if (aAction.outputs.get(0).equals("false")) {
			mProgress.hide();
			setResult(RESULT_OK);
			finish();
		} else {
			UiUtils.showToast(this, "登录成功");
			mProgress.setMessage("正在设置用户信息...");
			if (type.equals("qq")) {
				TNAction.runActionAsync(ActionType.SetQQUserInfo, loginId, accessToken);
			} else if (type.equals("telecom")) {
				TNAction.runActionAsync(ActionType.SetUserNick, telecomUserName);
			} else if (type.equals("weibo")) {
				TNAction.runActionAsync(ActionType.SetSinaUserInfo, loginId, accessToken);
			} else 
				finish();
		}
	}
	
	/**
	 * Weibo step two: output 0 is the uid and output 1 the token, then Login runs with type
	 * "weibo" and the password MD5(MD5("weibo_" + uid)).
	 */
	public void respondGetSinaUid(TNAction aAction) {
		if (!HandleError.handleError(aAction, this)) {
			loginId = aAction.outputs.get(0).toString();
			accessToken = aAction.outputs.get(1).toString();
			TNAction.runActionAsync(ActionType.Login, loginId, AppUtils.toMd5(AppUtils.toMd5("weibo_" + loginId)), "weibo");
		}
	}

	public void respondSetUserInfo(TNAction aAction) {
		// The dialog is hidden before the error check, so it also closes on failure, and the page
		// then stays open.
		mProgress.hide();
		if (!HandleError.handleError(aAction, this)) {
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Weibo step one: it receives the SSO result; a token that Oauth2AccessToken reports as valid
	 * goes to GetSinaUid, and any other outcome is shown as a toast.
	 */
	class AuthDialogListener implements WeiboAuthListener {

		@Override
		 public void onComplete(Bundle values) {
		  String token = values.getString("access_token");
		  String expires_in = values.getString("expires_in");
		  mAccessToken = new Oauth2AccessToken(token, expires_in);
		  if (mAccessToken.isSessionValid()) {
			  mProgress.setMessage("正在登录...");
			  mProgress.show();
			  TNAction.runActionAsync(ActionType.GetSinaUid, token);
		  } else {
				Toast.makeText(getApplicationContext(), "Auth Fail",Toast.LENGTH_LONG).show();
		  }
		 }

		 @Override
		 public void onError(WeiboDialogError e) {
				Toast.makeText(getApplicationContext(), "Auth error : " + e.getMessage(), Toast.LENGTH_LONG).show();
		 }

		 @Override
		 public void onCancel() {
				Toast.makeText(getApplicationContext(), "Auth cancel", Toast.LENGTH_LONG).show();
		 }

		 @Override
		 public void onWeiboException(WeiboException e) {
				Toast.makeText(getApplicationContext(), "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
		 }

		}
}
