/*
 * Scales and pans the first child through view transforms, without a new layout pass. The
 * ScaleGestureDetector callback keeps _scale between 1 and 4 and clears the pan when the scale
 * returns to 1. onTouchEvent feeds every event to the detector, then moves the child by the
 * distance since the last recorded touch point.
 */
package com.garmevel.traxxaslink.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds one child that a pinch zooms (1x to 4x) and a drag moves while zoomed.
 */
public class ZoomView extends FrameLayout
{
    private static final float kMaxScale = 4f;

    private final ScaleGestureDetector _scaleDetector;
    private float _scale = 1f;
    /**
     * Updated on every event, so each move adds only the distance since the previous one.
     */
    private float _lastX, _lastY;

    public ZoomView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        _scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                // Each pinch step multiplies the scale and then clamps it: at 3x, a factor of 1.5
                // gives 4.5, which is held at 4.
                _scale = Math.max(1f, Math.min(kMaxScale, _scale * detector.getScaleFactor()));
                View child = getChildAt(0);
                if (child != null)
                {
                    child.setScaleX(_scale);
                    child.setScaleY(_scale);
                    if (_scale == 1f)
                    {
                        child.setTranslationX(0);
                        child.setTranslationY(0);
                    }
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        _scaleDetector.onTouchEvent(event);
        View child = getChildAt(0);
        // Dragging is skipped during a pinch and at 1x, where the pan stays cleared.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && _scale > 1f && child != null && !_scaleDetector.isInProgress())
        {
            child.setTranslationX(child.getTranslationX() + event.getX() - _lastX);
            child.setTranslationY(child.getTranslationY() + event.getY() - _lastY);
        }
        _lastX = event.getX();
        _lastY = event.getY();
        // Returning true claims every gesture, so move events keep arriving after the first down.
        return true;
    }
}
