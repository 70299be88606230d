/*
 * Feeds a list view whose rows each show up to three user thumbnails side by side. update()
 * regroups a flat user list into rows of three, and getCount, getItem and getView all index those
 * rows; update does not itself notify the view of the change. Thumbnail size is fixed once in the
 * constructor from screen width and density, and getView uses it to lay out each newly inflated
 * row. Clicks go to the optional OnThumbnailClickListener as a row and column pair.
 */
package com.zalravia.hutu.Adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.zalravia.hutu.Data.TaurenUser;
import com.zalravia.hutu.General.Log;
import com.zalravia.hutu.R;
import com.zalravia.hutu.Utils.BitmapUtils;

import java.util.Vector;

public class UsersFollowAdapter extends BaseAdapter {

	private static final String TAG = "ThumbnailAdapter";

	private static final int THUMBVIEW_SPACING = 4;//Item间距（dip）

	private static final int ADAPTERVIEW_MARGIN = 16;//GridView左右的间距，用于计算Item的大小（dip）

	private Activity mAct;

	/**
	 * Pixel size of one square thumbnail, computed once in the constructor and reused for every
	 * inflated row's layout params.
	 */
	private int mThumbWidthPx = 0;
	private int mThumbHeightPx = 0;

	private DisplayImageOptions mOptions;
	
	private ImageLoadingListener mImageLoadingListener;
	
	private float mDensity;

	/**
	 * Rows of at most three users each; only the last row can be shorter.
	 */
	private Vector<Vector<TaurenUser>> mUsers;

	private OnThumbnailClickListener onThumbClickListener;

	public void setOnThumbnailClickListener(OnThumbnailClickListener listener) {
		onThumbClickListener = listener;
	}
	
	public UsersFollowAdapter(Activity act, DisplayImageOptions options, ImageLoadingListener listener) {
		mAct = act;
		mOptions = options;
		mImageLoadingListener = listener;
		mUsers = new Vector<Vector<TaurenUser>>();

		DisplayMetrics dm = act.getResources().getDisplayMetrics();
		mDensity = dm.density;
		// Screen width minus the left and right list margins and three spacings, split three ways;
		// e.g. 1080 px at density 3 gives (1080 - 96 - 36) / 3 = 316 px.
		mThumbWidthPx = (dm.widthPixels
				- (int) (ADAPTERVIEW_MARGIN * 2 * dm.density) - (int) (THUMBVIEW_SPACING
				* 3 * dm.density)) / 3;
		mThumbHeightPx = mThumbWidthPx * 3 / 3; // 1:1,没有minHeight
		Log.i(TAG, "tnumbnail width=" + mThumbWidthPx + "(px) height="
				+ mThumbHeightPx + "(px)");
	}

	/**
	 * Replaces all rows: a new row starts at every index divisible by three, so 7 users become
	 * rows of 3, 3 and 1, and an empty list leaves no rows.
	 */
	public void update(Vector<TaurenUser> users) {
		mUsers.clear();
		Vector<TaurenUser> tmps = null;
		for (int i = 0; i < users.size(); i++) {
			if (i % 3 == 0) {
				tmps = new Vector<TaurenUser>();
				mUsers.add(tmps);
			}
			// tmps is always set by this point because index 0 opens the first row.
			tmps.add(users.get(i));
		}
	}

	@Override
	public int getCount() {
		return mUsers.size();
	}

	@Override
	public Object getItem(int position) {
		return mUsers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getTurfUserView(position, convertView, parent);
	}

