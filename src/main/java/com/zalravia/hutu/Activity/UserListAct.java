/*
 * Shows a paged list of users for one of three list kinds, chosen by the "BiaoJi" intent extra, in
 * a pull-to-refresh list. Each refresh or scroll to the end starts an asynchronous GetUsers
 * action. Its result arrives in respondGetUsers, which stores the returned paging cursor, re-reads
 * the user vector through TaurenDataUtils and redraws through configView. The list kind decides
 * the sort key sent with the action and the key used to read data back, so onRefreshing,
 * onLastItemVisible and getUsers must stay in step. The responder is registered in onCreate,
 * before onResume starts the first refresh.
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

public class UserListAct extends ActBase implements
OnRefreshListener<ListView>,
OnLastItemVisibleListener,
OnThumbnailClickListener {
	/**
	 * Reassigned by getUsers with the whole list for the current kind, never appended to.
	 */
	Vector<TaurenUser> mUsers;
	UsersFollowAdapter mAdapter;
	ListView mListView;
	PullToRefreshListView mPullToRefreshListView;
	private String biaoJi;
	/**
	 * Paging cursor for load-more requests; it starts at the same large value that onRefreshing
	 * always sends and is replaced by output 0 of each successful GetUsers response.
	 */
	long mFromValue = 9999999999999L;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pulltorefresh_listview);
		// ActionBar setup
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		// Title depends on the list type
		biaoJi = getIntent().getStringExtra("BiaoJi");
		if ("newUserRecommend".equals(biaoJi)) {
			getSupportActionBar().setTitle("\u65b0\u4eba\u63a8\u8350");
		} else if ("hotUserWeek".equals(biaoJi)) {
			getSupportActionBar().setTitle("\u672c\u5468\u7ea2\u4eba");
		} else if ("hotUserList".equals(biaoJi)){
			getSupportActionBar().setTitle("\u7ea2\u4eba\u603b\u699c");
		}
		// GetUsers results are delivered by method name to respondGetUsers on this activity.
		TNAction.regResponder(ActionType.GetUsers, this, "respondGetUsers");
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every return to the foreground fetches the first page again, including when coming back
		// from UserIssuePicAct or LoginAct.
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
		// Six density-independent pixels converted to pixels, so a density of 2.0 gives a 12 px
		// divider.
		mListView.setDividerHeight((int) (6 * dm.density));
		mPullToRefreshListView.setScrollingWhileRefreshingEnabled(true);
		mPullToRefreshListView.setMode(Mode.PULL_FROM_START);
		mPullToRefreshListView.setOnRefreshListener(this);
		mPullToRefreshListView.setOnLastItemVisibleListener(this);
		UiUtils.addListFootView(getLayoutInflater(), mListView);
		// Reads stored users at startup, but the adapter below is built with null and only
		// receives them in configView after the first response.
		if(mUsers == null){
			getUsers();
		}
		mAdapter = new UsersFollowAdapter(this,null,new ThumbnailLoadingListener());
		mAdapter.setOnThumbnailClickListener(this);
		mListView.setAdapter(mAdapter);
	}
	
	@Override
	protected void configView() {
		mAdapter.update(mUsers);
		mAdapter.notifyDataSetChanged();
		if (createStatus == 0) {
			mPullToRefreshListView.setRefreshing(mUsers.size() > 0);
		}
		// Once the held count reaches userCount from settings, the footer shows its end-of-list
		// text; otherwise it is blanked with a single space.
		if(mUsers.size() >= TaurenSettings.getInstance().userCount){
			((TextView)mListView.findViewById(R.id.footview_nomore_text)).setText("\u6ca1\u6709\u66f4\u591a\u7528\u6237\u4e86");
		}else{
			((TextView)mListView.findViewById(R.id.footview_nomore_text)).setText(" ");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home){
			finish();
		}
		return true;
	}
	@Override
	public void OnThumbnailClick(int position, int index) {
		if (!TaurenSettings.getInstance().isLogined()) {
			Intent i = new Intent(this, LoginAct.class);
			startActivity(i);
		} else {
			Intent i = new Intent(this, UserIssuePicAct.class);
			Bundle b = new Bundle(); 
			// Each adapter row holds three users, so row 2 with index 1 maps to mUsers element 7.
			b.putLong("userId", mUsers.get(position*3+index).userId);
			b.putString("nickName", mUsers.get(position*3+index).nickName);
			b.putString("avatar", mUsers.get(position*3+index).getAvatarUrl());
			i.putExtras(b);
			startActivity(i);
		}
	}
	
	private void getUsers(){
		if ("newUserRecommend".equals(biaoJi)) {
			mUsers = TaurenDataUtils.getUsers("createTime2");
		} else if ("hotUserWeek".equals(biaoJi)) {
			mUsers = TaurenDataUtils.getUsers("hotCount");
		} else if("hotUserList".equals(biaoJi)){
			mUsers = TaurenDataUtils.getUsers("hotCount");
		}
	}

	/**
	 * Requests the next 40 users from mFromValue only while fewer than userCount are held and no
	 * GetUsers action is running, so repeated end-of-list events do not start overlapping
	 * requests. Both hot lists use the hotCount key and differ only in the week or 3month span.
	 */
	public void onLastItemVisible() {
		if (mUsers.size() < TaurenSettings.getInstance().userCount
				&& !ActionUtils.isRunning(ActionType.GetUsers)) {
			if ("newUserRecommend".equals(biaoJi)) {
				TNAction.runActionAsync(ActionType.GetUsers, mFromValue,40,
						"createTime2", TaurenSettings.getInstance().clientToken);
			} else if ("hotUserWeek".equals(biaoJi)) {
				TNAction.runActionAsync(ActionType.GetUsers, mFromValue,40,
						"hotCount", "week", TaurenSettings.getInstance().clientToken);
			} else if ("hotUserList".equals(biaoJi)) {
				TNAction.runActionAsync(ActionType.GetUsers, mFromValue,40,
						"hotCount", "3month", TaurenSettings.getInstance().clientToken);
			}
		}
	}

	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		onRefreshing();
	}
	
	/**
	 * Always sends the initial cursor value rather than mFromValue, so a pull or resume reloads
	 * from the first page.
	 */
	private void onRefreshing(){
		if ("newUserRecommend".equals(biaoJi)) {
			TNAction.runActionAsync(ActionType.GetUsers, 9999999999999L,40,
					"createTime2", TaurenSettings.getInstance().clientToken);
		} else if ("hotUserWeek".equals(biaoJi)) {
			TNAction.runActionAsync(ActionType.GetUsers, 9999999999999L,40,
					"hotCount", "week", TaurenSettings.getInstance().clientToken);
		} else if ("hotUserList".equals(biaoJi)) {
			TNAction.runActionAsync(ActionType.GetUsers, 9999999999999L,40,
					"hotCount", "3month", TaurenSettings.getInstance().clientToken);
		}
	}

	public void respondGetUsers(TNAction aAction) {
		// The refresh indicator is stopped before the error check so it also ends when the request
		// fails.
		mPullToRefreshListView.onRefreshComplete();
		if (HandleError.handleError(aAction, this))
			return;
		// This cursor is what the next onLastItemVisible request sends.
		mFromValue = (Long)aAction.outputs.get(0);
		// The list is rebuilt through TaurenDataUtils, not from the action's outputs.
		getUsers();
		configView();
	}
}
