/*
 * Shows the user's fans in a pull-to-refresh list. Every fetch runs the GetTurfsUser action
 * asynchronously. Its result comes back to respondGetTurfsUser, which is registered by method
 * name. That responder stores the next paging value, rereads the list through
 * TaurenDataUtils.getUsers and redraws through configView. Pulling down or resuming the screen
 * reloads from the fixed start value, while reaching the last row loads the next 40 from
 * mFromValue; clicking a fan opens UserIssuePicAct for that user.
 */
package com.zalravia.hutu.Activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalravia.hutu.Action.ActionType;
import com.zalravia.hutu.Action.ActionUtils;
import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.ActivityUtils.HandleError;
import com.zalravia.hutu.ActivityUtils.UiUtils;
import com.zalravia.hutu.Adapter.UsersFansAdapter;
import com.zalravia.hutu.Data.TaurenDataUtils;
import com.zalravia.hutu.Data.TaurenUser;
import com.zalravia.hutu.General.TaurenSettings;
import com.zalravia.hutu.R;

import java.util.Vector;

@SuppressLint("HandlerLeak")
public class FansListAct extends ActBase implements PullToRefreshBase.OnRefreshListener<ListView>,
		PullToRefreshBase.OnLastItemVisibleListener, AdapterView.OnItemClickListener {
	
	private PullToRefreshListView pulltorefresh_listview;
	
	private Vector<TaurenUser> mUsers; 
	private UsersFansAdapter mAdapter;
	private ListView mListView;
	
	/**
	 * Paging cursor for load-more requests. It starts equal to the value a refresh sends and is
	 * replaced by the first output of each successful response.
	 */
	private long mFromValue = 9999999999999L;/**since map之后的数据id*/  
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fans_pullrefresh);
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setTitle(R.string.user_fans);
		
		// The responder is looked up by its string name, so respondGetTurfsUser must keep that
		// exact public name and its TNAction parameter. onStart registers it again after onStop
		// has unregistered it.
		TNAction.regResponder(ActionType.GetTurfsUser, this, "respondGetTurfsUser");
		init();
	}
	
	// init
	private void init() {
		
		pulltorefresh_listview = (PullToRefreshListView)findViewById(R.id.user_home_listview);
		pulltorefresh_listview.setScrollingWhileRefreshingEnabled(true);
		pulltorefresh_listview.setMode(PullToRefreshBase.Mode.PULL_FROM_START); // 只下拉刷新
		mListView = pulltorefresh_listview.getRefreshableView();
		/** 监听最一条 */
		pulltorefresh_listview.setOnLastItemVisibleListener(this);
		/** 添加foot 显示 正在加载 */
		UiUtils.addListFootView(getLayoutInflater(), mListView);
		pulltorefresh_listview.setOnRefreshListener(this);
		
		mAdapter = new UsersFansAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		// Fills mUsers before any response arrives, since configView and onLastItemVisible call
		// size() on it.
		if(mUsers == null)
			getUsers();
	}
	
	@Override
	public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
		// Only non-negative row ids are used as indexes into mUsers. The row's user id, nick name
		// and avatar md5 are passed on as extras.
		if((int)id >=0) {
			TaurenUser user = mUsers.get((int)id); 
			Intent intent = new Intent(this, UserIssuePicAct.class);
			
			Bundle b = new Bundle();
			b.putLong("userId", user.userId);
			b.putString("nickName", user.nickName);
			b.putString("avatar", user.avatarMd5);
			
			intent.putExtras(b);
			startActivity(intent);
		}
	};
	
	private void getUsers() {
		// The list is always reread from local data with an empty argument rather than taken from
		// the action outputs. A response itself only updates mFromValue.
		mUsers = TaurenDataUtils.getUsers("");
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo){
		/** 上下文菜单*/ 
		super.onCreateContextMenu(menu, v, menuInfo);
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
	};
	
	@Override
	protected void onStart() {
		super.onStart();
		TNAction.regResponder(ActionType.GetTurfsUser, this, "respondGetTurfsUser");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		TNAction.unregister(FansListAct.this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Every return to the screen triggers a full reload, not only the first start.
		onRefreshing();
	}
	
	@Override
	protected void configView() {
		mAdapter.update(mUsers);
		mAdapter.notifyDataSetChanged();
		// When the loaded count reaches the total in TaurenSettings.userCount, the footer reads
		// "no more fans"; otherwise it is blanked.
		if(mUsers.size() >= TaurenSettings.getInstance().userCount){
			((TextView)mListView.findViewById(R.id.footview_nomore_text)).setText("没有更多粉丝了");
		}else {
			((TextView)mListView.findViewById(R.id.footview_nomore_text)).setText("");
		}
	}
	
	/*-----------上下拉刷新监听 begin --------*/
	private void onRefreshing() {
		// A refresh always restarts from the same fixed value that mFromValue starts with. It
		// requests pages of 40 and uses the stored client and access tokens.
		TNAction.runActionAsync(ActionType.GetTurfsUser, 9999999999999L, 40,
				"fans", TaurenSettings.getInstance().clientToken, TaurenSettings.getInstance().accessToken);
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {// 刷新触发，注意切换线程
		onRefreshing();
	}

	@Override
	public void onLastItemVisible() {
		// Skips the request when every fan is already loaded or a GetTurfsUser action is still
		// running. This way, repeated scrolling to the bottom sends at most one request at a time.
		if(mUsers.size() < TaurenSettings.getInstance().userCount && !ActionUtils.isRunning(ActionType.GetTurfsUser)) {
			TNAction.runActionAsync(ActionType.GetTurfsUser, mFromValue, 40,
					"fans", TaurenSettings.getInstance().clientToken, TaurenSettings.getInstance().accessToken);
		}
	}
	

	
	public void respondGetTurfsUser(TNAction aAction) {
		// Stops the pull indicator before the error check so that it also ends on failure. On
		// error, HandleError deals with it and nothing else changes.
		pulltorefresh_listview.onRefreshComplete();
		if(!HandleError.handleError(aAction, this)){
			mFromValue = (Long) aAction.outputs.get(0);
			getUsers();
			configView();
		}
	}
	/*-----------上下拉刷新监听 end ----------*/
}
