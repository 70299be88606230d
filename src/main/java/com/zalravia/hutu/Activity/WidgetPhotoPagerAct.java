/*
 * Shows one picture full screen with zoom, plus its creator, time, praise and comment counts, and
 * a comment panel that loads pages of 40 comments through pull-to-refresh and scrolling. User
 * actions go out as asynchronous TNAction calls, and the respond methods handle the replies. Each
 * reply reloads the picture from TaurenDataUtils and redraws it through configView, so the screen
 * follows cached data rather than changing locally. Sending a comment passes a local rate check
 * kept in SharedPreferences. After several quick sends, a verify dialog must succeed before the
 * comment is posted.
 */
package com.zalravia.hutu.Activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.baidu.mobstat.StatService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalravia.hutu.Action.ActionType;
import com.zalravia.hutu.Action.ActionUtils;
import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.ActivityUtils.HandleError;
import com.zalravia.hutu.ActivityUtils.UiUtils;
import com.zalravia.hutu.Adapter.CommentsAdapter;
import com.zalravia.hutu.Data.TaurenComment;
import com.zalravia.hutu.Data.TaurenDataUtils;
import com.zalravia.hutu.Data.TaurenPicture;
import com.zalravia.hutu.General.Log;
import com.zalravia.hutu.General.TaurenSettings;
import com.zalravia.hutu.R;
import com.zalravia.hutu.Utils.AppUtils;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.util.HashMap;
import java.util.Vector;

