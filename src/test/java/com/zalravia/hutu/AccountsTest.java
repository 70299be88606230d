/*
 * Drives the account and profile screens end to end under Robolectric against the shared test
 * server. Each test opens real activities, types into their fields, clicks their buttons and waits
 * for the app's background actions before checking toasts, alerts and the saved TaurenSettings.
 * open() records each activity's controller in opened, so closed() can wait for finish() and then
 * tear the screen down the way the system would. restart() empties the TaurenSettings singleton to
 * check what survives on disk. The SSO tests name their user through a system property, which
 * forgetSsoUser clears after each test.
 */
package com.zalravia.hutu;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalravia.hutu.Action.ActionType;
import com.zalravia.hutu.Action.ActionUtils;
import com.zalravia.hutu.Activity.AboutAct;
import com.zalravia.hutu.Activity.EditAvatarAct;
import com.zalravia.hutu.Activity.EditUserInfoAct;
import com.zalravia.hutu.Activity.ForgetPwdAct;
import com.zalravia.hutu.Activity.HomeAct;
import com.zalravia.hutu.Activity.LoginAct;
import com.zalravia.hutu.Activity.LoginMobileAct;
import com.zalravia.hutu.Activity.RegisterAct;
import com.zalravia.hutu.Activity.TurfAct;
import com.zalravia.hutu.Activity.UserKnowAct;
import com.zalravia.hutu.General.TaurenSettings;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Accounts (mobile, QQ, Weibo, carrier; register, reset) and profile (nickname, password, avatar, logout). */
public class AccountsTest extends AppTestBase {
	/**
	 * Controllers of activities opened and not yet closed, keyed by activity, so a test can pause,
	 * resume or destroy the screen it holds.
	 */
	private final Map<Activity, ActivityController<?>> opened = new HashMap<>();
	/**
	 * Seeded from the clock so the SSO user suffixes start at a different value on each run; each
	 * test takes the next number.
	 */
	private static final AtomicInteger seq = new AtomicInteger((int) (System.currentTimeMillis() / 1000 % 10000000));

	@After
	public void forgetSsoUser() {
		// Keeps a later test from signing in as the SSO user this one named.
		System.clearProperty("hutu.stub.ssoUser");
	}

	@Test
	public void registerWithTheSmsCodeFromTheServer() throws Exception {
		String mobile = newMobile();
		// register() returns only after the registration screen has finished, with the new user
		// logged in.
		register(mobile, "secret1");
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		TaurenSettings settings = TaurenSettings.getInstance();
		assertTrue(settings.isLogined());
		assertEquals(mobile, settings.loginId);
		assertEquals("mobile", settings.loginType);
	}

