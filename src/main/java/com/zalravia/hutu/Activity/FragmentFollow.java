/*
 * Shows the users the signed-in user follows in a pull-to-refresh list, or a login prompt when
 * nobody is signed in. A pull and a scroll to the last row both start an asynchronous GetTurfsUser
 * request. respondGetTurfsUser, registered in onCreate, receives the result, keeps the returned
 * paging cursor, rereads the users from TaurenDataUtils and redraws through configView. The
 * thumbnail click arithmetic treats each adapter row as three users, so a row and slot map back to
 * one flat index in mUsers.
 */
package com.zalravia.hutu.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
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
import com.zalravia.hutu.Adapter.UsersFollowAdapter;
import com.zalravia.hutu.Data.TaurenDataUtils;
import com.zalravia.hutu.Data.TaurenUser;
import com.zalravia.hutu.General.Log;
import com.zalravia.hutu.General.TaurenSettings;
import com.zalravia.hutu.Listener.ThumbnailLoadingListener;
import com.zalravia.hutu.R;

import java.util.Vector;

public class FragmentFollow extends FragmentBase implements PullToRefreshBase.OnRefreshListener<ListView>, OnThumbnailClickListener,
                    PullToRefreshBase.OnLastItemVisibleListener, View.OnClickListener {
    
    private LinearLayout follow_login_layout;
    private Button follow_login;
    
    PullToRefreshListView mPullToRefreshListView;
    ListView mListView;
    UsersFollowAdapter mAdapter;
    
    /**
     * Paging cursor sent as the start of the next page. It begins at the same large value a full
     * refresh sends, and each successful response replaces it with that response's first output.
     */
    long mFromValue = 9999999999999l;
    /**
     * Users read from local data. It stays null until getUsers runs and is replaced as a whole on
     * every successful response.
     */
    Vector<TaurenUser> mUsers;
        
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The responder is registered by the method name string, so the string must match
        // respondGetTurfsUser exactly; this happens before onResume can start a request.
        TNAction.regResponder(ActionType.GetTurfsUser, this, "respondGetTurfsUser");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View root = inflater.inflate(R.layout.follow_listview, container, false);
        
        follow_login_layout = (LinearLayout) root.findViewById(R.id.follow_login_layout);
        follow_login = (Button) root.findViewById(R.id.follow_login);
        follow_login.setOnClickListener(this);
        
        mPullToRefreshListView = (PullToRefreshListView) root.findViewById(R.id.pulltorefresh_listview);
        mListView = mPullToRefreshListView.getRefreshableView();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Converts a 6 dp divider to pixels: at density 2.0 this gives 6 * 2.0 = 12 px.
        mListView.setDividerHeight((int) (dm.density * 6.0F));

        mPullToRefreshListView.setScrollingWhileRefreshingEnabled(true);
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullToRefreshListView.setOnRefreshListener(this);
        mPullToRefreshListView.setOnLastItemVisibleListener(this);

        // configView later looks up footview_nomore_text inside mListView, which relies on this
        // footer; it is added before the adapter is set.
        UiUtils.addListFootView(getLayoutInflater(savedInstanceState), mListView);
        // Loads stored users only when none are held yet, so a recreated view keeps the existing
        // vector.
        if (mUsers == null)
            getUsers();
        // The adapter starts with no data and is filled by configView through update.
        mAdapter = new UsersFollowAdapter(getActivity(), null, new ThumbnailLoadingListener());
        mAdapter.setOnThumbnailClickListener(this);
        mListView.setAdapter(mAdapter);

        return root;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.follow_login:
            // After login the user returns here, and onResume then sees the logged-in state and
            // requests the list.
            runActivity("LoginAct", null);
            break;
        }
    }

    private void getUsers() {
        // Replaces mUsers with the followed users currently held locally rather than appending to
        // the old vector.
        mUsers = TaurenDataUtils.getFollowUsers(-1);
    }
    
    @Override
    public void OnThumbnailClick(int position, int index) {
        
        Intent i = new Intent(getActivity(), UserIssuePicAct.class);
        Bundle b = new Bundle();
        // Row and slot become a flat index: row 2, slot 1 gives 2 * 3 + 1 = 7.
        b.putLong("userId", mUsers.get(position * 3 + index).userId);
        b.putString("nickName", mUsers.get(position * 3 + index).nickName);
        b.putString("avatar", mUsers.get(position * 3 + index).getAvatarUrl());
        i.putExtras(b);
        startActivity(i);
    }
    
    public void onResume() {
        super.onResume();
        // Logged-out users get no request, so respondGetTurfsUser is not reached from here.
        if (TaurenSettings.getInstance().isLogined())
            onRefreshing();
    }
    
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        onRefreshing();
    }

    private void onRefreshing() {
        // A full refresh always starts from the top cursor with a page of 40 and ignores
        // mFromValue; the merged list is then reread from local data.
        TNAction.runActionAsync(ActionType.GetTurfsUser, 9999999999999l, 40, "follow", 
                TaurenSettings.getInstance().clientToken, TaurenSettings.getInstance().accessToken);
    }

    public void onLastItemVisible() {        
        // The next page is requested only while fewer than userCount users are held and no
        // GetTurfsUser request is running, so repeated scroll events do not queue duplicate pages.
        if (mUsers.size() < TaurenSettings.getInstance().userCount
                && !ActionUtils.isRunning(ActionType.GetTurfsUser)) {
            TNAction.runActionAsync(ActionType.GetTurfsUser, mFromValue, 40, 
                    "follow", TaurenSettings.getInstance().clientToken,
                    TaurenSettings.getInstance().accessToken);
        }
    }

    @Override
    protected void configView() {
        super.configView();
        // The adapter is updated before the visibility switch, so its data matches mUsers
        // whichever view ends up shown.
        mAdapter.update(mUsers);
        mAdapter.notifyDataSetChanged();
        if(!TaurenSettings.getInstance().isLogined()){
            follow_login_layout.setVisibility(View.VISIBLE);
            mPullToRefreshListView.setVisibility(View.GONE);
        }else{
            follow_login_layout.setVisibility(View.GONE);
            mPullToRefreshListView.setVisibility(View.VISIBLE);
            if (createStatus == 0) {
                // When createStatus is 0, the list is put into its refreshing state without
                // scrolling the header into view.
                mPullToRefreshListView.setRefreshing(false);
            }
            // The footer reads "没有更多用户了" (no more users) once the held count reaches userCount,
            // for example 40 of 40, and is blank otherwise.
            if (mUsers.size() >= TaurenSettings.getInstance().userCount)
                ((TextView) mListView.findViewById(R.id.footview_nomore_text)).setText("没有更多用户了");
            else
                ((TextView) mListView.findViewById(R.id.footview_nomore_text)).setText("");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void respondGetTurfsUser(TNAction aAction) {

        // The spinner is stopped before the error check, so a failed request does not leave the
        // header refreshing.
        mPullToRefreshListView.onRefreshComplete();
        if (!HandleError.handleError(aAction, getActivity())) {
            // The first output is the cursor for the following page, which onLastItemVisible sends
            // next.
            mFromValue = (Long) aAction.outputs.get(0);
            getUsers();
            configView();
        }
    }

}
