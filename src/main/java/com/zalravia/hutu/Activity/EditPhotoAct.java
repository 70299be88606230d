/*
 * Lets the user take a photo with the camera or pick one from the gallery, shows a reduced and
 * rotated preview, and publishes it with a description through the asynchronous AddPicture action.
 * onCreate reserves a camera output path, registers respondAddPicture as the responder, and
 * launches the camera or gallery chosen by the OpenType extra. onActivityResult then loads the
 * returned image into mPhotoBitmap. uploadPhoto first sends the user to login if needed, picks the
 * topic from the TopicId extra or the checked hot-topic button, and shows progress. A response
 * without error leads to the share prompt, and the screen finishes once that prompt is skipped or
 * dismissed.
 */
package com.zalravia.hutu.Activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.zalravia.hutu.Action.ActionType;
import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.ActivityUtils.HandleError;
import com.zalravia.hutu.ActivityUtils.UiUtils;
import com.zalravia.hutu.Data.TaurenDataUtils;
import com.zalravia.hutu.Data.TaurenTopic;
import com.zalravia.hutu.General.Log;
import com.zalravia.hutu.General.TaurenSettings;
import com.zalravia.hutu.R;
import com.zalravia.hutu.Utils.AppUtils;
import com.zalravia.hutu.Utils.BitmapUtils;
import com.zalravia.hutu.Utils.JsonUtils;

import java.io.File;
import java.util.Vector;

import org.json.JSONObject;

