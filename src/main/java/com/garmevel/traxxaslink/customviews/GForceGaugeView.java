/*
 * Plots an acceleration reading as a dot moving over a background image, with a face image drawn
 * over it last. Images are decoded on attach, using the theme read by the superclass, and released
 * on detach; refreshDisplay copies x, y and z from an AccelValue and requests a redraw, and onDraw
 * turns x and y into the dot's position.
 */
package com.garmevel.traxxaslink.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.moppets.AccelValue;
import com.garmevel.traxxaslink.traxxasdb.TLGForceGauge;
import com.garmevel.traxxaslink.traxxasdb.generated._TLGauge;
import com.garmevel.traxxaslink.util.StringUtil;

public class GForceGaugeView extends GaugeView
{
	protected TLGForceGauge _gForceGauge;
    
    Bitmap backgroundBitmap = null;
    Bitmap faceBitmap = null;
    Bitmap dotBitmap = null;
    
    public String mainTitle;
    
    /**
     * A starting x of 1 places the dot one third of the way from the centre to the right edge
     * until the first reading arrives.
     */
    float accelX = 1f;
    float accelY;
    float accelZ;
    
    /**
     * Acceleration that maps to half the view width, so a reading of ±3 puts the dot's centre at
     * the edge.
     */
    final float range = 3f;
    
    public GForceGaugeView(Context context)
    {
        super(context);
    }
    
    public GForceGaugeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

	public GForceGaugeView(Context context, _TLGauge _gauge)
    {
        super(context, _gauge);
        _gForceGauge = (TLGForceGauge)_gauge;
        setWillNotDraw(false);
    }

    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        
        backgroundBitmap = null;
        faceBitmap = null;
        
        String backgroundImageName = StringUtil.resConvert(_gForceGauge.get_backgroundImagePath());
        backgroundImageName = backgroundImageName + "_" + _dashboardTheme;		// Each image has a variant per dashboard theme.
        int bkgrndId = MainViewModel.i.getResourceId("drawable/" + backgroundImageName);
        if(bkgrndId != 0)
        	backgroundBitmap = BitmapFactory.decodeResource(getResources(), bkgrndId);
        
        String faceImageName = StringUtil.resConvert(_gForceGauge.get_faceImagePath());
        faceImageName = faceImageName + "_" + _dashboardTheme;
        int faceId = MainViewModel.i.getResourceId("drawable/" + faceImageName);
        if(faceId != 0)
        	faceBitmap = BitmapFactory.decodeResource(getResources(), faceId);
        
        // The dot image is a fixed drawable with no theme variant.
        dotBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot);
    }
    
    protected void onDetachedFromWindow()
    {
    	super.onDetachedFromWindow();
    	
    	backgroundBitmap = null;
    	faceBitmap = null;
    	dotBitmap = null;
    }

    protected void onDraw(Canvas canvas)
    {
    	int width = getWidth();
        int height = getHeight();
        
        _rect.right = 0;
        _rect.left = 0;
        _rect.right = width;
        _rect.bottom = height;

    	if(backgroundBitmap != null)
    	{
    		canvas.drawBitmap(backgroundBitmap, null, _rect, null);
    	}
    	if(dotBitmap != null)
    	{
    		// The dot is a square of width/13; for width 390 and accelX 1.5 it is 30 px and its
    		// left edge is 195 + 97.5 − 15 = 277.5. The vertical offset also scales with width, so
    		// x and y move by the same number of pixels per unit.
    		float dotSize = (float)width / 13f;
    		_rectF.left = ((float)width / 2f) + ((accelX * (float)width / 2f) / range) - (dotSize / 2f);
    		_rectF.top = ((float)height / 2f) + ((accelY * (float)width / 2f) / range) - (dotSize / 2f);
    		_rectF.right = _rectF.left + dotSize;
    		_rectF.bottom = _rectF.top + dotSize;

    		canvas.drawBitmap(dotBitmap, null, _rectF, null);
    	}
    	
    	// The face is drawn after the dot so that it stays above it.
    	if(faceBitmap != null)
    	{
    		canvas.drawBitmap(faceBitmap, null, _rect, null);
    	}
    }

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setFrame(RectF frame)
	{
    	super.setFrame(frame);
	}
	
	public void refreshDisplay()
	{
        super.refreshDisplay();
		
    	if(_gForceGauge == null)
    		return;
    	
    	// Other value types keep the last position and skip the redraw; accelZ is stored but not
    	// drawn.
    	if(_value instanceof AccelValue)
    	{
    		AccelValue av = (AccelValue)_value;
    		
    		this.accelX = (float)av.accelX;
    		this.accelY = (float)av.accelY;
    		this.accelZ = (float)av.accelZ;
    		
    		invalidate();
    	}
	}
}
