/*
 * Draws a digital gauge as stacked bitmaps plus text: the background and face images and an
 * optional GPS overlay are decoded when the view is attached and dropped when it is detached, and
 * onDraw paints them under a unit title and the numeric label that GaugeView.refreshDisplay
 * formats. setFrame turns the gauge's type name into that title, so it has to run before the first
 * draw. The superclass attach step reads the dashboard theme, which is why every image lookup here
 * comes after super.onAttachedToWindow().
 */
package com.garmevel.traxxaslink.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.traxxasdb.TLDigitalGauge;
import com.garmevel.traxxaslink.traxxasdb.TLGaugeInstance;
import com.garmevel.traxxaslink.traxxasdb.TLSensor;
import com.garmevel.traxxaslink.traxxasdb.TLSensorInstance;
import com.garmevel.traxxaslink.traxxasdb.generated._TLGauge;
import com.garmevel.traxxaslink.util.StringUtil;

public class DigitalGaugeView extends GaugeView
{
	/**
	 * Typed view of the gauge given to the gauge constructor; it stays null for the context-only
	 * constructors, and the attach, setFrame and refreshDisplay paths then return early.
	 */
	protected TLDigitalGauge _digitalGauge;
    
    /**
     * Decoded images, held only while the view is attached; a null bitmap is simply not drawn.
     */
    Bitmap backgroundBitmap = null;
    Bitmap faceBitmap = null;
    Bitmap overlayBitmap = null;
    
    /**
     * Unit title drawn above the value, set by setFrame from the gauge type.
     */
    public String mainTitle;
    
    public DigitalGaugeView(Context context)
    {
        super(context);
    }
    
    public DigitalGaugeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

	public DigitalGaugeView(Context context, _TLGauge _gauge)
    {
        super(context, _gauge);
        _digitalGauge = (TLDigitalGauge)_gauge;
        // Clearing willNotDraw makes sure onDraw is called so this view can paint its bitmaps and
        // text.
        setWillNotDraw(false);
    }

    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        
        // Images from a previous attach are cleared so that a theme change or a missing resource
        // cannot leave stale bitmaps behind.
        backgroundBitmap = null;
        faceBitmap = null;
        overlayBitmap = null;
        
        if(_digitalGauge == null)
        	return;
        
        String backgroundImageName = StringUtil.resConvert(_digitalGauge.get_backgroundImagePath());
        backgroundImageName = backgroundImageName + "_" + _dashboardTheme;		// Each image has a variant per dashboard theme.
        // A zero id means no drawable of that name exists for the theme, and the background is
        // then left null.
        int bkgrndId = MainViewModel.i.getResourceId("drawable/" + backgroundImageName);
        if(bkgrndId != 0)
        	backgroundBitmap = BitmapFactory.decodeResource(getResources(), bkgrndId);
        
        String faceImageName = StringUtil.resConvert(_digitalGauge.get_faceImagePath());
        faceImageName = faceImageName + "_" + _dashboardTheme;		// Each image has a variant per dashboard theme.
        int faceId = MainViewModel.i.getResourceId("drawable/" + faceImageName);
        if(faceId != 0)
        	faceBitmap = BitmapFactory.decodeResource(getResources(), faceId);
        
       	// The overlay is chosen only from the first gauge instance's sensor; a missing instance,
       	// sensor or type name leaves overlayBitmap null.
       	boolean overrideUnifiedSpeed = MainViewModel.i.sharedSettings.getBoolean("kKey_Testing_OverrideUnifiedSpeed", false);
    	int speedSource = MainViewModel.i.sharedSettings.getInt("kKey_Preferences_SpeedSource",0);
            
