/*
 * Baidu map overlay of user markers that shows one shared popup view above whichever marker is
 * tapped. Tapping a marker fills the popup with that user's nickname and avatar, tags it with the
 * user id and adds it to the map. Tapping the map removes it. A click on the popup passes the
 * tagged id to the registered OnClickedListener.
 */
package com.zalravia.hutu.mapUtils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalravia.hutu.R;

import java.util.List;

public class MyItemizedOverlay extends ItemizedOverlay<MyOverlayItem> implements View.OnClickListener{
	private Context mContext;
	private Drawable mDrawable;
	private MapView mMapView;
	private View mView;

	public MyItemizedOverlay(Drawable mark, MapView mapView) {
		super(mark, mapView);
	}
	/**
	 *
	 * @param mark 标记图片
	 * @param mapView 地图
	 * @param context 上下文
	 * @param view  地图标记弹出框（自定义）
	 */
	public MyItemizedOverlay(Drawable mark, MapView mapView,Context context,View view) {
		super(mark, mapView);
		this.mDrawable=mark;
		this.mMapView=mapView;
		this.mContext=context;
		this.mView = view;

		// Clicks on the popup reach onClick, which turns them into user-id callbacks.
		mView.setOnClickListener(this);
	}

	/**
	 * 添加至地图
	 * @param overlayItems 标记数组
	 */
	public void addItems(List<MyOverlayItem> overlayItems){
		for(MyOverlayItem oi :overlayItems){
			addItem(oi);
		}
	}

	/**
	 * 触摸背景，隐藏View
	 */
	@Override
	public boolean onTap(GeoPoint geoPoint, MapView mapView) {
		// Removing the view detaches the popup from the map, so the next marker tap can add it
		// again with new layout parameters.
		if (mView != null) {
			//隐藏气泡布局
			mMapView.removeView(mView);
			mView.setVisibility(View.GONE);
		}
		return false;
	}

	/**
	 * 点击Marker item，弹出或移动气泡布局
	 */
	@Override
	protected boolean onTap(int i) {
		TextView name=(TextView)mView.findViewById(R.id.tv_mappop_name);
		// Both ids must exist in the popup layout passed to the constructor.
		ImageView imAvatar=(ImageView)mView.findViewById(R.id.iv_mappop_avatar);

		MyOverlayItem item = getItem(i);
		name.setText(item.getNickName());

		// The avatar loads asynchronously, so the popup can show before the image arrives.
		ImageLoader.getInstance().displayImage(item.getUserAvatarUrl(), imAvatar);

		// The long id is boxed to a Long, which is what onClick casts the tag back to.
		mView.setTag(item.getUserId());

		GeoPoint point = item.getPoint();

		// 气泡位于标记点上方，底部居中对齐
		MapView.LayoutParams layoutParam = new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT,
				point,
				0,-60,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL
		);

		// y -60 lifts the popup above the point.
		mMapView.addView(mView, layoutParam);
		mView.setVisibility(View.VISIBLE);
		return true;
	}

    /**
     * Must be set through setOnClickedListener before the popup can be clicked, because onClick
     * calls it without a null check.
     */
    OnClickedListener clickedListener;

    @Override
    public void onClick(View view) {
        if (view.equals(mView)) {
            clickedListener.OnClicked((Long) view.getTag());
        }
    }

    public void setOnClickedListener(OnClickedListener clickedListener) {
        this.clickedListener = clickedListener;
    }

    public interface OnClickedListener {
        void OnClicked(long uid);
    }
}
