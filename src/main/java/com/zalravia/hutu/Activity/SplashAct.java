/*
 * Splash screen that shows a randomly chosen splash image, either cached, freshly downloaded or
 * built in, and moves to HomeAct two seconds after an image is in place. onCreate starts
 * GetSplashes, and its responder picks one MD5 from the list stored in TaurenSettings. It uses the
 * temp file named after that MD5 if it exists and is non-empty; otherwise it requests the image
 * with GetSplash, whose responder decodes the downloaded file. Every path ends in refreshView,
 * which arms a Timer that posts to mHandler so the switch happens on the main thread. On first
 * creation it also registers the client when needed and starts push work for a logged-in user.
 */
package com.zalravia.hutu.Activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushSettings;
import com.baidu.mobstat.StatService;
import com.zalravia.hutu.Action.ActionType;
import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.ActivityUtils.HandleError;
import com.zalravia.hutu.General.Log;
import com.zalravia.hutu.General.TaurenSettings;
import com.zalravia.hutu.R;
import com.zalravia.hutu.Utils.AppUtils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressLint("HandlerLeak") public class SplashAct extends ActBase {
	/**
	 * Any message opens HomeAct and closes the splash; the timer sends what 1, but the value is
	 * never checked.
	 */
	@SuppressLint("HandlerLeak") private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			runActivity("HomeAct", null);
			finish();
			super.handleMessage(msg);
		}
	};

	private Timer mTimer;
	private TimerTask mTimerTask;
	/**
	 * Delay in milliseconds between an image being shown and the switch to HomeAct.
	 */
	private static final int DURATION = 2000;

	private ImageView splash;
	/**
	 * Chosen in respondGetSplashes and read again in respondGetSplash to find the downloaded file,
	 * so the two must run in that order.
	 */
	private String md5;
	private ProgressBar progressBar;
	private TaurenSettings settings;

	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_NoActionBar);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		splash = (ImageView) findViewById(R.id.splash);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.VISIBLE);
		
		TNAction.regResponder(ActionType.GetSplashes, this, "respondGetSplashes");
		TNAction.regResponder(ActionType.GetSplash, this, "respondGetSplash");
		TNAction.runActionAsync(ActionType.GetSplashes);
		settings = TaurenSettings.getInstance();
		// Only on a fresh start, not on recreation, so client registration and push start happen
		// once per launch.
		if (savedInstanceState == null) {
			if(AppUtils.isNetWork(this)){
				// A new client token is requested only when online and the stored one is not
				// valid.
				if(!settings.isClientTokenValid()){
					TNAction.runActionAsync(ActionType.RegisterClient);
				}
			}
			
			PushSettings.enableDebugMode(settings.appContext, Log.DEBUG);
			if(settings.isLogined()) {
				// login type 1: bind with the stored push access token
				PushManager.startWork(settings.appContext, 1, settings.pushAccessToken);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, and every other key also returns true, so no key gets default handling
		// on the splash.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 按返回键 屏蔽
			return false;
		}
		return true;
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
	
	@Override
	protected void onDestroy() {
		// Cancelling stops a pending switch to HomeAct if the splash is destroyed first.
		if (mTimer != null)
			mTimer.cancel();
		super.onDestroy();
	}

	private void refreshView() {
		startTimer();
	}

	private void startTimer() {
		// A repeated call replaces the pending timer, so the two seconds restart from the latest
		// call.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
			mTimerTask = null;
		}

		mTimer = new Timer();
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				// The task runs on the timer's own thread, so it only posts to mHandler; the
				// activity change happens on the main thread.
				mHandler.sendEmptyMessage(1);
			}
		};

		mTimer.schedule(mTimerTask, DURATION);
	}

	public void respondGetSplashes(TNAction aAction) {
		if (!HandleError.handleError(aAction, this)) {
			String md5s = settings.md5sJson;
			try {
				JSONArray mJsonArray = new JSONArray(md5s);
				// The index is uniform over the list: length times random() lies in [0, length),
				// so for 3 entries the cast gives 0, 1 or 2.
				md5 = mJsonArray.getString((int) (mJsonArray.length() * Math
						.random()));
				String out = AppUtils.getTmpPath(md5 + ".jpg");
				// Without a temp path nothing can be cached, so the built-in image is used.
				if (out != null) {
					File file = new File(out);
					// A missing or zero-length file counts as not cached and is downloaded; the
					// progress bar stays visible until respondGetSplash.
					if (!file.exists() || file.length() == 0) {
						TNAction.runActionAsync(ActionType.GetSplash, md5,
								TaurenSettings.getInstance().clientToken);
					} else {
						progressBar.setVisibility(View.INVISIBLE);

						Bitmap bm = BitmapFactory.decodeFile(out);
						splash.setImageBitmap(bm);
						refreshView();
					}
				} else {
					splash.setImageResource(R.drawable.splash);
					refreshView();
				}
			} catch (JSONException e) {
				// an empty or unreadable list: the built-in splash, and the timer still runs
				e.printStackTrace();
				splash.setImageResource(R.drawable.splash);
				refreshView();
			}
			
		} else {
			splash.setImageResource(R.drawable.splash);
			refreshView();
		}
	}

	public void respondGetSplash(TNAction aAction) {
		// The progress bar is hidden whether or not the download succeeded.
		progressBar.setVisibility(View.INVISIBLE);
		if (!HandleError.handleError(aAction, this)) {
			String out = AppUtils.getTmpPath(md5 + ".jpg");
			Bitmap bm = BitmapFactory.decodeFile(out);
			splash.setImageBitmap(bm);
		} else {
			splash.setImageResource(R.drawable.splash);
		}
		// Runs on both branches, so the splash always moves on after a download attempt.
		refreshView();
	}
}
