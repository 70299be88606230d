/*
 * Shows the hottest pictures (topic 0, ordered by hotCount) in a pull-to-refresh list and opens a
 * photo pager when a thumbnail is tapped. Pulling down or resuming requests the first 40 pictures,
 * and reaching the list end requests the next page from mFromValue. respondGetPictures reloads the
 * cached pictures and calls configView to redraw. mTopic.pictureCount caps paging, and result lets
 * one return from the pager skip the refresh on resume.
 */
package com.zalravia.hutu.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalravia.hutu.Action.ActionType;
import com.zalravia.hutu.Action.ActionUtils;
import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.ActivityUtils.HandleError;
import com.zalravia.hutu.ActivityUtils.UiUtils;
import com.zalravia.hutu.Adapter.OnThumbnailClickListener;
import com.zalravia.hutu.Adapter.ThumbAdapter;
import com.zalravia.hutu.Data.TaurenDataUtils;
import com.zalravia.hutu.Data.TaurenPicture;
import com.zalravia.hutu.Data.TaurenTopic;
import com.zalravia.hutu.General.Log;
import com.zalravia.hutu.General.TaurenSettings;
import com.zalravia.hutu.Listener.ThumbnailLoadingListener;
import com.zalravia.hutu.R;

import java.util.Vector;

public class FragmentDiscovery extends FragmentBase implements PullToRefreshBase.OnRefreshListener<ListView>
, OnThumbnailClickListener, PullToRefreshBase.OnLastItemVisibleListener{
	
	PullToRefreshListView 	mPullToRefreshListView	;
	ListView 				mListView			;
	ThumbAdapter 			mAdapter			;
	Vector<TaurenPicture> 	mPhotos				;
	TaurenTopic 			mTopic				;
	
	private int requestCode    ;
	
	String orderType = "hotCount";
	/**
	 * Paging cursor: the first output of the last accepted GetPictures response, sent with the
	 * next load-more request and passed to the pager.
	 */
	long mFromValue = 9999999999999L;
	/**
	 * Non-zero after the pager returns a non-zero result extra; the next onResume then skips its
	 * refresh and sets it back to 0.
	 */
	private int result = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		TNAction.regResponder(ActionType.GetPictures,this,"respondGetPictures");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG,"onCreateView");
		
		View content = inflater.inflate(R.layout.pulltorefresh_listview,container,false);
		mPullToRefreshListView = (PullToRefreshListView) content.findViewById(R.id.pulltorefresh_listview);
		mPullToRefreshListView.setScrollingWhileRefreshingEnabled(true);
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mListView = mPullToRefreshListView.getRefreshableView();
		UiUtils.addListFootView(this.getLayoutInflater(savedInstanceState), mListView);
		mPullToRefreshListView.setOnRefreshListener(this);
		mPullToRefreshListView.setOnLastItemVisibleListener(this);
		
		// --get photos form topic
		if (mPhotos==null)
			mPhotos = TaurenDataUtils.getPictures(0, -1, orderType);
		if (mTopic==null){
			mTopic = new TaurenTopic();
			mTopic.topicId = 0;
			mTopic.pictureCount = mPhotos.size();
		}
		
		mAdapter = new ThumbAdapter(getActivity(),null, new ThumbnailLoadingListener(), false);
		mAdapter.setOnThumbnailClickListener(this);
		mListView.setAdapter(mAdapter);
		return content;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (result == 0) {
			onRefreshing();
		} else {
			result = 0;
		}
		
	}

	
	/**
	 * 打开图片详情页
	 */
	@Override
	public void OnThumbnailClick(int position, int index) {
		
		Bundle b = new Bundle();
		b.putLong("TopicId", mTopic.topicId);
		b.putInt("AllPictureCount", mTopic.pictureCount);
		// Thumbnails are laid out three per row, so row 2, column 1 opens picture 7 of the list.
		b.putInt("Position", position*3 + index);
		b.putLong("NextFromValue", mFromValue);
		b.putString("OrderType", orderType);
		this.runActivityForResult("ViewPhotoPagerAct", b, requestCode);
	}
	
	/**
	 * 记录详情页返回的结果
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_CANCELED is read, as the pager's "result" extra.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = data.getIntExtra("result", 0);
		}
		
	}

	// 下拉刷新获取
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		onRefreshing();
	}
	
	private void onRefreshing() {
		// Always fetches from the top: topic 0, the largest start value and 40 items.
		// respondGetPictures drops responses whose count is not 40, so this count must stay 40.
		TNAction.runActionAsync(ActionType.GetPictures, 0L, orderType, 9999999999999L, 40, TaurenSettings.getInstance().clientToken);
		mPullToRefreshListView.setRefreshingLabel("正在为您获取最火列表！");
	}

	// 上拉加载的获取
	@Override
	public void onLastItemVisible() {
		// Loads more only while fewer pictures are held than the topic's count and no GetPictures
		// for this topic is already running, so repeated end-of-list events send a single request.
		if (mPhotos.size()<mTopic.pictureCount && !ActionUtils.isRunning(ActionType.GetPictures, 0, mTopic.topicId)) {
			TextView textView = (TextView) mListView.findViewById(R.id.footview_nomore_text);
			textView.setText("正在加载...");
			TNAction.runActionAsync(ActionType.GetPictures, mTopic.topicId, orderType, mFromValue, 40, TaurenSettings.getInstance().clientToken);
		}
	}
	
	@Override
	protected void configView(){
		mAdapter.update(mPhotos);
		mAdapter.notifyDataSetChanged();
		// While createStatus is 0, the refresh indicator is turned on only when cached pictures
		// exist.
		if (createStatus==0)
			mPullToRefreshListView.setRefreshing(mPhotos.size()>0);
		// The footer says there are no more pictures once the held count reaches the topic's
		// count, and is cleared otherwise; when there are no pictures it is left unchanged.
		if (mPhotos.size()!=0) {
			if(mPhotos.size()>=mTopic.pictureCount) {
				TextView textView = (TextView) mListView.findViewById(R.id.footview_nomore_text);
				textView.setText("没有更多图片了");
			}else {
				TextView textView = (TextView) mListView.findViewById(R.id.footview_nomore_text);
				textView.setText("");
			}
		}
	}
		

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	/*---------------------------------------------
	 * Respond
	 *------------------------------------------- */
	public void respondGetPictures(TNAction aAction){
		// Input 0 is the topic id and input 3 the count. Only topic 0 with count 40 counts as this
		// fragment's request; any other response returns before the refresh indicator is cleared.
		long actionTopicId = (Long)aAction.inputs.get(0);
		if (actionTopicId!=0) {
			Log.e(TAG, "respondGetPictures: is not this topic");
			return;					// 不是本页的标签
		}

		int actionCount = (Integer)aAction.inputs.get(3);
		if (actionCount != 40) {
			return;					// 不是本fragment发的请求
		}
		mPullToRefreshListView.onRefreshComplete();
		if (!HandleError.handleError(aAction, getActivity()))
		{
			// On success, output 0 becomes the next cursor and the list is reloaded from the local
			// store. The topic is then re-read, and rebuilt with the cached size if it is missing.
			mFromValue = (Long)aAction.outputs.get(0);
			mPhotos = TaurenDataUtils.getPictures(0, -1, orderType);
			mTopic = TaurenDataUtils.getTopic(0, 0);
			if (mTopic==null){
				mTopic = new TaurenTopic();
				mTopic.topicId = 0;
				mTopic.pictureCount = mPhotos.size();
			}
			configView();
		}
	}
}
