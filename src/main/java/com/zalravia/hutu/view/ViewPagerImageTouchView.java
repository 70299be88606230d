/*
 * An ImageViewTouch that reports zoom scales to an optional listener and pulls the image back when
 * it is zoomed below the minimum. Its pinch listener calls onZoomAnimationCompleted during the
 * gesture as well as after animations.
 */
package com.zalravia.hutu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class ViewPagerImageTouchView extends ImageViewTouch {

    public interface ZoomAnimationCompletedListener {
        public void onCompleted(final float scale);
    }

    private ZoomAnimationCompletedListener listener;

    public ViewPagerImageTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoomAnimationCompletedListener getListener() {
        return this.listener;
    }

    public void setListener(ZoomAnimationCompletedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onZoomAnimationCompleted(float scale) {
        // Below the minimum, zoomTo animates back with 50f as its duration argument and the
        // listener is not called.
        if (scale < getMinScale()) {
            zoomTo(getMinScale(), 50f);
        } else {
            if (listener != null)  {
                listener.onCompleted(scale);
            }

        }
    }

    @Override
    protected ScaleGestureDetector.OnScaleGestureListener getScaleListener() {
        return new ScaleListener()  {

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float diffInSpan = detector.getCurrentSpan() - detector.getPreviousSpan();
                // The flags are read before super.onScale runs. A span change from 300 to 310
                // gives 10 and reports the new scale, while an unchanged span reports nothing.
                boolean scaleEnd = mScaleEnabled && mScaled && diffInSpan != 0;

                boolean result = super.onScale(detector);

                if (scaleEnd) {
                    onZoomAnimationCompleted(getScale());
                }

                return result;
            }
        };
    }
}
