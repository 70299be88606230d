/*
 * Lets the user preview filters on the photo passed in as mPhotoPath and returns a path to the
 * caller through setResult. The photo is loaded once into mBitmap, scaled by
 * BitmapUtils.compressionPicture to 800 by 800. Each filter button builds a fresh preview from
 * mBitmap into mPhotoBitmap, so filters never stack. Confirm writes the current preview, or the
 * unfiltered bitmap, as a JPEG and returns its path, while cancel and back return the original
 * path unchanged.
 */
package com.zalravia.hutu.Activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.baidu.mobstat.StatService;
import com.zalravia.hutu.R;
import com.zalravia.hutu.Utils.AppUtils;
import com.zalravia.hutu.Utils.BitmapUtils;
import com.zalravia.hutu.filter.Image;
import com.zalravia.hutu.filter.ImageUtil;
import com.zalravia.hutu.filter.SoftGlowFilter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 滤图片
 */
public class FilterPhotoAct extends ActBase implements View.OnClickListener {

	private String mPath;
	/**
	 * Scaled source bitmap that every filter starts from. On confirm, it is overwritten by the
	 * chosen preview before saving.
	 */
	private Bitmap mBitmap;

	private ImageView mImageView;
	private ImageView cancle;
	private ImageView confirm;
	/**
	 * Latest filtered preview. It is null when no filter has been picked or after the reset
	 * button, and confirm uses it only when it is non-null.
	 */
	private Bitmap mPhotoBitmap;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.filter);
		mPath = getIntent().getStringExtra("mPhotoPath");
		init();
	}

	private void init() {
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		cancle = (ImageView) findViewById(R.id.cancle);
		confirm = (ImageView) findViewById(R.id.confirm);
		findViewById(R.id.text0).setOnClickListener(this);
		findViewById(R.id.text1).setOnClickListener(this);
		findViewById(R.id.text2).setOnClickListener(this);
		findViewById(R.id.text3).setOnClickListener(this);
		findViewById(R.id.text4).setOnClickListener(this);
		findViewById(R.id.text5).setOnClickListener(this);
		findViewById(R.id.text6).setOnClickListener(this);
		findViewById(R.id.text7).setOnClickListener(this);
		findViewById(R.id.text8).setOnClickListener(this);

		cancle.setOnClickListener(this);
		confirm.setOnClickListener(this);

		mImageView = (ImageView) findViewById(R.id.img_view);
		mBitmap = BitmapUtils.compressionPicture(mPath, 800, 800);
		mImageView.setImageBitmap(mBitmap);
	}

	@Override
	protected void configView() {
		super.configView();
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
		FileOutputStream fos = null;

		switch (v.getId()) {
		case R.id.cancle:
			Bundle bundle = new Bundle();
			bundle.putString("mPath", mPath);
			Intent intent = new Intent();
			intent.putExtras(bundle);
			// Cancel still reports RESULT_OK, with the unchanged input path, so the caller
			// receives the same kind of result for both buttons.
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.confirm:
			// The output name is fixed, so each confirm overwrites the previously saved file.
			String path = AppUtils.getPhotoPath("Hutu_bright.jpg");
			File file = new File(path);
			// Parent directories are created only when the file is missing; an existing file is
			// simply overwritten.
			if (!file.exists()) {
				file.getParentFile().mkdirs();
			}
			try {
				fos = new FileOutputStream(path);
				if (mPhotoBitmap != null) {
					mBitmap = mPhotoBitmap;
				}
				// Quality 100 is the highest JPEG quality setting, giving the largest file.
				mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				// only a written file is handed back; else the source path is
				mPath = path;
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.flush();
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			Bundle b = new Bundle();
			b.putString("mPath", mPath);
			Intent in = new Intent();
			in.putExtras(b);
			setResult(RESULT_OK, in);
			finish();
			break;
		case R.id.text0:
			mPhotoBitmap = null;
			// Reset clears the preview and shows the unfiltered bitmap, so a following confirm
			// saves mBitmap as it was loaded.
			mImageView.setImageBitmap(mBitmap);
			break;
		case R.id.text1:
			progressBar.setVisibility(View.VISIBLE);
			mPhotoBitmap = ImageUtil.oldRemeber(mBitmap);
			mImageView.setImageBitmap(mPhotoBitmap);
			progressBar.setVisibility(View.GONE);
			break;
		case R.id.text2:
			progressBar.setVisibility(View.VISIBLE);
			// The same lomo filter, with different strength arguments, also backs text7 and text8.
			mPhotoBitmap = ImageUtil.lomo(mBitmap, 60);
			mImageView.setImageBitmap(mPhotoBitmap);
			progressBar.setVisibility(View.GONE);
			break;
		case R.id.text3:
			progressBar.setVisibility(View.VISIBLE);
			// The centre is half the bitmap size; for example, an 800 by 600 bitmap gives the
			// point 400, 300.
			mPhotoBitmap = ImageUtil.sunshine(mBitmap, mBitmap.getWidth() / 2,
					mBitmap.getHeight() / 2);
			mImageView.setImageBitmap(mPhotoBitmap);
			progressBar.setVisibility(View.GONE);
			break;
		case R.id.text4:
			progressBar.setVisibility(View.VISIBLE);
			mPhotoBitmap = ImageUtil.emboss(mBitmap);
			mImageView.setImageBitmap(mPhotoBitmap);
			progressBar.setVisibility(View.GONE);
			break;
		case R.id.text5:
			progressBar.setVisibility(View.VISIBLE);
			mPhotoBitmap = ImageUtil.sharpenImageAmeliorate(mBitmap);
			mImageView.setImageBitmap(mPhotoBitmap);
			progressBar.setVisibility(View.GONE);
			break;
		case R.id.text6:
			progressBar.setVisibility(View.VISIBLE);
			SoftGlowFilter s = new SoftGlowFilter(10, 0.1f, 0.1f);
			// The glow result is taken from the Image wrapper after copyPixelsFromBuffer. mBitmap
			// itself is left unchanged.
			Image image = s.process(new Image(mBitmap));
			image.copyPixelsFromBuffer();
			mPhotoBitmap = image.getImage();

			mImageView.setImageBitmap(mPhotoBitmap);
			progressBar.setVisibility(View.GONE);
			break;
		case R.id.text7:
			progressBar.setVisibility(View.VISIBLE);
			mPhotoBitmap = ImageUtil.lomo(mBitmap, 140);
			mImageView.setImageBitmap(mPhotoBitmap);
			progressBar.setVisibility(View.GONE);
			break;
		case R.id.text8:
			progressBar.setVisibility(View.VISIBLE);
			mPhotoBitmap = ImageUtil.lomo(mBitmap, 400);
			mImageView.setImageBitmap(mPhotoBitmap);
			progressBar.setVisibility(View.GONE);
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back reports the current mPath through RESULT_OK, just as cancel does.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Bundle bundle = new Bundle();
			bundle.putString("mPath", mPath);
			Intent intent = new Intent();
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
