/*
 * Lists topics ordered by orderPoint in a pull-to-refresh list. Each resume and each pull request
 * the first page of 20 through an asynchronous GetTopics action. Scrolling to the end requests the
 * next page from fromValue until a response returns a cursor of 0 or less. respondGetTopics stores
 * the cursor, rereads the topics from TaurenDataUtils and redraws through configView. Tapping a
 * row opens TopicPhotosAct with that topic, and a finished AddPicture with a positive picture id
 * puts the list into its refreshing state.
 */
package com.zalravia.hutu.Activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalravia.hutu.Action.ActionType;
import com.zalravia.hutu.Action.ActionUtils;
import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.ActivityUtils.HandleError;
import com.zalravia.hutu.ActivityUtils.UiUtils;
import com.zalravia.hutu.Adapter.TopicAdapter;
import com.zalravia.hutu.Data.TaurenDataUtils;
import com.zalravia.hutu.Data.TaurenTopic;
import com.zalravia.hutu.General.Log;
import com.zalravia.hutu.General.TaurenSettings;
import com.zalravia.hutu.Listener.ThumbnailLoadingListener;
import com.zalravia.hutu.R;

import java.util.Vector;

public class FragmentTopic extends FragmentBase implements PullToRefreshBase.OnRefreshListener<ListView>, AdapterView.OnItemClickListener,
                PullToRefreshBase.OnLastItemVisibleListener {

    private PullToRefreshListView mPullToRefreshListView;
    private ListView mListView;
    private TopicAdapter mAdapter;
    
    private Vector<TaurenTopic> mTopics;
    private String orderType = "orderPoint";
    /**
     * Paging cursor. A value of 0 or less means there are no more pages: paging stops and the
     * footer shows the end message.
     */
    private long fromValue = 9999999999999l;


    public static FragmentTopic newInstance(String type) {
        // The fragment is created with an empty argument bundle.
        FragmentTopic fragment = new FragmentTopic();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }
    

   
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TNAction.regResponder(ActionType.GetTopics, this, "respondGetTopics");
        TNAction.regResponder(ActionType.AddPicture, this, "respondAddPicture");

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View root = inflater.inflate(R.layout.topics, container, false);

        mPullToRefreshListView = (PullToRefreshListView) root.findViewById(R.id.topics_listview);
        mPullToRefreshListView.setScrollingWhileRefreshingEnabled(true);
        mListView = mPullToRefreshListView.getRefreshableView();
        mPullToRefreshListView.setScrollingWhileRefreshingEnabled(true);
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullToRefreshListView.setOnRefreshListener(this);
        mPullToRefreshListView.setOnLastItemVisibleListener(this);
        mPullToRefreshListView.setOnItemClickListener(this);
        // The adapter starts empty and gets its data from configView; the footer is added before
        // the adapter is set.
        mAdapter = new TopicAdapter(getActivity(), null, new ThumbnailLoadingListener());
        UiUtils.addListFootView(getLayoutInflater(savedInstanceState), mListView);
        mListView.setAdapter(mAdapter);

        // get topics
        if (mTopics == null)
            getTopics();
        return root;
    }
    
    public void onResume() {
        super.onResume();
        onRefreshing();
    }
    
    
    @Override
    protected void configView() {
        mAdapter.update(mTopics);
        mAdapter.notifyDataSetChanged();
        if (createStatus == 0) {
            mPullToRefreshListView.setRefreshing(mTopics.size() > 0);
        }
        // A response whose cursor is 0 turns the footer into "没有更多活动了" (no more activities) and
        // also stops onLastItemVisible from paging.
        if (fromValue <= 0)
            ((TextView) mListView.findViewById(R.id.footview_nomore_text)).setText("没有更多活动了");
        else
            ((TextView) mListView.findViewById(R.id.footview_nomore_text)).setText("");
    }
    
    private void getTopics() {
        mTopics = TaurenDataUtils.getTopics(0, orderType);
    }
    
    private void onRefreshing(){
        // Index 3 of these inputs is the page size 20, which respondGetTopics checks before it
        // accepts a response.
        TNAction.runActionAsync(ActionType.GetTopics, orderType, 4, 9999999999999l, 20,
                TaurenSettings.getInstance().clientToken);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
       onRefreshing();
    }

    @Override
    public void onLastItemVisible() {
            
            // The next page is requested only while the cursor is positive and no GetTopics
            // request is running, so repeated scroll events send at most one request at a time.
            if (fromValue > 0
                    && !ActionUtils.isRunning(ActionType.GetTopics)) {
                ((TextView) mListView.findViewById(R.id.footview_nomore_text)).setText("正在加载...");
                TNAction.runActionAsync(ActionType.GetTopics, orderType, 4,
                        fromValue, 20, TaurenSettings.getInstance().clientToken);
            }
        
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Bundle b = new Bundle();
        // List positions count header views, so they are shifted to adapter positions: with one
        // header, position 1 becomes item 0.
        b.putSerializable("Topic", (TaurenTopic) mAdapter.getItem(position - mListView.getHeaderViewsCount()));
        runActivity("TopicPhotosAct", b);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    public void respondGetTopics(TNAction aAction) {
        // Responses whose page size is not 20 are dropped before onRefreshComplete, so they leave
        // the spinner and the list untouched.
        if (aAction.type == ActionType.GetTopics && (Integer) aAction.inputs.get(3) != 20)
            return;
        mPullToRefreshListView.onRefreshComplete();

        if (!HandleError.handleError(aAction, getActivity())) {
            // The first output becomes the cursor for the next page and decides the footer text in
            // configView.
            fromValue = (Long) aAction.outputs.get(0);
            getTopics();
            configView();
            Log.e("info", "--------------------------");

            // Each topic's bulletin is written to the error log after the redraw.
            for(TaurenTopic t:mTopics){
                Log.e("info", "-->"+t.bulletin);
            }
        }
    }
    


    public void respondAddPicture(TNAction aAction) {
        // Only finished AddPicture actions are considered; any other result is ignored.
        if (aAction.result != TNAction.TNActionResult.Finished)
            return;

        // The picture id is input 0, and only a positive id puts the list into its refreshing
        // state with the header scrolled into view.
        long pictureId = (Long) aAction.inputs.get(0);
        if (pictureId > 0) {
            mPullToRefreshListView.setRefreshing(true);
        }
    }
}
