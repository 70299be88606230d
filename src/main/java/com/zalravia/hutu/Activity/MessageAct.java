/*
 * Shows system messages in a pull-to-refresh list. Every refresh, whether pulled or triggered by
 * onResume, goes through onRefresh, which sends GetMessage. respondGetMessage stops the refresh
 * indicator, keeps only messages whose replyId is 0 and hands them to MessageAdapter. The
 * responder is registered in onCreate and again in onResume, and onPause unregisters the activity,
 * so responses are only handled while it is in the foreground.
 */
package com.zalravia.hutu.Activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.baidu.mobstat.StatService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalravia.hutu.Action.ActionType;
import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.ActivityUtils.HandleError;
import com.zalravia.hutu.ActivityUtils.UiUtils;
import com.zalravia.hutu.Adapter.MessageAdapter;
import com.zalravia.hutu.Data.TaurenMessage;
import com.zalravia.hutu.R;

import java.util.Vector;

/**
 * @ClassName:MessageAct
 * @Description:系统消息界面
 */
public class MessageAct extends ActBase implements PullToRefreshBase.OnRefreshListener<ListView> {
	ListView mListView;
	PullToRefreshListView mPullListView;
	MessageAdapter mAdapter;
	Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pulltorefresh_listview);// 加载本页面布局文件
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);// 显示返回按钮
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setTitle("系统消息");
		TNAction.regResponder(ActionType.GetMessage, this, "respondGetMessage");
		init();
	}

	@Override
	protected void onResume() {
		// Registration is repeated because onPause unregisters this activity; without it, the
		// refresh sent below would get no response handler after returning.
		TNAction.regResponder(ActionType.GetMessage, this, "respondGetMessage");

		// 下拉重新加载系统消息。
		// 延迟800毫秒再加载系统消息
		if (createStatus == 0) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// setRefreshing(true) only shows the header; onRefresh is what actually
					// sends GetMessage.
					mPullListView.setRefreshing(true);
					onRefresh(mPullListView);
				}
			}, 800);
		} else {
			mPullListView.setRefreshing(true);
			onRefresh(mPullListView);
		}
		super.onResume();

		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		// Unregistering first stops responses from reaching this activity while it is paused.
		TNAction.unregister(this);
		super.onPause();

		StatService.onPause(this);
	}

	/**
	 * @Title: init
	 * @Description: 初始化数据
	 */
	private void init() {
		// 获得下拉刷新的listview
		mPullListView = (PullToRefreshListView) findViewById(R.id.pulltorefresh_listview);
		// The header text views may not exist in the layout, hence the null checks before
		// recoloring.
		View viewText = mPullListView.findViewById(R.id.pull_to_refresh_text);
		if (viewText != null)
			((TextView) viewText).setTextColor(getResources().getColor(
					R.color.listitem_info));
		View viewSubText = mPullListView
				.findViewById(R.id.pull_to_refresh_sub_text);
		if (viewSubText != null)
			((TextView) viewSubText).setTextColor(getResources().getColor(
					R.color.listitem_info));
		mPullListView.setScrollingWhileRefreshingEnabled(true);
		mPullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mListView = mPullListView.getRefreshableView();

		// The footer is added before setAdapter, which ListView requires on older Android
		// versions.
		UiUtils.addListFootView(getLayoutInflater(), mListView);// 添加底部
		((TextView) mListView.findViewById(R.id.footview_nomore_text))
				.setText("没有更多消息了");

		mPullListView.setOnRefreshListener(this);// 刷新
		mAdapter = new MessageAdapter(this);
		mListView.setAdapter(mAdapter);// 为ListView绑定适配器
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			finish();
		return true;
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Every refresh sends the same arguments, 9999999999999L and 100, so the list is always
		// reloaded from the same starting point and never paged further.
		TNAction.runActionAsync(ActionType.GetMessage,
				9999999999999L, 100);
	}

	/**
	 * @Title: respondGetMessage
	 * @param: @param aAction
	 */
	public void respondGetMessage(TNAction aAction) {
		// Refreshing is ended before the error check so the header also stops when the action
		// failed.
		mPullListView.onRefreshComplete();// 结束刷新状态
		if (HandleError.handleError(aAction, this))
			return;
		Vector<TaurenMessage> msgs = (Vector<TaurenMessage>) aAction.outputs
				.get(0);
		Vector<TaurenMessage> messages = new Vector<TaurenMessage>();
		//筛选出不是回复的消息
		for (int i = 0; i < msgs.size(); i++) {
			// For example, messages with replyId 0, 12 and 0 leave two entries, and only those are
			// passed to the adapter.
			if (msgs.get(i).replyId == 0) {
				messages.add(msgs.get(i));
			}
		}
		mAdapter.update(messages);
		mAdapter.notifyDataSetChanged();
	}
}
