/*
 * Shows the pictures stored under topic id 0, ordered by createTime, as a thumbnail list with
 * pull-to-refresh and paging. Requests go out as asynchronous GetPictures actions.
 * respondGetPictures accepts only responses for topic 0 with a page size of 40, then stores the
 * cursor, rereads the pictures and topic from TaurenDataUtils and redraws through configView. The
 * topic's pictureCount limits paging. A thumbnail click opens ViewPhotoPagerAct with the cursor
 * and order, and a canceled result from that screen can skip one refresh in onResume.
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

public class FragmentNewDiscovery extends FragmentBase implements PullToRefreshBase.OnRefreshListener<ListView>,
                                    OnThumbnailClickListener, PullToRefreshBase.OnLastItemVisibleListener {
    /**
     * The order key is sent with every request, used for the local read, and passed to the pager.
     */
    String orderType = "createTime";

    PullToRefreshListView mPullToRefreshListView;
    ListView mListView;
    ThumbAdapter mAdapter;

    TaurenTopic mTopic;
    /**
     * Paging cursor for the next page. It begins at the top value a full refresh uses, and each
     * accepted response replaces it.
     */
    long mFromValue = 9999999999999l;
    
    Vector<TaurenPicture> mPhotos;
    private int requestCode;
    /**
     * Holds the pager's "result" extra. A nonzero value makes the next onResume skip one refresh
     * and reset it to 0.
     */
    private int result = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TNAction.regResponder(ActionType.GetPictures, this, "respondGetPictures");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View root = inflater.inflate(R.layout.pulltorefresh_listview, container, false);

        mPullToRefreshListView = (PullToRefreshListView) root.findViewById(R.id.pulltorefresh_listview);
        mPullToRefreshListView.setScrollingWhileRefreshingEnabled(true);
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        
        mListView = mPullToRefreshListView.getRefreshableView();
        UiUtils.addListFootView(getLayoutInflater(savedInstanceState), mListView);
        
        mPullToRefreshListView.setOnRefreshListener(this);
        mPullToRefreshListView.setOnLastItemVisibleListener(this);
        
        // get photos
        if (mPhotos == null)
            mPhotos = TaurenDataUtils.getPictures(0l, -1, orderType);
        // Placeholder topic whose pictureCount equals the number of pictures held: with 40 held,
        // 40 < 40 fails, so paging waits until a response supplies the stored topic.
        if (mTopic == null) {
            mTopic = new TaurenTopic();
            mTopic.topicId = 0l;
            mTopic.pictureCount = mPhotos.size();
        }
        mAdapter = new ThumbAdapter(getActivity(), null, 
                new ThumbnailLoadingListener(), false);
        mAdapter.setOnThumbnailClickListener(this);
        mListView.setAdapter(mAdapter);

        return root;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every resume unless the pager just returned a nonzero result, which
        // suppresses exactly one refresh.
        if (result == 0) {
            onRefreshing();
        }else {
            result = 0;
        }
    }

    public void OnThumbnailClick(int position, int index) {
        Bundle b = new Bundle();
        b.putLong("TopicId", mTopic.topicId);
        b.putInt("AllPictureCount", mTopic.pictureCount);
        // Flat picture index: row 4, slot 2 gives 4 * 3 + 2 = 14.
        b.putInt("Position", position * 3 + index);
        // The cursor lets the pager continue from where this list stopped instead of only showing
        // loaded pictures.
        b.putLong("NextFromValue", mFromValue);
        b.putString("OrderType", orderType);
        runActivityForResult("ViewPhotoPagerAct", b, requestCode);
    }
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_CANCELED is read here.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = data.getIntExtra("result", 0);            
        }
    }
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        onRefreshing();
    }

    private void onRefreshing() {
        // Arguments in order are topic id, order, cursor, page size and token; respondGetPictures
        // reads the topic from index 0 and the page size from index 3.
        TNAction.runActionAsync(ActionType.GetPictures, 0l, orderType, 9999999999999l, 40,
                TaurenSettings.getInstance().clientToken);
        // The label is set after the request starts and reads "正在为您获取最新列表！" (fetching the latest
        // list for you).
        mPullToRefreshListView.setRefreshingLabel("正在为您获取最新列表！");
    }
    
    public void onLastItemVisible() {
        // Pages only while fewer pictures are held than the topic's pictureCount and no matching
        // GetPictures request is running. The footer shows "正在加载..." (loading) until configView
        // rewrites it.
        if (mPhotos.size() < mTopic.pictureCount
                && !ActionUtils.isRunning(ActionType.GetPictures, 0, mTopic.topicId)) {
            ((TextView) mListView.findViewById(R.id.footview_nomore_text)).setText("正在加载...");
            TNAction.runActionAsync(ActionType.GetPictures, mTopic.topicId, orderType, mFromValue, 40,
                    TaurenSettings.getInstance().clientToken);
        }
    }

    @Override
    protected void configView() {
        mAdapter.update(mPhotos);
        mAdapter.notifyDataSetChanged();

        if (createStatus == 0) {
            // When createStatus is 0, the list enters its refreshing state, scrolling the header
            // into view only if pictures are already shown.
            mPullToRefreshListView.setRefreshing(mPhotos.size() > 0);
        }

        // An empty list leaves the footer text as it was, so neither "no more pictures" nor a
        // blank line is written over the loading text.
        if (mPhotos.size() != 0) {
            if (mPhotos.size() >= mTopic.pictureCount)
                ((TextView) mListView.findViewById(R.id.footview_nomore_text)).setText("没有更多图片了");
            else
                ((TextView) mListView.findViewById(R.id.footview_nomore_text)).setText("");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void respondGetPictures(TNAction aAction) {
        // Responses for any topic id other than 0 are logged and dropped before the spinner is
        // stopped.
        long actionTopicId = (Long) aAction.inputs.get(0);
        if (actionTopicId != 0) {
            Log.e(TAG, "respondGetPictures: is not this topic");
            return;
        }
        // Only requests with a page size of 40 are handled, so GetPictures requests for topic 0
        // with other sizes leave this list untouched.
        if((Integer)aAction.inputs.get(3)!=40)
            return;
        mPullToRefreshListView.onRefreshComplete();
        if (!HandleError.handleError(aAction, getActivity())) {
            mFromValue = (Long) aAction.outputs.get(0);
            mPhotos = TaurenDataUtils.getPictures(0l, -1, orderType);
            
            // Topic
            mTopic = TaurenDataUtils.getTopic(0l, 0);
            if (mTopic == null) {
                mTopic = new TaurenTopic();
                mTopic.topicId = 0l;
                mTopic.pictureCount = mPhotos.size();
            }

            configView();
        }
    }
}