	@Test
	public void logOutFromTheTurfSettings() throws Exception {
		register(newMobile(), "secret1");
		// The tab button starts TurfAct, and the test builds TurfAct from the intent actually
		// sent.
		open(HomeAct.class, null).findViewById(R.id.turf).performClick();
		TurfAct turf = open(TurfAct.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		turf.findViewById(R.id.tp_setting).performClick();
		// Pausing turf while AboutAct is on top makes the resume() below a real return to it, and
		// the login layout is checked after that return.
		opened.get(turf).pause();
		AboutAct about = open(AboutAct.class, shadowOf(turf).getNextStartedActivity());
		// The logout button is the second child of AboutAct's root; the last line shows only one
		// child remains when no one is logged in.
		Button logout = (Button) ((ViewGroup) content(about)).getChildAt(1);
		assertEquals("退出登录", logout.getText().toString());
		logout.performClick();
		closed("logout", about);
		opened.get(turf).resume();
		assertEquals(View.VISIBLE, turf.findViewById(R.id.turf_userinfo_login_layout).getVisibility());
		// restart() rereads the saved settings, proving the logout reached storage and not just
		// memory.
		assertFalse(restart().isLogined());
		assertEquals(1, ((ViewGroup) content(open(AboutAct.class, null))).getChildCount());
	}

	@Test
	public void logInAgainByMobileAndPasswordFromTheLoginScreen() throws Exception {
		String mobile = newMobile();
		register(mobile, "secret1");
		// Clears the access token that registration stored, so the login below starts without a
		// session.
		TaurenSettings.getInstance().accessToken = "";
		LoginAct login = open(LoginAct.class, null);
		login.findViewById(R.id.login_mobile).performClick();
		// LoginAct starts LoginMobileAct for a result; the same intent is later given back with
		// RESULT_OK to check that LoginAct then finishes.
		Intent next = shadowOf(login).getNextStartedActivityForResult().intent;
		LoginMobileAct act = open(LoginMobileAct.class, next);
		logIn(act, mobile, "secret1", false);
		closed("login", act);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertTrue(TaurenSettings.getInstance().isLogined());
		shadowOf(login).receiveResult(next, Activity.RESULT_OK, null);
		assertTrue(login.isFinishing());
	}

	@Test
	public void rememberPasswordRefillsTheForm() throws Exception {
		String mobile = newMobile();
		register(mobile, "secret1");
		LoginMobileAct first = open(LoginMobileAct.class, null);
		// A successful login with the box checked is what makes the next LoginMobileAct open with
		// both fields filled.
		logIn(first, mobile, "secret1", true);
		closed("login", first);
		LoginMobileAct again = open(LoginMobileAct.class, null);
		assertEquals(mobile, text(again, R.id.login_mobile));
		assertEquals("secret1", text(again, R.id.login_password));
		assertTrue(((CheckBox) again.findViewById(R.id.login_checkBox)).isChecked());
	}

	@Test
	public void resetAForgottenPasswordThenLogInWithTheNewOne() throws Exception {
		String mobile = newMobile();
		register(mobile, "secret1");
		LoginMobileAct login = open(LoginMobileAct.class, null);
		login.findViewById(R.id.login_forgetpwd).performClick();
		ForgetPwdAct act = open(ForgetPwdAct.class, shadowOf(login).getNextStartedActivity());
		type(act, R.id.register_mobile, mobile);
		act.findViewById(R.id.register_getcode).performClick();
		// Waits both for the code to appear in the server's record and for GetSmsCode to end, so
		// the next click isn't made while the action still runs.
		waitFor("a new SMS code", () -> server.lastSmsCode(mobile) != null && !ActionUtils.isRunning(ActionType.GetSmsCode));
		type(act, R.id.register_code, server.lastSmsCode(mobile));
		type(act, R.id.register_password, "secret2");
		act.findViewById(R.id.register_register).performClick();
		closed("the reset", act);
		assertEquals("密码重置成功", ShadowToast.getTextOfLatestToast());
		LoginMobileAct again = open(LoginMobileAct.class, null);
		// Logging in with secret2 proves the reset reached the server.
		logIn(again, mobile, "secret2", false);
		closed("login", again);
	}

	@Test
	public void qqSignInCreatesThenReusesAUserWithTheQqNickname() throws Exception {
		// A fresh suffix makes the first signIn create a user; the second, after the token is
		// cleared, must find that same user.
		System.setProperty("hutu.stub.ssoUser", "qq" + seq.incrementAndGet());
		signIn(R.id.login_qq);
		TaurenSettings settings = TaurenSettings.getInstance();
		assertTrue(settings.nickName.startsWith("QQ用户"));
		// 32 characters is the length of a hex MD5, so an avatar was fetched and recorded; compare
		// the empty value when there is no SD card.
		assertEquals(32, settings.avatarMd5.length());
		long userId = settings.userId;
		assertEquals("qq", settings.loginType);
		settings.accessToken = "";
		signIn(R.id.login_qq);
		assertEquals(userId, TaurenSettings.getInstance().userId);
	}

	@Test
	public void weiboSignInCreatesThenReusesAUserWithTheWeiboNickname() throws Exception {
		System.setProperty("hutu.stub.ssoUser", "wb" + seq.incrementAndGet());
		signIn(R.id.login_sina);
		TaurenSettings settings = TaurenSettings.getInstance();
		assertTrue(settings.nickName.startsWith("微博用户"));
		assertEquals("weibo", settings.loginType);
		long userId = settings.userId;
		settings.accessToken = "";
		signIn(R.id.login_sina);
		assertEquals(userId, TaurenSettings.getInstance().userId);
	}

	@Test
	public void carrierSignInShowsItsButtonAndLogsIn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The permission and subscriber id are set before LoginAct opens so it can read them.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// The id ends with a fresh newMobile() number, so each run's subscriber is new to the
		// server.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("46003" + newMobile());
		// on mobile data with no preferred APN to read, the SDK signs in without a proxy
		View first = open(LoginAct.class, null).findViewById(R.id.login_telecom);
		// The carrier button becomes visible only later, so the test polls rather than checking
		// once.
		waitFor("the carrier button on mobile data", () -> first.getVisibility() == View.VISIBLE);
		// on Wi-Fi, so the SDK reads no carrier proxy
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		LoginAct act = open(LoginAct.class, null);
		View button = act.findViewById(R.id.login_telecom);
		waitFor("the carrier button", () -> button.getVisibility() == View.VISIBLE);
		button.performClick();
		closed("login", act);
		TaurenSettings settings = TaurenSettings.getInstance();
		assertEquals("telecom", settings.loginType);
		assertTrue(settings.isLogined());
		// The nickname is a masked number: 189, four asterisks, then four digits; the assertion
		// message shows the actual nickname if it fails.
		assertTrue(settings.nickName, settings.nickName.matches("189\\*{4}\\d{4}"));
	}

