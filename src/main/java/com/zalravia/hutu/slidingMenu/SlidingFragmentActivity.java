/*
 * Hosts an activity's screen inside a SlidingMenu. onCreate makes the menu the activity's only
 * real content view, and every later setContentView or setBehindContentView call is sent into the
 * menu's front or back slot. The menu must therefore exist before either call, so subclasses call
 * super.onCreate first. The remaining methods pass open, close and toggle requests on to the same
 * SlidingMenu.
 */
package com.zalravia.hutu.slidingMenu;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

/***
 * 带SlidingMenu的FragmentActivity：setContentView放在前面，setBehindContentView放在后面
 */
public class SlidingFragmentActivity extends FragmentActivity implements SlidingActivityBase {
	private SlidingMenu mSlidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
		// super is called directly, because this class's own setContentView would try to put the
		// menu inside itself.
		super.setContentView(mSlidingMenu);
	}

	@Override
	public void setContentView(int id) {
		// Inflating against mSlidingMenu with attachToRoot false gives the root FrameLayout params
		// without adding it; setContent adds it.
		setContentView(getLayoutInflater().inflate(id, mSlidingMenu, false));
	}

	@Override
	public void setContentView(View v) {
		mSlidingMenu.setContent(v);
	}

	@Override
	public void setContentView(View v, ViewGroup.LayoutParams params) {
		mSlidingMenu.setContent(v);
	}

	@Override
	public void setBehindContentView(int id) {
		setBehindContentView(getLayoutInflater().inflate(id, mSlidingMenu, false));
	}

	@Override
	public void setBehindContentView(View v) {
		mSlidingMenu.setMenu(v);
	}

	@Override
	public void setBehindContentView(View v, ViewGroup.LayoutParams layoutParams) {
		mSlidingMenu.setMenu(v);
	}

	@Override
	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	@Override
	public void toggle() {
		mSlidingMenu.toggle();
	}

	@Override
	public void showContent() {
		mSlidingMenu.showContent();
	}

	@Override
	public void showMenu() {
		mSlidingMenu.showMenu();
	}

	// 只有一个菜单，2级菜单即是它
	@Override
	public void showSecondaryMenu() {
		mSlidingMenu.showMenu();
	}

	// 没有动作栏，无需随内容滑动
	@Override
	public void setSlidingActionBarEnabled(boolean b) {
	}
}
