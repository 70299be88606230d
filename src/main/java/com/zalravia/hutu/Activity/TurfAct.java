/*
 * Runs the signed-in user's personal page: a header with avatar, nick, login type, fans count and
 * a new-message dot, above an expandable list of entries that getTurfDatas builds from
 * TaurenDataUtils queries. Pull-to-refresh and every resume start the async GetTurfs and
 * GetNewCount actions. Their results come back through respond methods registered by name.
 * respondGetTurfs stores the paging cursor in fromValue and calls configView, which rebuilds the
 * list and header from TaurenSettings. onLastItemVisible asks for further pages from that cursor
 * until the loaded topic count reaches favoriteTopicCount.
 */
package com.zalravia.hutu.Activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalravia.hutu.Action.ActionType;
import com.zalravia.hutu.Action.ActionUtils;
import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.Action.TNAction.TNActionResult;
import com.zalravia.hutu.ActivityUtils.HandleError;
import com.zalravia.hutu.ActivityUtils.UiUtils;
import com.zalravia.hutu.Adapter.TurfsAdapter;
import com.zalravia.hutu.Data.TaurenDataUtils;
import com.zalravia.hutu.Data.TaurenPicture;
import com.zalravia.hutu.Data.TaurenTopic;
import com.zalravia.hutu.Data.TaurenTurfData;
import com.zalravia.hutu.Data.TaurenUser;
import com.zalravia.hutu.General.Log;
import com.zalravia.hutu.General.TaurenSettings;
import com.zalravia.hutu.R;

import java.util.Vector;

