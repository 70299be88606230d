/*
 * Shows the user terms as a single scrollable TextView, with an up button that closes the screen.
 */
package com.zalravia.hutu.Activity;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

/**
 * 用户须知，从登录和注册界面进入
 */
public class UserKnowAct extends ActBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setTitle("用户须知");
		TextView text = new TextView(this);
		text.setPadding(24, 24, 24, 24);
		// The movement method lets a bare TextView scroll its own text, so no ScrollView wraps it.
		text.setMovementMethod(ScrollingMovementMethod.getInstance());
		text.setText("1. 请使用本人的手机号、QQ、微博或手机云账号登录，并妥善保管密码。\n\n"
				+ "2. 请勿发布违反法律法规、侵犯他人权益或含有色情、暴力等不良内容的图片和评论，违者将被封号。\n\n"
				+ "3. 您发布的图片将公开展示，其他用户可以浏览、评论、赞和收藏。\n\n"
				+ "4. 上报位置后，附近的用户可以在同城中看到您。\n\n"
				+ "5. 我们不会向第三方提供您的个人信息，法律法规另有规定的除外。");
		setContentView(text);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			finish();
		// Returns true for every item, marking all menu selections as handled.
		return true;
	}
}
