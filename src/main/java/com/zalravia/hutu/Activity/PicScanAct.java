/*
 * Shows a paged thumbnail list for one of four picture lists, chosen by the "BiaoJi" extra.
 * hotRecommend uses GetPictures on topic 0 ordered by hotCount; hotWeek and hotList use
 * GetAllPictures with orderType; picVetify uses GetAllPictures ordered by createTime with
 * "special". onCreate loads the pictures already available through TaurenDataUtils, then
 * onRefreshing requests the first page of 40. Reaching the last item requests the next page
 * starting at mFromValue. Each response stores the new mFromValue, rereads the whole list through
 * TaurenDataUtils and calls configView to refresh the adapter and footer text.
 */
package com.zalravia.hutu.Activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.baidu.mobstat.StatService;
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

/**
 * @ClassName:PicScanAct
 * @Description:图片查看界面
 */
public class PicScanAct extends ActBase implements PullToRefreshBase.OnRefreshListener<ListView>,
		OnThumbnailClickListener, PullToRefreshBase.OnLastItemVisibleListener {
	private String biaoJi;
	ProgressDialog mProgress;
	TextView mTitleView;

	PullToRefreshListView mPullToRefreshListView;
	ListView mListView;

	TextView mDescriptionView;
	ImageView mFavoriteView;
	ThumbAdapter mAdapter;
	Vector<TaurenPicture> mPhotos;
	TaurenTopic mTopic = new TaurenTopic();

	// 分页加载的起始值
	long mFromValue = 9999999999999L;
	/**
	 * Used only by hotWeek and hotList, both in queries and as the pager's OrderType; the other
	 * lists use fixed "hotCount" or "createTime".
	 */
	String orderType = "hotCount2";
	boolean isFirstNetGetPictures = true;
	int i = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pulltorefresh_listview);// 加载本页面布局文件
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		biaoJi = getIntent().getStringExtra("BiaoJi");

		// An unmatched or missing BiaoJi leaves the default title, and nothing below assigns
		// mPhotos.
		if ("hotRecommend".equals(biaoJi)) {
			getSupportActionBar().setTitle("热门推荐");
		} else if ("hotWeek".equals(biaoJi)) {
			getSupportActionBar().setTitle("本周最火");
		} else if ("hotList".equals(biaoJi)) {
			getSupportActionBar().setTitle("最火总榜");
		} else if ("picVetify".equals(biaoJi)) {
			getSupportActionBar().setTitle("审核图片区");
		}
		TNAction.regResponder(ActionType.GetPictures, this, "respondGetPictures");
		TNAction.regResponder(ActionType.GetAllPictures, this,
				"respondGetAllPictures");
		init();
		// mPhotos starts null, so in onCreate this branch always runs.
		if (mPhotos == null) {
			if ("hotWeek".equals(biaoJi) || "hotList".equals(biaoJi)) {
				mPhotos = TaurenDataUtils.getAllPictures(-1,
						orderType);
			} else if ("picVetify".equals(biaoJi)) {
				mPhotos = TaurenDataUtils.getAllPictures(-1,
						"createTime");
			} else if ("hotRecommend".equals(biaoJi)) {
				// init has just set topicId to 0, so init must run before this lookup.
				mPhotos = TaurenDataUtils.getPictures(mTopic.topicId,
						-1, "hotCount");
			}
		}
		// The first page is requested at once, without showing the pull header.
		onRefreshing();
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	private void init() {
		// Topic 0 is the one respondGetPictures accepts; responses for any other topic id are
		// dropped.
		mTopic.topicId = 0;
		mProgress = UiUtils.progressDialog(this, R.string.progress_in);
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pulltorefresh_listview);
		mListView = mPullToRefreshListView.getRefreshableView();
		mPullToRefreshListView.setScrollingWhileRefreshingEnabled(true);
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mPullToRefreshListView.setOnRefreshListener(this);
		mPullToRefreshListView.setOnLastItemVisibleListener(this);
		UiUtils.addListFootView(getLayoutInflater(), mListView);

		mAdapter = new ThumbAdapter(this, null, new ThumbnailLoadingListener(),
				false);
		mAdapter.setOnThumbnailClickListener(this);
		mListView.setAdapter(mAdapter);
	}

	@Override
	protected void configView() {
		mAdapter.update(mPhotos);
		mAdapter.notifyDataSetChanged();

		// When createStatus is 0, the refresh header is shown only if some pictures are already
		// listed.
		if (createStatus == 0)
			mPullToRefreshListView.setRefreshing(mPhotos.size() > 0);

		if ("hotRecommend".equals(biaoJi)) {
			// The footer says there are no more pictures once the loaded count reaches the total:
			// topic pictureCount here, settings picCount below. For example, 80 of 80 shows the
			// message, while 40 of 120 leaves it blank.
			if (mPhotos.size() >= mTopic.pictureCount)
				((TextView) mListView.findViewById(R.id.footview_nomore_text))
						.setText("没有更多图片了");
			else
				((TextView) mListView.findViewById(R.id.footview_nomore_text))
						.setText("");
		} else {
			if (mPhotos.size() >= TaurenSettings.getInstance().picCount)
				((TextView) mListView.findViewById(R.id.footview_nomore_text))
						.setText("没有更多图片了");
			else
				((TextView) mListView.findViewById(R.id.footview_nomore_text))
						.setText("");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			finish();
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void OnThumbnailClick(int groupPosition, int childPosition) {
		Bundle b = new Bundle();
		b.putString("BiaoJi", biaoJi);
		if ("hotRecommend".equals(biaoJi))
			b.putInt("AllPictureCount", mTopic.pictureCount);
		else
			b.putInt("AllPictureCount", TaurenSettings.getInstance().picCount);
		// Rows hold three thumbnails, so row 2, column 1 gives position 7.
		b.putInt("Position", groupPosition * 3 + childPosition);
		// The pager receives mFromValue and the order so it can keep paging the same list.
		b.putLong("NextFromValue", mFromValue);
		if ("picVetify".equals(biaoJi)) {
			b.putString("OrderType", "createTime");
		} else if ("hotRecommend".equals(biaoJi)) {
			b.putString("OrderType", "hotCount");
		} else {
			b.putString("OrderType", orderType);
		}
		runActivity("ViewUserPhotoPagerAct", b);
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		onRefreshing();
	}

	private void onRefreshing() {
		// A refresh always starts again from 9999999999999L with page size 40, ignoring
		// mFromValue. Only hotRecommend sets a refreshing label.
		if ("hotRecommend".equals(biaoJi)) {
			TNAction.runActionAsync(ActionType.GetPictures, mTopic.topicId,
					"hotCount", 9999999999999L, 40,
					TaurenSettings.getInstance().clientToken);
			mPullToRefreshListView.setRefreshingLabel("正在努力为您加载！");
		} else if ("hotWeek".equals(biaoJi)) {
			// hotWeek differs from hotList only by the extra "week" argument.
			TNAction.runActionAsync(ActionType.GetAllPictures, orderType,
					"week", 9999999999999L, 40, TaurenSettings
							.getInstance().clientToken);
		} else if ("hotList".equals(biaoJi)) {
			TNAction.runActionAsync(ActionType.GetAllPictures, orderType,
					9999999999999L, 40, TaurenSettings.getInstance()
							.clientToken);
		} else if ("picVetify".equals(biaoJi)) {
			TNAction.runActionAsync(ActionType.GetAllPictures,
					"createTime", "special",
					9999999999999L, 40, TaurenSettings.getInstance()
							.clientToken);
		}
	}

	@Override
	public void onLastItemVisible() {
		if ("hotRecommend".equals(biaoJi)) {
			// hotRecommend also checks ActionUtils.isRunning, so a GetPictures request already
			// pending for this topic is not sent twice; the other lists check only the count.
			if (mPhotos.size() < mTopic.pictureCount
					&& !ActionUtils.isRunning(ActionType.GetPictures, 0,
							mTopic.topicId)) {
				((TextView) mListView.findViewById(R.id.footview_nomore_text))
						.setText("正在加载...");
				// Later pages start at mFromValue, the value returned by the previous response.
				TNAction.runActionAsync(ActionType.GetPictures, mTopic.topicId,
						"hotCount", mFromValue, 40,
						TaurenSettings.getInstance().clientToken);
			}
		} else {
			if (mPhotos.size() < TaurenSettings.getInstance().picCount) {
				((TextView) mListView.findViewById(R.id.footview_nomore_text))
						.setText("正在加载...");
				if ("hotWeek".equals(biaoJi)) {
					TNAction.runActionAsync(ActionType.GetAllPictures, orderType,
							"week", mFromValue, 40, TaurenSettings.getInstance()
									.clientToken);
				} else if ("hotList".equals(biaoJi)) {
					TNAction.runActionAsync(ActionType.GetAllPictures, orderType,
							mFromValue, 40, TaurenSettings.getInstance()
									.clientToken);
				} else if ("picVetify".equals(biaoJi)) {
					TNAction.runActionAsync(ActionType.GetAllPictures,
							"createTime", "special", mFromValue, 40,
							TaurenSettings.getInstance().clientToken);
				}
			}
		}
	}

	public void respondGetPictures(TNAction aAction) {
		// A response for another topic is logged and dropped before the refresh indicator is
		// stopped.
		long actionTopicId = (Long) aAction.inputs.get(0);
		if (actionTopicId != mTopic.topicId) {
			Log.e(TAG, "respondGetPictures: is not this topic");
			return;
		}
		mPullToRefreshListView.onRefreshComplete();

		if (HandleError.handleError(aAction, this)) {
			return;
		}
		// outputs.get(0) is the start value for the next page.
		mFromValue = (Long) aAction.outputs.get(0);
		// The topic is reloaded so pictureCount is current for the footer check and the value
		// passed to the pager.
		mTopic = TaurenDataUtils.getTopic(mTopic.topicId,
				0);
		// The whole list is reread rather than appended, so pages already loaded stay in order.
		mPhotos = TaurenDataUtils.getPictures(mTopic.topicId,
				-1, "hotCount");
		configView();
	}

	public void respondGetAllPictures(TNAction aAction) {
		mPullToRefreshListView.onRefreshComplete();
		if (HandleError.handleError(aAction, this)) {
			return;
		}
		mFromValue = (Long) aAction.outputs.get(0);
		// picVetify rereads by createTime to match its query; the other lists use orderType.
		if ("picVetify".equals(biaoJi)) {
			mPhotos = TaurenDataUtils.getAllPictures(-1,
					"createTime");
		} else {
			mPhotos = TaurenDataUtils.getAllPictures(-1,
					orderType);
		}
		configView();
	}
}
