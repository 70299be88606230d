/*
 * Shows the signed-in user's personal area as an expandable list: a header with login state,
 * avatar, nickname and an unread-message dot, then groups built from locally stored published
 * pictures, favorited pictures and favorited topics. onCreate registers named respond methods with
 * TNAction, and the asynchronous Logout and GetTurfs results come back through respondLogout and
 * respondGetTurfs, which both call configView. configView rebuilds mTurfDatas from
 * TaurenDataUtils, pushes it into the adapter and redraws the header. The first output of each
 * GetTurfs result becomes fromValue, the cursor used when the list bottom comes into view. The
 * views from onCreateView must exist before configView or any responder runs.
 */
package com.zalravia.hutu.Activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalravia.hutu.Action.ActionType;
import com.zalravia.hutu.Action.ActionUtils;
import com.zalravia.hutu.Action.TNAction;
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

public class FragmentTurf extends FragmentBase implements
		PullToRefreshBase.OnRefreshListener<ExpandableListView>,
		ExpandableListView.OnChildClickListener,ExpandableListView.OnGroupClickListener,View.OnClickListener,
		PullToRefreshBase.OnLastItemVisibleListener

{
	PullToRefreshExpandableListView mPullToRefreshListView;
	ExpandableListView mListView;
	//接口所用参数
	long fromValue=9999999999999L;
	/**
	 * Flat list that the adapter groups. configView swaps in a new Vector while logged in and
	 * clears it when logged out.
	 */
	Vector<TaurenTurfData> mTurfDatas;
	TurfsAdapter mAdapter;
	ProgressDialog mProgress;
	View mLoginLayoutView;
	View mUserInfoLayout;
	ImageView mAvatarView;
	TextView mNickView;
	TextView mLoginTypeView;
	ImageView mNewMsgDot;
	Button change_psw;
	private View userInfoView;//HeaderView

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Each string names a public respond method of this class, so a renamed method must also
		// be renamed here.
		TNAction.regResponder(ActionType.Logout, this, "respondLogout");
		TNAction.regResponder(ActionType.GetTurfs, this, "respondGetTurfs");
		TNAction.regResponder(ActionType.AddPicture, this, "respondAddPicture");
		TNAction.regResponder(ActionType.GetNewCount, this, "respondGetNewCount");
		// Created once and shown only while a logout runs; respondLogout hides it and onDestroy
		// dismisses it.
		mProgress = UiUtils.progressDialog(getActivity(), R.string.progress_in);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		View v = inflater.inflate(R.layout.turf, container, false);
		// 实例化控件
		mPullToRefreshListView = (PullToRefreshExpandableListView) v.findViewById(R.id.turfs_expandablelistview);
		//加载更多正在加载，可滑动
		mPullToRefreshListView.setScrollingWhileRefreshingEnabled(true);
		// 将list实例转为expandableList
		mListView = mPullToRefreshListView.getRefreshableView();
		// Only pulling from the top refreshes; more data loads through onLastItemVisible instead
		// of a pull from the end.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mPullToRefreshListView.setOnRefreshListener(this);
		mPullToRefreshListView.setOnLastItemVisibleListener(this);
		// 注册监听器
		mListView.setOnChildClickListener(this);
		mListView.setOnGroupClickListener(this);
		// 实例化listView头部控件
		userInfoView = inflater.inflate(R.layout.turf_userinfo, null);
		//放置用户信息布局
		mListView.addHeaderView(userInfoView);

		//底部加载更多控件
		UiUtils.addListFootView(getLayoutInflater(savedInstanceState),mListView);

		// 实例化listView头部控件
		mLoginLayoutView = userInfoView.findViewById(R.id.turf_userinfo_login_layout);
		mUserInfoLayout = userInfoView.findViewById(R.id.turf_userinfo_info_layout);
		mAvatarView = (ImageView) userInfoView.findViewById(R.id.turf_userinfo_avatar);
		mNickView = (TextView) userInfoView.findViewById(R.id.turf_userinfo_nick);
		mLoginTypeView = (TextView) userInfoView.findViewById(R.id.turf_userinfo_logintype);
		mNewMsgDot = (ImageView) userInfoView.findViewById(R.id.turf_userinfo_notification_dot);
		change_psw=(Button)userInfoView.findViewById(R.id.turf_userinfo_change_psw);
		change_psw.setOnClickListener(this);
		userInfoView.findViewById(R.id.turf_userinfo_logout).setOnClickListener(this);
		mAvatarView.setOnClickListener(this);
		mNickView.setOnClickListener(this);
		userInfoView.findViewById(R.id.turf_userinfo_nickname).setOnClickListener(this);
		userInfoView.findViewById(R.id.turf_userinfo_notification).setOnClickListener(this);
		userInfoView.findViewById(R.id.turf_userinfo_setting).setOnClickListener(this);
		userInfoView.findViewById(R.id.turf_userinfo_login).setOnClickListener(this);
		
		

		// The adapter starts empty and is filled only through update in configView.
		mAdapter = new TurfsAdapter(getActivity());
		mListView.setAdapter(mAdapter);

		// Keeps an existing list when the view is recreated, so configView can clear it without a
		// null check.
		if(mTurfDatas ==null) {
			mTurfDatas = new Vector<TaurenTurfData>();
		}

		return v;
	}
	

	/**
	 * Reads TaurenSettings, rebuilds the list from local data and sets the header; it runs again
	 * after every GetTurfs and Logout response.
	 */
	@Override
	protected void configView() {
		// 读库
		TaurenSettings sets = TaurenSettings.getInstance();

		if(sets.isLogined() ) {
			// 获取标签和相片数据
			getTurfDatas();
		} else {
			// Logged out: the list is emptied, so the expand loop below finds no groups.
			mTurfDatas.clear();
		}
		
		//将标签和图片的值放到adapter里
		mAdapter.update(mTurfDatas);
		// Every group is expanded after each rebuild so its children show without a tap.
		mAdapter.notifyDataSetChanged();
		// 展开组
		for(int i = 0; i < mAdapter.getGroupCount(); ++i){
			mListView.expandGroup(i);
		}

		////根据是否登陆显示布局
		if(sets.isLogined()) {
			mLoginLayoutView.setVisibility(View.INVISIBLE);
			mUserInfoLayout.setVisibility(View.VISIBLE);
			if(createStatus==0){
				mPullToRefreshListView.setRefreshing(false);//界面直接显示加载动画不经过下拉操作
			}
			// Only mobile logins get the password button, and the listener set here takes the
			// place of the one set in onCreateView.
			if(sets.loginType.equals("mobile")){
				change_psw.setVisibility(View.VISIBLE);
				change_psw.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Bundle b = new Bundle();
						b.putString("PageType", "ChangePassword");
						runActivity("EditUserInfoAct", b);
						
					}
				});
				
			}else{
				change_psw.setVisibility(View.INVISIBLE);
			}
			// The avatar URL is built from userId and avatarMd5.
			ImageLoader.getInstance().displayImage(TaurenUser.getAvatarUrl(sets.userId, sets.avatarMd5), mAvatarView);
			mNickView.setText(sets.nickName);

			if(sets.loginType.equals("mobile")){
				mLoginTypeView.setText("手机号登录");
			}
			else if(sets.loginType.equals("telecom")){
				mLoginTypeView.setText("手机云登录");
			}
			else {
				// Login types other than mobile and telecom show their raw type with the suffix
				// appended.
				mLoginTypeView.setText(sets.loginType + "登录");
			}
			// 是否有未读信息
			if(sets.newMsgCount > 0) {
				mNewMsgDot.setVisibility(View.VISIBLE);
			} else {
				mNewMsgDot.setVisibility(View.INVISIBLE);
			}

			// The footer compares the shown topics with favoriteTopicCount; for example 5 of 5
			// sets the end text and 5 of 12 clears it. With no topics shown the footer is left
			// unchanged.
			int topicCount = getTopicCount();
			if(topicCount!=0) {
				//已显示的话题数量不少于收藏话题总数时，显示没有更多活动
				if(topicCount>=sets.favoriteTopicCount) {
					((TextView)mListView.findViewById(R.id.footview_nomore_text)).setText("\u6ca1\u6709\u66f4\u591a\u6d3b\u52a8\u4e86");
				}
				else {
					((TextView)mListView.findViewById(R.id.footview_nomore_text)).setText("");
				}
			}
		} else {
			mLoginLayoutView.setVisibility(View.VISIBLE);
			mUserInfoLayout.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Starts a fresh fetch every time the fragment resumes while logged in.
	 */
	public void onResume(){
		super.onResume();
		if(TaurenSettings.getInstance().isLogined()){
			onRefreshing();
		}
	}
	public void onDestroy() {
		mProgress.dismiss();
		super.onDestroy();
	}

	
	
	@Override
	public void onClick(View v) {
		// Dispatches on the view id; ids with no case, such as the password button's, fall through
		// to default.
		switch (v.getId())
		{	
			case R.id.turf_userinfo_login://转到登陆界面
				runActivity("LoginAct", null);
				break;
			case R.id.turf_userinfo_avatar://选择头像
				runActivity("EditAvatarAct", null);
				break;
			case R.id.turf_userinfo_nick:
			case R.id.turf_userinfo_nickname:
				//修改用户信息
				String nickName = mNickView.getText().toString().trim();//trim()去掉字符串两边的空格
				Bundle b = new Bundle();
				b.putString("PageType", "ChangeNick");
				b.putString("nick", nickName);
				runActivity("EditUserInfoAct", b);
				break;
			case R.id.turf_userinfo_notification:
				runActivity("MessageAct", null);
				break;
			case R.id.turf_userinfo_setting:
				runActivity("AboutAct", null);
				break;
			case R.id.turf_userinfo_logout:
				// The dialog stays up until respondLogout hides it.
				mProgress.show();
				TNAction.runActionAsync(ActionType.Logout);
				break;
			default:
				break;
		}
	}

	@Override
	//HeaderView上的控件同样会触发点击行为这个点击试行为不做出任何动作
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		// Returning false leaves the list's own expand and collapse behaviour in place.
		return false;
	}

	@Override
	//点击组下面的标签项时跳转页面
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {

		Log.e("info", "groupPosition="+groupPosition+" childPosition="+childPosition+" headViewCount="+mListView.getHeaderViewsCount());
		//groupPosition表示输入参数子项所在父项section的索引
		TaurenTurfData turfData = (TaurenTurfData)mAdapter.getChild(groupPosition, childPosition);//转到getChild方法
		// The TopicId passed on tells the next screen which set to show: -1 for published, -2 for
		// favorited, and -3 for a topic, which is passed whole as Topic.
		switch (turfData.turfType) {
		case TaurenTurfData.TURFTYPE_PUBLISHPIC://我发布的
			Bundle b = new Bundle();
			b.putLong("TopicId", -1L);
			runActivity("TurfPicturesAct", b);
			break;
		case TaurenTurfData.TURFTYPE_FAVORITEPIC://我收藏的
			Bundle b1 = new Bundle();
			b1.putLong("TopicId", -2L);
			runActivity("TurfPicturesAct", b1);
			break;
		case TaurenTurfData.TURFTYPE_FAVORITETOPIC://话题
			Bundle b2 = new Bundle();
			b2.putSerializable("Topic", (TaurenTopic)turfData.turfData);
			b2.putLong("TopicId", -3L);
			runActivity("TopicPhotosAct", b2);
			break;
		default:
			break;
		}

		// Returning true marks every child click as handled.
		return true;
	}

	//下拉刷新时
	@Override
	public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
		onRefreshing();//转到onRefreshing
	}
	
	//下拉刷新时执行GetTurfs
	private void onRefreshing(){
		// Always starts again from the initial cursor with a page of 20, whereas onLastItemVisible
		// continues from fromValue.
		TNAction.runActionAsync(ActionType.GetTurfs,
				9999999999999L, 20);
				// 获取未读信息
		if ( TaurenSettings.getInstance().isLogined()){
			TNAction.runActionAsync(ActionType.GetNewCount);
		}
	}
	//拖拽到底部时自动加载！！！！！
	@Override
	public void onLastItemVisible() {
		// Loads more only while fewer topics are shown than favoriteTopicCount and no GetTurfs is
		// running, so repeated scroll events do not stack requests. For example, with 20 of 35
		// shown and nothing running, it asks for 20 more from fromValue.
		if(getTopicCount()<TaurenSettings.getInstance().favoriteTopicCount){
			if (!ActionUtils.isRunning(ActionType.GetTurfs)) {
				((TextView)mListView.findViewById(R.id.footview_nomore_text)).setText("正在加载...");
				//获取tuurf数据
				TNAction.runActionAsync(ActionType.GetTurfs, fromValue, 20);
			}
		}
	}
	/*
	 * 计算当前显示的话题数量：
	 * 只统计活动项的数量。
	 */
	private int getTopicCount() {
		// Counts only favorited-topic items, so the two picture groups never affect paging.
		int count=0;
		for (TaurenTurfData turf:mTurfDatas){
			//getTurfDatas取到了活动的话题数量数据
			if(turf.turfType==TaurenTurfData.TURFTYPE_FAVORITETOPIC)
				count++;
		}
		return count;
	}
	
	/**
	 * Builds the list from local data: a published-pictures item and a favorited-pictures item,
	 * each fetched with 3 and added only when non-empty, then one item per favorited topic in the
	 * order returned.
	 */
	private void getTurfDatas() {
		// mTurfDatas用来存储TurfData
		mTurfDatas = new Vector<TaurenTurfData>();

		// 我发布的
		Vector<TaurenPicture> publishPics = TaurenDataUtils.getUserPictures(TaurenSettings.getInstance().userId, 3);
		if (publishPics.size() > 0){
			//第一条数据为我发布的
			mTurfDatas.add(new TaurenTurfData(TaurenTurfData.TURFTYPE_PUBLISHPIC,publishPics));
		}

		// 添加我收藏的
		Vector<TaurenPicture> favoritePics = TaurenDataUtils.getFavoritedPictures(3);
		if(favoritePics.size() > 0) {
			mTurfDatas.add(new TaurenTurfData(TaurenTurfData.TURFTYPE_FAVORITEPIC, favoritePics));
		}

		// 本地数据
		Vector<TaurenTopic> favoriteTopics = TaurenDataUtils.getFavoritedTopics(-1);
		for(TaurenTopic topic: favoriteTopics) {
			mTurfDatas.add(new TaurenTurfData(TaurenTurfData.TURFTYPE_FAVORITETOPIC,topic));
		}
	}

	public void respondGetTurfs(TNAction aAction) {
		// The refresh indicator stops before the error check, so it also stops when the request
		// fails.
		mPullToRefreshListView.onRefreshComplete();

		// On error it returns early and leaves fromValue and the list as they were.
		if (HandleError.handleError(aAction, getActivity()))
			return;

		if (aAction.outputs != null && !aAction.outputs.isEmpty()) {
			fromValue = (Long) aAction.outputs.get(0);
		} else {
			fromValue = 9999999999999L;
		}
		configView();
	}

	public void respondLogout(TNAction aAction) {
		// The dialog is hidden before the error check so it never stays on screen after a failure.
		mProgress.hide();

		if (HandleError.handleError(aAction, getActivity()))
			return;

		configView();
	}

	public void respondAddPicture(TNAction aAction) {
		if (aAction.result == TNAction.TNActionResult.Finished) {
			// A finished picture upload puts the list back into its refreshing state.
			mPullToRefreshListView.setRefreshing(true);
		}
	}

	public void respondGetNewCount(TNAction aAction) {
		if (aAction.result == TNAction.TNActionResult.Finished) {
			// Only the message dot is updated, from newMsgCount in settings; the list is not
			// rebuilt.
			TaurenSettings sets = TaurenSettings.getInstance();
			// 是否有未读信息
			if(sets.newMsgCount > 0) {
				mNewMsgDot.setVisibility(View.VISIBLE);
			} else {
				mNewMsgDot.setVisibility(View.INVISIBLE);
			}
		}
	}




}
