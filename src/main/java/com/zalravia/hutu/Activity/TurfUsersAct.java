/*
 * Shows the users returned by the GetTurfsUser action with the "follow" argument, in a
 * pull-to-refresh list with a footer message. Every resume or pull asks for the first page, and
 * reaching the last row asks for the next page from the saved cursor mFromValue. Replies arrive in
 * respondGetTurfsUser, registered by name in onCreate, which stores the next cursor, reloads the
 * whole list from local data and redraws it. Tapping a thumbnail opens that user's picture page.
 */
package com.zalravia.hutu.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.baidu.mobstat.StatService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalravia.hutu.Action.ActionType;
import com.zalravia.hutu.Action.ActionUtils;
import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.ActivityUtils.HandleError;
import com.zalravia.hutu.ActivityUtils.UiUtils;
import com.zalravia.hutu.Adapter.OnThumbnailClickListener;
import com.zalravia.hutu.Adapter.UsersFollowAdapter;
import com.zalravia.hutu.Data.TaurenDataUtils;
import com.zalravia.hutu.Data.TaurenUser;
import com.zalravia.hutu.General.TaurenSettings;
import com.zalravia.hutu.Listener.ThumbnailLoadingListener;
import com.zalravia.hutu.R;

import java.util.Vector;

public class TurfUsersAct extends ActBase implements
		OnRefreshListener<ListView>, OnThumbnailClickListener,
		OnLastItemVisibleListener {

	/**
	 * Paging cursor sent with load-more requests and replaced by the first output of each
	 * successful reply. It starts at the same constant that onRefreshing always sends.
	 */
	long mFromValue = 9999999999999L;
	Vector<TaurenUser> mUsers;
	UsersFollowAdapter mAdapter;
	ListView mListView;
	PullToRefreshListView mPullToRefreshListView;

	private int followUserCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pulltorefresh_listview);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setTitle("我关注的人");

		TNAction.regResponder(ActionType.GetTurfsUser, this,
				"respondGetTurfsUser");

		// Total number of users, used to decide when paging stops. When the extra is absent it is
		// -1, so mUsers.size() >= -1 always holds: the footer shows the end message and
		// onLastItemVisible never asks for more.
		followUserCount = getIntent().getIntExtra("FollowUserCount", -1);

		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		onRefreshing();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	private void init() {
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pulltorefresh_listview);
		mListView = mPullToRefreshListView.getRefreshableView();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// 6 dp converted to pixels, so at density 2.0 the divider is 12 px.
		mListView.setDividerHeight((int) (6 * dm.density));

		mPullToRefreshListView.setScrollingWhileRefreshingEnabled(true);
		mPullToRefreshListView.setMode(Mode.PULL_FROM_START);

		mPullToRefreshListView.setOnRefreshListener(this);
		mPullToRefreshListView.setOnLastItemVisibleListener(this);

		UiUtils.addListFootView(getLayoutInflater(), mListView);

		// Users already stored locally are loaded here. The adapter starts with null and receives
		// this list when configView runs.
		if (mUsers == null) {
			getUsers();
		}
		mAdapter = new UsersFollowAdapter(this, null,
				new ThumbnailLoadingListener());
		mAdapter.setOnThumbnailClickListener(this);

		mListView.setAdapter(mAdapter);
	}

	@Override
	protected void configView() {
		mAdapter.update(mUsers);
		mAdapter.notifyDataSetChanged();

		// createStatus comes from ActBase. In that state the spinner is shown only while the list
		// has entries.
		if (createStatus == 0)
			mPullToRefreshListView.setRefreshing(mUsers.size() > 0);

		if (mUsers.size() >= followUserCount)
			((TextView) mListView.findViewById(R.id.footview_nomore_text))
					.setText("没有更多用户了");
		else
			((TextView) mListView.findViewById(R.id.footview_nomore_text))
					.setText("");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}
 
	@Override
	public void OnThumbnailClick(int position, int index) {
		Intent i = new Intent(TurfUsersAct.this, UserIssuePicAct.class);
		Bundle b = new Bundle();
		// Each adapter row holds three users, so the flat index is position * 3 + index; row 2,
		// thumbnail 1 gives user 7. UserIssuePicAct reads the userId extra to load that user.
		b.putLong("userId", mUsers.get(position * 3 + index).userId);
		b.putString("nickName", mUsers.get(position * 3 + index).nickName);
		b.putString("avatar", mUsers.get(position * 3 + index).getAvatarUrl());
		i.putExtras(b);
		startActivity(i);
	}

	private void getUsers() {
		// Reads the full list from local data with -1, so each reply refreshes the list wholesale
		// rather than appending to it.
		mUsers = TaurenDataUtils.getFollowUsers(-1);
	}

	@Override
	public void onLastItemVisible() {
		// Asks for 40 more users from mFromValue only while fewer than the total are loaded and no
		// GetTurfsUser request is still running, so repeated scroll events don't stack requests.
		if (mUsers.size() < followUserCount) {
			if (!ActionUtils.isRunning(ActionType.GetTurfsUser)) {
				TNAction.runActionAsync(ActionType.GetTurfsUser, mFromValue,
						40, "follow", TaurenSettings.getInstance().clientToken, TaurenSettings.getInstance().accessToken);
			}
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		onRefreshing();
	}

	private void onRefreshing() {
		// Always restarts from the fixed first-page cursor rather than mFromValue.
		TNAction.runActionAsync(ActionType.GetTurfsUser, 9999999999999L, 40,
				"follow", TaurenSettings.getInstance().clientToken, TaurenSettings.getInstance().accessToken);
	}

	public void respondGetTurfsUser(TNAction aAction) {
		// Stops the spinner before the error check, so it also ends when a request fails.
		mPullToRefreshListView.onRefreshComplete();

		if (HandleError.handleError(aAction, this))
			return;

		// The first output is the cursor for the next page.
		mFromValue = (Long) aAction.outputs.get(0);
		getUsers();
		configView();
	}
}
