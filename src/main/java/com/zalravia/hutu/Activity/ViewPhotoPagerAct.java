/*
 * Shows a swipeable pager of pictures, with details under the current one: description, creator,
 * time, comment and praise counts, and favorite and praise toggles. It also holds a
 * pull-to-refresh comment panel with a smiley picker and a reply target. The starting list comes
 * from intent extras or from the local data cache chosen by the topic id. Each network request is
 * started with TNAction.runActionAsync and answered by a respond method registered by name in
 * regResponder; those responders re-read the cache and then refresh the pager, the current page
 * and the detail views. mCurrentPosition ties the pager page to an index in mPictures and is read
 * by the click, refresh, delete and responder code. Commenting is throttled by a counter kept in
 * shared preferences, which sends the user to a verification dialog after a burst of comments.
 */
package com.zalravia.hutu.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.baidu.mobstat.StatService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalravia.hutu.Action.ActionType;
import com.zalravia.hutu.Action.ActionUtils;
import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.ActivityUtils.HandleError;
import com.zalravia.hutu.ActivityUtils.UiUtils;
import com.zalravia.hutu.Adapter.CommentsAdapter;
import com.zalravia.hutu.Adapter.SimleyAdapter;
import com.zalravia.hutu.Data.TaurenAdvertisement;
import com.zalravia.hutu.Data.TaurenComment;
import com.zalravia.hutu.Data.TaurenDataUtils;
import com.zalravia.hutu.Data.TaurenPicture;
import com.zalravia.hutu.Data.TaurenUser;
import com.zalravia.hutu.General.Log;
import com.zalravia.hutu.General.TaurenSettings;
import com.zalravia.hutu.R;
import com.zalravia.hutu.Utils.AppUtils;
import com.zalravia.hutu.Utils.SmileyParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the pager's page listener, the click listener for the detail and comment controls,
 * and the comment list's pull-to-refresh and end-of-list listeners, so all of these callbacks
 * arrive on this activity.
 */
