/*
 * Shows pictures as rows of three square thumbnails, either as a plain picture list or as a turf
 * list that also marks pictures updated since they were last accessed. update regroups a flat
 * picture vector into rows of three. getView picks one of two row layouts according to the isTurf
 * flag fixed at construction. The thumbnail size is computed once from the screen width, and each
 * image loads at the "160s" size through the shared ImageLoader with the options and listener
 * passed in. Taps are reported to an optional OnThumbnailClickListener as the row position and the
 * slot index.
 */
package com.zalravia.hutu.Adapter;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.zalravia.hutu.Data.TaurenPicture;
import com.zalravia.hutu.General.Log;
import com.zalravia.hutu.R;

import java.util.Vector;

public class ThumbAdapter extends BaseAdapter {
	private final static String TAG = "ThumbnailAdapter";
	private final static int THUMBVIEW_SPACING = 4;
	/** Padding on each side of the adapter view **/
	private final static int ADAPTERVIEW_MARGIN = 16;

	private Activity mAct;
	private int mThumbWidthPx = 0;
	private int mThumbHeightPx = 0;
	private float mDensity;
	/**
	 * Rows of up to three pictures, as built by update; only the last row can be shorter.
	 */
	private Vector<Vector<TaurenPicture>> mPhotos;
	private DisplayImageOptions mOptions;
	private ImageLoadingListener mImageLoadingListener;
	/**
	 * Chooses the row layout in getView. Nothing in the class changes it after construction.
	 */
	private boolean isTurf;
	private OnThumbnailClickListener onThumbClickListener;

	public ThumbAdapter(Activity act, DisplayImageOptions options, ImageLoadingListener loadListener, boolean isTurf) {
		mAct = act;
		mOptions = options;
		mImageLoadingListener = loadListener;
		this.isTurf = isTurf;

		mPhotos = new Vector<Vector<TaurenPicture>>();
		DisplayMetrics dm = act.getResources().getDisplayMetrics();
		mDensity = dm.density;
		// Screen width minus 16dp margins on both sides and another 12dp for gaps, split three
		// ways. Example: a 1080px-wide screen at density 3 gives (1080 - 96 - 36) / 3 = 316px.
		mThumbWidthPx = (dm.widthPixels - (int) (2 * ADAPTERVIEW_MARGIN * dm.density) - (int) (12 * dm.density)) / 3;
		// Multiplying by 3/3 leaves the height equal to the width, so thumbnails are square.
		mThumbHeightPx = mThumbWidthPx * 3 / 3;
		Log.i(TAG, "tnumbnail width=" + mThumbWidthPx + "(px)" + " height=" + mThumbHeightPx + "(px)");
	}

	/**
	 * Optional; with no listener set, taps are ignored.
	 */
	public void setOnThumbnailClickListener(OnThumbnailClickListener onThumbClickListener) {
		this.onThumbClickListener = onThumbClickListener;
	}

	/**
	 * Clears the rows and rebuilds them in place, starting a new row at every third index. For
	 * example, 7 pictures give rows of 3, 3 and 1, and an empty vector gives no rows. Observers
	 * are not notified, so the caller has to refresh the list.
	 */
	public void update(Vector<TaurenPicture> photos) {
		mPhotos.clear();
		Vector<TaurenPicture> tmps = null;
		for(int i=0; i<photos.size(); i++) {
			if(i%3==0) {
				tmps = new Vector<TaurenPicture>();
				mPhotos.add(tmps);
			}
			tmps.add(photos.get(i));
		}
	}

	@Override
	public int getCount() {
		return mPhotos.size();
	}

	@Override
	public Object getItem(int position) {
		return mPhotos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(isTurf) {
			return getTurfPictureView(position, convertView, parent);
		} else {
			return getPictureView(position, convertView, parent);
		}
	}

