package com.zalravia.hutu.slidingMenu;

import android.view.View;
import android.view.ViewGroup;

/***
 * SlidingActivity，定义一些SlidingMenu方法的接口契约
 * 
 */
public interface SlidingActivityBase {

	/**
	 * 切换SlidingMenu
	 */
	public void toggle();

	/**
	 * 显示内容视图
	 */
	public void showContent();

	/**
	 * 显示1级菜单
	 */
	public void showMenu();

	/**
	 * 显示2级菜单
	 */
	public void showSecondaryMenu();

	/**
	 * 设置SlidingMenu视图
	 * 
	 * @param id
	 *            资源id
	 */
	public void setBehindContentView(int id);

	/**
	 * 设置SlidingMenu视图
	 * 
	 * @param v
	 *            视图
	 */
	public void setBehindContentView(View v);

	/**
	 * 设置SlidingMenu视图
	 * 
	 * @param v
	 *            视图
	 * @param layoutParams
	 *            布局属性
	 */
	public void setBehindContentView(View v, ViewGroup.LayoutParams layoutParams);

	/**
	 * 获取SlidingMenu
	 * 
	 * @return slidingMenu
	 */
	public SlidingMenu getSlidingMenu();

	/**
	 * 设置上边动作栏滑动效果是否可用
	 * 
	 * @param b
	 *            true or false
	 */
	public void setSlidingActionBarEnabled(boolean b);

}
