// Stand-in for Baidu map SDK's MapView: no map tiles; a FrameLayout that places its overlays' markers
// (and views added with MapView.LayoutParams) at their GeoPoints around the centre,
// forwards a marker tap to the overlay's onTap(index) and a background tap to onTap(GeoPoint, MapView).
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
	GeoPoint mCenter = new GeoPoint(39915000, 116404000);
	int mZoom = 12;
	boolean mClickEnabled = true;
	private final MapController mController = new MapController(this);
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final List<View> mMarkers = new ArrayList<View>();

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	/** E6 units per pixel: about 8 m a pixel at zoom 15, halving with each level up. */
	private double e6PerPx() {
		return 9 * Math.pow(2, 18 - mZoom);
	}

	public void refresh() {
		for (View v : mMarkers)
			removeView(v);
		mMarkers.clear();
		for (final Overlay overlay : mOverlays) {
			if (overlay instanceof ItemizedOverlay) {
				final ItemizedOverlay<?> items = (ItemizedOverlay<?>) overlay;
				for (int i = 0; i < items.size(); i++) {
					final int index = i;
					View marker = addMarker(items.getMarker(i), items.getItem(i).getPoint(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
					marker.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mClickEnabled)
								items.onTap(index);
						}
					});
				}
			} else if (overlay instanceof MyLocationOverlay) {
				MyLocationOverlay my = (MyLocationOverlay) overlay;
				if (my.mData != null)
					addMarker(my.mMarker, new GeoPoint((int) (my.mData.latitude * 1e6), (int) (my.mData.longitude * 1e6)), Gravity.CENTER);
			}
		}
		requestLayout();
	}

	private View addMarker(Drawable drawable, GeoPoint point, int align) {
		ImageView marker = new ImageView(getContext());
		if (drawable != null)
			marker.setImageDrawable(drawable.getConstantState() != null ? drawable.getConstantState().newDrawable() : drawable);
		addView(marker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, point, 0, 0, align));
		mMarkers.add(marker);
		return marker;
	}

	/** Adding a view that is already here moves it, as the popup of a newly tapped marker does. */
	@Override
	public void addView(View child, ViewGroup.LayoutParams params) {
		// FrameLayout would throw IllegalStateException for a child that already has a parent.
		// Here a repeat add only swaps the child's layout params, and the next layout places it at
		// its new point.
		if (child.getParent() == this) {
			child.setLayoutParams(params);
		} else {
			super.addView(child, params);
		}
	}

	public void destroy() {
		mOverlays.clear();
		removeAllViews();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (!(child.getLayoutParams() instanceof LayoutParams) || ((LayoutParams) child.getLayoutParams()).point == null)
				continue;
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			// The projection is flat, with one scale for latitude and longitude alike. The map SDK
			// uses a Mercator projection, so here markers far from the centre sit away from their
			// true spot.
			int x = getWidth() / 2 + (int) ((lp.point.getLongitudeE6() - mCenter.getLongitudeE6()) / e6PerPx()) + lp.x;
			int y = getHeight() / 2 - (int) ((lp.point.getLatitudeE6() - mCenter.getLatitudeE6()) / e6PerPx()) + lp.y;
			int h1 = lp.align & Gravity.HORIZONTAL_GRAVITY_MASK, v1 = lp.align & Gravity.VERTICAL_GRAVITY_MASK;
			x -= h1 == Gravity.CENTER_HORIZONTAL ? w / 2 : h1 == Gravity.RIGHT ? w : 0;
			y -= v1 == Gravity.CENTER_VERTICAL ? h / 2 : v1 == Gravity.BOTTOM ? h : 0;
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Only the finger lift is acted on, as a tap at that point. Unlike the map SDK, dragging
		// and pinching neither pan nor zoom here, and every touch is consumed.
		if (ev.getAction() == MotionEvent.ACTION_UP && mClickEnabled) {
			GeoPoint p = new GeoPoint(mCenter.getLatitudeE6() - (int) ((ev.getY() - getHeight() / 2) * e6PerPx()),
					mCenter.getLongitudeE6() + (int) ((ev.getX() - getWidth() / 2) * e6PerPx()));
			for (int i = mOverlays.size() - 1; i >= 0; i--)
				if (mOverlays.get(i) instanceof ItemizedOverlay && ((ItemizedOverlay<?>) mOverlays.get(i)).onTap(p, this))
					break;
		}
		return true;
	}

	public static class LayoutParams extends FrameLayout.LayoutParams {
		public GeoPoint point;
		public int x;
		public int y;
		public int align;

		public LayoutParams(int width, int height, GeoPoint point, int x, int y, int align) {
			super(width, height);
			this.point = point;
			this.x = x;
			this.y = y;
			this.align = align;
		}
	}
}
