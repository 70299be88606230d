/*
 * Shows a list of pictures from a local cache in a swipeable pager, one picture per page, and adds
 * a sliding comment panel, praise, favorite, share, report and comment sending for the picture on
 * screen. The intent's "BiaoJi" extra picks the picture source. getPictures reads that source's
 * cached list into mPictures, and netGetPictures asks for the next page when the user reaches the
 * last loaded picture. Requests go out through TNAction.runActionAsync and come back to the public
 * respond methods, which reread the cache and refresh the pager, the current fragment, the comment
 * list and the info bar. Sending a comment first passes a SharedPreferences-backed counter that
 * asks for a verification code after several quick comments.
 */
package com.zalravia.hutu.Activity;

import android.app.Activity;
import android.app.AlertDialog.Builder;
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
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.text.Html.ImageGetter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalravia.hutu.Action.ActionType;
import com.zalravia.hutu.Action.ActionUtils;
import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.ActivityUtils.HandleError;
import com.zalravia.hutu.ActivityUtils.UiUtils;
import com.zalravia.hutu.Adapter.CommentsAdapter;
import com.zalravia.hutu.Adapter.SimleyAdapter;
import com.zalravia.hutu.Data.TaurenComment;
import com.zalravia.hutu.Data.TaurenDataUtils;
import com.zalravia.hutu.Data.TaurenPicture;
import com.zalravia.hutu.Data.TaurenUser;
import com.zalravia.hutu.General.Log;
import com.zalravia.hutu.General.TaurenSettings;
import com.zalravia.hutu.R;
import com.zalravia.hutu.Utils.AppUtils;
import com.zalravia.hutu.Utils.SmileyParser;

import java.util.HashMap;
import java.util.Vector;

//用户图片浏览页