    	TLGaugeInstance[] gaugeInstances = gauge.get_instances();
    	if(gaugeInstances != null && gaugeInstances.length > 0)
    	{
    		TLSensorInstance sensorInstance = gaugeInstances[0].get_sensorInstance();
    		if(sensorInstance != null)
    		{
    			TLSensor sensor = sensorInstance.get_sensor();
    			if(sensor != null)
    			{
    				String typeName = sensor.get_typeName();
    				if(typeName != null && !typeName.isEmpty())
    				{
                        // Show the GPS overlay for speedometers that carry GPS speed.
    	            	boolean usingGPS = false;
                        
                        if (typeName.equalsIgnoreCase("gps"))
                        {
                        	usingGPS = true; // The sensor reports GPS speed directly.
                        }
                        else if (typeName.equalsIgnoreCase("speed"))
                        {
                        	// A generic speed sensor counts as GPS only when the speed source
                        	// setting is 1 and the testing override is off; for example
                        	// speedSource 0 keeps the overlay hidden.
                        	if(speedSource == 1 && !overrideUnifiedSpeed)
		                        usingGPS = true; // GPS is selected as the speed source.
                        }
                        
                        if(usingGPS)
                        {
                            String gpsImageName = StringUtil.resConvert("Images/dashboard3/GPS.png");
                            gpsImageName = gpsImageName + "_" + _dashboardTheme;
            				int gpsId = MainViewModel.i.getResourceId("drawable/" + gpsImageName);
            				if(gpsId != 0)
            					overlayBitmap = BitmapFactory.decodeResource(getResources(), gpsId);
                        }  
    				}
    			}
    		}
    	}        
    }
    
    protected void onDetachedFromWindow()
    {
    	super.onDetachedFromWindow();
    	backgroundBitmap = null;
    	faceBitmap = null;
    	overlayBitmap = null;
    }
    
    /**
     * Drawing rectangles are reused so onDraw allocates nothing per frame.
     */
    final Rect _backgroundRect = new Rect();
    final RectF _overlayRect = new RectF();
    final Rect _faceRect = new Rect();
    final RectF _destRect = new RectF();

    protected void onDraw(Canvas canvas)
    {
    	int width = getWidth();
        int height = getHeight();
    	
    	// Draw order matters: background first, then the GPS overlay, then the face over both,
    	// then the text and warning dot on top.
    	if(backgroundBitmap != null)
    	{
    		_backgroundRect.set(0, 0, width, height);
    		canvas.drawBitmap(backgroundBitmap, null, _backgroundRect, null);
    	}
    	
    	// The overlay also needs the link to report GPS as active, so it follows the live GPS
    	// state on each redraw; its rectangle is given as fractions of the view size so it scales
    	// with the gauge.
    	if(overlayBitmap != null && MainViewModel.i.link.gpsActive)
    	{
            //noinspection SuspiciousNameCombination
            _overlayRect.set(width * 0.446319f, height * 0.2638037f, width * 0.55368096f, height * 0.3190184f);
            canvas.drawBitmap(overlayBitmap, null, _overlayRect, null);
        }
    	
    	if(faceBitmap != null)
    	{
    		_faceRect.set(0, 0, width, height);
    		canvas.drawBitmap(faceBitmap, null, _faceRect, null);
    	}
    	
        // Text sizes follow the view height; for a 200-pixel-tall view the title is 25 px with its
        // baseline at y 50 and the value 100 px at y 140, both centred horizontally.
        _paint.setStyle(Paint.Style.FILL);
        _paint.setColor(Color.WHITE);
        _paint.setTextSize(height / 8f);	// Top title gauge label
        _paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(mainTitle, width * 0.5f, height * 0.25f, this._paint);
        
        _paint.setTextSize(height / 2f);
        canvas.drawText(digitalDisplayLabel, width * 0.5f, height * 0.7f, _paint);
        
        //* Only draw the warning dot if enabled.
        if (thresholdEnabled && _globalThresholdEnabled)
        {
            // The dot needs both the per-gauge and the global threshold enabled, a decoded dot
            // image, and an active warning set by setValue.
            if(_thresholdWarningDotBitmap != null && warningStateEnabled)
            {
                float scaleX = 0.0375f;
                // Half-size as a fraction, scaled by the aspect ratio; for example 400×200 gives
                // scale 0.075, so the dot spans x 258 to 318 and y 35 to 65 around the point 72%
                // across and 25% down.
                final float scale = ((float)width / (float)height) * scaleX;

                final float centerX = 0.72f;
                final float centerY = 0.25f;
                final float left = (centerX - scale);
                final float top = (centerY - scale);
                final float right = (centerX + scale);
                final float bottom = (centerY + scale);
                _destRect.set(left * width, top * height, right * width, bottom * height);
                canvas.drawBitmap(_thresholdWarningDotBitmap, null, _destRect, null);
            }
        }
    }

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * The base setFrame runs first so the number format is chosen, then known type names are
	 * mapped to unit labels that follow the km and Celsius settings; an unknown name is shown as
	 * is and a null name leaves the title unchanged.
	 */
	public void setFrame(RectF frame)
	{
    	super.setFrame(frame);

    	if(_digitalGauge == null)
    		return;
    	
    	String typeName = _digitalGauge.get_typeName();
    	if(typeName != null)
    	{
    		if(typeName.equalsIgnoreCase("speed"))
    			typeName = MainViewModel.i.isLocaleKM ? "km/h" : "MPH";
    		else if(typeName.equalsIgnoreCase("rpm"))
    			typeName = "RPM x1000";
    		else if(typeName.equalsIgnoreCase("volt"))
    			typeName = "Volts";
    		else if(typeName.equalsIgnoreCase("temp"))
    			typeName = MainViewModel.i.isLocaleCelsius ? "\u00b0C" : "\u00b0F";
    		else if(typeName.equalsIgnoreCase("gps"))
    			typeName = MainViewModel.i.isLocaleKM ? "GPS km/h" : "GPS MPH";
    		else if(typeName.equalsIgnoreCase("current"))
    			typeName = "Amps";
    		else if(typeName.equalsIgnoreCase("angle"))
    			typeName = "Angle";
    		
    		mainTitle = typeName;
    	}
	}
	
	/**
	 * Unit conversion and formatting happen in the base class; this only requests a redraw, and
	 * does nothing when there is no digital gauge.
	 */
	public void refreshDisplay()
	{
        super.refreshDisplay();
		
    	if(_digitalGauge == null)
    		return;
    	
		invalidate();
	}
}