public class ViewPhotoPagerAct extends SherlockFragmentActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener, PullToRefreshBase.OnRefreshListener<ListView>,
        PullToRefreshBase.OnLastItemVisibleListener {
    private static final String TAG = "ViewPhotoPagerAct";
    // 评论输入
    private EditText mCommentInputView;
    /**
     * Picture whose details and actions are shown. configView and onClick reassign it from
     * mPictures at mCurrentPosition before use.
     */
    private TaurenPicture picture;
    /**
     * Selects the picture source: 0 or more is a topic (0 gets its own title), -1 is the current
     * user's published pictures, -2 is favorited pictures, and -3 is a single picture passed in
     * the intent, with its comments opened at start.
     */
    private long mTopicId;
    /**
     * Total picture count supplied by the caller. Paging stops asking for more once the index
     * reaches count - 1, and deleting a picture decrements it.
     */
    private int mAllPictureCount;
    /**
     * Index of the shown page in both the pager and mPictures.
     */
    private int mCurrentPosition = 0;
    /**
     * Pictures backing the pager. getPictures replaces this list wholesale after each cache
     * refresh, so references taken earlier go stale.
     */
    private Vector<TaurenPicture> mPictures;
    /**
     * Paging cursor sent with the next picture request. It starts at this fixed value or the
     * NextFromValue extra, and each picture response replaces it with outputs.get(0).
     */
    private long mPicturesFromValue = 9999999999999L;
    /**
     * Cursor for the next page of comments, taken from each comment response and used only by
     * onLastItemVisible; onRefresh always starts from the fixed initial value instead.
     */
    private long mCommentsFromValue = 9999999999999L;
    private PagerAdapter mPagerAdapter;
    private ViewPager mViewPager;
    private TextView mDescriptionView;
    private TextView mCretorView;
    private TextView mCreateTimeView;
    private TextView mCommentCountView;
    private TextView mPraiseCountView;
    /**
     * Container for the comment list and input. Its visibility decides whether comment responses
     * rebuild the list and what back does.
     */
    private View mCommentLayout;
    // 评论列表
    private PullToRefreshListView mCommentPullToRefreshListView;
    /**
     * Inner list of the pull-to-refresh view; its item ids are used as indexes into mComments.
     */
    private ListView mCommentListView;
    // 评论适配器
    private Vector<TaurenComment> mComments;
    private CommentsAdapter mCommentAdapter;
    // 点击打开图片下面的喜欢和赞的图片
    private ImageView favoriteImageView;
    private ImageView praiseImageView;
    /**
     * Sort order forwarded to the topic picture query and request; it stays null if the intent
     * lacks it.
     */
    private String mOrderType;
    /**
     * Shared progress dialog, shown before delete, turf and comment requests and hidden in their
     * responders.
     */
    private ProgressDialog mProgress;
    // 添加表情
    private ImageView expression;
    private PopupWindow myPopupWindow;
    /**
     * Maps an HTML image source, parsed as an integer drawable resource id, to that drawable sized
     * to its intrinsic bounds.
     */
    private Html.ImageGetter imageGetter;
    /**
     * User being replied to. 0 means a plain comment; it is reset after sending and on a page
     * change.
     */
    private long targetUserId;
    /**
     * Request code of the verification dialog opened before posting a comment.
     */
    private static final int REQUEST_CODE_COMMENT = 100;
    /**
     * Comment text captured when send is pressed and kept so it can still be posted after the
     * verification dialog returns.
     */
    private String newContent;
    /**
     * Result code passed to setResult when leaving through back or the home button.
     */
    private int resultCode = 0;
    private ImageView photo_delete;
    /**
     * True while the panel is open through the comment button, so the back key closes the panel
     * instead of finishing.
     */
    private boolean openComment = false;
    /**
     * Result of the verification dialog. 0 or 2 leave the comment unsent, and 2 also forces
     * verification on the next send.
     */
    private int isVerify = 0;// 判断验证码是否成功
    private TaurenSettings settings = TaurenSettings.getInstance();
    /**
     * Float ads parsed from settings. adPosition keeps growing and is reduced modulo the list size
     * when an ad is picked.
     */
    private TaurenAdvertisement adInfo;
    private List<TaurenAdvertisement> list = new ArrayList<TaurenAdvertisement>();
    private int adPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate:" + savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewphoto_pager);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        // Responders are registered before any request is started, so the ads response and later
        // ones have a receiver.
        regResponder();
        TNAction.runActionAsync(ActionType.GetFloatAds);

        // Extras are read without a null check, so the caller must pass a bundle. A Picture extra
        // supplies a one-item list and skips the cache lookup.
        Bundle extras = getIntent().getExtras();
        mTopicId = extras.getLong("TopicId", -1);
        mAllPictureCount = extras.getInt("AllPictureCount");
        mCurrentPosition = extras.getInt("Position");
        if (extras.containsKey("NextFromValue"))
            mPicturesFromValue = extras.getLong("NextFromValue");
        if (extras.containsKey("Picture")) {
            mPictures = new Vector<TaurenPicture>();
            mPictures.add((TaurenPicture) extras.getSerializable("Picture"));
        }
        if (extras.containsKey("OrderType"))
            mOrderType = extras.getString("OrderType");

        // getPictures covers only topic ids 0 and above, -1 and -2, so for -3 the Picture extra
        // must be present.
        if(mPictures == null)
            getPictures();
        
        // init needs mPictures set, because the pager adapter counts it as soon as it is attached.
        init();

        if ( mTopicId == -1 )
            getSupportActionBar().setTitle("我发布的图片");
        else if ( mTopicId == -2 )
            getSupportActionBar().setTitle("我收藏的图片");
        else if ( mTopicId == -3){
            // For a single picture the comment panel opens at once: cached comments are shown
            // first, then a fresh first page is requested.
            picture = mPictures.get(mCurrentPosition);
            mCommentLayout.setVisibility(View.VISIBLE);
            updateComments(picture);
            onRefresh();
        }
        else if ( mTopicId == 0l )
            getSupportActionBar().setTitle("发现");
        else if ( TaurenDataUtils.getTopic(mTopicId, 0).title != null){
            getSupportActionBar().setTitle( TaurenDataUtils.getTopic(mTopicId, 0).title );
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is handled here without calling super: it closes a panel opened by the
        // comment button, or else sets the result and finishes. Other keys get the default
        // handling.
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (openComment) {
                mCommentLayout.setVisibility(View.GONE);
                openComment = false;
            } else {
                Intent intent = new Intent();
                intent.putExtra("result", 1);
                ViewPhotoPagerAct.this.setResult(resultCode, intent);
                this.finish();
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Each action type is bound to a method by its name string, so each respond method must keep
     * exactly the name given here. This runs from both onCreate and onStart and is matched by
     * unregister in onStop and onDestroy.
     */
    private void regResponder() {
        TNAction.regResponder(ActionType.GetFloatAds, this, "respondGetFloatAds");
        TNAction.regResponder(ActionType.GetPictures, this, "respondGetPictures");
        TNAction.regResponder(ActionType.GetTurfsPic, this, "respondGetTurfsPic");
        TNAction.regResponder(ActionType.GetComments, this, "respondGetComments");
        TNAction.regResponder(ActionType.SetCommentStatus, this, "respondSetCommentStatus");
        TNAction.regResponder(ActionType.AddComment, this, "respondAddComment");
        TNAction.regResponder(ActionType.SetTurf, this, "respondSetTurf");
        TNAction.regResponder(ActionType.DeletePicture, this, "respondDeletePicture");
    }

    protected void onResume() {
        super.onResume();
        // 百度统计
        StatService.onResume(this);
        // Refreshes the pager and the details on return, which picks up cache changes made while
        // another screen was in front.
        mPagerAdapter.notifyDataSetChanged();
        configView();
    }

    protected void onPause() {
        super.onPause();
        // 百度统计
        StatService.onPause(this);
    }

    @Override
    protected void onStart() {
        // Registers again after onStop removed the responders, so responses reach this activity
        // only while it is started.
        regResponder();
        super.onStart();
    }

    @Override
    protected void onStop() {
        TNAction.unregister(this);
        super.onStop();
    }

    private void init() {
        // Builds the pager at the passed position, the smiley popup, the comment list and the
        // click handlers. It reads mPictures and mTopicId, so it must run after the extras are
        // parsed.
        mProgress = UiUtils.progressDialog(this, R.string.progress_in);

        mViewPager = (ViewPager) findViewById(R.id.photo_pager);
        mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        // The position is set before the page listener is attached, so the starting page does not
        // run onPageSelected's paging and ad logic.
        mViewPager.setCurrentItem(mCurrentPosition);
        mViewPager.setOnPageChangeListener(this);
        
        expression = ((ImageView) findViewById(R.id.expression));
        expression.setOnClickListener(this);
        setPopupWindow();
        
        photo_delete = (ImageView) findViewById(R.id.photo_delete);
        photo_delete.setOnClickListener(this);

        mDescriptionView = ((TextView) findViewById(R.id.viewphoto_photo_description));
        mCretorView = ((TextView) findViewById(R.id.viewphoto_photo_cretor));
        mCreateTimeView = ((TextView) findViewById(R.id.viewphoto_photo_createtime));
        mCommentCountView = ((TextView) findViewById(R.id.viewphoto_photo_commentcount));
        mPraiseCountView = ((TextView) findViewById(R.id.viewphoto_photo_praisecount));
        mCommentLayout = findViewById(R.id.viewphoto_photo_commentlayout);
        mCommentPullToRefreshListView = ((PullToRefreshListView) findViewById(R.id.viewphoto_photo_comments_listview));
        mCommentPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mCommentInputView = (EditText) findViewById(R.id.viewphoto_photo_comment_input);

        mCommentPullToRefreshListView.setOnRefreshListener(this);
        mCommentPullToRefreshListView.setOnLastItemVisibleListener(this);
        findViewById(R.id.viewphoto_photo_comment).setOnClickListener(this);
        findViewById(R.id.viewphoto_photo_cretor).setOnClickListener(this);
        findViewById(R.id.viewphoto_photo_share).setOnClickListener(this);
        findViewById(R.id.viewphoto_photo_favorite).setOnClickListener(this);
        findViewById(R.id.viewphoto_photo_praise).setOnClickListener(this);
        findViewById(R.id.ll_user_issue).setOnClickListener(this);
        findViewById(R.id.viewphoto_photo_comment_send).setOnClickListener(this);

        mCommentAdapter = new CommentsAdapter(this);
        mCommentListView = mCommentPullToRefreshListView.getRefreshableView();
        // The footer is added before the adapter is set; its footview_nomore_text label later
        // shows the comment loading and end status.
        UiUtils.addListFootView(getLayoutInflater(), mCommentListView);
        mCommentListView.setAdapter(mCommentAdapter);
        /*
         * 添加评论的回复目标
         */
        mCommentListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Tapping a comment makes its author the reply target and shows the nickname in
                // the input hint.
                TaurenComment comment = mComments.get((int)id);
                String nick = comment.user.nickName;
                mCommentInputView.setHint("回复  " + nick);
                targetUserId = comment.user.userId;
            }
            
        });
        mCommentListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Deleting is offered to the picture's owner or the comment's author; guests are
                // sent to login and other users get a refusal toast. Returning true keeps the long
                // press from also firing the item click.
                final TaurenComment comment = mComments.get((int)id);
                if(TaurenSettings.getInstance().isLogined() != true)
                    startActivity(new Intent(getBaseContext(),LoginAct.class));
                else
                    if (picture.userId == TaurenSettings.getInstance().userId) {
                        showDeleteCommentDialog(comment.commentId);
                    } else if (comment.user.userId == TaurenSettings.getInstance().userId) {
                        showDeleteCommentDialog(comment.commentId);
                    } else {
                        Toast.makeText(getApplicationContext(), "您没有权限对此评论进行删除操作哦！", Toast.LENGTH_SHORT).show();
                    }
                       
                return true;
            }
            
        });
        // The delete button is shown only for the user's own published pictures (topic -1).
        if(mTopicId == -1)
            findViewById(R.id.photo_delete).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.photo_delete).setVisibility(View.GONE);

        imageGetter = new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                // The source must be a decimal resource id; a non-numeric string throws
                // NumberFormatException.
                int id = Integer.parseInt(source);
                Drawable d = getResources().getDrawable(id);
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                return d;
            }
        };
    }

    private void showDeleteCommentDialog(final long commentId) {
        // After confirmation, asks the server to set the comment's status to deleted. The progress
        // dialog stays up until respondSetCommentStatus hides it.
        AlertDialog.Builder builder = new AlertDialog.Builder(ViewPhotoPagerAct.this);
        builder.setMessage("彻底将该评论从胡图删除么？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mProgress.show();
                TNAction.runActionAsync(ActionType.SetCommentStatus, commentId, "deleted");
            }

        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }

        });
        builder.create().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A single submenu holding the report item, always shown in the action bar with its icon
        // and text.
        SubMenu more = menu.addSubMenu(0, R.id.menuitem_more_action, 0, R.string.menuitem_more_action);
        more.setIcon(R.drawable.btn_report_selector);
        more.add(0, R.id.menuitem_report, 0, R.string.menuitem_report);
        more.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Home leaves the same way as the back key, but without the comment-panel check.
            Intent intent = new Intent();
            intent.putExtra("result", 1);
            this.setResult(resultCode, intent);
            this.finish();
            break;
        case R.id.menuitem_report:
            if (TaurenSettings.getInstance().isLogined()) {
                Intent inReport = new Intent(getApplicationContext(), DialogReportAct.class);
                // Report uses the picture field last set by configView or onClick.
                inReport.putExtra("topicId", picture.topicId);
                inReport.putExtra("pictureId", picture.pictureId);
                startActivity(inReport);
            }
            else
                startActivity(new Intent(this, LoginAct.class));
            break;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Dismisses the progress dialog before the window goes away. Unregistering repeats what
        // onStop already does.
        mProgress.dismiss();
        TNAction.unregister(this);
        super.onDestroy();
    }

    // 点击放大图片信息设置
    private void configView() {
        // Fills the detail row for mPictures at mCurrentPosition, and an index past the list
        // clears the text fields. If the creator is missing from the cache, it returns before
        // setting the name, time, counts and icons, which leaves the previous page's values
        // showing.
        favoriteImageView = ((ImageView) findViewById(R.id.viewphoto_photo_favorite));
        praiseImageView = ((ImageView) findViewById(R.id.viewphoto_photo_praise));
        if (mCurrentPosition <= mPictures.size() - 1){
            picture = mPictures.get(mCurrentPosition);
            Log.i(TAG, "__________________________________________" + picture);
            mDescriptionView.setText(picture.description);
            TaurenUser user = TaurenDataUtils.getUser(picture.userId);
            if (user == null || user.nickName == null)
                return;
            mCretorView.setText(user.nickName);
            mCreateTimeView.setText(AppUtils.formatTimeToTime(this, picture.createTime));
            mCommentCountView.setText(picture.commentCount + "");
            mPraiseCountView.setText(picture.praiseCount + "");
            // Filled icons show only when the user is logged in and the cached picture is marked
            // favorite or praised.
            if(TaurenSettings.getInstance().isLogined() == true){
                if(picture.isFavorite == true)
                    favoriteImageView.setImageResource(R.drawable.lh_favourit_aft);
                else
                    favoriteImageView.setImageResource(R.drawable.lh_favourit_pre);
                if(picture.isPraise == true)
                    praiseImageView.setImageResource(R.drawable.lh_praise_aft);
                else
                    praiseImageView.setImageResource(R.drawable.lh_praise_pre);
            }else{
                favoriteImageView.setImageResource(R.drawable.lh_favourit_pre);
                praiseImageView.setImageResource(R.drawable.lh_praise_pre);
            }
        } else {
            mDescriptionView.setText("");
            mCretorView.setText("");
            mCommentCountView.setText("");
            mPraiseCountView.setText("");
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        onRefresh();
    }

    private void onRefresh() {
        // Requests the first 40 comments by createTime for the current picture; respondGetComments
        // rebuilds the list.
        TNAction.runActionAsync(ActionType.GetComments, mPictures.get(mCurrentPosition).pictureId, "createTime",
                9999999999999L, 40);
    }

    @Override
    public void onLastItemVisible() {
        // Loads the next 40 comments from mCommentsFromValue only when fewer are shown than the
        // picture's comment count and no comment request is running. For example, 40 shown of 57
        // loads more, and 57 of 57 does nothing.
        TaurenPicture pic = mPictures.get(mCurrentPosition);
        if (mComments != null && mComments.size() < pic.commentCount
                && !ActionUtils.isRunning(ActionType.GetComments, 0, mPictures.get(mCurrentPosition).pictureId)) {
            ((TextView) findViewById(R.id.footview_nomore_text)).setText("正在加载...");
            TNAction.runActionAsync(ActionType.GetComments, pic.pictureId, "createTime", mCommentsFromValue, 40);
        }
    }

    @Override
    public void onClick(View v) {
        // Every click first re-reads the current picture and is ignored when the index is past the
        // list.
        if (mCurrentPosition <= mPictures.size() - 1) {
            picture = mPictures.get(mCurrentPosition);
        } else {
            return;
        }
        switch (v.getId()) {
        case R.id.expression:
            // The popup drops below the smiley button, offset 20 px right and 30 px down.
            myPopupWindow.showAsDropDown(expression, 20, 30);
            break;
        case R.id.photo_delete:
            showDeleteDialog();
            break;
        case R.id.viewphoto_photo_cretor:
        case R.id.ll_user_issue:
            if(TaurenSettings.getInstance().isLogined() != true){
                startActivity(new Intent(this,LoginAct.class));
                return;
            }
            // Opening the creator's page needs the user in the cache for the nickname and avatar;
            // otherwise the click does nothing.
            if (TaurenDataUtils.getUser(picture.userId) == null)
                break;
                Intent i = new Intent(this, UserIssuePicAct.class);
                Bundle b = new Bundle();
                b.putLong("userId", picture.userId);
                b.putString("nickName", TaurenDataUtils.getUser(picture.userId).nickName);
                b.putString("avatar", TaurenDataUtils.getUser(picture.userId).getAvatarUrl());
                i.putExtras(b);
                startActivity(i);
            break;
        case R.id.viewphoto_photo_comment:
            mCommentLayout.setVisibility(View.VISIBLE);
            openComment = true;
            onRefresh();
            mCommentPullToRefreshListView.setRefreshing(false);
        /*
         * 赞图标触发事件 布尔值控制设置或取消赞
         */
            break;
        case R.id.viewphoto_photo_praise:
            if(TaurenSettings.getInstance().isLogined() != true){
                startActivity(new Intent(this,LoginAct.class));
                break;
            }else{
                // Praise stays unclickable until respondSetTurf re-enables it, so a second tap
                // cannot start another request before the first is answered.
                praiseImageView.setClickable(false);
                // Passes the negation of the cached flag, so the request sets praise when it is
                // absent and unsets it when present.
                netSetTurf(!picture.isPraise, picture.topicId, picture.pictureId, "praise");
            }
            break;
        case R.id.viewphoto_photo_share:
            String msg = TaurenSettings.getInstance().nickName + " 用胡图分享了一张图片"+ "http://hutu.example/picture?pictureId="+picture.pictureId;
            UiUtils.shareText(this, msg);
            break;
        case R.id.viewphoto_photo_favorite:
            if(TaurenSettings.getInstance().isLogined() != true){
                startActivity(new Intent(this,LoginAct.class));
                break;
            }else{
                netSetTurf(!picture.isFavorite, picture.topicId, picture.pictureId, "favoritePic");
            }
            break;
        case R.id.viewphoto_photo_comment_send:
                if(TaurenSettings.getInstance().isLogined() != true){
                    startActivity(new Intent(this,LoginAct.class));
                    break;
                }else{
                    String content = mCommentInputView.getText().toString();
                    // When the input is exactly one U+FFFC object-replacement character, the
                    // Html.toHtml markup of the spanned text is sent instead of the plain string.
                    if ("\uFFFC".equals(content)) {
                        newContent = Html.toHtml(mCommentInputView.getText()).trim();
                    } else {
                        newContent = content;
                    }
                    if (TextUtils.isEmpty(newContent)) {
                        UiUtils.showToast(this, "请输入评论内容");
                        return;
                    } else {
                        // 验证码与发表评论
                        if (needVerify() || isVerify == 2) {
                            // needVerify also counts this attempt, and isVerify 2 from an earlier
                            // dialog forces another check. In that case the comment is posted from
                            // onActivityResult.
                            startActivityForResult(new Intent(this, DialogVerifyCodeAct.class), REQUEST_CODE_COMMENT);
                        } else {
                            mProgress.show();
                            // Posts the comment with the current reply target, where 0 means none.
                            TNAction.runActionAsync(ActionType.AddComment, picture.pictureId, targetUserId, newContent);
                        }
                    }
                }
            break;
        }
    }
    // 验证码部分
    private void SaveCommentData(long time, int count) {
        // Stores the burst start time and comment count that needVerify reads; commit writes them
        // synchronously.
        SharedPreferences sp = getSharedPreferences("commentData", Context.MODE_PRIVATE);
        SharedPreferences.Editor spEd = sp.edit();
        spEd.putLong("time", time);
        spEd.putInt("count", count);
        spEd.commit();
    }

    private HashMap<String, Object> LoadCommentData() {
        SharedPreferences sp = getSharedPreferences("commentData", Context.MODE_PRIVATE);
        // Missing keys default to 0, so a fresh install reads time 0 and count 0.
        long saveTime = sp.getLong("time", 0);
        int saveCount = sp.getInt("count", 0);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("time", saveTime);
        map.put("count", saveCount);
        return map;
    }

    private boolean needVerify() {
        // If more than 2 comments were counted within 50 s of the stored start time, verification
        // is required; once 50 s have passed, the counter resets and the comment is allowed.
        // Otherwise the count is raised, and the start time is set to now if none was stored. From
        // nothing, three sends pass and bring the count to 3; a fourth within 50 s of the first
        // returns true.
        long currentTime = System.currentTimeMillis();
        long time = (Long) LoadCommentData().get("time");
        int count = (Integer) LoadCommentData().get("count");
        long elapsed = currentTime - time;
        if (count > 2) {
            if (elapsed < 1000 * 50)
                return true;
            else {
                SaveCommentData(currentTime, 0);
                return false;
            }
        } else {
            if (time == 0) {
                SaveCommentData(currentTime, ++count);
            } else
                SaveCommentData(time, ++count);
        }
        return false;
    }

    /*
     * 添加表情
     */
    private void setPopupWindow() {
        // 创建表情列表
        GridView mgv = new GridView(this);
        // Grid of smileys in four columns on a grey background.
        SimleyAdapter adapter = new SimleyAdapter(this);
        mgv.setAdapter(adapter);
        mgv.setNumColumns(4);
        mgv.setBackgroundColor(Color.rgb(214, 211, 214));
        mgv.setHorizontalSpacing(1);
        mgv.setVerticalSpacing(1);
        mgv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mgv.setGravity(Gravity.CENTER);
        mgv.setOnItemClickListener(new AdapterView.OnItemClickListener() {// 添加表情点击监听器

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                myPopupWindow.dismiss();
                // A picked smiley replaces the whole input text with its span rather than
                // inserting it at the cursor.
                CharSequence convertContent = SmileyParser.getInstance()
                        .addSmileySpans(SmileyParser.mSmileyTexts[position]);
                mCommentInputView.setText(convertContent);
            }

        });
        // A 400 x 350 px focusable popup. With a background drawable set, touching outside
        // dismisses it.
        myPopupWindow = new PopupWindow(mgv, 400, 350, true);

        // 设置背景为空 点击外部才会消失
        myPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        myPopupWindow.setAnimationStyle(R.style.PopupAnimation_buttom);
        myPopupWindow.update();
    }
    // 接收是否使用验证码标志
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The resultCode parameter shadows the field of the same name. Only an OK result with
        // isVerify other than 0 or 2 posts the saved comment, after resetting the burst counter.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case REQUEST_CODE_COMMENT:
                // data is read without a null check, so the dialog must return extras along with
                // an OK result.
                isVerify = data.getExtras().getInt("isVerify", 0);
                if (isVerify == 2 || isVerify == 0) {
                    return;
                }
                mProgress.show();
                SaveCommentData(System.currentTimeMillis(), 0);
                TNAction.runActionAsync(ActionType.AddComment, picture.pictureId, targetUserId, newContent);
                break;
            }
        }
    }

    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ViewPhotoPagerAct.this);
        builder.setMessage("彻底将该图片从胡图删除么？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mProgress.show();
                // The picture to delete is read from the current index when the user confirms, not
                // when the dialog opened.
                TNAction.runActionAsync(ActionType.DeletePicture, mPictures.get(mCurrentPosition).pictureId);
            }

        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }

        });
        builder.create().show();
    }

    private void updateComments(TaurenPicture picture) {
        // Shows the cached comments for the picture. The footer says there are no more once the
        // cache holds at least commentCount comments; otherwise it is left blank.
        mComments = TaurenDataUtils.getComments(picture.pictureId);
        mCommentAdapter.update(mComments);
        mCommentAdapter.notifyDataSetChanged();

        if (mComments.size() >= picture.commentCount)
            ((TextView) findViewById(R.id.footview_nomore_text)).setText("没有更多评论了");
        else
            ((TextView) findViewById(R.id.footview_nomore_text)).setText("");
    }

    // 设置喜欢 赞
    private void netSetTurf(boolean isSet, long topicId, long pictureId, String turfType) {
        mProgress.show();
        // isSet picks the set or unset action for the given turf type, praise or favoritePic.
        if (isSet) {
            TNAction.runActionAsync(ActionType.SetTurf, "set", topicId, pictureId, turfType);
        } else {
            TNAction.runActionAsync(ActionType.SetTurf, "unset", topicId, pictureId, turfType);
        }
    }

    /**
     * Creates one FragmentViewPhoto per picture. getCount follows mPictures, so the list must be
     * replaced before notifyDataSetChanged. Fragments already created are kept, so a new picture
     * for a page goes through updatePage.
     */
    private class PagerAdapter extends FragmentPagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int postion) {
            TaurenPicture pic = null;
            // An out-of-range position gets a fragment built with a null picture.
            if (mPictures.size() > postion) {
                pic = mPictures.get(postion);
            }
            return FragmentViewPhoto.newInstance(pic);
        }

        @Override
        public int getCount() {
            return mPictures.size();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        Log.d(TAG, "onPageSelected:" + position);
        // The page is stored first because the paging, refresh and ad steps all read
        // mCurrentPosition.
        mCurrentPosition = position;
        // Reaching the last loaded picture while more exist fetches the next page. With 40 loaded
        // of 100, selecting index 39 requests more, and index 99 never does.
        if (mCurrentPosition < mAllPictureCount - 1 && mCurrentPosition == mPictures.size() - 1) {
            netGetPictures();
        }
        if (mCurrentPosition <= mPictures.size() - 1){
            updatePage(position);
            configView();
        }
        // Pages whose index is a multiple of floatAdTimes open the next ad in rotation. With
        // floatAdTimes 5 and two ads, landing on pages 5, 10 and 15 shows ad 0, then 1, then 0.
        if(settings.floatAdTimes != 0 && !list.isEmpty()){
            if (mCurrentPosition % settings.floatAdTimes == 0) {
                adInfo = list.get(adPosition % list.size());
                String md5 = adInfo.md5;
                String url = adInfo.url;
                Bundle adBundle = new Bundle();
                adBundle.putString("MD5", md5);
                adBundle.putString("URL", url);
                Intent adIntent = new Intent(getApplicationContext(),DialogFloatAdAct.class);
                adIntent.putExtras(adBundle);
                startActivity(adIntent);
                adPosition++;
            }
        }
    }

    private void getPictures() {
        // Reloads mPictures from the local cache for the current source; other negative ids, such
        // as -3, leave it unchanged.
        if (mTopicId >= 0)
            mPictures = TaurenDataUtils.getPictures(mTopicId, -1, mOrderType);
        else if (mTopicId == -1)
            mPictures = TaurenDataUtils.getUserPictures(TaurenSettings.getInstance().userId, -1);
        else if (mTopicId == -2)
            mPictures = TaurenDataUtils.getFavoritedPictures(-1);
    }

    private void netGetPictures() {
        // Requests the next 40 pictures after mPicturesFromValue for the matching source; -3
        // requests nothing.
        if (mTopicId >= 0)
            TNAction.runActionAsync(ActionType.GetPictures, mTopicId, mOrderType, mPicturesFromValue, 40,
                    TaurenSettings.getInstance().clientToken);
        else if (mTopicId == -1)
            TNAction.runActionAsync(ActionType.GetTurfsPic, "publish", mPicturesFromValue, 40,
                    TaurenSettings.getInstance().clientToken);
        else if (mTopicId == -2)
            TNAction.runActionAsync(ActionType.GetTurfsPic, "favoritePic", mPicturesFromValue, 40,
                    TaurenSettings.getInstance().clientToken);
    }

    private void updatePage(int pagePosition) {
        // FragmentPagerAdapter tags each page fragment android:switcher:<pager id>:<position>, so
        // this finds the live fragment. When it is found, it gets the picture at mCurrentPosition,
        // the comment list is rebuilt, and the reply target is cleared.
        String tag = "android:switcher:" + mViewPager.getId() + ":" + pagePosition;
        FragmentViewPhoto currFragment = (FragmentViewPhoto) getSupportFragmentManager().findFragmentByTag(tag);
        if(mPictures.size() > mCurrentPosition && currFragment != null){
            currFragment.update(mPictures.get(mCurrentPosition));
            updateComments(mPictures.get(mCurrentPosition));
            mCommentInputView.setHint("请添加评论");
            targetUserId = 0;
            mCommentPullToRefreshListView.setRefreshing(false);
        }
    }
    
    @Override
    public void onBackPressed() {
        // Back first hides a visible comment panel and empties the shown comment list.
        if (mCommentLayout.getVisibility() != View.GONE) {
            mCommentLayout.setVisibility(View.GONE);
            if(mComments != null){
                mComments.clear();
                mCommentAdapter.update(mComments);
                mCommentAdapter.notifyDataSetChanged();
            }
            
        } else {
            super.onBackPressed();
        }
    }
    
    private void updatepicture(){
        // Replaces the current list entry with a fresh cache copy, so counts and flags reflect the
        // latest response.
        if(mPictures.size() > mCurrentPosition){
            TaurenPicture pic = mPictures.get(mCurrentPosition);
            pic = TaurenDataUtils.getPicture(pic.pictureId, -1);
            mPictures.set(mCurrentPosition, pic);
        }
    }
    
    // //////////////////////////////////
    // Responder
    // //////////////////////////////////

    public void respondGetPictures(TNAction aAction) {
        // inputs.get(0) is the topic id the request was made with, so responses for another topic
        // are dropped.
        long actionTopicId = (Long) aAction.inputs.get(0);
        if (actionTopicId != mTopicId) {
            Log.e(TAG, "respondGetPictures: is not this topic");
            return;
        }
        if (HandleError.handleError(aAction, this)) {
            return;
        }
        // outputs.get(0) becomes the cursor for the next page; then the list is re-read from the
        // cache and the visible page refreshed.
        mPicturesFromValue = (Long) aAction.outputs.get(0);
        getPictures();
        mPagerAdapter.notifyDataSetChanged();
        updatePage(mViewPager.getCurrentItem());
    }
    
    public void respondGetTurfsPic(TNAction aAction) {
        // Same refresh as respondGetPictures for the published and favorite sources, without a
        // topic check.
        if (HandleError.handleError(aAction, this)) {
            return;
        }
        mPicturesFromValue = (Long) aAction.outputs.get(0);
        getPictures();
        mPagerAdapter.notifyDataSetChanged();
        updatePage(mViewPager.getCurrentItem());
    }
    
    public void respondSetCommentStatus(TNAction aAction){
        mProgress.hide();
        if (HandleError.handleError(aAction, this)) {
            return;
        }
        Toast.makeText(getApplicationContext(), "删除成功", Toast.LENGTH_SHORT).show();
        // After a deletion the comments are reloaded, and the picture is re-read so its comment
        // count updates.
        onRefresh();
        updatepicture();
        configView();
    }

    // 评论
    public void respondGetComments(TNAction aAction) {
        // The pull indicator is stopped before the error check so a failure does not leave it
        // spinning. The list is rebuilt only while the panel is visible, but the picture and
        // details are refreshed either way.
        mCommentPullToRefreshListView.onRefreshComplete();
        if (HandleError.handleError(aAction, this)) {
            return;
        }
        mCommentsFromValue = (Long) aAction.outputs.get(0);
        if (mCommentLayout.getVisibility() == View.VISIBLE) {
            updateComments(mPictures.get(mCurrentPosition));
        }
        updatepicture();
        configView();
    }

    public void respondAddComment(TNAction aAction) {
        mProgress.hide();
        if (HandleError.handleError(aAction, this)) {
            return;
        }
        // Shows the refreshing header and reloads the first page so the new comment appears; then
        // the input, hint and reply target are reset.
        mCommentPullToRefreshListView.setRefreshing(true);
        onRefresh();
        UiUtils.showToast(this, "评论成功");
        mCommentInputView.setText("");
        mCommentInputView.setHint("请输入评论");
        targetUserId = 0;
    }
    // respondSetTurf 回调
    public void respondSetTurf(TNAction aAction) {
        mProgress.hide();
        if (!HandleError.handleError(aAction, this)) {
            updatepicture();
            configView();
        }
        // The praise button is re-enabled whether the request succeeded or failed.
        praiseImageView.setClickable(true);
    }

    public void respondDeletePicture(TNAction aAction) {
        mProgress.hide();
        if (HandleError.handleError(aAction, this)) {
            return;
        }
        // Re-reads the list without the deleted picture. If it was last by total count, the pager
        // steps back one; when the total reaches 0 the screen closes.
        getPictures();
        mPagerAdapter.notifyDataSetChanged();
        if (mCurrentPosition == mAllPictureCount - 1)
            mViewPager.setCurrentItem(--mCurrentPosition);
        --mAllPictureCount;
        if (mAllPictureCount == 0)
            finish();
        else {
            updatePage(mCurrentPosition);
        }
    }
    
    public void respondGetFloatAds(TNAction aAction) {
        if (HandleError.handleError(aAction, this)) {
            return;
        }
        // Parses the JSON array stored in settings.floatAds, where each object needs md5, url and
        // clicks. Entries are appended without clearing the list, and a parse error stops at that
        // entry while keeping the earlier ones.
        String floatAds = settings.floatAds;
        try {
            JSONArray array = new JSONArray(floatAds);
            for(int i=0; i<array.length(); i++) {  
                JSONObject jsonObject = array.getJSONObject(i);
                adInfo = new TaurenAdvertisement();
                adInfo.md5 = jsonObject.getString("md5");
                adInfo.url = jsonObject.getString("url");
                adInfo.clicks = jsonObject.getLong("clicks");
                list.add(adInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
