/*
 * Stacks a menu view under a content view in one FrameLayout and opens the menu by shifting the
 * content right with translationX. That translation is the single piece of state saying how far
 * open the menu is. Calls from code animate it through smoothTo, drags set it directly through
 * setOffset, and both clamp it to 0..menuWidth and show the menu only while it is above zero.
 * Touch handling decides on ACTION_DOWN whether a drag may start, and claims the gesture on a
 * mostly horizontal move past the touch slop. drawChild darkens the uncovered menu and draws a
 * shadow along the content's left edge.
 */
package com.zalravia.hutu.slidingMenu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/***
 * 侧滑菜单：菜单视图在后，内容视图在前，内容右移露出菜单
 */
public class SlidingMenu extends FrameLayout {
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private View mBehind;
	private View mAbove;
	private int mBehindOffset;
	private int mShadowWidth;
	private Drawable mShadow;
	private float mFadeDegree;
	private int mTouchMode;
	private final List<View> mIgnoredViews = new ArrayList<View>();
	/**
	 * Distance in pixels a finger must travel before a gesture counts as a drag.
	 */
	private final int mTouchSlop;
	/**
	 * Finger position and content translation at ACTION_DOWN; during a drag the translation
	 * becomes mStartOffset plus the finger's horizontal travel.
	 */
	private float mDownX, mDownY, mStartOffset;
	private boolean mDragging, mCanDrag;

	public SlidingMenu(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setContent(View v) {
		if (mAbove != null)
			removeView(mAbove);
		mAbove = v;
		addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View v) {
		if (mBehind != null)
			removeView(mBehind);
		mBehind = v;
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The right margin makes the menu as wide as the strip the content uncovers when fully
		// open: width 1080 and offset 200 give an 880-pixel menu.
		lp.rightMargin = mBehindOffset;
		// Index 0 puts the menu below the content in drawing order and touch dispatch.
		addView(v, 0, lp);
		mBehind.setVisibility(isMenuShowing() ? VISIBLE : GONE);
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadow = getResources().getDrawable(resId);
		invalidate();
	}

	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		if (mBehind != null)
			((LayoutParams) mBehind.getLayoutParams()).rightMargin = mBehindOffset;
		requestLayout();
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	public void setTouchModeAbove(int mode) {
		mTouchMode = mode;
	}

	public void addIgnoredView(View v) {
		mIgnoredViews.add(v);
	}

	public void removeIgnoredView(View v) {
		mIgnoredViews.remove(v);
	}

	public boolean isMenuShowing() {
		// Any positive shift counts as showing, so a menu dragged partway open reports true.
		return mAbove != null && mAbove.getTranslationX() > 0;
	}

	public void toggle() {
		if (isMenuShowing())
			showContent();
		else
			showMenu();
	}

	public void showMenu() {
		smoothTo(getWidth() - mBehindOffset);
	}

	public void showContent() {
		smoothTo(0);
	}

	private int menuWidth() {
		return Math.max(0, getWidth() - mBehindOffset);
	}

	private void setOffset(float x) {
		if (mAbove == null)
			return;
		// Clamped to 0..menuWidth: with width 1080 and offset 200, a drag to 950 stops at 880 and
		// a drag to -30 stops at 0.
		mAbove.setTranslationX(Math.max(0, Math.min(menuWidth(), x)));
		if (mBehind != null)
			mBehind.setVisibility(isMenuShowing() ? VISIBLE : GONE);
		invalidate();
	}

	private void smoothTo(float x) {
		if (mAbove == null)
			return;
		// Starts from the current translation, so an animation begun mid-drag continues from where
		// the content is.
		ValueAnimator anim = ValueAnimator.ofFloat(mAbove.getTranslationX(), x);
		anim.setDuration(250);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOffset((Float) animation.getAnimatedValue());
			}
		});
		anim.start();
	}

	private boolean inIgnoredView(MotionEvent ev) {
		Rect rect = new Rect();
		for (View v : mIgnoredViews) {
			// Raw screen coordinates are compared with global visible rectangles, so ignored views
			// at any depth of the hierarchy match.
			if (v.getGlobalVisibleRect(rect) && rect.contains((int) ev.getRawX(), (int) ev.getRawY()))
				return true;
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mAbove == null)
			return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mStartOffset = mAbove.getTranslationX();
			mDragging = false;
			// The content's left edge sits at its translation, so a touch at or right of it lands
			// on the content, not on the uncovered menu.
			boolean onContent = mDownX >= mStartOffset;
			// 菜单打开时内容区只响应拖动和点击关闭；关闭时全屏触摸模式下可从内容区拖出菜单
			mCanDrag = isMenuShowing() ? onContent : mTouchMode == TOUCHMODE_FULLSCREEN && !inIgnoredView(ev);
			// With the menu open, touches on the content are taken at once, so onTouchEvent can
			// either drag the menu or close it on a tap.
			return isMenuShowing() && onContent;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			// A drag starts only when horizontal travel passes the slop and exceeds vertical
			// travel, which leaves vertical scrolls to the children.
			if (mCanDrag && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY))
				mDragging = true;
			return mDragging;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// When no child took the down event, returning mCanDrag decides whether this view
			// receives the rest of the gesture.
			return mCanDrag;
		case MotionEvent.ACTION_MOVE:
			// This repeats the slop check for gestures that reach here without going through
			// intercept; only horizontal travel is compared.
			if (!mDragging && mCanDrag && Math.abs(ev.getX() - mDownX) > mTouchSlop)
				mDragging = true;
			if (mDragging)
				setOffset(mStartOffset + ev.getX() - mDownX);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging)
				smoothTo(mAbove.getTranslationX() > menuWidth() / 2 ? menuWidth() : 0);
			else if (isMenuShowing())
				showContent();
			mDragging = false;
			return true;
		}
		return true;
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean result = super.drawChild(canvas, child, drawingTime);
		if (child == mBehind && mFadeDegree > 0 && menuWidth() > 0) {
			// 菜单越隐藏越暗
			int alpha = (int) (mFadeDegree * 255 * (1 - mAbove.getTranslationX() / menuWidth()));
			canvas.save();
			// Clipping to the uncovered strip keeps the dark layer off the part still under the
			// content.
			canvas.clipRect(0, 0, mAbove.getTranslationX(), getHeight());
			canvas.drawColor(Color.argb(alpha, 0, 0, 0));
			canvas.restore();
		} else if (child == mAbove && mShadow != null && isMenuShowing()) {
			int left = (int) mAbove.getTranslationX();
			// The shadow is mShadowWidth pixels wide and ends exactly at the content's shifted
			// left edge.
			mShadow.setBounds(left - mShadowWidth, 0, left, getHeight());
			mShadow.draw(canvas);
		}
		return result;
	}
}