public class TurfAct extends ActBase implements OnClickListener, OnLastItemVisibleListener, OnRefreshListener<ExpandableListView> 
						, OnChildClickListener, OnGroupClickListener {

	PullToRefreshExpandableListView mPullToRefreshListView;
	ExpandableListView mListView;
	TurfsAdapter mAdapter;
	ProgressDialog mProgress;
	View mLoginLayoutView;
	View mUserInfoLayout;
	ImageView mAvatarView;
	TextView mNickView;
	TextView mLoginTypeView;
	ImageView mNewMsgDot;
	/**
	 * Logged in, configView replaces this with a fresh vector from getTurfDatas; logged out, it is
	 * cleared. getTopicCount counts only its type 2 entries.
	 */
	Vector<TaurenTurfData> mTurfDatas;
	TextView messageText,fansNum;
	private View userInfoView;
	ImageView topImageRight;
	Button change_psw;
	private TaurenSettings settings;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.turf2);
		
		// Responders are registered by method-name strings, so these strings are tied to the
		// public respond methods below.
		TNAction.regResponder(ActionType.GetTurfs, this, "respondGetTurfs");
		TNAction.regResponder(ActionType.AddPicture, this, "respondAddPicture");
		TNAction.regResponder(ActionType.GetNewCount, this, "respondGetNewCount");
		settings = TaurenSettings.getInstance();
		
		mProgress = UiUtils.progressDialog(this, R.string.progress_in);
		
		findViewById(R.id.tp_image).setOnClickListener(this);
		findViewById(R.id.tp_title).setOnClickListener(this);
		findViewById(R.id.tp_setting).setOnClickListener(this);
		
		mPullToRefreshListView = (PullToRefreshExpandableListView) findViewById(R.id.turfs_expandablelistview);
		mPullToRefreshListView.setScrollingWhileRefreshingEnabled(true);
		mListView = mPullToRefreshListView.getRefreshableView();
		mPullToRefreshListView.setMode(Mode.PULL_FROM_START);
		mPullToRefreshListView.setOnRefreshListener(this);
		mPullToRefreshListView.setOnLastItemVisibleListener(this);
		mListView.setOnChildClickListener(this);
		mListView.setOnGroupClickListener(this);
		
		userInfoView = getLayoutInflater().inflate(R.layout.turf_userinfo2, null);
		// The header and footer are added before the adapter is set below, so both are in place
		// when the list first binds.
		mListView.addHeaderView(userInfoView);
		UiUtils.addListFootView(getLayoutInflater(), mListView);
		
		mLoginLayoutView = userInfoView.findViewById(R.id.turf_userinfo_login_layout);
		mUserInfoLayout = userInfoView.findViewById(R.id.turf_userinfo_info_layout);
		mAvatarView = (ImageView)userInfoView.findViewById(R.id.turf_userinfo_avatar);
		mNickView = (TextView)userInfoView.findViewById(R.id.turf_userinfo_nick);
		mLoginTypeView = (TextView)userInfoView.findViewById(R.id.turf_userinfo_logintype);
		mNewMsgDot = (ImageView)userInfoView.findViewById(R.id.turf_userinfo_notification_dot);
		messageText=(TextView) userInfoView.findViewById(R.id.turf_message_text);
		fansNum=(TextView) userInfoView.findViewById(R.id.turf_fans_num);
		userInfoView.findViewById(R.id.ll_fans).setOnClickListener(this);
		change_psw=(Button) userInfoView.findViewById(R.id.turf_userinfo_change_psw);
		change_psw.setOnClickListener(this);
		
		mAvatarView.setOnClickListener(this);
		mNickView.setOnClickListener(this);
		userInfoView.findViewById(R.id.turf_userinfo_notification).setOnClickListener(this);
		userInfoView.findViewById(R.id.turf_userinfo_login).setOnClickListener(this);
		userInfoView.findViewById(R.id.turf_userinfo_nickname).setOnClickListener(this);
		
		mAdapter = new TurfsAdapter(this);
		mListView.setAdapter(mAdapter);
		
		// Gives configView's clear and getTopicCount a non-null vector before any login or
		// response.
		if(mTurfDatas==null)
		{
			mTurfDatas  = new Vector<TaurenTurfData>();
		}
	}
	
	/**
	 * Runs again on every successful GetTurfs response, so each step here must tolerate repeated
	 * calls.
	 */
	@Override
	protected void configView() {
		if(settings.isLogined())
		{
			getTurfDatas();
		}
		else
			mTurfDatas.clear();
		mAdapter.update(mTurfDatas);
		mAdapter.notifyDataSetChanged();
		
		// Expands every group so children show without tapping a group; onGroupClick returns
		// false, so taps still toggle groups.
		for (int i = 0; i < mAdapter.getGroupCount(); ++i) {
			mListView.expandGroup(i);
		}

		if(settings.isLogined()) {
			mLoginLayoutView.setVisibility(View.GONE);
			mUserInfoLayout.setVisibility(View.VISIBLE);
			if(this.createStatus==0) {
				mPullToRefreshListView.setRefreshing(false);
			}
			messageText.setText(TaurenSettings.getInstance().content);
			fansNum.setText(TaurenSettings.getInstance().fansCount+"");
			if (settings.loginType.equals("mobile")) 
			{
				change_psw.setVisibility(View.VISIBLE);
				// This replaces the listener set in onCreate for this button; onClick has no case
				// for it, so only this one acts. For other login types the button stays hidden.
				change_psw.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Bundle b= new Bundle();
						b.putString("PageType", "ChangePassword");
						runActivity("EditUserInfoAct", b);
						
					}
				});
				
			} else {
				change_psw.setVisibility(View.INVISIBLE);
			}
			
			ImageLoader.getInstance().displayImage(TaurenUser.getAvatarUrl(settings.userId, settings.avatarMd5), mAvatarView);
			mNickView.setText(settings.nickName);
			if(settings.loginType.equals("mobile")) {
				mLoginTypeView.setText("手机号登录");
			} else if (settings.loginType.equals("telecom")) {
				mLoginTypeView.setText("手机云登录");
			} else {
				mLoginTypeView.setText(settings.loginType + "登录");
			}
			
			if(settings.newMsgCount > 0) {
				mNewMsgDot.setVisibility(View.VISIBLE);
			} else {
				mNewMsgDot.setVisibility(View.INVISIBLE);
			}
			// The footer changes only once at least one topic is loaded. With 5 topics and
			// favoriteTopicCount 5 it shows the no-more text; with 3 of 5 it is blank, and
			// onLastItemVisible may page further.
			int topicCount = getTopicCount();
			if(topicCount != 0)
			{
				if(topicCount >= settings.favoriteTopicCount) {
					((TextView)mListView.findViewById(R.id.footview_nomore_text)).setText("没有更多活动了");
				} else {
					((TextView)mListView.findViewById(R.id.footview_nomore_text)).setText("");
				}
			}
		} else {
			mLoginLayoutView.setVisibility(View.VISIBLE);
			mUserInfoLayout.setVisibility(View.GONE);
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Logged-out users get no request, so the header keeps the login layout that configView
		// chose.
		if(TaurenSettings.getInstance().isLogined())
			onRefreshing();

	}
	
	@Override
	public void onDestroy() {
		// The progress dialog is dismissed before the activity goes away, so its window is not
		// left attached.
		mProgress.dismiss();

		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		// Image and title both close the page. Both nick views open EditUserInfoAct in ChangeNick
		// mode with the nick shown, trimmed.
		switch (v.getId()) {
		case R.id.tp_image:
		case R.id.tp_title:
			finish();
			break;
		case R.id.turf_userinfo_login:
			runActivity("LoginAct", null);
			break;
		case R.id.tp_setting:
			runActivity("AboutAct", null);
			break;
		case R.id.turf_userinfo_avatar:
			runActivity("EditAvatarAct", null);
			break;
		case R.id.turf_userinfo_nick:
		case R.id.turf_userinfo_nickname: {
			String nickName = mNickView.getText().toString().trim();
			Bundle b = new Bundle();
			b.putString("PageType", "ChangeNick");
			b.putString("nick", nickName);
			runActivity("EditUserInfoAct", b);
			break;
		}
		case R.id.turf_userinfo_notification:
			runActivity("MessageAct", null);
			break;
		case R.id.ll_fans:
			runActivity("FansListAct",null);
			break;
		default:
			break;

		}
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		// Returning false leaves group expand and collapse to ExpandableListView's default
		// handling.
		return false;
	}
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		Log.e("info", "groupPosition=" + groupPosition + " childPosition=" + childPosition + " headViewCount=" + mListView.getHeaderViewsCount());
		TaurenTurfData turfData = (TaurenTurfData) mAdapter.getChild(groupPosition, childPosition);
		// Types 0 and 1 map to TopicId -1 and -2, which TurfPicturesAct uses to pick its title and
		// data source. Type 3 opens the followed users with their total.
		switch (turfData.turfType) {
		case 0: {
			Bundle b = new Bundle();
			b.putLong("TopicId", -1);
			runActivity("TurfPicturesAct", b);
			break;
		}
		case 1: {
			Bundle b = new Bundle();
			b.putLong("TopicId", -2);
			runActivity("TurfPicturesAct", b);
			break;
		}
		// The topic object itself goes along with TopicId -3 to TopicPhotosAct.
		case 2: {
			Bundle b = new Bundle();
			b.putSerializable("Topic", (TaurenTopic) turfData.turfData);
			b.putLong("TopicId", -3);
			runActivity("TopicPhotosAct", b);
			break;
		}
		case 3: {
			Bundle b = new Bundle();
			b.putInt("FollowUserCount", settings.followUserCount);
			runActivity("TurfUsersAct", b);
			break;
		}
		}
		
		// Every child tap counts as handled, even one whose type matches no case and opens
		// nothing.
		return true;
	}

	@Override
	public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
		onRefreshing();	
	}
	
	private void onRefreshing() {
		// A refresh restarts from the initial cursor constant, not from fromValue, and also asks
		// for the new-message count that respondGetNewCount shows.
		TNAction.runActionAsync(ActionType.GetTurfs,  9999999999999L, 20);
		TNAction.runActionAsync(ActionType.GetNewCount);
	}
	
	@Override
	public void onLastItemVisible() {
		// Pages only while fewer topics are loaded than favoriteTopicCount and no GetTurfs is
		// running, so reaching the list end repeatedly sends one request. Example: 20 of 35 loaded
		// fetches from fromValue.
		if(getTopicCount() < TaurenSettings.getInstance().favoriteTopicCount && !ActionUtils.isRunning(ActionType.GetTurfs)) {
			((TextView)mListView.findViewById(R.id.footview_nomore_text)).setText("正在加载...");
			TNAction.runActionAsync(ActionType.GetTurfs, fromValue, 20);
		}
	}
	/**
	 * Paging cursor, taken from the first output of each successful GetTurfs and reset to this
	 * constant when there are no outputs.
	 */
	long fromValue=9999999999999L;
	/**
	 * Counts only type 2 (topic) entries, because favoriteTopicCount is compared against topics,
	 * not picture or user groups.
	 */
	private int getTopicCount() {
		int topicCount = 0;
		for(TaurenTurfData td : mTurfDatas) {
			if(td.turfType == 2) {
				topicCount++;
			}
		}
		return topicCount;
	}

	/**
	 * Fills a new vector in a fixed order: published pictures (type 0), favorited pictures (1),
	 * followed users (3), then one entry per favorited topic (2). Empty picture sets and a zero
	 * follow count add no entry, and starting from a new vector keeps repeated calls from
	 * duplicating entries.
	 */
	private void getTurfDatas() {
		mTurfDatas = new Vector<TaurenTurfData>();
		Vector<TaurenPicture> publishPics = TaurenDataUtils.getUserPictures(TaurenSettings.getInstance()
				.userId, 3);
		if(publishPics.size() > 0) {
			mTurfDatas.add(new TaurenTurfData(0, publishPics));
		}
		Vector<TaurenPicture> favoritePics = TaurenDataUtils.getFavoritedPictures( 3);
		if(favoritePics.size() > 0) {
			mTurfDatas.add(new TaurenTurfData(1, favoritePics));
		}
		if(settings.followUserCount > 0) {
			mTurfDatas.add(new TaurenTurfData(3, null));
		}
		Vector<TaurenTopic> favoriteTopics = TaurenDataUtils.getFavoritedTopics(-1);
		for(TaurenTopic topic : favoriteTopics) {
			mTurfDatas.add(new TaurenTurfData(2, topic));
		}
		
	}

	/**
	 * Refreshing stops before the error check, so the pull indicator clears even on failure. The
	 * list is rebuilt only when handleError returns false.
	 */
	public void respondGetTurfs(TNAction aAction) {
		mPullToRefreshListView.onRefreshComplete();
		if(!HandleError.handleError(aAction, this))
		{
			if(aAction.outputs!=null&&!aAction.outputs.isEmpty())
			  fromValue=(Long) aAction.outputs.get(0);
			else 
				fromValue=9999999999999L;
			configView();
		}
			
	}

	/**
	 * Only a Finished result acts; other results are ignored.
	 */
	public void respondAddPicture(TNAction aAction) {
		if(aAction.result == TNActionResult.Finished) {
			mPullToRefreshListView.setRefreshing(true);
		}
	}
	
	/**
	 * Only the dot changes here, read from TaurenSettings; the local settings shadows the field of
	 * the same name.
	 */
	public void respondGetNewCount(TNAction aAction) {
		if(aAction.result == TNActionResult.Finished) {
			TaurenSettings settings = TaurenSettings.getInstance();
			if(settings.newMsgCount > 0) {
				mNewMsgDot.setVisibility(View.VISIBLE);
			} else {
				mNewMsgDot.setVisibility(View.INVISIBLE);
			}
		}
	}


}