public class EditPhotoAct extends ActBase implements View.OnClickListener,
		DialogInterface.OnDismissListener {
	/**
	 * Request code for LoginAct; a RESULT_OK return re-runs uploadPhoto so the pending upload
	 * continues after login.
	 */
	public static final int REQUEST_CODE_LOGIN = 1001;

	private Uri mOutUri;
	/**
	 * Starts as the camera output path, and a gallery pick overwrites it with the chosen image's
	 * path, which the share step later uses; it is saved across recreation so the camera result
	 * can still be found.
	 */
	private String mPhotoPath;
	/**
	 * Bitmap that gets uploaded; it stays null until a photo is loaded, and while it is null
	 * uploadPhoto refuses to send.
	 */
	private Bitmap mPhotoBitmap;
	private ProgressDialog mProgress;
	private ImageView mImageView;
	private EditText mDescInput;
	private Vector<TaurenTopic> mTopics;
	private RadioButton[] mRadioBtns;
	/**
	 * -1 when the launching intent carried no TopicId, which is the only case where hot-topic
	 * buttons are offered; otherwise every upload goes to this topic.
	 */
	private Long mTopicId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editphoto);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setTitle("编辑图片");

		// 准备缓存的路径; a recreated screen keeps the one the camera was told to write
		mPhotoPath = savedInstanceState != null ? savedInstanceState.getString("mPhotoPath")
				: AppUtils.getPhotoPath("Hutu" + System.currentTimeMillis() + ".jpg");
		// With no usable path only a warning toast is shown, and the camera URI is still built
		// from the empty or missing path.
		if (!TextUtils.isEmpty(mPhotoPath)) {
			File f = new File(mPhotoPath);
			if (f.exists()) {
				// A leftover file is deleted only on a fresh start, because after recreation the
				// file at this path may be the camera's output waiting to be loaded.
				if (savedInstanceState == null)
					f.delete();
			} else if (!f.getParentFile().exists()) {
				f.getParentFile().mkdirs();
			}
		} else {
			UiUtils.showToast(getApplicationContext(), "SD卡没有准备好,照片本地保存会失败");
		}

		TNAction.regResponder(ActionType.AddPicture, this, "respondAddPicture");

		mOutUri = Uri.parse("file://" + mPhotoPath);
		init();

		// Requires the launching intent to carry extras, because getExtras() is dereferenced
		// directly.
		mTopicId = getIntent().getExtras().getLong("TopicId", -1L);

		// The picker is opened only on a fresh start; after recreation its result still arrives
		// through onActivityResult, so opening it again would stack a second picker.
		if (savedInstanceState == null) {
			toCameraOrPhoto();
		}

		// Without a preset topic, up to five hot topics fill the radio buttons and the extra
		// buttons are hidden, e.g. three topics show rb0 to rb2 and hide rb3 and rb4.
		if (mTopicId == -1) {
			mTopics = TaurenDataUtils.getTopics(0, "hotDay");
			if (mTopics.size() > 0) {
				findViewById(R.id.editphoto_rbs).setVisibility(View.VISIBLE);
				findViewById(R.id.editphoto_rb_title).setVisibility(
						View.VISIBLE);

				// Five fixed slots match the layout ids rb0 to rb4, so any topics beyond the fifth
				// are never offered.
				mRadioBtns = new RadioButton[5];
				mRadioBtns[0] = (RadioButton) findViewById(R.id.editphoto_rb0);
				mRadioBtns[1] = (RadioButton) findViewById(R.id.editphoto_rb1);
				mRadioBtns[2] = (RadioButton) findViewById(R.id.editphoto_rb2);
				mRadioBtns[3] = (RadioButton) findViewById(R.id.editphoto_rb3);
				mRadioBtns[4] = (RadioButton) findViewById(R.id.editphoto_rb4);

				for (int i = 0; i < mRadioBtns.length; i++) {
					if (i >= mTopics.size()) {
						mRadioBtns[i].setVisibility(View.GONE);
					} else {
						mRadioBtns[i].setVisibility(View.VISIBLE);
						mRadioBtns[i].setText(mTopics.get(i).title);
						mRadioBtns[i].setOnClickListener(this);
					}
				}
			} else {
				findViewById(R.id.editphoto_rbs).setVisibility(View.GONE);
				findViewById(R.id.editphoto_rb_title).setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.editphoto_rbs).setVisibility(View.GONE);
			findViewById(R.id.editphoto_rb_title).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the camera target path, because the activity may be destroyed while the camera app
		// runs and must read the same file afterwards.
		outState.putString("mPhotoPath", mPhotoPath);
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

	// 跳转到相机或者相册
	private void toCameraOrPhoto() {
		// "OpenPhoto" opens the gallery and "OpenCamera" opens the camera; a missing or other
		// value opens nothing, and the reselect button behaves the same way.
		String type = getIntent().getStringExtra("OpenType");
		if (type != null) {
			if (type.equals("OpenPhoto")) {
				UiUtils.openPhoto(this, R.id.menuitem_openphoto);
			} else if (type.equals("OpenCamera")) {
				UiUtils.openCamera(this, mOutUri, R.id.menuitem_camera);
			}
		}
	}

	private void init() {
		mProgress = UiUtils.progressDialog(this, R.string.progress_in);

		mImageView = (ImageView) findViewById(R.id.editphoto_photo);
		mDescInput = (EditText) findViewById(R.id.editphoto_description);

		findViewById(R.id.editphoto_reselct).setOnClickListener(this);
		findViewById(R.id.editphoto_cancel).setOnClickListener(this);
		findViewById(R.id.editphoto_upload).setOnClickListener(this);
		findViewById(R.id.editphoto_rb_image).setOnClickListener(this);
	}

	@Override
	protected void configView() {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult:" + resultCode);
		switch (requestCode) {
		// Request codes here are menu item ids, matching the codes passed to UiUtils.openPhoto and
		// openCamera.
		case R.id.menuitem_openphoto:
			// Cancelling the picker closes the whole screen, on the first pick and on a reselect
			// alike.
			if (resultCode != RESULT_OK) {
				finish();
			} else if ((mPhotoPath = getPath(data.getData())) == null) {
				UiUtils.showToast(this, "无法读取所选图片");
				finish();
			} else {
				loadPhoto(mPhotoPath);
			}
			break;
		case R.id.menuitem_camera:
			if (resultCode != RESULT_OK) {
				finish();
			} else {
				// The camera wrote into the file behind mOutUri, so the photo is read from
				// mPhotoPath and the returned intent is ignored.
				loadPhoto(mPhotoPath);
			}
			break;
		case REQUEST_CODE_LOGIN:
			if (resultCode == RESULT_OK) {
				uploadPhoto();
			}
			break;
		}
	}

	private void loadPhoto(String path) {
		// Reduces the image with compressionPicture, passing 800 and 800, then applies the stored
		// orientation when it is positive.
		Bitmap bitmap = BitmapUtils.compressionPicture(path, 800, 800);
		int orientation = BitmapUtils.getImageOrientation(path);
		Log.d(TAG, "image orientation:" + orientation);
		if (orientation > 0) {
			bitmap = BitmapUtils.rotateImage(bitmap, orientation, true);
		}
		mImageView.setImageBitmap(bitmap);
		// The previous bitmap is recycled only after the view shows the new one, and the identity
		// check keeps the displayed bitmap from being recycled if the same object came back.
		if (mPhotoBitmap != null && !mPhotoBitmap.isRecycled()
				&& mPhotoBitmap != bitmap) {
			mPhotoBitmap.recycle();
		}
		mPhotoBitmap = bitmap;
	}

	private String getPath(Uri uri) {
		String path = null;
		try {
			String[] projection = { MediaStore.Images.Media.DATA };
			// Reads the media store DATA column for the content URI; if no cursor is returned, the
			// URI's own path is used instead.
			Cursor cursor = managedQuery(uri, projection, null, null, null);
			if (cursor != null) {
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				// The moveToFirst result is not checked, so an empty cursor makes getString throw;
				// the catch below then returns null, which the caller reports as an unreadable
				// image.
				cursor.moveToFirst();
				path = cursor.getString(column_index);
			} else {
				// 一般都能这样获取:
				path = uri.getPath();
			}

		} catch (Exception e) {
			e.printStackTrace();
			return path;
		}
		return path;
	}

	@Override
	protected void onDestroy() {
		// Dismisses the progress dialog so it does not outlive the activity window.
		if (mProgress != null) {
			mProgress.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		switch (item.getItemId()) {
		// Both menu entries reuse the same request codes as toCameraOrPhoto, so their results take
		// the same paths in onActivityResult.
		case R.id.menuitem_opencamera:
			UiUtils.openCamera(this, mOutUri, R.id.menuitem_camera);
			break;
		case R.id.menuitem_openphoto:
			UiUtils.openPhoto(this, R.id.menuitem_openphoto);
			break;
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.editphoto_reselct:
			toCameraOrPhoto();
			break;
		case R.id.editphoto_upload:
			uploadPhoto();
			break;
		case R.id.editphoto_cancel:
			finish();
			break;
		// Clears every topic choice, so the next upload falls back to topic 0.
		case R.id.editphoto_rb_image:
			setCheckedFalse();
			break;
		case R.id.editphoto_rb0:
			setChecked(0);
			break;
		case R.id.editphoto_rb1:
			setChecked(1);
			break;
		case R.id.editphoto_rb2:
			setChecked(2);
			break;
		case R.id.editphoto_rb3:
			setChecked(3);
			break;
		case R.id.editphoto_rb4:
			setChecked(4);
			break;
		}
	}

	private void setChecked(int position) {
		for (int i = 0; i < mRadioBtns.length; i++) {
			if (i == position) {
				mRadioBtns[i].setChecked(true);
			} else {
				mRadioBtns[i].setChecked(false);
			}
		}
	}

	private void setCheckedFalse() {
		for (int i = 0; i < mRadioBtns.length; i++) {
			mRadioBtns[i].setChecked(false);
		}
	}

	/**
	 * Returns the index of the first checked button, or -1 when none is checked; that index also
	 * indexes mTopics.
	 */
	private int getChecked() {
		// no topic buttons are created when there are no hot topics
		if (mRadioBtns == null)
			return -1;
		for (int i = 0; i < mRadioBtns.length; i++) {
			if (mRadioBtns[i].isChecked())
				return i;
		}
		return -1;
	}

	/**
	 * Order of checks: login first, then a non-empty description and a loaded bitmap, and only
	 * then is the action started and the progress dialog shown.
	 */
	private void uploadPhoto() {
		TaurenSettings settings = TaurenSettings.getInstance();
		if (settings.isLogined()) {
			String description = mDescInput.getText().toString();
			// An empty description or a missing photo shows the prompt and returns before the
			// progress dialog appears.
			if (description.length() != 0 && mPhotoBitmap != null) {
				// 删除回车
				description = description.replace("\n", " ");
				if (mTopicId == -1) {
					int position = getChecked();
					if (position >= 0) {
						TNAction
								.runActionAsync(ActionType.AddPicture,
										mTopics.get(position).topicId,
										description, mPhotoBitmap);
					} else {
						// 0L is sent as the topic id when no hot topic is checked.
						TNAction.runActionAsync(ActionType.AddPicture, 0L,
								description, mPhotoBitmap);
					}
				} else {
					TNAction.runActionAsync(ActionType.AddPicture, mTopicId,
							description, mPhotoBitmap);
				}
			} else {
				Toast.makeText(getApplicationContext(), "输入一段描述表达您的心情哦！",
						Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			Intent intent = new Intent();
			intent.setClass(this, LoginAct.class);
			// The upload is retried from onActivityResult only if login returns RESULT_OK.
			startActivityForResult(intent, REQUEST_CODE_LOGIN);
			return;
		}
		// Reached only after an action was started; respondAddPicture hides the dialog again.
		mProgress.show();
	}

	private void shareToTelecomDialog() {
		final TaurenSettings settings = TaurenSettings.getInstance();
		// The time is in seconds, and 60*60*24*7 = 604800 is one week; if "不再提醒" was pressed less
		// than that long ago, no prompt is shown and the screen closes at once.
		final long currentTime = System.currentTimeMillis() / 1000;
		Log.d(TAG, "show share to telecom dialog:" + currentTime + "-"
				+ settings.shareToTelecomTime + "<" + 60 * 60 * 24 * 7);
		if (currentTime - settings.shareToTelecomTime < 60 * 60 * 24 * 7) {
			finish();
		} else {
			DialogInterface.OnClickListener posBtnclickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					UiUtils.shareToTelecom(EditPhotoAct.this, mPhotoPath);
				}
			};

			DialogInterface.OnClickListener negBtnclickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Stores the press time, which suppresses the prompt for the following week.
					settings.shareToTelecomTime = currentTime;
					settings.savePref();
				}
			};

			// The dialog is described as key/value pairs; the neutral button gets no click
			// listener of its own.
			JSONObject jsonData = JsonUtils.makeJSON("CONTEXT",
					EditPhotoAct.this, "MESSAGE", "是否立刻保存到翼云管家？", "POS_BTN_CLICK",
					posBtnclickListener, "POS_BTN", R.string.alert_OK,
					"NEU_BTN", R.string.alert_Cancel, "NEG_BTN", "不再提醒",
					"NEG_BTN_CLICK", negBtnclickListener);

			AlertDialog ad = UiUtils.alertDialog(jsonData);
			// Whichever way the dialog is dismissed, onDismiss finishes the activity.
			ad.setOnDismissListener(this);
			ad.show();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		finish();
	}

	/**
	 * Invoked by TNAction for AddPicture through the responder registered in onCreate; when
	 * HandleError reports an error, the screen stays open so the user can retry.
	 */
	public void respondAddPicture(TNAction aAction) {
		mProgress.hide();
		if (!HandleError.handleError(aAction, this)) {
			UiUtils.showToast(this, "图片发布成功");
			shareToTelecomDialog();
		}
	}
}