public class ViewUserPhotoPagerAct extends
        SherlockFragmentActivity implements OnPageChangeListener,
        OnClickListener, OnRefreshListener<ListView>, OnLastItemVisibleListener {
    private static final String TAG = "ViewUserPhotoPagerAct";
    /**
     * Request code for the verification-code screen; onActivityResult reacts only to this code,
     * and only when the result is RESULT_OK.
     */
    private static final int REQUEST_CODE_COMMENT = 100;
    private ViewPager mViewPager;
    /**
     * Keeps the fragments it has already created, so a data refresh also needs updatePage to push
     * the new picture into the fragment already on screen.
     */
    private PagerAdapter mPagerAdapter;

    private long mTopicId;
    private Long userId;
    /**
     * Total number of pictures in the source, taken from the intent; onPageSelected fetches more
     * only while the current page comes before the last of this total.
     */
    private int mAllPictureCount;
    /**
     * Index of the page on screen, in both mPictures and the pager; set from the intent, then by
     * onPageSelected.
     */
    private int mCurrentPosition = 0;
    /**
     * Paging cursor for picture requests; replaced by the "NextFromValue" extra in onCreate and by
     * output 0 of each picture response.
     */
    private long mPicturesFromValue = 9999999999999l;
    /**
     * Cached list for the current source; each getPictures call reassigns it rather than
     * appending, and the adapter's getCount and getItem read it.
     */
    private Vector<TaurenPicture> mPictures;

    private PullToRefreshListView mCommentPullToRefreshListView;

    private CommentsAdapter mCommentAdapter;
    private TextView mPraiseCountView, mCommentCountView, mCretorView,
            mDescriptionView, mCreateTimeView;
    private View mCommentLayout;
    private ListView mCommentListView;
    /**
     * Comments shown in the panel; updateComments reloads them from the cache, and they are
     * cleared when back closes the panel.
     */
    private Vector<TaurenComment> mComments;
    private EditText mCommentInputView;
    private ProgressDialog mProgress;
    /**
     * Paging cursor for comment pages; onRefresh always starts from the initial value, while
     * onLastItemVisible continues from the value the last GetComments response returned.
     */
    private long mCommentsFromValue = 9999999999999l;
    /**
     * Id of the user that a sent comment replies to; 0 sends a plain comment.
     */
    private long targetUserId;

    /**
     * Picture on screen, reassigned from mPictures by configView and onClick; the report menu and
     * the verified resend in onActivityResult read it.
     */
    private TaurenPicture picture;
    private int isVerify = 0;// 0错误，1正确，2取消
    private ImageView expression;
    /**
     * Text of the last attempted comment, kept so onActivityResult can send it once the code is
     * verified.
     */
    private String content;
    private ImageView favoriteImageView;
    private ImageView praiseImageView;
    private PopupWindow myPopupWindow;
    /**
     * Source key from the "BiaoJi" extra; getPictures and netGetPictures branch on it, and any
     * other value, including null, means the pictures of userId.
     */
    private String biaoJi;
    /**
     * Sort order from the intent, passed to cache reads and requests for the hot sources.
     */
    private String orderType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate:" + savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewphoto_pager);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        // Read before getPictures, which picks the source by this key; a null or unknown key keeps
        // the default title and shows the user's pictures.
        biaoJi = getIntent().getStringExtra("BiaoJi");
        orderType = getIntent().getStringExtra("OrderType");
        if ("hotRecommend".equals(biaoJi))
            getSupportActionBar().setTitle("热门推荐");
        else if ("hotWeek".equals(biaoJi))
            getSupportActionBar().setTitle("本周最火");
        else if ("hotList".equals(biaoJi))
            getSupportActionBar().setTitle("最火总榜");
        else if ("picVetify".equals(biaoJi))
            getSupportActionBar().setTitle("审核图片区");

		/* 注册action */
        regResponder();

		/* 初始化参数 */
        Bundle extras = getIntent().getExtras();
        // The intent must carry extras. getLong and getInt return 0 for a missing key, so a
        // missing "NextFromValue" starts paging from 0 rather than from the field's initial value.
        userId = extras.getLong("UserId");
        mAllPictureCount = extras.getInt("AllPictureCount");
        mCurrentPosition = extras.getInt("Position");
        mPicturesFromValue = extras.getLong("NextFromValue");

		/* 获取数据 */
        if (mPictures == null) {
            // The list must exist before init, because the adapter created there reads
            // mPictures.size() for its page count, and setCurrentItem needs those pages.
            getPictures();
        }

		/* 初始化控件 */
        init();
    }

    /**
     * Each string must match the name of a public respond method below; if a method is renamed, it
     * no longer receives its action's results. Called from both onCreate and onStart.
     */
    private void regResponder() {
        TNAction.regResponder(ActionType.GetAllPictures, this,
                "respondGetAllPictures");
        TNAction.regResponder(ActionType.GetPictures, this,
                "respondGetPictures");
        TNAction.regResponder(ActionType.GetTurfsPic, this,
                "respondGetTurfsPic");
        TNAction.regResponder(ActionType.GetComments, this,
                "respondGetComments");
        TNAction.regResponder(ActionType.SetCommentStatus, this,
                "respondSetCommentStatus");
        TNAction.regResponder(ActionType.AddComment, this, "respondAddComment");
        TNAction.regResponder(ActionType.SetTurf, this, "respondSetTurf");// 赞和收藏
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
        // Pictures fetched while the screen was hidden are already in mPictures, but the pager
        // only learns the new count here; configView then redraws the info bar, for example after
        // returning from login.
        mPagerAdapter.notifyDataSetChanged();
        configView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    protected void onStart() {
        // Responders stay registered only from onStart to onStop, so results arriving while the
        // activity is stopped do not reach it; onResume then redraws from the cache.
        regResponder();
        super.onStart();
    }

    @Override
    protected void onStop() {
        TNAction.unregister(this);
        super.onStop();
    }

    /**
     * Wires the views and listeners. Runs once from onCreate after mPictures is loaded, and must
     * finish before onResume, which uses mPagerAdapter.
     */
    private void init() {
        mProgress = UiUtils.progressDialog(this, R.string.progress_in);
        mViewPager = (ViewPager) findViewById(R.id.photo_pager);
        mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        // Opens on the picture the caller tapped; ViewPager clamps an index beyond the loaded
        // pages, but mCurrentPosition keeps the requested value.
        mViewPager.setCurrentItem(mCurrentPosition);
        // The listener is set after setCurrentItem, so the first page never passes through
        // onPageSelected; onResume's configView fills the info bar for it instead.
        mViewPager.setOnPageChangeListener(this);

        expression = (ImageView) findViewById(R.id.expression);
        expression.setOnClickListener(this);
        setPopupWindow();

        mDescriptionView = (TextView) findViewById(R.id.viewphoto_photo_description);
        mCretorView = (TextView) findViewById(R.id.viewphoto_photo_cretor);
        mCreateTimeView = (TextView) findViewById(R.id.viewphoto_photo_createtime);
        mCommentCountView = (TextView) findViewById(R.id.viewphoto_photo_commentcount);
        mPraiseCountView = (TextView) findViewById(R.id.viewphoto_photo_praisecount);
        mCommentLayout = findViewById(R.id.viewphoto_photo_commentlayout);
        mCommentPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.viewphoto_photo_comments_listview);
        // Allows only the pull-down refresh; further comments load through onLastItemVisible.
        mCommentPullToRefreshListView.setMode(Mode.PULL_FROM_START);
        mCommentInputView = (EditText) findViewById(R.id.viewphoto_photo_comment_input);
        mCommentPullToRefreshListView.setOnRefreshListener(this);
        mCommentPullToRefreshListView.setOnLastItemVisibleListener(this);
        findViewById(R.id.viewphoto_photo_comment).setOnClickListener(this);
        findViewById(R.id.viewphoto_photo_cretor).setOnClickListener(this);
        findViewById(R.id.viewphoto_photo_share).setOnClickListener(this);
        findViewById(R.id.viewphoto_photo_favorite).setOnClickListener(this);
        findViewById(R.id.viewphoto_photo_praise).setOnClickListener(this);
        findViewById(R.id.ll_user_issue).setOnClickListener(this);
        findViewById(R.id.viewphoto_photo_comment_send).setOnClickListener(
                this);

        mCommentAdapter = new CommentsAdapter(this);
        mCommentListView = mCommentPullToRefreshListView.getRefreshableView();
        // The footer holds the footview_nomore_text view that updateComments and onLastItemVisible
        // write into. It is added before setAdapter, which older ListView versions require for
        // footers.
        UiUtils.addListFootView(getLayoutInflater(), mCommentListView);
        mCommentListView.setAdapter(mCommentAdapter);
        mCommentListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Uses the row id, not the position, as the index into mComments.
                TaurenComment comment = mComments.get((int) id);
                String nick = comment.user.nickName;

                mCommentInputView.setHint("回复  " + nick);
                // Kept until a comment succeeds or another picture is shown, then reset to 0. A later
                // send on this picture without another tap still replies to this user.
                targetUserId = comment.user.userId;
            }

        });
        mCommentListView
                .setOnItemLongClickListener(new OnItemLongClickListener() {
                    @Override

                    public boolean onItemLongClick(AdapterView<?> parent,
                                                   View view, int position, long id) {
                        // The picture's owner may delete any comment on it, and a comment's author
                        // may delete their own; anyone else gets a toast, and a logged-out user
                        // goes to login. Returning true keeps the long press from also firing the
                        // item click.
                        TaurenComment comment = mComments.get((int) id);

                        if (!TaurenSettings.getInstance().isLogined()) {
                            startActivity(new Intent(getBaseContext(),
                                    LoginAct.class));
                        } else if (picture.userId == TaurenSettings
                                .getInstance().userId) {
                            showDeleteCommentDialog(comment.commentId);
                        } else {
                            if (comment.user.userId == TaurenSettings
                                    .getInstance().userId) {
                                showDeleteCommentDialog(comment.commentId);
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        "您没有权限对此评论进行删除操作哦！",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                        return true;
                    }
                });

        if (mTopicId == -1) {
			/* 上传图片可以删除 */
            findViewById(R.id.photo_delete).setVisibility(View.VISIBLE);
        } else {
			/* 话题图片，收藏图片不能删除（隐藏） */
            findViewById(R.id.photo_delete).setVisibility(View.GONE);
        }
        // Treats each image source as a decimal drawable resource id, so a non-numeric source
        // throws NumberFormatException. Bounds are set to the drawable's own size because Html
        // draws a drawable inside the bounds it is given.
        imageGetter = new ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                int id = Integer.parseInt(source);
                Drawable d = getResources().getDrawable(id);
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                return d;
            }
        };
    }

    /**
     * Asks for confirmation, then asks the server to set the comment's status to "deleted"; the
     * progress dialog stays up until respondSetCommentStatus hides it.
     */
    private void showDeleteCommentDialog(final long commentId) {
        Builder builder = new Builder(this);
        builder.setMessage("彻底将该评论从胡图删除么？");
        builder.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mProgress.show();
                        TNAction.runActionAsync(
                                ActionType.SetCommentStatus, commentId,
                                "deleted");
                    }
                });
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.create().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds a single action-bar item whose submenu holds Report; SHOW_AS_ACTION_ALWAYS keeps
        // the icon out of the overflow menu.
        SubMenu subMenu = menu.addSubMenu(0, R.id.menuitem_more_action, 0,
                R.string.menuitem_more_action);
        subMenu.setIcon(R.drawable.btn_report_selector);
        subMenu.add(0, R.id.menuitem_report, 0, R.string.menuitem_report);
        subMenu.getItem().setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS
                        | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home : {
                finish();
                break;
            }
            case R.id.menuitem_report:

                if (TaurenSettings.getInstance().isLogined()) {
                    Intent inReport = new Intent(getApplicationContext(),
                            DialogReportAct.class);
                    // Reports the picture set by the last configView or onClick call.
                    inReport.putExtra("topicId", picture.topicId);
                    inReport.putExtra("pictureId", picture.pictureId);
                    startActivity(inReport);

                } else {
                    startActivity(new Intent(this, LoginAct.class));
                }

                break;
            default :
                break;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so the dialog does not outlive the activity's window.
        mProgress.dismiss();
        TNAction.unregister(this);
        super.onDestroy();
    }

    /**
     * Redraws the info bar and the praise and favorite icons for mCurrentPosition. Fields are
     * written only when the creator is in the user cache and has a nickname; otherwise the
     * previous picture's text stays. Within that branch, a logged-out viewer sees the unset icons.
     */
    private void configView() {
        favoriteImageView = (ImageView) findViewById(R.id.viewphoto_photo_favorite);
        praiseImageView = (ImageView) findViewById(R.id.viewphoto_photo_praise);
        // Fails when mCurrentPosition is past the loaded list: with 5 pictures loaded, index 5
        // fails because 5 <= 4 is false, and the fields are cleared.
        if (mCurrentPosition <= mPictures.size() - 1) {
            // Report, share, praise and comment actions later act on this picture.
            picture = mPictures.get(mCurrentPosition);
            Log.i(TAG, "__________________________________________" + picture);
            mDescriptionView.setText(picture.description);
            TaurenUser user = TaurenDataUtils.getUser(picture.userId);
            if (null != user) {
                if (user.nickName != null) {
                    mCretorView.setText(user.nickName);
                    mCreateTimeView.setText(AppUtils.formatTimeToTime(this,
                            picture.createTime));
                    mCommentCountView.setText(picture.commentCount + "");
                    mPraiseCountView.setText(picture.praiseCount + "");
                    if (TaurenSettings.getInstance().isLogined()) {
                        if (picture.isFavorite) {
                            favoriteImageView
                                    .setImageResource(R.drawable.lh_favourit_aft);
                        } else {
                            favoriteImageView
                                    .setImageResource(R.drawable.lh_favourit_pre);
                        }
                        if (picture.isPraise) {
                            praiseImageView
                                    .setImageResource(R.drawable.lh_praise_aft);
                        } else {
                            praiseImageView
                                    .setImageResource(R.drawable.lh_praise_pre);
                        }
                    } else {
                        favoriteImageView
                                .setImageResource(R.drawable.lh_favourit_pre);
                        praiseImageView
                                .setImageResource(R.drawable.lh_praise_pre);
                    }
                }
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

    /**
     * Reloads the first page of 40 comments for the current picture, sorted by createTime, always
     * from the initial cursor rather than mCommentsFromValue; the result arrives in
     * respondGetComments.
     */
    private void onRefresh() {
        TNAction.runActionAsync(ActionType.GetComments, mPictures
                .get(mCurrentPosition).pictureId, "createTime",
                9999999999999l, 40);
    }

    @Override
    public void onLastItemVisible() {
        // Loads the next 40 comments only when some are loaded, fewer than the picture's
        // commentCount are shown, and no GetComments request for this picture is running. For
        // example, 40 of 95 loaded sends a request from mCommentsFromValue, while 95 of 95 does
        // nothing.
        TaurenPicture pic = mPictures.get(mCurrentPosition);
        if (mComments != null && mComments.size() < pic.commentCount
                && !ActionUtils.isRunning(ActionType.GetComments, 0,
                mPictures.get(mCurrentPosition).pictureId)) {
            ((TextView) findViewById(R.id.footview_nomore_text))
                    .setText("正在加载...");
            TNAction.runActionAsync(ActionType.GetComments, pic.pictureId,
                    "createTime", mCommentsFromValue,
                    40);
        }
    }

    @Override
    public void onClick(View v) {
        // Every button is ignored while mCurrentPosition is past the loaded list; otherwise
        // picture is refreshed first, so each case acts on the page on screen.
        if (mCurrentPosition <= mPictures.size() - 1) {
            picture = mPictures.get(mCurrentPosition);
            switch (v.getId()) {
                case R.id.expression :
                    // The offsets are in pixels, measured from the smiley button's bottom-left
                    // corner.
                    myPopupWindow.showAsDropDown(expression, 20, 30);
                    break;
                case R.id.ll_user_issue :
                case R.id.viewphoto_photo_cretor :
                    if (!TaurenSettings.getInstance().isLogined()) {
                        startActivity(new Intent(this, LoginAct.class));
                    } else if (TaurenDataUtils.getUser(picture.userId) != null) {
                        Intent i = new Intent(this, UserIssuePicAct.class);
                        Bundle b = new Bundle();
                        b.putLong("userId", picture.userId);
                        b.putString("nickName",
                                TaurenDataUtils.getUser(picture.userId).nickName);
                        b.putString("avatar",
                                TaurenDataUtils.getUser(picture.userId)
                                        .getAvatarUrl());
                        i.putExtras(b);
                        startActivity(i);
                    }

                    break;

                case R.id.viewphoto_photo_comment :
                    mCommentLayout.setVisibility(View.VISIBLE);
                    // Shows the panel and starts the first comment load; respondGetComments ends
                    // the spinner with onRefreshComplete.
                    onRefresh();
                    mCommentPullToRefreshListView.setRefreshing(false);
                    break;

                case R.id.viewphoto_photo_praise :
                    if (!TaurenSettings.getInstance().isLogined()) {
                        startActivity(new Intent(this, LoginAct.class));
                    } else {
                        // The praise button stays disabled until respondSetTurf enables it again,
                        // which happens even when the request fails, so only one praise toggle
                        // runs at a time.
                        praiseImageView.setClickable(false);
                        // Sends the opposite of the current state: a praised picture sends
                        // "unset", and an unpraised one sends "set".
                        netSetTurf(!picture.isPraise,
                                picture.topicId, picture.pictureId, "praise");
                    }
                    break;

                case R.id.viewphoto_photo_share :
                    // The message joins the viewer's nickname with a share link that carries the
                    // picture id, then goes to UiUtils.shareText.
                    String msg = TaurenSettings.getInstance().nickName
                            + " 用胡图分享了一张图片http://share.example/picture?pictureId="
                            + picture.pictureId;
                    UiUtils.shareText(this, msg);
                    break;

                case R.id.viewphoto_photo_favorite : {
                    if (!TaurenSettings.getInstance().isLogined()) {
                        startActivity(new Intent(this, LoginAct.class));
                    } else {
                        netSetTurf(!picture.isFavorite,
                                picture.topicId, picture.pictureId,
                                "favoritePic");
                    }
                    break;
                }
                case R.id.viewphoto_photo_comment_send : {
                    if (!TaurenSettings.getInstance().isLogined()) {
                        startActivity(new Intent(this, LoginAct.class));
                    } else {
                        //回复一个人时，targetUserId不为0	
                        content = mCommentInputView.getText().toString();
                        // Empty input only shows a toast and leaves the verification counter
                        // untouched.
                        if (TextUtils.isEmpty(content)) {
                            UiUtils.showToast(this, "请输入评论内容");
                        } else {
                            // needVerify runs first, on every non-empty send attempt, so each
                            // attempt is counted even if the request later fails. Once isVerify
                            // holds 2, every later send opens the code screen until another
                            // verification result replaces it.
                            if (!needVerify() && isVerify != 2) {
                                mProgress.show();
                                TNAction.runActionAsync(
                                        ActionType.AddComment, picture.pictureId,
                                        targetUserId, content);
                            } else {
                                //验证码界面
                                startActivityForResult(new Intent(this,
                                        DialogVerifyCodeAct.class), REQUEST_CODE_COMMENT);
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    /*
     * 使用sharepreferences保存评论数据
     */

    private void SaveCommentData(long time, int count) {
        // Stores the start time of the current burst of comments and how many have been counted;
        // commit writes synchronously, so the next needVerify call sees the values.
        SharedPreferences sp = getSharedPreferences("commentData",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor spEd = sp.edit();

        spEd.putLong("time", time);
        spEd.putInt("count", count);
        spEd.commit();
    }

    private HashMap<String, Object> LoadCommentData() {
        SharedPreferences sp = getSharedPreferences("commentData",
                Context.MODE_PRIVATE);

        // Missing keys read as 0, which needVerify treats as no earlier comment.
        long saveTime = sp.getLong("time", 0l);
        int saveCount = sp.getInt("count", 0);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("time", saveTime);
        map.put("count", saveCount);
        return map;
    }

    //连续评论超过2次且间隔小于50s时需要验证码
    private boolean needVerify() {
        // With nothing stored, sends at 0 s, 10 s and 20 s store (0 s, 1), (0 s, 2) and (0 s, 3)
        // and need no code. A fourth send at 30 s sees count 3 and 30 s elapsed, so it needs a
        // code. A fourth send at 60 s instead resets to (60 s, 0) and sends without one.
        boolean verifyState;
        // 当前系统时间
        long currentTime = System.currentTimeMillis();
        // 上一次评论的时间
        long time = (Long) LoadCommentData().get("time");
        // 连续评论的次数
        int count = (Integer) LoadCommentData().get("count");

        // Measured from the first comment of the burst, because later sends keep the stored time.
        long elapsed = currentTime - time;
        if (count > 2) {//连续评论次数超过2次
            if (elapsed < 50 * 1000) {//并且距保存的评论时间小于50s
                verifyState = true;
            } else {//评论间隔时间大于等于50s
                // Starts a new burst with count 0 and this time; the next send counts 1 but keeps
                // this time, because the stored time is no longer 0.
                SaveCommentData(currentTime, 0);
                verifyState = false;
            }
        } else {//连续评论次数不超过2次
            count = count + 1;
            if (time == 0) {//第一次评论时，保存当前时间和评论次数
                SaveCommentData(currentTime, count);
            } else {//保存上一次的评论时间和评论次数
                // Keeps the earlier time, so the 50 s window does not slide forward with each
                // comment.
                SaveCommentData(time, count);
            }
            verifyState = false;
        }
        return verifyState;
    }

    /**
     * Builds the smiley picker once, from init: a 4-column grid inside a focusable popup of 400 by
     * 350 pixels. The background drawable lets outside touches and back close the popup.
     */
    private void setPopupWindow() {
        GridView gridView = new GridView(this);
        SimleyAdapter adapter = new SimleyAdapter(this);
        gridView.setAdapter(adapter);
        gridView.setNumColumns(4);
        gridView.setBackgroundColor(Color.rgb(214, 211, 214));
        gridView.setHorizontalSpacing(1);
        gridView.setVerticalSpacing(1);
        gridView.setLayoutParams(new LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        gridView.setGravity(Gravity.CENTER);
        gridView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Picking a smiley replaces the whole input text with that smiley instead of
                // appending to it.
                myPopupWindow.dismiss();
                CharSequence convertContent = SmileyParser.getInstance()
                        .addSmileySpans(SmileyParser.mSmileyTexts[position]);
                mCommentInputView.setText(convertContent);
            }

        });

        myPopupWindow = new PopupWindow(gridView, 400, 350, true);
        myPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        // 设置动画
        myPopupWindow.setAnimationStyle(R.style.PopupAnimation_buttom);
        // 刷新状态
        myPopupWindow.update();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_COMMENT :
                    // 0:错误;1:验证码显示正确;2:取消
                    isVerify = data.getExtras().getInt("isVerify", 0);
                    // Results 0 and 2 send nothing. Only 1 starts a fresh burst at (now, 0) and
                    // sends the saved content to the saved reply target.
                    if (isVerify == 2 || isVerify == 0) {

                    } else {
                        mProgress.show();
                        // 需要验证码时的评论操作时间赋值
                        SaveCommentData(System.currentTimeMillis(), 0);
                        TNAction.runActionAsync(ActionType.AddComment,
                                picture.pictureId, targetUserId, content);
                    }
                    break;
            }
        }
    }

    private Html.ImageGetter imageGetter;

    // 更新评论列表
    private void updateComments(TaurenPicture picture) {
        // Replaces the panel contents with the cached comments of the given picture. The footer
        // shows the no-more text once at least commentCount comments are loaded, and is blank
        // otherwise.
        mComments = TaurenDataUtils.getComments(picture.pictureId);
        mCommentAdapter.update(mComments);
        mCommentAdapter.notifyDataSetChanged();
        if (mComments.size() >= picture.commentCount) {
            ((TextView) findViewById(R.id.footview_nomore_text))
                    .setText("没有更多评论了");
        } else {
            ((TextView) findViewById(R.id.footview_nomore_text)).setText("");
        }
    }

    /**
     * Shows the progress dialog and sends "set" or "unset" for turfType ("praise" or
     * "favoritePic") on the picture; respondSetTurf hides the dialog and redraws.
     */
    private void netSetTurf(boolean isSet, long topicId, long pictureId,
                            String turfType) {
        mProgress.show();
        if (isSet) {
            TNAction.runActionAsync(ActionType.SetTurf, "set", topicId,
                    pictureId, turfType);
        } else {
            TNAction.runActionAsync(ActionType.SetTurf, "unset", topicId,
                    pictureId, turfType);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    /**
     * When the user lands on the last loaded picture and more exist, the next page is requested
     * from mPicturesFromValue; for example, 40 of 100 loaded with page 39 selected. A page past
     * the loaded list skips the redraw.
     */
    @Override
    public void onPageSelected(int position) {
        Log.d(TAG, "onPageSelected:" + position);
        mCurrentPosition = position;
        if (mCurrentPosition < mAllPictureCount - 1
                && mCurrentPosition == mPictures.size() - 1) {
            netGetPictures();
        }
        if (mCurrentPosition <= mPictures.size() - 1) {
            updatePage(position);
            configView();
        }
    }

    /**
     * Rereads mPictures from the cache for the current source. Called at start and after each
     * picture response, so the list grows as pages are cached. hotWeek and hotList read the same
     * cached list.
     */
    private void getPictures() {
        if ("hotRecommend".equals(biaoJi))
            mPictures = TaurenDataUtils.getPictures(0L,
                    -1, orderType);
        else if ("hotWeek".equals(biaoJi))
            mPictures = TaurenDataUtils.getAllPictures(
                    -1, orderType);
        else if ("hotList".equals(biaoJi))
            mPictures = TaurenDataUtils.getAllPictures(
                    -1, orderType);
        else if ("picVetify".equals(biaoJi))
            mPictures = TaurenDataUtils.getAllPictures(
                    -1, "createTime");
        else
            mPictures = TaurenDataUtils.getUserPictures(userId,
                    -1);
    }

    /**
     * Requests the next page of 40 pictures after the cursor for the source; the reply goes to
     * respondGetPictures, respondGetAllPictures or respondGetTurfsPic, each of which rereads the
     * cache.
     */
    private void netGetPictures() {
        if ("hotRecommend".equals(biaoJi)) {
            TNAction.runActionAsync(
                    ActionType.GetPictures,
                    0L,
                    "hotCount",
                    mPicturesFromValue,
                    40,
                    TaurenSettings
                            .getInstance().clientToken);
        } else if ("hotWeek".equals(biaoJi)) {
            TNAction.runActionAsync(
                    ActionType.GetAllPictures,
                    orderType,
                    "week",
                    mPicturesFromValue,
                    40,
                    TaurenSettings
                            .getInstance().clientToken);
        } else if ("hotList".equals(biaoJi)) {
            TNAction.runActionAsync(
                    ActionType.GetAllPictures,
                    orderType,
                    mPicturesFromValue,
                    40,
                    TaurenSettings
                            .getInstance().clientToken);
        } else if ("picVetify".equals(biaoJi)) {
            TNAction.runActionAsync(ActionType.GetAllPictures,
                    "createTime", "special", mPicturesFromValue,
                    40, TaurenSettings
                            .getInstance().clientToken);

        } else {
            TNAction.runActionAsync(
                    ActionType.GetTurfsPic,
                    "publish",
                    mPicturesFromValue,
                    40,
                    userId,
                    TaurenSettings
                            .getInstance().clientToken);
        }
    }

    /**
     * Replaces the current entry with a fresh copy from the cache, so the counts and the praise
     * and favorite flags from the last response show up in configView.
     */
    private void updatepicture() {
        if (mPictures.size() > mCurrentPosition) {
            TaurenPicture pic = mPictures.get(mCurrentPosition);
            pic = TaurenDataUtils.getPicture(pic.pictureId, -1);
            mPictures.set(mCurrentPosition, pic);
        }
    }

    /**
     * Finds the fragment for this position using the tag FragmentPagerAdapter gives its fragments,
     * built from the pager id and the position. If that fragment does not exist yet, nothing
     * changes; otherwise the fragment, the comment list and the reply target are reset for the
     * picture.
     */
    private void updatePage(int pagePosition) {
        String tag = "android:switcher:" + mViewPager.getId() + ":"
                + pagePosition;
        FragmentViewPhoto currFragment = (FragmentViewPhoto) getSupportFragmentManager()
                .findFragmentByTag(tag);
        if (mPictures.size() > mCurrentPosition && currFragment != null) {
            currFragment.update(mPictures.get(mCurrentPosition));
            updateComments(mPictures.get(mCurrentPosition));
            mCommentInputView.setHint("请添加评论");
            targetUserId = 0;
            mCommentPullToRefreshListView.setRefreshing(false);

        }
    }

    /**
     * Creates one FragmentViewPhoto per position. FragmentPagerAdapter keeps each fragment it
     * creates, so getItem runs once per position, and later data reaches the fragment through
     * updatePage.
     */
    private class PagerAdapter extends FragmentPagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int postion) {
            TaurenPicture pic = null;
            // A position past the list passes a null picture to newInstance.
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
    public void onBackPressed() {
        // Back first closes an open comment panel and empties its list; only a second back leaves
        // the activity.
        if (mCommentLayout.getVisibility() != View.GONE) {
            mCommentLayout.setVisibility(View.GONE);
            if (mComments != null) {
                mComments.clear();
                mCommentAdapter.update(mComments);
                mCommentAdapter.notifyDataSetChanged();
            }
        } else {
            super.onBackPressed();
        }
    }

	/* **** request response **** */

    public void respondGetTurfsPic(TNAction aAction) {
        // Output 0 is the cursor for the next page. The cache is reread, the pager count is
        // updated and the page on screen is refreshed, the same pattern used in respondGetPictures
        // and respondGetAllPictures.
        if (!HandleError.handleError(aAction, this)) {
            mPicturesFromValue = (Long) aAction.outputs.get(0);
            getPictures();
            mPagerAdapter.notifyDataSetChanged();
            updatePage(mViewPager.getCurrentItem());
        }
    }

    /**
     * After a deletion, reloads the first comment page and rereads the picture so its comment
     * count is redrawn.
     */
    public void respondSetCommentStatus(TNAction aAction) {
        mProgress.hide();
        if (!HandleError.handleError(aAction, this)) {
            Toast.makeText(getApplicationContext(), "删除成功", Toast.LENGTH_SHORT)
                    .show();
            onRefresh();
            updatepicture();
            configView();

        }
    }

    public void respondGetComments(TNAction aAction) {
        // Runs before the error check so the spinner also stops on failure.
        mCommentPullToRefreshListView.onRefreshComplete();
        if (!HandleError.handleError(aAction, this)) {
            mCommentsFromValue = (Long) aAction.outputs.get(0);
            // Comments reach the list only while the panel is open, but the picture and the info
            // bar are refreshed either way.
            if (mCommentLayout.getVisibility() == View.VISIBLE) {
                updateComments(mPictures.get(mCurrentPosition));
            }

            updatepicture();
            configView();
        }
    }

    public void respondAddComment(TNAction aAction) {
        mProgress.hide();
        if (!HandleError.handleError(aAction, this)) {
            // Shows the spinner and reloads the first page so the new comment appears; the reply
            // target is then cleared, so the next send is a plain comment.
            mCommentPullToRefreshListView.setRefreshing(true);
            onRefresh();

            UiUtils.showToast(this, "评论成功");
            mCommentInputView.setText("");
            mCommentInputView.setHint("请输入评论");
            //回复人
            targetUserId = 0;
        }
    }

    public void respondSetTurf(TNAction aAction) {
        mProgress.hide();
        if (!HandleError.handleError(aAction, this)) {
            updatepicture();
            configView();
        }
        // Placed outside the error check so the praise button comes back after a failed request as
        // well.
        praiseImageView.setClickable(true);
    }

    public void respondGetPictures(TNAction aAction) {
        if (!HandleError.handleError(aAction, this)) {
            mPicturesFromValue = (Long) aAction.outputs.get(0);
            getPictures();
            mPagerAdapter.notifyDataSetChanged();
            updatePage(mViewPager.getCurrentItem());
        }
    }

    public void respondGetAllPictures(TNAction aAction) {
        if (!HandleError.handleError(aAction, this)) {
            mPicturesFromValue = (Long) aAction.outputs.get(0);
            getPictures();
            mPagerAdapter.notifyDataSetChanged();
            updatePage(mViewPager.getCurrentItem());
        }
    }

}