	@Test
	public void changeNicknameThenPassword() throws Exception {
		String mobile = newMobile();
		register(mobile, "secret1");
		// The page type picks which form EditUserInfoAct shows, as the title check below confirms.
		EditUserInfoAct nick = editUserInfo("ChangeNick");
		assertEquals("修改昵称", nick.getSupportActionBar().getTitle());
		type(nick, R.id.edit_userinfo_input_1, "新昵称");
		// The save action is a menu item, so it is clicked through the activity's shadow instead
		// of findViewById.
		shadowOf(nick).clickMenuItem(R.id.menuitem_ok);
		closed("the nickname", nick);
		assertEquals("新昵称", TaurenSettings.getInstance().nickName);

		EditUserInfoAct pwd = editUserInfo("ChangePassword");
		assertEquals("修改密码", pwd.getSupportActionBar().getTitle());
		// The first input takes the current password and the second the new one.
		type(pwd, R.id.edit_userinfo_input_1, "secret1");
		type(pwd, R.id.edit_userinfo_input_2, "secret3");
		shadowOf(pwd).clickMenuItem(R.id.menuitem_ok);
		closed("the password", pwd);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		LoginMobileAct again = open(LoginMobileAct.class, null);
		// A successful login with secret3 proves the password change reached the server.
		logIn(again, mobile, "secret3", false);
		closed("login", again);
		assertEquals("新昵称", TaurenSettings.getInstance().nickName);
	}