	/**
	 * Builds or recycles one row view: on inflation the holder caches the three slots' views and
	 * sets their sizes, then every call binds the row's users and hides unused slots.
	 */
	private View getTurfUserView(final int position, View convertView, ViewGroup parent) {
		TurfViewHolder holder;
		if (convertView == null) {
			holder = new TurfViewHolder();
			holder.thumbs = new LinearLayout[3];
			holder.avatars = new ImageView[3];
			holder.nicks = new TextView[3];
			holder.isNews = new ImageView[3];
			convertView = mAct.getLayoutInflater().inflate(
					R.layout.item_thumb_user_tag, null);

			holder.thumbs[0] = (LinearLayout) convertView.findViewById(R.id.item_thumb_0);
			holder.thumbs[1] = (LinearLayout) convertView.findViewById(R.id.item_thumb_1);
			holder.thumbs[2] = (LinearLayout) convertView.findViewById(R.id.item_thumb_2);
			holder.avatars[0] = (ImageView) convertView.findViewById(R.id.user_avatar01);
			holder.avatars[1] = (ImageView) convertView.findViewById(R.id.user_avatar02);
			holder.avatars[2] = (ImageView) convertView.findViewById(R.id.user_avatar03);
			holder.nicks[0] = (TextView) convertView.findViewById(R.id.user_nick01);
			holder.nicks[1] = (TextView) convertView.findViewById(R.id.user_nick02);
			holder.nicks[2] = (TextView) convertView.findViewById(R.id.user_nick03);
			holder.isNews[0] = (ImageView) convertView.findViewById(R.id.item_thumb_isnew0);
			holder.isNews[1] = (ImageView) convertView.findViewById(R.id.item_thumb_isnew1);
			holder.isNews[2] = (ImageView) convertView.findViewById(R.id.item_thumb_isnew2);
			
			
			// Sizes are constant, so layout params are set only when a row is inflated, not when a
			// view is reused.
			for(int i = 0; i < holder.thumbs.length; i++){
				// Use relativeLayout to set margins
				RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(mThumbWidthPx, mThumbHeightPx);
				// THUMBVIEW_SPACING / 2 is integer division, so the half-spacing is 2 dp; slot i's
				// left margin skips i earlier thumbnails plus 1 + 2i half-spacings. At density 3
				// with 316 px thumbnails the left margins are 6, 334 and 662 px.
				linearParams.setMargins((int)(THUMBVIEW_SPACING / 2 * mDensity) * (1 + i * 2) + mThumbWidthPx * i, 0, (int)(THUMBVIEW_SPACING / 2 * mDensity), 0);
				holder.thumbs[i].setLayoutParams(linearParams);
			}
			
			convertView.setTag(holder);
		} else {
			holder = (TurfViewHolder) convertView.getTag();
			
		}
		Vector<TaurenUser> rowUsers = mUsers.get(position);
		// A recycled view may still hold another row's content, so every slot is either rebound or
		// hidden below.
		for(int i = 0; i < holder.thumbs.length; i++){
			if(rowUsers.size() > i){
				TaurenUser user = rowUsers.get(i);
				
				// The new-item marker is hidden when turfNewCount is true and shown when it is
				// false.
				if(user.turfNewCount){
					holder.isNews[i].setVisibility(View.INVISIBLE);
				}else{
					holder.isNews[i].setVisibility(View.VISIBLE);
				}
				
				holder.thumbs[i].setVisibility(View.VISIBLE);
				// Users without an avatar hash get the bundled default avatar instead of a network
				// load.
				if (!TextUtils.isEmpty(user.avatarMd5)) {
					ImageLoader.getInstance().displayImage(
							TaurenUser.getAvatarUrl(user.userId, user.avatarMd5),
							holder.avatars[i], mOptions, mImageLoadingListener);
				} else {
					holder.avatars[i].setImageBitmap(BitmapUtils
							.drawableToBitmap(mAct.getResources().getDrawable(
									R.drawable.default_avatar)));
				}
				holder.nicks[i].setText(user.nickName);
				// Each slot view is tagged with its column so the shared click code can read which
				// slot was tapped.
				holder.thumbs[i].setTag(i);
				holder.avatars[i].setTag(i);
				holder.nicks[i].setTag(i);
				holder.thumbs[i].setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (null != onThumbClickListener) {
							// position is the row captured when this listener was set and the tag
							// is the column, so the user in the flat list passed to update sits at
							// position * 3 + column.
							onThumbClickListener.OnThumbnailClick(position, Integer.valueOf(v.getTag().toString()));
						}
					}
				});
			}else{
				// Unused slots in a short last row are hidden so a recycled view does not show an
				// earlier row's user.
				holder.thumbs[i].setVisibility(View.INVISIBLE);
				holder.isNews[i].setVisibility(View.INVISIBLE);
			}
		}
		return convertView;
	}
	
	/**
	 * Per-row view cache kept in the row view's tag, holding three views of each kind indexed by
	 * column.
	 */
	private class TurfViewHolder {
		LinearLayout[] thumbs;
		ImageView[] avatars;
		ImageView[] isNews;
		TextView[] nicks;
	}
}
