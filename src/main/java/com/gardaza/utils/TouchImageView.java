package com.gardaza.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms with a two-finger pinch, from its own size up to four times, around
 * the point where the first pinch began.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_SCALE = 4f;

    private float scale = 1f;
    private ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // The pivot is taken only at full size. Moving it while zoomed would shift the
                // image under the fingers.
                if (scale == 1f) {
                    setPivotX(detector.getFocusX());
                    setPivotY(detector.getFocusY());
                }
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamped to 1..4. E.g. 3.5 × 1.5 gives 4, and 1.2 × 0.5 gives 1.
                scale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                setScaleX(scale);
                setScaleY(scale);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While two fingers are down the pager must not take the pinch for a swipe.
        getParent().requestDisallowInterceptTouchEvent(event.getPointerCount() > 1);
        scaleDetector.onTouchEvent(event);
        // Always true, so the view goes on receiving the rest of the gesture.
        return true;
    }
}
