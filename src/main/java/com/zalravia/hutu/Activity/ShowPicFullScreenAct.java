/*
 * Shows a picture full screen from the file named by the path extra, and deletes that file right
 * after decoding it, so afterwards only the in-memory bitmap remains. The download button works
 * only when external storage is mounted and first asks for confirmation. It then stamps a
 * watermark drawable near the bottom-right corner and shows the stamped image in place of the
 * original. Finally it writes the result under DCIM/Camera with a name made from the MD5 of the
 * path.
 */
package com.zalravia.hutu.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalravia.hutu.ActivityUtils.UiUtils;
import com.zalravia.hutu.R;
import com.zalravia.hutu.Utils.AppUtils;
import com.zalravia.hutu.Utils.BitmapUtils;
import com.zalravia.hutu.Utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ShowPicFullScreenAct extends ActBase {

	/**
	 * Decoded once in onCreate; saving later draws from this bitmap, since the source file no
	 * longer exists.
	 */
	private Bitmap mPicture;
	private ImageView iv_fullscreen, photo_download;
	private String path;
	private File file;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.show_full_screen);

		path = getIntent().getStringExtra("path");
		file = new File(path);
		try {
			mPicture = BitmapUtils.getBitmapFromUri(getContentResolver(),
					Uri.fromFile(file));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs whether decoding succeeded or threw, so the source file is removed in every
			// case.
			file.delete();
		}
		// nothing could be read: there is nothing to show or save
		if (mPicture == null) {
			UiUtils.showToast(this, "图片读取失败");
			finish();
			return;
		}
		init();
	}

	private void init() {
		iv_fullscreen = (ImageView) findViewById(R.id.iv_fullscreen);
		photo_download = (ImageView) findViewById(R.id.photo_download);
		iv_fullscreen.setImageBitmap(mPicture);
		photo_download.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Storage is checked here before confirming and again in saveMyBitmap, since it
				// may be unmounted while the dialog is open.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED))
					showDownLoadDialog();
				else
					Toast.makeText(getApplicationContext(), "检测到没有内存卡",
							Toast.LENGTH_SHORT).show();

			}
		});

	}

	protected void showDownLoadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage("是否将图片保存到本地文件夹？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				downLoadFile();
			}

		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.create().show();
	}

	protected void downLoadFile() {
        Bitmap watermark = BitmapFactory.decodeResource(getResources(),
                R.drawable.lh_loading);
        
        Bitmap b = createBitmap(mPicture, watermark);
        // The button is hidden after one save, so the picture cannot be saved again from this
        // screen.
        photo_download.setVisibility(View.INVISIBLE);
        iv_fullscreen.setImageBitmap(b);
        saveMyBitmap(b);
	}
	private void saveMyBitmap(Bitmap bmp) {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			try {
				byte[] bitmapByte = BitmapUtils.Bitmap2Bytes(bmp);
				ByteArrayInputStream bais = new ByteArrayInputStream(
						bitmapByte);
				String savePath = Environment
					.getExternalStorageDirectory().getAbsolutePath()
					+ "/DCIM/Camera/"+ AppUtils.toMd5(path)+".jpg";
				FileUtils.saveStreamToFile(bais, savePath);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(getApplicationContext(), "SD卡不存在！",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 图片合成
	 */
	private Bitmap createBitmap(Bitmap bitmap, Bitmap watermark) {

		// A null source yields null and nothing is drawn.
		if (bitmap == null) {
			return null;
		}

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		int ww = watermark.getWidth();
		int wh = watermark.getHeight();
		// 创建一个bitmap
		Bitmap newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		 Canvas cv = new Canvas(newb);
		 cv.drawBitmap(bitmap, 0, 0, null);
		// The watermark ends 5 pixels in from the right and bottom edges: for a 1000x800 picture
		// and a 100x40 mark it is drawn at (895, 755).
		cv.drawBitmap(watermark, w - ww - 5, h - wh - 5, null);
		
		cv.save(Canvas.ALL_SAVE_FLAG);
		cv.restore();

		return newb;
	}
	
}
