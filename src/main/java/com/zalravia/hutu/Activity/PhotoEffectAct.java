/*
 * Shared screen for the photo effects. It loads the photo named by the "mPhotoPath" extra and lets
 * the user tap one of four options; every option except 0 calls the subclass's effect on the
 * loaded bitmap. The screen returns a path in the "mPath" extra. Confirm writes the chosen image
 * as JPEG to AppUtils.getPhotoPath of the subclass's file name, while cancel and back return the
 * incoming path.
 */
package com.zalravia.hutu.Activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.zalravia.hutu.R;
import com.zalravia.hutu.Utils.AppUtils;
import com.zalravia.hutu.Utils.BitmapUtils;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片效果：四个选项，第0个是原图，确定后存成JPEG返回新路径，取消或返回键返回原路径
 */
public abstract class PhotoEffectAct extends ActBase implements View.OnClickListener {

	private final String[] mNames;
	private final String mFileName;

	private String mPath;
	/**
	 * The photo as loaded. Every effect starts from this bitmap, so effects never stack.
	 */
	private Bitmap mBitmap;
	/**
	 * Null when option 0 is selected or nothing has been picked yet.
	 */
	private Bitmap mPhotoBitmap;
	private ImageView mImageView;

	protected PhotoEffectAct(String[] names, String fileName) {
		mNames = names;
		mFileName = fileName;
	}

	/**
	 * 第i个选项（i > 0）作用于原图后的图片
	 */
	protected abstract Bitmap effect(Bitmap bitmap, int i);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.photo_effect);
		mPath = getIntent().getStringExtra("mPhotoPath");
		int[] ids = { R.id.effect0, R.id.effect1, R.id.effect2, R.id.effect3 };
		for (int i = 0; i < ids.length; i++) {
			TextView text = (TextView) findViewById(ids[i]);
			text.setText(mNames[i]);
			// The tag carries the option index that onClick's default branch reads back.
			text.setTag(i);
			text.setOnClickListener(this);
		}
		findViewById(R.id.cancle).setOnClickListener(this);
		findViewById(R.id.confirm).setOnClickListener(this);
		mImageView = (ImageView) findViewById(R.id.img_view);
		mBitmap = BitmapUtils.compressionPicture(mPath, 800, 800);
		mImageView.setImageBitmap(mBitmap);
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancle:
			back();
			break;
		case R.id.confirm:
			String path = AppUtils.getPhotoPath(mFileName);
			try {
				FileOutputStream fos = new FileOutputStream(path);
				(mPhotoBitmap != null ? mPhotoBitmap : mBitmap).compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.close();
				// Updated only after a successful write; on IOException the original path is
				// returned.
				mPath = path;
			} catch (IOException e) {
				e.printStackTrace();
			}
			back();
			break;
		default:
			int i = (Integer) v.getTag();
			if (i == 0) {
				mPhotoBitmap = null;
				mImageView.setImageBitmap(mBitmap);
				break;
			}
			mPhotoBitmap = effect(mBitmap, i);
			mImageView.setImageBitmap(mPhotoBitmap);
			break;
		}
	}

	private void back() {
		Intent intent = new Intent();
		intent.putExtra("mPath", mPath);
		// RESULT_OK is sent for cancel too; the caller tells the cases apart by whether the path
		// changed.
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
		}
		return super.onKeyDown(keyCode, event);
	}
}