	private View getPictureView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null) {
			holder = new ViewHolder();
			holder.thumbs = new ImageView[3];
			convertView = mAct.getLayoutInflater().inflate(R.layout.item_thumb, null);

			holder.thumbs[0] = (ImageView)convertView.findViewById(R.id.item_thumb_0);
			holder.thumbs[1] = (ImageView)convertView.findViewById(R.id.item_thumb_1);
			holder.thumbs[2] = (ImageView)convertView.findViewById(R.id.item_thumb_2);
			holder.llItemThumb = (ViewGroup)convertView.findViewById(R.id.ll_item_thumb);
			for(int i=0; i<holder.thumbs.length; i++) {
				ImageView iv = holder.thumbs[i];

				// One params object sizes both the image and container child i. The margins set
				// right after it apply to both, because both views hold that same object.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mThumbWidthPx, mThumbHeightPx);
				iv.setLayoutParams(params);
				holder.llItemThumb.getChildAt(i).setLayoutParams(params);
				params.setMargins((int)(2 * mDensity), (int)(4 * mDensity), (int)(2 * mDensity), (int)(4 * mDensity));
			}

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		Vector<TaurenPicture> pictures = mPhotos.get(position);
		// Slots past the row's size are hidden and lose their click listener. This matters for the
		// shorter last row and for recycled rows that previously showed three pictures.
		for(int i=0; i<holder.thumbs.length; i++) {
			if(pictures.size()>i) {
				holder.llItemThumb.getChildAt(i).setVisibility(View.VISIBLE);
				holder.thumbs[i].setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(pictures.get(i).getPictureUrl("160s"), holder.thumbs[i], mOptions, mImageLoadingListener);
				// The slot index travels in the view's tag and is parsed back in onClick, while
				// the row position is captured as a final parameter.
				holder.llItemThumb.getChildAt(i).setTag(i);
				holder.llItemThumb.getChildAt(i).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (onThumbClickListener != null) {
							onThumbClickListener.OnThumbnailClick(position, Integer.valueOf(v.getTag().toString()));
						}
					}
				});
			} else {
				holder.llItemThumb.getChildAt(i).setVisibility(View.INVISIBLE);
				holder.thumbs[i].setVisibility(View.INVISIBLE);
				holder.llItemThumb.getChildAt(i).setOnClickListener(null);
			}
		}

		return convertView;
	}

	private View getTurfPictureView(final int position, View convertView, ViewGroup parent) {
		TurfViewHolder holder;

		if(convertView == null) {
			holder = new TurfViewHolder();
			holder.thumbs = new ImageView[3];
			holder.isNews = new ImageView[3];
			convertView = mAct.getLayoutInflater().inflate(R.layout.item_thumb_tag, null);

			holder.thumbs[0] = (ImageView)convertView.findViewById(R.id.item_thumb_0);
			holder.thumbs[1] = (ImageView)convertView.findViewById(R.id.item_thumb_1);
			holder.thumbs[2] = (ImageView)convertView.findViewById(R.id.item_thumb_2);

			holder.isNews[0] = (ImageView)convertView.findViewById(R.id.item_thumb_isnew0);
			holder.isNews[1] = (ImageView)convertView.findViewById(R.id.item_thumb_isnew1);
			holder.isNews[2] = (ImageView)convertView.findViewById(R.id.item_thumb_isnew2);

			for(int i=0; i<holder.thumbs.length; i++) {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mThumbWidthPx, mThumbHeightPx);
				// The left margin places slot i after i thumbnails plus 2dp on each side of every
				// earlier gap. At density 3 with 316px thumbs, the left margins are 6, 334 and
				// 662px, which leaves 12px (4dp) between thumbnails.
				params.setMargins((int)(2 * mDensity) * (i * 2 + 1) + mThumbWidthPx * i, 0, (int)(2 * mDensity), 0);
				holder.thumbs[i].setLayoutParams(params);
			}
			convertView.setTag(holder);
		} else {
			holder = (TurfViewHolder)convertView.getTag();
		}

		Vector<TaurenPicture> pictures = mPhotos.get(position);
		for(int i=0; i<holder.thumbs.length; i++) {
			if(pictures.size()>i) {
				TaurenPicture pic = pictures.get(i);
				// A picture counts as new when its turf update time is later than its access time;
				// equal times show no marker.
				if(pic.turfUpdateTime>pic.turfAccessTime) {
					holder.isNews[i].setVisibility(View.VISIBLE);
				} else {
					holder.isNews[i].setVisibility(View.INVISIBLE);
				}
				holder.thumbs[i].setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(pic.getPictureUrl("160s"), holder.thumbs[i], mOptions, mImageLoadingListener);
				// In this layout the tag and click listener sit on the image itself rather than on
				// a container child.
				holder.thumbs[i].setTag(i);
				holder.thumbs[i].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (onThumbClickListener != null) {
							onThumbClickListener.OnThumbnailClick(position, Integer.valueOf(v.getTag().toString()));
						}
					}
				});
			} else {
				holder.thumbs[i].setVisibility(View.INVISIBLE);
				holder.isNews[i].setVisibility(View.INVISIBLE);
			}
		}
		return convertView;
	}

	/**
	 * Holder for the plain layout: the three images, plus the container whose children 0 to 2 are
	 * the clickable slots.
	 */
	private class ViewHolder {
		ImageView[] thumbs;
		ViewGroup llItemThumb;
	}

	/**
	 * Holder for the turf layout: three images, each paired with its new-marker icon.
	 */
	private class TurfViewHolder {
		ImageView[] thumbs;
		ImageView[] isNews;
	}
}
