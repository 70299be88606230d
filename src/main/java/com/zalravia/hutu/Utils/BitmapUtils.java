/*
 * Bitmap helpers for photos: decoding a file downscaled to a size bound, reading the EXIF
 * rotation, rotating, circular cropping, rendering a Drawable, decoding from a content Uri and
 * JPEG encoding. Each returns a new bitmap or value. Only compressionPicture, and rotateImage when
 * asked, recycle an intermediate or source bitmap that is no longer returned.
 */
package com.zalravia.hutu.Utils;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

	/**
	 * 读取图片并缩小到不超过maxWidth x maxHeight（保持比例），读取失败时为null
	 */
	public static Bitmap compressionPicture(String path, int maxWidth, int maxHeight) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		opts.inSampleSize = 1;
		// Doubles the sample size while halving again would still leave both sides at least the
		// bound. E.g. 4000×3000 with bound 1000×1000 stops at 2, because 3000/4 = 750 is below
		// 1000, so 2000×1500 is decoded.
		while (opts.outWidth / (opts.inSampleSize * 2) >= maxWidth
				&& opts.outHeight / (opts.inSampleSize * 2) >= maxHeight) {
			opts.inSampleSize *= 2;
		}
		opts.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null)
			return null;
		// Continuing the example, min(0.5, 0.667) = 0.5 gives 1000×750; a scale of 1 or more
		// returns the decoded bitmap unchanged, so images are never enlarged.
		float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
		if (scale >= 1)
			return bitmap;
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
				Math.round(bitmap.getHeight() * scale), true);
		// createScaledBitmap can hand back the same bitmap, which must not be recycled since it is
		// returned.
		if (scaled != bitmap)
			bitmap.recycle();
		return scaled;
	}

	/**
	 * 图片EXIF中的旋转角度（0、90、180、270）
	 */
	public static int getImageOrientation(String path) {
		try {
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Normal, flipped, transposed, missing or unreadable orientations all give 0.
		return 0;
	}

	/**
	 * 顺时针旋转degrees度；recycle为true时回收原图
	 */
	public static Bitmap rotateImage(Bitmap bitmap, int degrees, boolean recycle) {
		Matrix m = new Matrix();
		m.postRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
		// Bitmap.createBitmap can return the source itself, e.g. for 0 degrees, so it is only
		// recycled when a new bitmap came back.
		if (recycle && rotated != bitmap)
			bitmap.recycle();
		return rotated;
	}

	/**
	 * 取图片中间的正方形，裁成圆形
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The opaque circle is drawn first as the destination; SRC_IN then keeps the bitmap only
		// where the circle is.
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// Centers the image on the square: a 300×200 bitmap gives size 200 and is drawn at x −50,
		// cropping 50 px from each side.
		canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
		return output;
	}

	/**
	 * 把Drawable画到一张新的图片上
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		// Drawables without an intrinsic size report −1, so they are drawn onto a 1×1 bitmap.
		int width = Math.max(1, drawable.getIntrinsicWidth());
		int height = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	public static Bitmap getBitmapFromUri(ContentResolver cr, Uri uri) throws FileNotFoundException, IOException {
		InputStream in = cr.openInputStream(uri);
		try {
			// BitmapFactory returns null when the stream cannot be decoded; the stream is closed
			// either way.
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
	}

	/**
	 * JPEG编码（质量100）
	 */
	public static byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// JPEG keeps no alpha, so transparent areas are not kept.
		bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return baos.toByteArray();
	}
}
