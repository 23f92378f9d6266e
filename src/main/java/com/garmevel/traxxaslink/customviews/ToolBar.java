/*
 * Hosts a toolbar inflated from toolbar_view, whose inner container holds one swappable content
 * layout. setLayout clears that container and inflates the given layout into it.
 */
package com.garmevel.traxxaslink.customviews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.garmevel.traxxaslink.R;

public class ToolBar extends LinearLayout
{
    protected final String TAG = getClass().getSimpleName();

    /**
     * Kept for inflating content in setLayout.
     */
    private Context _context;
    private final LinearLayout _toolbarLinearLayout;

    public ToolBar(Context context)
    {
        this(context, null);

        _context = context;
    }

    public ToolBar(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);

        _context = context;

        // Inflate and initialize
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.toolbar_view, this, true);

        _toolbarLinearLayout = findViewById(R.id.toolbar_container);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    }

    public void onSetup(Activity activity)
    {
        if (!isInEditMode())
        {
        }
    }

    public void onShutdown()
    {
    }

    /**
     * @param layoutId layout resource ID
     * @return custom view
     */
    public View setLayout(int layoutId)
    {
        // Without the container there is nowhere to place content, so null is returned.
        if (_toolbarLinearLayout == null)
            return null;
        // Clearing first keeps only one content layout at a time.
        _toolbarLinearLayout.removeAllViews();
        // Because the inflate call attaches to the container, the returned view is the container
        // itself, not the new layout's root; callers find the new views through it.
        return LayoutInflater.from(_context).inflate(layoutId, _toolbarLinearLayout, true);
    }
}