	@Test
	public void changeTheAvatarFromAPickedAndCroppedImage() throws Exception {
		register(newMobile(), "secret1");
		String before = TaurenSettings.getInstance().avatarMd5;
		// Registers activities that answer the pick and crop intents, so the screen's
		// startActivityForResult calls resolve.
		installApp("gallery", Intent.ACTION_GET_CONTENT);
		installApp("crop", "com.android.camera.action.CROP");
		EditAvatarAct act = open(EditAvatarAct.class, null);
		act.findViewById(R.id.editavatar_photo).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
		File picked = new File(act.getCacheDir(), "picked.jpg");
		// Copies a sample image into the cache dir and returns its file Uri as the gallery's
		// result.
		Files.copy(Paths.get("stubs/server/img/pic1.jpg"), picked.toPath());
		shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		ShadowActivity.IntentForResult crop = shadowOf(act).getNextStartedActivityForResult();
		// The crop request has to act on the picked image's Uri.
		assertEquals(Uri.fromFile(picked), crop.intent.getData());
		// the crop app writes its square where it is told
		byte[] square = Files.readAllBytes(Paths.get("stubs/server/img/pic2.jpg"));
		// Writes the cropped bytes to the file named by the crop intent's output extra, then
		// reports success.
		Files.write(Paths.get(((Uri) crop.intent.getParcelableExtra("output")).getPath()), square);
		shadowOf(act).receiveResult(crop.intent, Activity.RESULT_OK, null);
		assertTrue(((ImageView) act.findViewById(R.id.editavatar_avatar)).getDrawable() != null);
		act.findViewById(R.id.tp_confirm).performClick();
		closed("the upload", act);
		String after = TaurenSettings.getInstance().avatarMd5;
		assertNotEquals(before, after);
		// The stored avatarMd5 equals the MD5 of exactly the cropped bytes, so the upload sent the
		// file unchanged.
		assertEquals(md5(square), after);
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/getAvatar?userId="
				+ TaurenSettings.getInstance().userId + "&avatarMd5=" + after + "&sizeType=96s").openConnection();
		// The server serves the new avatar under that MD5 at the 96s size.
		assertEquals(200, c.getResponseCode());
	}

	@Test
	public void termsAndAboutPagesOpen() throws Exception {
		LoginAct login = open(LoginAct.class, null);
		login.findViewById(R.id.user_know).performClick();
		Intent terms = shadowOf(login).getNextStartedActivity();
		assertEquals(UserKnowAct.class.getName(), terms.getComponent().getClassName());
		UserKnowAct know = open(UserKnowAct.class, terms);
		assertEquals("用户须知", know.getSupportActionBar().getTitle());
		// UserKnowAct's content root is a TextView with the terms text.
		assertTrue(((TextView) content(know)).getText().length() > 0);
		RegisterAct register = open(RegisterAct.class, null);
		register.findViewById(R.id.user_know).performClick();
		assertEquals(UserKnowAct.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());

		TurfAct turf = open(TurfAct.class, null);
		turf.findViewById(R.id.tp_setting).performClick();
		AboutAct about = open(AboutAct.class, shadowOf(turf).getNextStartedActivity());
		assertEquals("关于", about.getSupportActionBar().getTitle());
		// The first child of AboutAct's root carries the app name and version on two lines.
		assertEquals("胡图\n版本 1.0", ((TextView) ((ViewGroup) content(about)).getChildAt(0)).getText().toString());
	}

	// ---- the rules the screens rest on ----

	@Test
	public void loginErrorsShowTheirMessagesAndEmptyFieldsAreRefusedBeforeAnyRequest() throws Exception {
		String mobile = newMobile();
		register(mobile, "secret1");
		LoginMobileAct act = open(LoginMobileAct.class, null);
		logIn(act, mobile, "", false);
		// Login not running straight after the click shows the form was refused before any request
		// started.
		assertFalse(ActionUtils.isRunning(ActionType.Login));
		assertEquals("密码不能为空", alert());
		logIn(act, "", "secret1", false);
		assertFalse(ActionUtils.isRunning(ActionType.Login));
		assertEquals("手机号码不正确", alert());

		logIn(act, mobile, "wrong", false);
		// These two cases do reach the server, so the test waits for its answer before reading the
		// alert.
		waitFor("the answer", () -> !ActionUtils.isRunning(ActionType.Login));
		assertEquals("操作失败：密码错误", alert());
		logIn(act, newMobile(), "secret1", false);
		waitFor("the answer", () -> !ActionUtils.isRunning(ActionType.Login));
		assertEquals("操作失败：用户不存在", alert());
		// Failed logins leave the screen open for another attempt.
		assertFalse(act.isFinishing());
	}

	/** The server's 20022 is "no such user" for a login but "wrong SMS code" for a registration. */
	@Test
	public void registerWithAWrongCodeIsNotAnUnknownUser() throws Exception {
		String mobile = newMobile();
		RegisterAct act = open(RegisterAct.class, null);
		type(act, R.id.register_mobile, mobile);
		act.findViewById(R.id.register_getcode).performClick();
		waitFor("the SMS code", () -> server.lastSmsCode(mobile) != null && !ActionUtils.isRunning(ActionType.GetSmsCode));
		// A leading x makes the code wrong while keeping the real digits.
		type(act, R.id.register_code, "x" + server.lastSmsCode(mobile));
		type(act, R.id.register_password, "secret1");
		// Agreeing to the terms lets the request go out; register() shows a click without it is
		// refused.
		act.findViewById(R.id.checkbox).performClick();
		act.findViewById(R.id.register_register).performClick();
		waitFor("the answer", () -> !ActionUtils.isRunning(ActionType.Register));
		assertEquals("操作失败：验证码错误", alert());
		assertFalse(TaurenSettings.getInstance().isLogined());
	}

	/** Without an SD card the avatar can't be fetched: a new QQ user still gets the QQ nickname. */
	@Test
	public void aNewQqUserWithoutSdCardStillGetsTheNickname() throws Exception {
		System.setProperty("hutu.stub.ssoUser", "qq" + seq.incrementAndGet());
		// Overrides the mounted state set before each test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		signIn(R.id.login_qq);
		assertTrue(TaurenSettings.getInstance().nickName.startsWith("QQ用户"));
		// With no card, avatarMd5 stays empty instead of taking an MD5.
		assertEquals("", TaurenSettings.getInstance().avatarMd5);
	}

	@Test
	public void theLoginSurvivesARestart() throws Exception {
		String mobile = newMobile();
		register(mobile, "secret1");
		TaurenSettings before = TaurenSettings.getInstance();
		TaurenSettings after = restart();
		// restart() must build a new instance, not return the cached one.
		assertTrue(after != before);
		assertEquals(before.accessToken, after.accessToken);
		assertEquals(before.userId, after.userId);
		assertEquals(mobile, after.loginId);
		assertEquals("mobile", after.loginType);
		// the server still takes the stored token
		EditUserInfoAct nick = editUserInfo("ChangeNick");
		type(nick, R.id.edit_userinfo_input_1, "重启后");
		shadowOf(nick).clickMenuItem(R.id.menuitem_ok);
		closed("the nickname", nick);
		// A second restart confirms the edited nickname was saved, not just held in memory.
		assertEquals("重启后", restart().nickName);
	}

	// ---- helpers ----

	/** Builds a screen as the system starts it; closed() destroys it once it finishes, as the system does. */
	private <T extends Activity> T open(Class<T> cls, Intent intent) {
		// setup() takes the activity through create, start, postCreate, resume and visible, as
		// after a normal launch.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		opened.put(c.get(), c);
		return c.get();
	}

	private void closed(String what, Activity act) throws Exception {
		waitFor(what, act::isFinishing);
		// remove() hands back the controller and forgets it, so each activity is closed once and
		// its lifecycle ends with destroy.
		opened.remove(act).pause().stop().destroy();
	}

	private static void type(Activity act, int id, String text) {
		((EditText) act.findViewById(id)).setText(text);
	}

	private static View content(Activity act) {
		// android.R.id.content is the frame that setContentView fills; its first child is the root
		// of the screen's layout.
		return ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static String alert() {
		// String.valueOf turns a null message into the text "null" instead of throwing.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	private void register(String mobile, String password) throws Exception {
		RegisterAct act = open(RegisterAct.class, null);
		type(act, R.id.register_mobile, mobile);
		act.findViewById(R.id.register_getcode).performClick();
		waitFor("the SMS code", () -> server.lastSmsCode(mobile) != null && !ActionUtils.isRunning(ActionType.GetSmsCode));
		type(act, R.id.register_code, server.lastSmsCode(mobile));
		type(act, R.id.register_password, password);
		act.findViewById(R.id.register_register).performClick();
		assertEquals("请按正确步骤注册！", ShadowToast.getTextOfLatestToast()); // the terms are not agreed yet
		// Checking the terms box is what lets the second click submit.
		act.findViewById(R.id.checkbox).performClick();
		act.findViewById(R.id.register_register).performClick();
		closed("registration", act);
	}

	private static void logIn(LoginMobileAct act, String mobile, String password, boolean remember) {
		type(act, R.id.login_mobile, mobile);
		type(act, R.id.login_password, password);
		((CheckBox) act.findViewById(R.id.login_checkBox)).setChecked(remember);
		act.findViewById(R.id.login_login).performClick();
	}

	private LoginAct signIn(int button) throws Exception {
		LoginAct act = open(LoginAct.class, null);
		act.findViewById(button).performClick();
		closed("sign-in", act);
		return act;
	}

	private EditUserInfoAct editUserInfo(String pageType) {
		Bundle b = new Bundle();
		// PageType selects the form; nick carries the current nickname.
		b.putString("PageType", pageType);
		b.putString("nick", TaurenSettings.getInstance().nickName);
		return open(EditUserInfoAct.class, new Intent().putExtras(b));
	}

	/** A new process: a new TaurenSettings reads what the last one saved. */
	private static TaurenSettings restart() throws Exception {
		// Nulls the private static singleton by reflection, so getInstance builds a new object.
		Field singleton = TaurenSettings.class.getDeclaredField("singleton");
		singleton.setAccessible(true);
		singleton.set(null, null);
		TaurenSettings settings = TaurenSettings.getInstance(RuntimeEnvironment.getApplication());
		// readPref loads the saved values into the new instance; callers compare them with what
		// was there before.
		settings.readPref();
		return settings;
	}

	private static String md5(byte[] bytes) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : java.security.MessageDigest.getInstance("MD5").digest(bytes))
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}
}
