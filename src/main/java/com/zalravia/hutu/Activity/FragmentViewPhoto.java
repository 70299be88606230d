/*
 * Shows one TaurenPicture as a zoomable image inside a pager page, loading its 1024m URL through
 * Universal Image Loader with disc and memory caching. The picture comes from the newInstance
 * arguments or from update, and onResume displays it again. A long press or single tap copies the
 * cached file to a temp path and opens ShowPicFullScreenAct with that path. While the image is
 * zoomed in it keeps move gestures from its parent, so panning does not turn the page.
 */
package com.zalravia.hutu.Activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.zalravia.hutu.Data.TaurenPicture;
import com.zalravia.hutu.R;
import com.zalravia.hutu.Utils.AppUtils;
import com.zalravia.hutu.Utils.FileUtils;
import com.zalravia.hutu.view.CustomProgressDialog;
import com.zalravia.hutu.view.ViewPagerImageTouchView;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FragmentViewPhoto extends FragmentBase{
	private ViewPagerImageTouchView imageTouch;
	private CustomProgressDialog progressDialog;
	private Animation animation;//设置加载动画
	private ProgressBar progress;//设置加载中动画
	
	private TaurenPicture mPicture;
	/**
	 * A null picture leaves the arguments unset, so mPicture stays null and onResume shows nothing
	 * until update supplies one.
	 */
	static FragmentViewPhoto newInstance(TaurenPicture aPicture) {
		FragmentViewPhoto fragment = new FragmentViewPhoto();
		if (aPicture != null) {
			Bundle args = new Bundle();
			args.putSerializable("Picture", aPicture);
			fragment.setArguments(args);
		}
		return fragment;
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if ((args != null) && (args.containsKey("Picture"))) {
			mPicture = (TaurenPicture) args.getSerializable("Picture");
		}
	}

	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		animation = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_anim);
		View v = inflater.inflate(R.layout.viewphoto_item,container, false);// 根据布局文件获得view对象
		progress=(ProgressBar)v.findViewById(R.id.viewphoto_progress);
		imageTouch = (ViewPagerImageTouchView) v.findViewById(R.id.viewphoto_photo);
		imageTouch.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
		// The touch handling changes after each zoom. Above scale 1, moves are held back from the
		// parent; at scale 1 or below, the parent gets them again and the listener is removed.
		imageTouch.setListener(new ViewPagerImageTouchView.ZoomAnimationCompletedListener(){
			@Override
			public void onCompleted(float scale) {
				if(scale>1){
					imageTouch.setOnTouchListener(new View.OnTouchListener() {
						
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_UP:
							case MotionEvent.ACTION_CANCEL:
								//让父容器拦截事件
								imageTouch.getParent().requestDisallowInterceptTouchEvent(false);
								break;
							case MotionEvent.ACTION_MOVE:
								//图片放大时，设置父容器不拦截事件
								imageTouch.getParent().requestDisallowInterceptTouchEvent(true);
								break;
							case MotionEvent.ACTION_DOWN:
								break;
							}
							// Returning false lets the image view's own zoom and pan handling
							// still receive every event.
							return false;
						}
					});
				}else {
					imageTouch.getParent().requestDisallowInterceptTouchEvent(false);
					imageTouch.setOnTouchListener(null);
				}
			}
			
		});
		imageTouch.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
				public boolean onLongClick(View v) {
					showFullScreen();
					// Returning false reports the long press as not consumed.
					return false;
				}
		});
		imageTouch.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
			@Override
			public void onSingleTapConfirmed() {
				showFullScreen();
			}
		});
		return v;
	}
	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume; a cached copy is used when one exists.
		if(mPicture !=null)
			displayImage(mPicture.getPictureUrl("1024m"));
	}
	public void update(TaurenPicture aPicture) {
		// Reloads only when the 1024m URL differs, so passing the same picture again keeps the
		// current bitmap. aPicture must not be null.
		if(mPicture ==null || 
				!mPicture.getPictureUrl("1024m").equals(aPicture.getPictureUrl("1024m")))
			displayImage(aPicture.getPictureUrl("1024m"));
		mPicture = aPicture;
	}
	
	@Override
	public void onDestroyView() {
		if(imageTouch!=null){
			// Drops the bitmap reference before the view hierarchy is torn down.
			imageTouch.setImageBitmap(null);
		}
		super.onDestroyView();
	}
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 全屏查看：把显示中图片的缓存文件复制一份交给ShowPicFullScreenAct，它解码后会删除该文件
	 */
	private void showFullScreen() {
		File file = ImageLoader.getInstance().getDiscCache().get(mPicture.getPictureUrl("1024m"));
		// The temp file is named after the cache file with .jpg appended.
		String path = AppUtils.getTmpPath(file.getName() + ".jpg");
		try {
			FileUtils.saveStreamToFile(new FileInputStream(file), path);
		} catch (IOException e) {
			e.printStackTrace();
			// If the copy fails, the full-screen screen is not opened.
			return;
		}
		Bundle b = new Bundle();
		b.putString("path", path);
		runActivity("ShowPicFullScreenAct", b);
	}

	/**
	 * 启动自定义等待对话框
	 */
	private void startProgressDialog(String message) {
		// The dialog is reused once created, so the message only takes effect on the first call
		// after a stop.
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(getActivity());
			progressDialog.setMessage(message);
		}
		progressDialog.show();// 开启
	}
	
	/**
	 * 停止自定义等待对话框
	 */
	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Nulling it makes the next start create a new dialog with the new message.
			progressDialog = null;
		}
	}
	/**
	 * 加载图片
	 */
	public void displayImage(String url) {
		// The old bitmap is cleared while the new one loads, the image is downsampled by a
		// whole-number factor, and the logo appears for an empty URI or a failed load.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.logo)
			.showImageOnFail(R.drawable.logo)
			.resetViewBeforeLoading(true)
			.cacheOnDisc(true)
			.cacheInMemory(true)
			.delayBeforeLoading(0)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.displayer(new FadeInBitmapDisplayer(300))
			.build();
		// The spinner shows when loading starts and hides on success, failure or cancel. The fade
		// animation plays only on success.
		ImageLoadingListener animateFirstListener = new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				progress.setVisibility(View.VISIBLE);
			}
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				progress.setVisibility(View.GONE);
			}
			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				imageTouch.startAnimation(animation);
				progress.setVisibility(View.GONE);
			}
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				progress.setVisibility(View.GONE);
			}
		};
		ImageLoader.getInstance().displayImage(url, imageTouch, options,animateFirstListener);
	}
}
