/*
 * Shows a pull-to-refresh list of thumbnails for one of two picture sets, picked by the TopicId
 * extra: -1 for pictures the user published, -2 for favorited ones. getPictures loads the chosen
 * set from TaurenDataUtils. Refresh, resume and list-end paging start GetTurfsPic with a type
 * string, a cursor and the client token. respondGetTurfsPic saves the returned cursor, reloads the
 * local set and calls configView to update the adapter and footer. Tapping a thumbnail opens
 * ViewPhotoPagerAct at its flat position.
 */
package com.zalravia.hutu.Activity;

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
import com.zalravia.hutu.Adapter.ThumbAdapter;
import com.zalravia.hutu.Data.TaurenDataUtils;
import com.zalravia.hutu.Data.TaurenPicture;
import com.zalravia.hutu.Data.TaurenTopic;
import com.zalravia.hutu.General.TaurenSettings;
import com.zalravia.hutu.Listener.ThumbnailLoadingListener;
import com.zalravia.hutu.R;

import java.util.Vector;

public class TurfPicturesAct extends ActBase implements OnRefreshListener<ListView>, OnThumbnailClickListener, OnLastItemVisibleListener {

	PullToRefreshListView mPullToRefreshListView;
	ListView mListView;
	ThumbAdapter mAdapter;
	Vector<TaurenPicture> mPhotos;
	TaurenTopic mTopic;
	/**
	 * Cursor for the next page, replaced by the first output of each successful response;
	 * onRefreshing restarts from this constant instead.
	 */
	long mFromValue = 9999999999999L;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pulltorefresh_listview);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		
		TaurenSettings settings = TaurenSettings.getInstance();
		
		Bundle extras = getIntent().getExtras();
		mTopic = new TaurenTopic();
		// Only -1 and -2 set a title and pictureCount; getPictures and getTurfType handle the same
		// two values.
		mTopic.topicId = extras.getLong("TopicId");
		if(mTopic.topicId == -1) {
			getSupportActionBar().setTitle("我发布的图片");
			mTopic.pictureCount = settings.publishPicCount;
		} else if(mTopic.topicId == -2) {
			getSupportActionBar().setTitle("我收藏的图片");
			mTopic.pictureCount = settings.favoritePicCount;
		}
		
		TNAction.regResponder(ActionType.GetTurfsPic, this, "respondGetTurfsPic");

		init();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing on every resume reloads the set after returning from the pager.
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
	    DisplayMetrics dm =getResources().getDisplayMetrics();
		// A 6 dp gap converted to pixels; at density 2.0 it becomes 12 px.
		mListView.setDividerHeight((int)(6 * dm.density));
		
		mPullToRefreshListView.setScrollingWhileRefreshingEnabled(true);
		mPullToRefreshListView.setMode(Mode.PULL_FROM_START);
		mPullToRefreshListView.setOnRefreshListener(this);
		mPullToRefreshListView.setOnLastItemVisibleListener(this);
		UiUtils.addListFootView(getLayoutInflater(), mListView);
		if(mPhotos==null)
		   getPictures();
		// The adapter starts with null data; mPhotos reaches it only through configView.
		mAdapter = new ThumbAdapter(this, null, new ThumbnailLoadingListener(), true);
		mAdapter.setOnThumbnailClickListener(this);
		mListView.setAdapter(mAdapter);
	}
	
	@Override
	protected void configView() {
		mAdapter.update(mPhotos);
		mAdapter.notifyDataSetChanged();
		if(this.createStatus==0)
			mPullToRefreshListView.setRefreshing(mPhotos.size()>0);
		
		// Example: 40 of 40 pictures shows the no-more text; 40 of 95 leaves it blank, so
		// onLastItemVisible keeps paging.
		if(mPhotos.size() >= mTopic.pictureCount) {
			((TextView)mListView.findViewById(R.id.footview_nomore_text)).setText("没有更多图片了");
		} else {
			((TextView)mListView.findViewById(R.id.footview_nomore_text)).setText("");
		}
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	    	finish();
	        break;
	    }
		return true;
	}
	
	
	@Override
	public void OnThumbnailClick(int position, int index) {
		Bundle b = new Bundle();
		b.putLong("TopicId", mTopic.topicId);
		b.putInt("AllPictureCount", mTopic.pictureCount);
		// The flat index assumes three thumbnails per row: row 2, index 1 gives 7.
		b.putInt("Position", position * 3 + index);
		b.putLong("NextFromValue", mFromValue);
		runActivity("ViewPhotoPagerAct", b);
	}
	
	private void getPictures() {
		if(mTopic.topicId == -1) {
			mPhotos = TaurenDataUtils.getUserPictures(TaurenSettings.getInstance()
					.userId, -1);
		} else if(mTopic.topicId == -2) {
			mPhotos = TaurenDataUtils.getFavoritedPictures(-1);
		}
	}
	/**
	 * Any id other than -1, including -2, maps to "favoritePic".
	 */
	private String getTurfType(long topicId){
	
			if (topicId==-1) {
				return "publish";
			}
			else 	
			return "favoritePic";
			
		}
	
	@Override
	public void onLastItemVisible() {
		// Pages only while fewer pictures than pictureCount are loaded and no GetTurfsPic is
		// running, so one request goes out at a time.
		if(mPhotos.size() < mTopic.pictureCount &&  !ActionUtils.isRunning(ActionType.GetTurfsPic)) {
			TNAction.runActionAsync(ActionType.GetTurfsPic,getTurfType(mTopic.topicId),  mFromValue, 40, TaurenSettings.getInstance().clientToken);
		}
	}
	

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		onRefreshing();
	}
	
	private void onRefreshing() {
		TNAction.runActionAsync(ActionType.GetTurfsPic,getTurfType(mTopic.topicId),  9999999999999L, 40, TaurenSettings.getInstance().clientToken);
	}
	
	public void respondGetTurfsPic(TNAction aAction) {
		// Refreshing stops before the error check. On success the set is reloaded whole, not
		// appended, before the view updates.
		mPullToRefreshListView.onRefreshComplete();
		if(!HandleError.handleError(aAction, this))
		{
			mFromValue =(Long) aAction.outputs.get(0);
			getPictures();
			configView();
		}
		
	}

}
