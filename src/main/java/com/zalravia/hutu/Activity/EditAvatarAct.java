/*
 * Lets the user replace their avatar with a picture from the camera or the gallery. The system
 * crop activity turns it into a 320×320 square, which is previewed and uploaded on confirm. The
 * camera writes to TEMP_AVATAR_PATH and the crop writes to TEMP_ZOOM_AVATAR_PATH. onActivityResult
 * chains a camera or gallery result into startPhotoZoom, and a crop result into the preview.
 * Confirm uploads the crop file through SetUserAvatar, and respondSetUserAvatar closes the screen
 * on success.
 */
package com.zalravia.hutu.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.baidu.mobstat.StatService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalravia.hutu.Action.ActionType;
import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.ActivityUtils.HandleError;
import com.zalravia.hutu.ActivityUtils.UiUtils;
import com.zalravia.hutu.ActivityUtils.UtilsDialog;
import com.zalravia.hutu.Data.TaurenUser;
import com.zalravia.hutu.General.Log;
import com.zalravia.hutu.General.TaurenSettings;
import com.zalravia.hutu.R;
import com.zalravia.hutu.Utils.AppUtils;

import java.io.File;

//修改头像的弹出框 
public class EditAvatarAct extends ActBase implements View.OnClickListener {

	ImageView mAvatarView;
	ProgressDialog mProgress;
	/**
	 * Null when AppUtils has no temp path to give; onCreate checks both paths and closes at once
	 * in that case.
	 */
	private static final String TEMP_AVATAR_PATH = AppUtils.getTmpPath("tmp_avatar.jpg");
	private static final String TEMP_ZOOM_AVATAR_PATH = AppUtils.getTmpPath("tmp_zoom_avatar.jpg");
	private Uri mOutUri;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_avatar);

		if (TEMP_AVATAR_PATH == null || TEMP_ZOOM_AVATAR_PATH == null) {
			UiUtils.showToast(this, "内存不够了");
			finish();
			return;
		}
		TNAction.regResponder(ActionType.SetUserAvatar, this,
				"respondSetUserAvatar");

		// Removes an old camera photo so a new capture cannot be confused with it, or else creates
		// the folder the camera will write into.
		File f = new File(TEMP_AVATAR_PATH);
		if (f.exists())
			f.delete();
		else if (!f.getParentFile().exists())
			f.getParentFile().mkdirs();
		// Passed to the camera as its output target, and later handed to the crop step.
		mOutUri = Uri.parse("file://" + TEMP_AVATAR_PATH);

		init();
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
		mAvatarView =(ImageView) findViewById(R.id.editavatar_avatar);
		findViewById(R.id.editavatar_camera).setOnClickListener(this);
		findViewById(R.id.editavatar_photo).setOnClickListener(this);
		findViewById(R.id.editavatar_cancle).setOnClickListener(this);
		findViewById(R.id.tp_image).setOnClickListener(this);
		findViewById(R.id.tp_title).setOnClickListener(this);
		findViewById(R.id.tp_confirm).setOnClickListener(this);//保存
		TaurenSettings settings = TaurenSettings.getInstance();
		// Only a 32-character hash is treated as a real avatar; anything else shows the bundled
		// default picture.
		if (settings.avatarMd5.length() == 32) {
			ImageLoader.getInstance().displayImage(TaurenUser.getAvatarUrl(settings.userId, settings.avatarMd5), mAvatarView);
		} else {
			mAvatarView.setImageResource(R.drawable.default_avatar);
		}
	}

	@Override
	protected void configView() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tp_image:
		case R.id.tp_title:
			finish();
			break;
		case R.id.tp_confirm://保存
			// The crop file is the only sign that a new picture was chosen; without it nothing is
			// uploaded.
			File f = new File(TEMP_ZOOM_AVATAR_PATH);
			if (f.exists()) {
				mProgress.show();
				TNAction.runActionAsync(ActionType.SetUserAvatar, TEMP_ZOOM_AVATAR_PATH);
			} else 
				UiUtils.showToast(this, "头像没有修改");
			break;
		case R.id.editavatar_camera:
			// View ids double as request codes, so onActivityResult tells the camera, the gallery
			// and the two crop results apart by them.
			UiUtils.openCamera(this, mOutUri, R.id.menuitem_camera);
			break;
		case R.id.editavatar_photo:
			UiUtils.openPhoto(this, R.id.menuitem_openphoto);
			break;
		case R.id.editavatar_cancle:
			finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		if (mProgress != null)
			mProgress.dismiss();
		// The crop file is deleted here, so an unsaved crop is not uploaded by tp_confirm on a
		// later visit. Without temp paths onCreate closed at once and there is none.
		if (TEMP_ZOOM_AVATAR_PATH != null) {
			File f = new File(TEMP_ZOOM_AVATAR_PATH);
			if (f.exists()) {
				f.delete();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.d(TAG, "onActivityResult:" + resultCode);

		// A cancelled camera, gallery or crop leaves the current preview and files as they were.
		if (resultCode != RESULT_OK) {
			return;
		}

		if (requestCode == R.id.menuitem_camera) {
			startPhotoZoom(mOutUri, R.id.avatar_photozoom_camera);
		} else if (requestCode == R.id.menuitem_openphoto) {
			// The gallery returns its choice as the result's data URI; the camera result is read
			// from mOutUri instead.
			startPhotoZoom(data.getData(), R.id.avatar_photozoom_photo);
		} else if (requestCode == R.id.avatar_photozoom_camera	|| requestCode == R.id.avatar_photozoom_photo) {
			File f = new File(TEMP_ZOOM_AVATAR_PATH);
			if(f.exists()) {
				Bitmap avatar = BitmapFactory.decodeFile(TEMP_ZOOM_AVATAR_PATH);
				// decodeFile returns null for an unreadable file, in which case the old preview
				// stays.
				if(avatar != null) {
					mAvatarView.setImageBitmap(avatar);
				}
			}
		}
	}

	public void startPhotoZoom(Uri uri, int requestCode) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 下面这个crop=true是设置在开启的Intent中设置显示的VIEW可裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		// With return-data false the cropped picture is not sent back in the intent; it is read
		// from the output file set on the next line.
		intent.putExtra("return-data", false);
		intent.putExtra("output", Uri.parse("file://"+TEMP_ZOOM_AVATAR_PATH));
		UtilsDialog.startIntentForResult(this, intent, R.string.alert_NoAppCanOpen, requestCode);
	}

	public void respondSetUserAvatar(TNAction action) {
		mProgress.hide();
		if (HandleError.handleError(action, this))
			return;
		
		finish();
	}

}
