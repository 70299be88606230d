/*
 * Collects a description, an optional topic and an optional place for a photo, then posts it
 * through the AddPicture action. onCreate reads the path and topic id from the extras, shows the
 * photo, registers the two responders and starts an async GetTopics request whose reply fills the
 * topic popup. A place chosen in LocationAct is painted onto the lower left of the photo, and that
 * painted bitmap is the one uploaded. Posting requires a login: without one, LoginAct opens and
 * the upload reruns on success. After a successful post a dialog may offer saving the photo, and
 * closing it leads to HomeAct.
 */
package com.zalravia.hutu.Activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.zalravia.hutu.Action.ActionType;
import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.ActivityUtils.HandleError;
import com.zalravia.hutu.ActivityUtils.UiUtils;
import com.zalravia.hutu.Adapter.PopTopicAdapter;
import com.zalravia.hutu.Data.TaurenDataUtils;
import com.zalravia.hutu.Data.TaurenTopic;
import com.zalravia.hutu.General.Log;
import com.zalravia.hutu.General.TaurenSettings;
import com.zalravia.hutu.R;
import com.zalravia.hutu.Utils.BitmapUtils;
import com.zalravia.hutu.Utils.JsonUtils;

import java.util.Vector;

import org.json.JSONObject;

public class EditPhoto2Act extends ActBase implements OnClickListener,
		OnDismissListener, OnItemClickListener {

	private ProgressDialog mProgress;
	private EditText mDescInput;
	private TextView title;
	private ImageView confirm;
	private TextView topic;
	private TextView location;
	private LinearLayout ll_topic;

	/**
	 * -1 when the intent carries no topic, 0 after 发现 is chosen, otherwise the chosen topic's id.
	 */
	private Long mTopicId;
	/**
	 * The bitmap uploadPhoto sends; when a place is set it is the version with the place name
	 * drawn in.
	 */
	private Bitmap mPhotoBitmap;
	private String mPhotoPath;
	private ImageView mImageView;

	// pop in tags
	private ListView popList;
	private TextView popDisc;
	private PopupWindow nPopupWindow;
	/**
	 * Set only by respondGetTopics, so it stays null until a matching reply arrives; onItemClick
	 * indexes it by item id.
	 */
	private Vector<TaurenTopic> mTopics;
	private PopTopicAdapter adapter;
	private TextView tabText1;

	/**
	 * On RESULT_OK from LoginAct, uploadPhoto runs again now that the user is logged in.
	 */
	public static final int REQUEST_CODE_LOGIN = 1001;
	private static final int REQUEST_CODE_FOR_SELECT_ADDRESS = 1002;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editphoto2);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE); // 始终显示软键盘
		// 注册响应事件
		TNAction.regResponder(ActionType.AddPicture, this, "respondAddPicture");
		// Replies reach the methods named by these strings, so the strings must match
		// respondAddPicture and respondGetTopics exactly. respondGetTopics checks the 20 passed
		// below as the fourth input.
		TNAction.regResponder(ActionType.GetTopics, this, "respondGetTopics");

		// 获取话题ID和图片路径
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		mTopicId = bundle.getLong("TopicId", -1);
		mPhotoPath = bundle.getString("mPhotoPath");
		// init must come first: loadPhoto writes into mImageView and the topic line writes into
		// the topic view, both found there.
		init();
		loadPhoto(mPhotoPath);
		// 获取话题名
		if (mTopicId >= 0) {
			// Any id of 0 or more is looked up here, 0 included; -1 keeps the layout's text.
			topic.setText("参与"
					+ TaurenDataUtils.getTopic(mTopicId, 0).title);
		}

		// 初始化pop的adapter
		adapter = new PopTopicAdapter(this);
		// 获取话题列表
		TNAction.runActionAsync(ActionType.GetTopics, "orderPoint",
				4, 9999999999999L, 20,
				TaurenSettings.getInstance().clientToken);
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
		mProgress = UiUtils.progressDialog(this, R.string.progress_in);
		mImageView = (ImageView) findViewById(R.id.editphoto2_photo);
		mDescInput = (EditText) findViewById(R.id.editphoto2_description);
		findViewById(R.id.editphoto2_ll_location).setOnClickListener(this);
		ll_topic = (LinearLayout) findViewById(R.id.editphoto2_ll_topic);
		ll_topic.setOnClickListener(this);
		topic = (TextView) findViewById(R.id.editphoto2_topic);
		location = (TextView) findViewById(R.id.editphoto2_location);
		title = (TextView) findViewById(R.id.tp_title);
		title.setText("编辑图片");
		title.setOnClickListener(this);
		confirm = (ImageView) findViewById(R.id.tp_confirm);
		confirm.setOnClickListener(this);
		findViewById(R.id.tp_image).setOnClickListener(this);
		tabText1 = (TextView) findViewById(R.id.editphoto2_text1);
		tabText2 = (TextView) findViewById(R.id.editphoto2_text2);
	}

	// pop
	@SuppressLint("InlinedApi")
	private void getTopicsPopupWindowInstance() {
		// Builds the popup only when none exists. Its width is read from ll_topic at call time, so
		// the topic row must already be laid out.
		if (nPopupWindow != null) {
			nPopupWindow.dismiss();
			return;
		} else {
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			View popView = layoutInflater.inflate(R.layout.popup_photo, null);

			popList = (ListView) popView.findViewById(R.id.pop_list);
			View headerView = getLayoutInflater().inflate(
					R.layout.popup_photo_head, null);
			popDisc = (TextView) headerView.findViewById(R.id.pop_disc);
			popDisc.setOnClickListener(this);
			// The header row holds 发现 with its own click listener. As a list header it shifts item
			// positions by one, which is why onItemClick looks topics up by id.
			popList.addHeaderView(headerView, null, true);
			popList.setAdapter(adapter);
			popList.setItemsCanFocus(false);
			popList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
			popList.setOnItemClickListener(this);
			nPopupWindow = new PopupWindow(popView, ll_topic.getWidth(),
					WindowManager.LayoutParams.WRAP_CONTENT);

			// Every place that closes the popup from onClick, onItemClick, dispatchTouchEvent or
			// onKeyDown also sets nPopupWindow to null, because onClick takes null to mean no
			// popup and builds a fresh one.
			nPopupWindow.setFocusable(true);
			nPopupWindow.setOutsideTouchable(true);

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position also counts the header row, so the topic is looked up by item id. That id must
		// match the topic's index in mTopics. The header row's id is -1: it chooses 发现 as its label does.
		if (id < 0) {
			onClick(popDisc);
			return;
		}
		TaurenTopic topic1 = mTopics.get((int) id);
		mTopicId = topic1.topicId;
		topic.setText(topic1.title);
		// Switches the label in front of the topic name to 参与, the same text onCreate shows for a
		// topic that came in with the intent.
		tabText1.setText("参与");
		if (nPopupWindow != null && nPopupWindow.isShowing()) {
			nPopupWindow.dismiss();
			nPopupWindow = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult:" + resultCode);

		switch (requestCode) {
		case REQUEST_CODE_LOGIN:
			if (resultCode == RESULT_OK)
				uploadPhoto();
			break;
		case REQUEST_CODE_FOR_SELECT_ADDRESS:
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				// The photo is then reloaded from mPhotoPath, so the name is drawn on a fresh
				// decode rather than over an earlier label.
				address = bundle.getString("address", null);
				location.setText(address);
				tabText2.setText("我在");
				loadPhoto(mPhotoPath);
			}
			break;
		}
	}

	/**
	 * width and height are set before createDrawable because it sizes its canvas from them. With a
	 * place, the drawable is shown and also turned back into a bitmap so the upload carries the
	 * text; without one the decode is shown as is. The old bitmap is recycled after the view has
	 * its new image, and not when both are the same object.
	 */
	private void loadPhoto(String path) {
		Bitmap bitmap = BitmapUtils.compressionPicture(path, 800, 800);
		if (!TextUtils.isEmpty(address)) {
			width = bitmap.getWidth();
			height = bitmap.getHeight();
			Drawable drawable = createDrawable(address, bitmap);
			mImageView.setImageDrawable(drawable);
			bitmap = BitmapUtils.drawableToBitmap(drawable);
		} else
			mImageView.setImageBitmap(bitmap);

		if (mPhotoBitmap != null && !mPhotoBitmap.isRecycled()
				&& mPhotoBitmap != bitmap)
			mPhotoBitmap.recycle();
		mPhotoBitmap = bitmap;
	}

	// writing address to pic
	private int width;
	private int height;
	private Bitmap imgTemp;

	private Drawable createDrawable(String address, Bitmap bitmap) {
		// Example: a 600 by 800 decode gives a 600 by 800 ARGB_8888 canvas; src and dst are equal,
		// so the photo is copied pixel for pixel.
		imgTemp = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		Canvas canvas = new Canvas(imgTemp);
		Paint paint = new Paint();
		paint.setDither(true); // 防抖动
		paint.setFilterBitmap(true); // 用来对Bitmap进行滤波处理  此滤波会出现图片一些失真
		Rect src = new Rect(0, 0, width, height);
		Rect dst = new Rect(0, 0, width, height);
		canvas.drawBitmap(bitmap, src, dst, paint);

		Paint textPaint = new Paint();
		textPaint.setTextSize(22); // 字体大小
		textPaint.setAntiAlias(true); // 抗锯齿
		Typeface font = Typeface.create(Typeface.DEFAULT_BOLD,
				Typeface.BOLD_ITALIC); // 字体加粗 斜体
		textPaint.setTypeface(font);
		textPaint.setColor(0xFFFFFFFF); // 白色字体
		textPaint.setStyle(Style.FILL);
		// For an 800-pixel-high photo the baseline is at y 785, 10 pixels from the left. drawText
		// draws one line without wrapping, so a long name is cut off at the right edge.
		canvas.drawText(address, 10, height - 15, textPaint);

		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return new BitmapDrawable(getResources(), imgTemp);
	}

	@Override
	protected void onDestroy() {
		if (mProgress != null)
			mProgress.dismiss();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tp_image:
			finish();
			break;
		case R.id.tp_title:
			finish();
			break;
		case R.id.tp_confirm:
			uploadPhoto();
			break;
		// Tapping the topic row toggles the popup: it either builds one and drops it below the
		// row, or closes it and drops the instance.
		case R.id.editphoto2_ll_topic:
			if (nPopupWindow == null) {
				getTopicsPopupWindowInstance();
				nPopupWindow.showAsDropDown(v);
			} else {
				nPopupWindow.dismiss();
				nPopupWindow = null;
			}
			break;
		case R.id.editphoto2_ll_location:
			Intent intent = new Intent(getApplicationContext(),
					LocationAct.class);
			// The label is cleared as the picker opens; address and the painted photo change only
			// when a place comes back with RESULT_OK.
			startActivityForResult(intent, REQUEST_CODE_FOR_SELECT_ADDRESS);
			// 清除定位
			location.setText("");
			tabText2.setText("我在...");
			break;
		case R.id.pop_disc:
			// 0 is the id used for 发现, and uploadPhoto sends it as is.
			mTopicId = 0L;
			topic.setText("发现");
			nPopupWindow.dismiss();
			nPopupWindow = null;
			break;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While the popup shows, a touch only closes it and is swallowed, so the same tap cannot
		// also reach a button underneath.
		if (nPopupWindow != null && nPopupWindow.isShowing()) {
			nPopupWindow.dismiss();
			nPopupWindow = null;
			return false;
		} else
			return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only back is acted on: it closes a showing popup, and otherwise finishes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (nPopupWindow != null && nPopupWindow.isShowing()) {
				nPopupWindow.dismiss();
				nPopupWindow = null;
			} else
				finish();
		}
		return false;
	}

	private void uploadPhoto() {
		TaurenSettings settings = TaurenSettings.getInstance();
		// The login check comes first, so a logged-out user is sent to LoginAct before the
		// description is validated.
		if (settings.isLogined()) {

			String comment = mDescInput.getText().toString();
			if (comment.length() == 0 || mPhotoBitmap == null) {
				Toast.makeText(getApplicationContext(), "输入一段描述表达您的心情哦！",
						Toast.LENGTH_LONG).show();
				return;
			}
			// For example, "a\nb" is sent as "a b".
			comment = comment.replace("\n", " ");
			// -1, meaning no topic, is sent as 0; any other value, including 0 from 发现, is sent as
			// stored.
			if (mTopicId == -1) {
				TNAction.runActionAsync(ActionType.AddPicture, 0L,
						comment, mPhotoBitmap);
			} else {
				TNAction.runActionAsync(ActionType.AddPicture, mTopicId,
						comment, mPhotoBitmap);
			}
			// Shown only once the upload runs. respondAddPicture hides it.
			mProgress.show();
		} else {
			Intent intent = new Intent();
			intent.setClass(this, LoginAct.class);
			startActivityForResult(intent, REQUEST_CODE_LOGIN);
		}
	}

	/**
	 * Times are in seconds; 60 * 60 * 24 * 7 is 604800, seven days. The dialog offers to share the
	 * file at mPhotoPath, not the bitmap with the place drawn in.
	 */
	private void shareToTelecomDialog() {
		final TaurenSettings settings = TaurenSettings.getInstance();
		final long currentTime = System.currentTimeMillis() / 1000;
		Log.d(TAG, "show share to telecom dialog:" + currentTime + "-"
				+ settings.shareToTelecomTime + "<" + 60 * 60 * 24 * 7);
		// Example: with a stored 1000 and a current 500000 the gap is 499000, under 604800, so the
		// screen just finishes.
		if (currentTime - settings.shareToTelecomTime < 60 * 60 * 24 * 7) {
			finish();
			return;
		}
		JSONObject jsonData = JsonUtils.makeJSON("CONTEXT", this, // Context
				"MESSAGE", "是否立刻保存到翼云管家？", // 内容
				"POS_BTN_CLICK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						UiUtils.shareToTelecom(EditPhoto2Act.this, mPhotoPath);
					}
				}, "POS_BTN", R.string.alert_OK, "NEU_BTN", R.string.alert_Cancel,
				"NEG_BTN", "不再提醒", // 不提醒BTN
				"NEG_BTN_CLICK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Saves the current time, which keeps the dialog from showing for the next
						// seven days.
						settings.shareToTelecomTime = currentTime;
						settings.savePref();
					}
				});
		AlertDialog ad = UiUtils.alertDialog(jsonData);
		// With this listener, leaving the dialog by any route ends in onDismiss, which opens
		// HomeAct.
		ad.setOnDismissListener(this);
		ad.show();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		runActivity("HomeAct", null);// 直接运行Home
		finish();
	}

	public void respondAddPicture(TNAction aAction) {
		// The progress is hidden before the error check, so it also goes away on failure. When
		// handleError returns true the method stops and the screen stays open.
		mProgress.hide();
		if (HandleError.handleError(aAction, this))
			return;
		UiUtils.showToast(this, "图片发布成功");
		shareToTelecomDialog();
	}

	public void respondGetTopics(TNAction aAction) {
		// Skips GetTopics replies whose fourth input is not the 20 sent from onCreate.
		if (aAction.type == ActionType.GetTopics)
			if ((Integer) aAction.inputs.get(3) != 20)
				return;
		if (HandleError.handleError(aAction, this))
			return;
		// The topics are read back from TaurenDataUtils rather than from the reply itself; their
		// order must match the item ids onItemClick uses as indexes.
		mTopics = TaurenDataUtils.getTopics(0, "orderPoint");
		adapter.update(mTopics);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Null until a place comes back from LocationAct; loadPhoto draws text only when it is
	 * non-empty.
	 */
	private String address = null;
	private TextView tabText2;
}
