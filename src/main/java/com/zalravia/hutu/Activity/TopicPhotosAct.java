/*
 * Shows a topic's pictures as a pull-to-refresh list of thumbnails. A header holds the title,
 * description, favourite, share and a hot/new ordering tab, and a logged-in user can add a picture
 * from the camera or the gallery. Requests go out as asynchronous TNActions, and their answers
 * come back through the respond methods registered in onCreate. Those methods reread the topic and
 * its pictures from TaurenDataUtils and redraw through configView. tabIndex picks the order for
 * every request, and mFromValue, taken from each GetPictures answer, is the cursor for the next
 * page.
 */
package com.zalravia.hutu.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalravia.hutu.Action.ActionType;
import com.zalravia.hutu.Action.ActionUtils;
import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.Action.TNAction.TNActionResult;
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
import com.zalravia.hutu.Utils.JsonUtils;

import java.util.Vector;

import org.json.JSONObject;

public class TopicPhotosAct extends ActBase implements OnRefreshListener<ListView>,
		OnThumbnailClickListener, OnClickListener,OnLastItemVisibleListener,OnCheckedChangeListener {

	ImageView mFavoriteView;
	TextView mTitleView, mDescriptionView;
	TaurenTopic mTopic;
	Vector<TaurenPicture> mPhotos;
	ThumbAdapter mAdapter;
	ListView mListView;
	ProgressDialog mProgress;
	PullToRefreshListView mPullToRefreshListView;
	private ImageView topicCamera;
	private TextView title;
	/**
	 * Paging cursor passed as the from value when loading more. Each GetPictures answer replaces
	 * it with its first output, while a refresh always sends this initial literal instead.
	 */
	long mFromValue = 9999999999999L;
	/**
	 * Order used to read pictures from local data. It follows tabIndex only once an answer
	 * arrives, so the two can differ while a request is pending.
	 */
	String orderType="hotCount";
    boolean isFirstNetGetPictures=true;
    private static final int REQUEST_CODE_LOGIN = 1;
    /**
     * Set by favorite after a login so that the next SetTurf answer also reloads the list; cleared
     * as soon as that answer is handled.
     */
    boolean reloadAfterFavorite;
  
	/** 拍照/相册选择弹出窗口*/
	 private boolean isShow = false;
	 /**
	  * Built lazily by getCameraPopupWindowInstance and set back to null when a touch or back
	  * press closes it, so the next camera tap inflates a fresh one.
	  */
	 private PopupWindow mPopupWindow;
	 private TextView camera,photo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//隐藏上方的标题栏
		getSupportActionBar().hide();
		setContentView(R.layout.topic_photo);
		// Responders are bound by method name, so renaming respondGetPictures, respondSetTurf or
		// respondAddPicture must be matched here.
		TNAction.regResponder(ActionType.GetPictures, this, "respondGetPictures");
		TNAction.regResponder(ActionType.SetTurf, this, "respondSetTurf");
		TNAction.regResponder(ActionType.AddPicture, this, "respondAddPicture");
		init();
		
		// The Topic extra must be present, since its id is read at once; a topic id of 0 is shown
		// as the discovery channel throughout this class instead of by its own title.
		mTopic = (TaurenTopic) getIntent().getSerializableExtra("Topic");
		if(mTopic.topicId==0){
			title.setText("发现");
		}else{
		   title.setText(mTopic.title);
		}
		// Starts from the locally stored pictures in the default hot order, so cached pictures can
		// be shown before any network answer.
		if (mPhotos == null)
			mPhotos = TaurenDataUtils.getPictures(mTopic.topicId, -1,orderType);

	}
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
	 
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	private void init() {
		topicCamera = (ImageView) findViewById(R.id.tp_camera);
		title = (TextView) findViewById(R.id.tp_title);
		topicCamera.setOnClickListener(this);
		title.setOnClickListener(this);
		
		// 进度条
		mProgress = UiUtils.progressDialog(TopicPhotosAct.this,
				R.string.progress_in);
		mPullToRefreshListView=(PullToRefreshListView)findViewById(R.id.pulltorefresh_listview);
		mListView = mPullToRefreshListView.getRefreshableView();
		// 添加滑动到底部自动加载的效果
		mPullToRefreshListView.setScrollingWhileRefreshingEnabled(true);
		mPullToRefreshListView.setMode(Mode.PULL_FROM_START);
		mPullToRefreshListView.setOnRefreshListener(this);
		mPullToRefreshListView.setOnLastItemVisibleListener(this);
		// The header is added to the list itself, so the tabs, favourite, title and description
		// scroll away with the thumbnails.
		View headView=this.getLayoutInflater().inflate(R.layout.topic_description, null);
		hotTab=(RadioButton)headView.findViewById(R.id.tab_hot);
		newTab=(RadioButton)headView.findViewById(R.id.tab_new);
		RadioGroup tabGroup=(RadioGroup)headView.findViewById(R.id.topic_photo_tab);
		tabGroup.setOnCheckedChangeListener(this);
		mFavoriteView = (ImageView) headView.findViewById(R.id.topic_pictures_favorite);
		mTitleView = (TextView) headView.findViewById(R.id.topic_pictures_topictitle);
		mDescriptionView = (TextView) headView.findViewById(R.id.topic_pictures_topicdescription);
		mDescriptionView.setOnClickListener(this);
	    headView.findViewById(R.id.topic_pictures_share).setOnClickListener(this);
		mFavoriteView.setOnClickListener(this);
		mListView.addHeaderView(headView, null, true);
		
		UiUtils.addListFootView(getLayoutInflater(), mListView);
		// 预览图 listview
		mAdapter = new ThumbAdapter(this, null, new ThumbnailLoadingListener(), false);
		mAdapter.setOnThumbnailClickListener(this);
		mListView.setAdapter(mAdapter);
	}

	protected void configView() {
		mAdapter.update(mPhotos);
		mAdapter.notifyDataSetChanged();
		// setRefreshing only shows the indicator; onRefresh loads. The argument only makes it
		// scroll to the indicator when there are photos to scroll past.
		if (createStatus == 0) {
			mPullToRefreshListView.setRefreshing(mPhotos.size()>0);
			onRefresh(mPullToRefreshListView);
		}
		// The footer reports that nothing more is left once the loaded count reaches the topic's
		// pictureCount, the same stop condition onLastItemVisible uses.
		if (mPhotos.size() >= mTopic.pictureCount)
			((TextView) mListView.findViewById(R.id.footview_nomore_text)).setText("没有更多图片了");
		else
			((TextView) mListView.findViewById(R.id.footview_nomore_text)).setText("");
		
		if (mTopic.topicId == 0)
			mFavoriteView.setVisibility(View.INVISIBLE);
		else {
			if (mTopic.isFavorite)
				mFavoriteView.setImageResource(R.drawable.favorite_yes);
			else
				mFavoriteView.setImageResource(R.drawable.favorite_no);
		}
		if (mTopic.topicId == 0) {
			mTitleView.setText("发现");
			mDescriptionView.setText("发现频道");
		}else{
			mTitleView.setText(mTopic.title);
		    mDescriptionView.setText(mTopic.description);
		}

	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only OK results count; a login that returns OK replays the favourite toggle the user
		// asked for.
		if (Activity.RESULT_OK != resultCode) {
			return;
		}

		switch (requestCode) {
		case REQUEST_CODE_LOGIN:
			// 从登陆页返回后触发
			favorite();
			break;

		default:
			break;
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tp_title:
			this.finish();
			break;
		case R.id.tp_camera:
			    // The first tap builds or reuses the popup and shows it below the camera icon; a
			    // second tap while isShow is set dismisses it.
			    if(!isShow){
			    	getCameraPopupWindowInstance();
					mPopupWindow.showAsDropDown(v);
					isShow=true;
					return;
				}
				if(mPopupWindow!=null){
					mPopupWindow.dismiss();
				}
				isShow=false;
			break;
		// Both popup choices close the popup and open EditPhotoAct with this topic's id, differing
		// only in OpenType. Without a login, LoginAct is started without waiting for a result, so
		// the choice is not replayed.
		case R.id.camera:
			mPopupWindow.dismiss();
			isShow=false;
			if(TaurenSettings.getInstance().isLogined()){
			    Intent intCamera = new Intent(getApplicationContext(), EditPhotoAct.class);
			    intCamera.putExtra("OpenType", "OpenCamera");
			    intCamera.putExtra("TopicId", mTopic.topicId);
			    startActivity(intCamera);
			}else{
				startActivity(new Intent(TopicPhotosAct.this, LoginAct.class));
			}
			break;
		case R.id.photo:
			mPopupWindow.dismiss();
			isShow=false;
			if(TaurenSettings.getInstance().isLogined()){
			    Intent intPhoto = new Intent(getApplicationContext(), EditPhotoAct.class);
			    intPhoto.putExtra("OpenType", "OpenPhoto");
			    intPhoto.putExtra("TopicId", mTopic.topicId);
			    startActivity(intPhoto);
			}else{
				startActivity(new Intent(TopicPhotosAct.this, LoginAct.class));
			}
			break;
		case R.id.topic_pictures_favorite:
			// Here login is started for a result, so onActivityResult can redo the toggle through
			// favorite.
			if (!TaurenSettings.getInstance().isLogined()) {
				Toast.makeText(getApplicationContext(), "您还没有登录哦！", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(TopicPhotosAct.this, LoginAct.class);
			    startActivityForResult(intent, REQUEST_CODE_LOGIN);
				return;
			}
			mProgress.show();
			// The current isFavorite picks unset or set; the new state is read back from local
			// data in respondSetTurf.
			if (mTopic.isFavorite)
				TNAction.runActionAsync(ActionType.SetTurf, "unset", mTopic.topicId, 0,"favoriteTopic");
			else
				TNAction.runActionAsync(ActionType.SetTurf, "set", mTopic.topicId, 0,"favoriteTopic");
			break;
			
		case R.id.topic_pictures_share:
			UiUtils.shareText(this, TaurenSettings.getInstance().nickName+" 分享一个“胡图”精彩活动给你＃"+mTopic.title+"＃ http://fancy.189.cn/portal/wap/recommend/app/details/1026941");
			break;
			
		case R.id.topic_pictures_topicdescription:
			JSONObject jsonData;
			// The description dialog uses the same discovery-channel wording as the header when
			// the topic id is 0.
			if (mTopic.topicId == 0)
				jsonData = JsonUtils.makeJSON("CONTEXT", this,
						"TITLE", "发现",
						"MESSAGE", "\n" + "发现频道" + "\n");
			else
				jsonData = JsonUtils.makeJSON("CONTEXT", this,
						"TITLE", mTopic.title,
						"MESSAGE", "\n" + mTopic.description + "\n");
			UiUtils.alertDialog(jsonData).show();	
			break;
		}
	}
	
	@SuppressLint("InlinedApi")
	private void getCameraPopupWindowInstance(){
		// An existing popup is only dismissed and kept, and the caller then shows it again. Only a
		// missing one is inflated, 240 pixels wide, with both options routed back to onClick.
		if(null!=mPopupWindow){
			mPopupWindow.dismiss();
			return;
		}else{
			View popupView =LayoutInflater.from(this).inflate(R.layout.popup_photo, null);
			//显示拍照
			camera=(TextView) popupView.findViewById(R.id.camera);
			//从相册中选择
			photo=(TextView) popupView.findViewById(R.id.photo);
			//添加监听
			camera.setOnClickListener(TopicPhotosAct.this);
			photo.setOnClickListener(TopicPhotosAct.this);
			//添加到PopupWindow进行管理
            mPopupWindow=new PopupWindow(popupView, 240, LayoutParams.WRAP_CONTENT);
		    //点击窗口外区域可关闭
		    mPopupWindow.setOutsideTouchable(true);
		}	
	}
	
	//点击界面其他区域，PopupWindow消失
		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			// While the popup shows, any touch closes it and is not passed on to the views, so
			// that tap does nothing else.
			if(mPopupWindow!=null&&mPopupWindow.isShowing()){
				mPopupWindow.dismiss();
				mPopupWindow=null;
				isShow=false;
				return false;
			}else{
				return super.dispatchTouchEvent(ev);	
			}	
		}
		//点击返回键，PopupWindow消失
		public boolean onKeyDown(int keyCode,KeyEvent event) {
			if(keyCode==KeyEvent.KEYCODE_BACK){
				// The back press is not passed to super.onKeyDown while the popup shows, so it
				// only closes the popup.
				if(mPopupWindow!=null&&mPopupWindow.isShowing()){
					mPopupWindow.dismiss();
					mPopupWindow=null;
					isShow=false;
					return false;
				}	
			}
			return super.onKeyDown(keyCode, event);	
		}
		
	/**
	 * Repeats the favourite toggle once login returns OK.
	 */
	private void favorite() {
		mProgress.show();
		if (mTopic.isFavorite)
			TNAction.runActionAsync(ActionType.SetTurf, "unset", mTopic.topicId, 0,"favoriteTopic");
		else
			TNAction.runActionAsync(ActionType.SetTurf, "set", mTopic.topicId, 0,"favoriteTopic");
		// Also reloads the list, because the login may have changed what the server returns. It
		// waits for the answer, so the reloaded topic already carries the new favourite state.
		reloadAfterFavorite = true;
	}

	protected void onDestroy() {
		// The progress dialog is dismissed before super so its window does not outlive the
		// activity.
		mProgress.dismiss();
		super.onDestroy();
	}

	@Override
	public void OnThumbnailClick(int position, int index) {
		Bundle bundle = new Bundle();
		bundle.putLong("TopicId", mTopic.topicId);
		bundle.putInt("AllPictureCount", mTopic.pictureCount);
		// Flattens the row and the thumbnail within it into one picture index at three per row:
		// row 2, thumbnail 1 gives 7. The cursor and order go along so the pager can fetch further
		// pages the same way.
		bundle.putInt("Position", position * 3 + index);
		bundle.putLong("NextFromValue", mFromValue);
		bundle.putString("OrderType", orderType);
		runActivity("ViewPhotoPagerAct", bundle);
	}

	// 刷新
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// A refresh always asks for the first 40 pictures in the tab's order from the initial
		// cursor value, with the client token; the label matches the order.
		if (tabIndex == 1) {
			hotTab.setChecked(true);
			TNAction.runActionAsync(ActionType.GetPictures, mTopic.topicId,"hotCount", 9999999999999L, 40,TaurenSettings.getInstance().clientToken);
		    mPullToRefreshListView.setRefreshingLabel("正在为您提供最热排行榜！");
		   
		} else {
			newTab.setChecked(true);
			TNAction.runActionAsync(ActionType.GetPictures, mTopic.topicId,"createTime", 9999999999999L, 40,TaurenSettings.getInstance().clientToken);
			mPullToRefreshListView.setRefreshingLabel("正在为您获取最新列表！");
		}
	}

	private RadioButton hotTab;
	private RadioButton newTab;
	int tabIndex =1;
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Switching tab sets tabIndex, shows the indicator and reloads from the start in the new
		// order.
		switch (checkedId) {
		case R.id.tab_hot:
			tabIndex = 1;
			hotTab.setChecked(true);
			mPullToRefreshListView.setRefreshing(true);
			onRefresh(mPullToRefreshListView);
			break;
		case R.id.tab_new:
			tabIndex = 2;
			newTab.setChecked(true);
			mPullToRefreshListView.setRefreshing(true);
			onRefresh(mPullToRefreshListView);
			break;
		default:
			break;
		}
	}

	@Override
	public void onLastItemVisible() {
		// Loads the next 40 only while fewer pictures are held than the topic reports and no
		// GetPictures for this topic is running, so repeated scroll events do not stack requests.
		if (mPhotos.size() >= mTopic.pictureCount
				|| ActionUtils.isRunning(ActionType.GetPictures, 0,
						mTopic.topicId))
			return;

		((TextView) mListView.findViewById(R.id.footview_nomore_text)).setText("正在加载...");

		if (tabIndex == 1) {
				TNAction.runActionAsync(ActionType.GetPictures, mTopic.topicId,
						"hotCount", mFromValue, 40, TaurenSettings.getInstance().clientToken);
			} else {
				TNAction.runActionAsync(ActionType.GetPictures, mTopic.topicId,
						"createTime", mFromValue, 40, TaurenSettings.getInstance().clientToken);
			}
	}

	public void respondGetPictures(TNAction aAction) {
		// Inputs mirror the runActionAsync arguments: index 0 is the topic id and index 1 the
		// order.
		long actionTopicId = (Long) aAction.inputs.get(0);
		if (actionTopicId != mTopic.topicId) {
			Log.e(TAG, "respondGetPictures: is not this topic");
			return;
		}
		// A page asked in the other tab's order answers after a tab switch; its cursor is not this tab's.
		if (!aAction.inputs.get(1).equals(tabIndex == 1 ? "hotCount" : "createTime"))
			return;
		
		// The indicator ends even on error, but only for answers in this tab's order.
		mPullToRefreshListView.onRefreshComplete();
		if (!HandleError.handleError(aAction, this)) {
			if (tabIndex == 1)
				orderType = "hotCount";
			else if (tabIndex == 2)
				orderType = "createTime";
			// The first output becomes the cursor for onLastItemVisible and the pager. Topic and
			// pictures are then reread in the order that matches tabIndex; for example, tab 2
			// reads createTime.
			mFromValue = (Long) aAction.outputs.get(0);
			mTopic = TaurenDataUtils.getTopic(mTopic.topicId, 0);
			mPhotos = TaurenDataUtils.getPictures(mTopic.topicId, -1,orderType);
			configView();
		}
	}

	public void respondSetTurf(TNAction aAction) {
		// Hidden before the error check so the dialog also closes on failure, and the pending
		// reload runs even when the toggle failed.
		mProgress.hide();
		if (reloadAfterFavorite) {
			reloadAfterFavorite = false;
			mPullToRefreshListView.setRefreshing(true);
			onRefresh(mPullToRefreshListView);
		}

		if (!HandleError.handleError(aAction, this)) {
			// Rereading the topic lets configView show the new favourite icon.
			mTopic = TaurenDataUtils.getTopic(mTopic.topicId, 0);
			configView();
		}
	}

	public void respondAddPicture(TNAction aAction) {
		// Only finished additions to this topic trigger a reload; those for other topics are
		// ignored.
		if (aAction.result != TNActionResult.Finished)
			return;
		long topicId = (Long)aAction.inputs.get(0);
		if (topicId == mTopic.topicId) {
			mPullToRefreshListView.setRefreshing(true);
			onRefresh(mPullToRefreshListView);
		}
	}
}