public class WidgetPhotoPagerAct extends SherlockFragmentActivity implements View.OnClickListener,
		PullToRefreshBase.OnRefreshListener<ListView>, PullToRefreshBase.OnLastItemVisibleListener {
	private static final int REQUEST_CODE_COMMENT = 100;
	private static final int REQUEST_CODE_EXPRESSION = 101;
	private static final String TAG = "ViewPhotoPagerAct";
	private ProgressDialog mProgress;
	private ImageView favoriteImageView,expression;
	private PullToRefreshListView mCommentPullToRefreshListView;
	private EditText mCommentInputView;
	private ListView mCommentListView;
	private ImageViewTouch mImageView;
	private View mCommentLayout;
	private TextView mDescriptionView;
	private TextView mCretorView;
	private TextView mCommentCountView;
	private TextView mPraiseCountView;
	private TextView mCreateTimeView;
	private ImageView praiseImageView;
	/**
	 * Cursor for the next page of comments, sent by onLastItemVisible; it starts at the same value
	 * onRefresh always sends, and respondGetComments replaces it with the first output of each
	 * GetComments reply.
	 */
	private long mCommentsFromValue = 9999999999999L;
	private Vector<TaurenComment> mComments;
	private CommentsAdapter mCommentAdapter;
	private TaurenPicture picture;
	/**
	 * User id a new comment replies to; it is set by tapping a comment and reset to 0 after a
	 * successful send.
	 */
	private long targetUserId;
	private String content;
	/**
	 * Last isVerify value returned by the verify dialog; while it is 2, every send goes back
	 * through that dialog.
	 */
	private int isVerify=0;
	private Html.ImageGetter imageGetter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate:" + savedInstanceState);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewuserphoto_pager);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setTitle("发现");
		regResponder();
		// The launching intent must carry a serializable TaurenPicture under "Picture"; init() and
		// every later method read it, so without it the activity fails here.
		picture = (TaurenPicture) getIntent().getExtras().getSerializable("Picture");
		init();
	}

	

	// 注册消息响应
	private void regResponder() {
		// Each action type is paired with the name of one of the public respond methods below,
		// which receive the finished TNAction.
		TNAction.regResponder(ActionType.GetComments, this, "respondGetComments");
		TNAction.regResponder(ActionType.SetCommentStatus, this, "respondSetCommentStatus");
		TNAction.regResponder(ActionType.AddComment, this, "respondAddComment");
		TNAction.regResponder(ActionType.SetTurf, this, "respondSetTurf");
	}
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		// Calling setRefreshing(false) starts a refresh, which makes onRefresh request the first
		// comment page each time the activity resumes.
		mCommentPullToRefreshListView.setRefreshing(false);
		configView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	@Override
	protected void onStart() {
		// onStop unregisters this activity, so registering again here lets replies reach it once
		// it is visible again.
		regResponder();
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		TNAction.unregister(this);
	}
	private void init() {
        mProgress = UiUtils.progressDialog(this, R.string.progress_in);
		mImageView = (ImageViewTouch) findViewById(R.id.photo_pager);
		mImageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
		
		expression = (ImageView) findViewById(R.id.expression);
		expression.setOnClickListener(this);
		
		mDescriptionView = (TextView) findViewById(R.id.viewphoto_photo_description);
		mCretorView = (TextView) findViewById(R.id.viewphoto_photo_cretor);
		mCreateTimeView = (TextView) findViewById(R.id.viewphoto_photo_createtime);
		mCommentCountView = (TextView) findViewById(R.id.viewphoto_photo_commentcount);
		mPraiseCountView = (TextView) findViewById(R.id.viewphoto_photo_praisecount);
		mCommentLayout = findViewById(R.id.viewphoto_photo_commentlayout);
		mCommentPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.viewphoto_photo_comments_listview);
		mCommentPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mCommentInputView = (EditText) findViewById(R.id.viewphoto_photo_comment_input);
		mCommentPullToRefreshListView.setOnRefreshListener(this);
		mCommentPullToRefreshListView.setOnLastItemVisibleListener(this);
		findViewById(R.id.viewphoto_photo_cretor).setOnClickListener(this);
		findViewById(R.id.ll_user_issue).setOnClickListener(this);

		findViewById(R.id.viewphoto_photo_comment).setOnClickListener(this);
		findViewById(R.id.viewphoto_photo_share).setOnClickListener(this);
		findViewById(R.id.viewphoto_photo_favorite).setOnClickListener(this);
		findViewById(R.id.viewphoto_photo_praise).setOnClickListener(this);
		findViewById(R.id.viewphoto_photo_comment_send).setOnClickListener(this);
		mCommentAdapter = new CommentsAdapter(this);
		mCommentListView = mCommentPullToRefreshListView.getRefreshableView();
		// The footer added here holds the footview_nomore_text view that updateComments and
		// onLastItemVisible write into.
		UiUtils.addListFootView(getLayoutInflater(), mCommentListView);
		mCommentListView.setAdapter(mCommentAdapter);
		
		ImageLoader.getInstance().displayImage(picture.getPictureUrl("1024m"), mImageView);

		mCommentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row id is used as an index into mComments, so ids from the adapter must
				// match positions in that vector.
				TaurenComment comment = mComments.get((int) id);
				String nick = comment.user.nickName;
				
				mCommentInputView.setHint("回复  "+nick);
				// Only the hint and the reply target change here; the id is sent with the next
				// AddComment.
				targetUserId = comment.user.userId;
			}
		});

		mCommentListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				TaurenComment comment = mComments.get((int) id);
				if (!TaurenSettings.getInstance().isLogined()) {
					startActivity(new Intent(getBaseContext(), LoginAct.class));
				} else {
					// Only the picture's owner or the comment's author gets the delete dialog.
					// Returning true consumes the long press, so the click handler does not also
					// set a reply target.
					if (picture.userId == TaurenSettings.getInstance().userId) {
						showDeleteCommentDialog(comment.commentId);
					} else if (comment.user.userId == TaurenSettings.getInstance().userId) {
						showDeleteCommentDialog(comment.commentId);
					} else {
						Toast.makeText(getApplicationContext(), "您没有权限对此评论进行删除操作哦！", Toast.LENGTH_SHORT).show();
					}
				}
				return true;
			}
		});
		imageGetter = new Html.ImageGetter() {

            @Override
            public Drawable getDrawable(String source) {
            	// The source is the decimal drawable resource id that onActivityResult writes into
            	// the img tag.
            	int id = Integer.parseInt(source);
				Drawable d = getResources().getDrawable(id);
				// Bounds are set to the drawable's own size; without them the image span would
				// have no size in the input.
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				return d;
            }
        };
	}

	private void showDeleteCommentDialog(final long commentId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("彻底将该评论从胡图删除么？");
		builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mProgress.show();
				// The progress dialog stays up until respondSetCommentStatus hides it.
				TNAction.runActionAsync(ActionType.SetCommentStatus, commentId, "deleted");
			}
		});
		builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		AlertDialog noticeDialog = builder.create();
		noticeDialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		SubMenu subMenu = menu.addSubMenu(Menu.NONE, R.id.menuitem_more_action, 0, R.string.menuitem_more_action);
		subMenu.setIcon(R.drawable.btn_report_selector);
		subMenu.add(Menu.NONE, R.id.menuitem_report, 0, R.string.menuitem_report);
		// The submenu shows in the action bar with its text; its only item opens the report
		// screen.
		subMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menuitem_report:
			// Reporting needs a login, so guests are sent to LoginAct and the report is skipped.
			if (!TaurenSettings.getInstance().isLogined()) {
				startActivity(new Intent(this, LoginAct.class));
				break;
			}
			Intent inReport = new Intent(getApplicationContext(), DialogReportAct.class);
			inReport.putExtra("topicId", picture.topicId);
			inReport.putExtra("pictureId", picture.pictureId);
			startActivity(inReport);
			break;
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// The progress dialog is dismissed here so it is not left attached to the destroyed
		// activity.
		mProgress.dismiss();
		TNAction.unregister(this);
		super.onDestroy();
	}

	private void configView() {

		favoriteImageView = (ImageView) findViewById(R.id.viewphoto_photo_favorite);
		praiseImageView = (ImageView) findViewById(R.id.viewphoto_photo_praise);
		mDescriptionView.setText(picture.description);
		// Creator name, time, counts and icons are filled in only when the creator is cached with
		// a nickname; otherwise only the description changes.
		if (TaurenDataUtils.getUser(picture.userId) != null && TaurenDataUtils.getUser(picture.userId).nickName != null) {
			mCretorView.setText(TaurenDataUtils.getUser(picture.userId).nickName);
			mCreateTimeView.setText(AppUtils.formatTimeToTime(this, picture.createTime));
			mCommentCountView.setText(picture.commentCount + "");
			mPraiseCountView.setText(picture.praiseCount + "");
			// Logged-out users always see the unset favorite and praise icons, whatever the
			// picture's flags say.
			if (TaurenSettings.getInstance().isLogined()) {
				if (picture.isFavorite) {
					favoriteImageView.setImageResource(R.drawable.lh_favourit_aft);
				} else {
					favoriteImageView.setImageResource(R.drawable.lh_favourit_pre);
				}

				if (picture.isPraise) {
					praiseImageView.setImageResource(R.drawable.lh_praise_aft);
				} else {
					praiseImageView.setImageResource(R.drawable.lh_praise_pre);
				}
			} else {
				favoriteImageView.setImageResource(R.drawable.lh_favourit_pre);
				praiseImageView.setImageResource(R.drawable.lh_praise_pre);
			}
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		onRefresh();
	}

	private void onRefresh() {
		// A refresh always asks for the newest page of 40, sorted by createTime, starting from the
		// fixed initial cursor rather than mCommentsFromValue.
		TNAction.runActionAsync(ActionType.GetComments, picture.pictureId, "createTime", 9999999999999L, 40);
	}

	@Override
	public void onLastItemVisible() {
		// The next page is requested only when fewer comments are loaded than the picture's
		// commentCount and no GetComments action is already running for this picture, so repeated
		// scrolling to the end sends one request at a time.
		if (mComments != null && mComments.size() < picture.commentCount
				&& !ActionUtils.isRunning(ActionType.GetComments, 0, picture.pictureId)) {
			((TextView) findViewById(R.id.footview_nomore_text)).setText("正在加载...");
			TNAction.runActionAsync(ActionType.GetComments, picture.pictureId, "createTime", mCommentsFromValue, 40);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.expression:
			Intent in = new Intent(this,ExpressionDialogAct.class);
			startActivityForResult(in,REQUEST_CODE_EXPRESSION);
			
			break;
		case R.id.ll_user_issue:
		case R.id.viewphoto_photo_cretor:
			if (!TaurenSettings.getInstance().isLogined()) {
				startActivity(new Intent(this, LoginAct.class));
			} else if (TaurenDataUtils.getUser(picture.userId) != null) {
				Intent i = new Intent(this, UserIssuePicAct.class);
				Bundle b = new Bundle();
				b.putLong("userId", picture.userId);
				b.putString("nickName", TaurenDataUtils.getUser(picture.userId).nickName);
				b.putString("avatar", TaurenDataUtils.getUser(picture.userId).getAvatarUrl());
				i.putExtras(b);
				startActivity(i);
			}
			break;
		case R.id.viewphoto_photo_comment:
			mCommentLayout.setVisibility(View.VISIBLE);
			onRefresh();
			// Showing the panel calls onRefresh directly, and setRefreshing(false) then starts the
			// list's refresh state, which calls onRefresh again.
			mCommentPullToRefreshListView.setRefreshing(false);
			break;
		case R.id.viewphoto_photo_praise:
			if (!TaurenSettings.getInstance().isLogined()) {
				startActivity(new Intent(this, LoginAct.class));
			} else {
				// Praise stays unclickable until respondSetTurf runs, which re-enables it whether
				// or not the action failed.
				praiseImageView.setClickable(false);
				// Passing the negated flag makes the action a toggle: a praised picture is unset
				// and an unpraised one is set.
				netSetTurf(!picture.isPraise, picture.topicId, picture.pictureId, "praise");
			}
			break;
		case R.id.viewphoto_photo_share:
			// The message joins the user's nickname, fixed text and the picture id.
			String msg = new StringBuilder().append(TaurenSettings.getInstance().nickName)
					.append(" " + "用胡图分享了一张图片" + "http://share.example/picture?pictureId=")
					.append(picture.pictureId).toString();
			UiUtils.shareText(this, msg);
			break;
		case R.id.viewphoto_photo_favorite:
			if (!TaurenSettings.getInstance().isLogined()) {
				startActivity(new Intent(this, LoginAct.class));
			} else {
				netSetTurf(!picture.isFavorite, picture.topicId, picture.pictureId, "favoritePic");
			}
			break;
		case R.id.viewphoto_photo_comment_send:
			if (!TaurenSettings.getInstance().isLogined()) {
				startActivity(new Intent(this, LoginAct.class));
			} else {
				content = mCommentInputView.getText().toString();
				// If the input holds only an inserted expression image, its plain text is the
				// single U+FFFC replacement character, so the HTML form of the input is sent
				// instead.
				if ("\uFFFC".equals(content)) {
					content = Html.toHtml(mCommentInputView.getText()).trim();
				}
				if (TextUtils.isEmpty(content)) {
					UiUtils.showToast(this, "请输入评论内容");
				} else {
					// needVerify runs on every send and updates the stored counter even when
					// isVerify is 2 would force the dialog anyway.
					if (needVerify()||isVerify==2) {
						Intent i = new Intent(this, DialogVerifyCodeAct.class);
						// The text waits in content until onActivityResult posts it.
						startActivityForResult(i,REQUEST_CODE_COMMENT);
					} else {
						mProgress.show();
						TNAction.runActionAsync(ActionType.AddComment, picture.pictureId, targetUserId, content);
					}
				}
			}
			break;
		}
	}

	/**
	 * 
	 * 方法描述：存储当前时间 以及验证次数
	 * @param time
	 * @param count
	 */
	private void SaveCommentData(long time, int count) {
		// Time and count live in the private "commentData" preferences, so the rate check survives
		// restarts.
		SharedPreferences sp = getSharedPreferences("commentData", MODE_PRIVATE);
		SharedPreferences.Editor spEd = sp.edit();
		spEd.putLong("time", time);
		spEd.putInt("count", count);
		spEd.commit();
	}

	/**
	 * 
	 * 方法描述：取出时间 验证次数
	 * @return
	 */
	private HashMap<String, Object> LoadCommentData() {  
			SharedPreferences sp = getSharedPreferences("commentData", MODE_PRIVATE);  
	        // Both values default to 0 when nothing has been saved yet.
	        long saveTime = sp.getLong("time",0);  
	        int saveCount = sp.getInt("count",0); 
	        HashMap<String, Object> map = new HashMap<String, Object>();
	        map.put("time", saveTime);
	        map.put("count", saveCount);
	        return map;  
	    }
	
	/**
	 * 
	 * 方法描述：逻辑验证
	 * @return
	 */
	private boolean needVerify() {
		// Traced from empty storage: the first three sends save counts 1, 2 and 3, and each keeps
		// the time of the first send. The fourth send sees count 3. If under 50000 ms have passed
		// since that first send, verification is required. Otherwise the counter is reset to the
		// current time with count 0, and the send goes ahead.
		boolean verifyState = false;
		long currentTime=System.currentTimeMillis();
		// The preferences are read twice, once for each value.
		long time = (Long) LoadCommentData().get("time");
		int count = (Integer) LoadCommentData().get("count");
		long elapsed = currentTime - time;
		if (count > 2) {
			if (elapsed < 50000) {
				verifyState = true;
			} else {
				SaveCommentData(currentTime, 0);
				verifyState = false;
			}
		} else {
			count++;
			// Time is 0 only before any save, so the window starts at the first send and later
			// increments keep that start time.
			if (time == 0) {
				SaveCommentData(currentTime, count);
			} else {
				SaveCommentData(time, count);

			}
			verifyState = false;
		}
		return verifyState;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled; a cancelled dialog leaves content and the counter unchanged.
		switch (resultCode) {
		case RESULT_OK:
			// The verify dialog's result is read through "isVerify". A value of 0 or 2 sends nothing,
			// and 2 also makes the next send open the verify dialog. Any other value restarts the
			// counter and posts the text saved in content.
			switch (requestCode) {
			case REQUEST_CODE_COMMENT:
				// The result intent must carry extras; isVerify defaults to 0 when the key is
				// missing.
				isVerify=data.getExtras().getInt("isVerify", 0);
				if (isVerify==2||isVerify==0) {
					 
				} else {
					mProgress.show();
					SaveCommentData(System.currentTimeMillis(), 0);
					TNAction.runActionAsync(ActionType.AddComment, picture.pictureId, targetUserId, content);
				}
				break;
			case REQUEST_CODE_EXPRESSION:
				// The chosen expression's int id, 0 if absent, becomes an img source that
				// imageGetter turns back into a drawable.
				mCommentInputView.append(Html.fromHtml("<img src='" + data.getIntExtra("content", 0) + "'/>", imageGetter, null));
				break;
			}
			break;
		}
	}
	
	
	private void updateComments(TaurenPicture picture) {
		// The list is replaced with whatever TaurenDataUtils now holds for this picture, not
		// appended to.
		mComments = TaurenDataUtils.getComments(picture.pictureId);
		mCommentAdapter.update(mComments);
		mCommentAdapter.notifyDataSetChanged();
		// When loaded comments reach the picture's count, the footer says there are no more;
		// otherwise it is blank.
		if (mComments.size() >= picture.commentCount) {
			((TextView) findViewById(R.id.footview_nomore_text)).setText("没有更多评论了");
		} else {
			((TextView) findViewById(R.id.footview_nomore_text)).setText("");
		}
	}

	private void netSetTurf(boolean isSet, long topicId, long pictureId, String turfType) {
		mProgress.show();
		// "set" or "unset" is chosen from isSet, and the same turfType string drives both praise
		// and favorite.
		if (isSet) {
			TNAction.runActionAsync(ActionType.SetTurf, "set", topicId, pictureId, turfType);
		} else {
			TNAction.runActionAsync(ActionType.SetTurf, "unset", topicId, pictureId, turfType);
		}
	}

	@Override
	public void onBackPressed() {
		// The first back press only hides the comment panel and empties the list; a second press
		// leaves the activity.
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

	private void updatepicture() {
		// The picture is replaced by a fresh copy from TaurenDataUtils, so later reads see updated
		// counts and flags.
		picture = TaurenDataUtils.getPicture(picture.pictureId, -1);
	}

	public void respondGetComments(TNAction aAction) {
		// The refresh indicator is stopped even when the action failed.
		mCommentPullToRefreshListView.onRefreshComplete();
		if (!HandleError.handleError(aAction, this)) {
			mCommentsFromValue = (Long) aAction.outputs.get(0);
			// Comments are redrawn only while the panel is visible, but the picture details are
			// refreshed either way.
			if (mCommentLayout.getVisibility() == View.VISIBLE) {
				updateComments(picture);
			}
			updatepicture();
			configView();
		}
	}

	public void respondSetCommentStatus(TNAction aAction) {
		mProgress.hide();
		if (!HandleError.handleError(aAction, this)) {
			Toast.makeText(getApplicationContext(), "删除成功", Toast.LENGTH_SHORT).show();
			// After a deletion the first page is reloaded, and the counts are redrawn from the
			// cached picture.
			onRefresh();
			updatepicture();
			configView();
		}
	}

	public void respondAddComment(TNAction aAction) {
		mProgress.hide();
		if (!HandleError.handleError(aAction, this)) {
			// The list shows its refresh state while the first page is fetched again.
			mCommentPullToRefreshListView.setRefreshing(true);
			onRefresh();
			UiUtils.showToast(this, "评论成功");
			mCommentInputView.setText("");
			mCommentInputView.setHint("请输入评论");
			// Clearing the target makes the next comment a plain comment, not a reply.
			targetUserId=0;
		}
	}

	public void respondSetTurf(TNAction aAction) {
		mProgress.hide();
		if (!HandleError.handleError(aAction, this)) {
			// After a praise or favorite change, the icons and counts come from the reloaded
			// picture.
			updatepicture();
			configView();
	 
		}
		praiseImageView.setClickable(true);
	}

}
