/*
 * Base view for dashboard gauges: it holds the gauge model, the latest source value, threshold and
 * warning state, and the shared paint, theme and threshold bitmaps that subclasses draw with.
 * Values arrive through sourceValueUpdated, which runs setValue to update the warning flag and
 * then refreshDisplay to convert units, format the digital label and pick the display colour.
 * setFrame chooses the number format, so it must run before refreshDisplay formats a value, and
 * onAttachedToWindow creates the paint and reads the settings that subclasses rely on when they
 * draw.
 */
package com.garmevel.traxxaslink.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.Image;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.moppets.Moppet;
import com.garmevel.traxxaslink.moppets.RecordMoppet;
import com.garmevel.traxxaslink.traxxasdb.TLGauge;
import com.garmevel.traxxaslink.traxxasdb.generated._TLGauge;

import java.util.Locale;

public class GaugeView extends View implements Moppet.MoppetTarget
{
	protected final String TAG = getClass().getSimpleName();
    public TLGauge gauge;
    /**
     * _value is the raw source value; _finalValue is that value after unit conversion, and it is
     * kept even when it is not finite.
     */
    protected Object _value;
    protected Object _finalValue;
    /**
     * Threshold in source units, as setValue compares it; _finalThresholdValue holds the same
     * level in display units.
     */
    public float _thresholdValue;
    public float _finalThresholdValue;
    public boolean thresholdEnabled;
    public boolean ledBlinkEnabled;
    public boolean warningStateEnabled;
    public Image thresholdMarker;
    public ImageView thresholdMarkerView;
    public ImageView warningLED;
    public int position;
    public String digitalDisplayLabel;
    public int digitalDisplayColor;
    public RectF frame;
    public long lastInputMoppetFrame = 0L;
    public RecordMoppet recordMoppet;
    public Moppet warningMoppet;
    public String _inputProcessing;
    
    protected boolean _globalThresholdEnabled;
    
    /**
     * "dark" stays in place until attach reads the theme setting.
     */
    protected String _dashboardTheme = "dark";         // Active dashboard theme, used as a suffix for image names.
    
    public enum eGaugeDisplayFormat
    {
    	gaugeFormatInteger,
    	gaugeFormatDecimalSingle
    };
    
    protected eGaugeDisplayFormat _gaugeDisplayFormat;
    protected String _digitalDisplayFMT;
    protected Paint _paint;
    protected final Rect _rect = new Rect();
    protected final RectF _rectF = new RectF();
    protected final Rect _srcRect = new Rect();
    protected final RectF _dstRectF = new RectF();
    protected final RectF _indicatorRect = new RectF();
    
    protected Bitmap _thresholdIndicatorBitmap = null;
    protected Bitmap _thresholdWarningDotBitmap = null;
    
	public enum Direction
	{
		VERTICAL,
		HORIZONTAL
	}
    
	public GaugeView(Context context)
    {
        super(context);
    }
	
    public GaugeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public GaugeView(Context context, _TLGauge _gauge)
    {
        super(context);
        
        gauge = (TLGauge)_gauge;
        // Both start as the Integer zero, so refreshDisplay has a number to work with before any
        // source update.
        _value = _finalValue = 0;
    }
    
    /**
     * Returns a mirrored copy built with a scaling matrix; any other direction returns the source
     * unchanged.
     */
    public static Bitmap flip(Bitmap src, Direction type)
    {
        // create new matrix object
        Matrix matrix = new Matrix();

        // if vertical
        if (type == Direction.VERTICAL)
        {
            // y = y * -1
            matrix.preScale(1.0f, -1.0f);
        }
        // if horizontal
        else if (type == Direction.HORIZONTAL)
        {
            // x = x * -1
            matrix.preScale(-1.0f, 1.0f);
        }
        else
        {
            return src;
        }

        // create new bitmap object
        Bitmap flipped = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);

        return flipped;
    }

    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        
        // Settings are read on each attach, so a change to the warning or theme setting takes
        // effect the next time the view is attached.
        _globalThresholdEnabled = MainViewModel.i.sharedSettings.getBoolean("globalWarningEnable", true);
    	_dashboardTheme = MainViewModel.i.sharedSettings.getString("kKey_Dashboard_Theme","dark");
    	
    	_thresholdIndicatorBitmap = null;
    	_thresholdWarningDotBitmap = null;
    	
        // The indicator image is stored flipped vertically, and it is left null if decoding fails.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.thresholdsetting_indicator);
        if(bitmap != null)
            _thresholdIndicatorBitmap = flip(bitmap, Direction.VERTICAL);
	        
        _thresholdWarningDotBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.thresholdsetting_dot);
        
        // A new paint is made on each attach; subclasses draw with it, so it exists only after
        // this runs.
        _paint = new Paint();
        _paint.setAntiAlias(true);
        _paint.setFlags(_paint.getFlags() | Paint.FILTER_BITMAP_FLAG);
    }
    
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        _thresholdIndicatorBitmap = null;
        _thresholdWarningDotBitmap = null;
    }
    
    public void toggleWarningLED()				// Toggles the warning light between visible and invisible.
    {
		if(warningLED == null)
			return;
		
		// Any state other than INVISIBLE, including GONE, becomes INVISIBLE.
		warningLED.setVisibility(warningLED.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
    }
    
    public void refreshDisplay()
    {
    	if(_value == null)
    		return;
    	else if(_value instanceof Number)
    	{
            // Conversion applies only to numbers; for example 60 mph becomes about 96.6 km/h and
            // 212 °F becomes 100 °C.
            float value = ((Number) _value).floatValue();
    		
    		if(MainViewModel.i.isLocaleKM && (gauge.get_typeName().equalsIgnoreCase("speed") || gauge.get_typeName().equalsIgnoreCase("gps")))
    		{
    			value = value * 1.60934f;            				// Calculates the km/h value
            } else if(MainViewModel.i.isLocaleCelsius && gauge.get_typeName().equalsIgnoreCase("temp"))
            {
                if(value > 0)
                	value = (value - 32) / 1.8f;           // Calculates the deg C value. Only done if the value is greater than zero.
            }
    		
    		// A NaN or infinite value keeps the previous label instead of being formatted, while
    		// _finalValue still records it.
    		if ( Float.isNaN(value) || value == Float.POSITIVE_INFINITY || value == Float.NEGATIVE_INFINITY )
    		{
    		}
    		else
    		{
    			// With "%01.0f", 96.56 shows as 97, and with "%01.1f", 7.46 shows as 7.5, using
    			// the device locale's decimal separator.
    			digitalDisplayLabel =  String.format(Locale.getDefault(), _digitalDisplayFMT, value);
    		}

    		_finalValue = value;
    	}

		// The colour and blink logic runs for every value type, so a non-numeric value still
		// resets the warning display.
		if(warningStateEnabled && _globalThresholdEnabled )
		{
			digitalDisplayColor = Color.RED;
			if(!ledBlinkEnabled)
				ledBlinkEnabled = true;
		}
		else
		{
			digitalDisplayColor = Color.WHITE;
			if(warningLED != null)
				warningLED.setVisibility(View.INVISIBLE);
			ledBlinkEnabled = false;
		}
    }
    
    public void setValue(Object value)		// Stores the value and updates the warning state.
    {
    	_value = value;
    	
    	// The flag is cleared first so that a value arriving with thresholds off, or of a
    	// non-numeric type, never leaves an old warning set.
    	warningStateEnabled = false;
    	
    	if(thresholdEnabled)
    	{
	    	if(value instanceof Number)
	    	{
	    		float temp = ((Number) value).floatValue();
	    		// Voltage warns when it drops below the threshold and every other type when it
	    		// rises above it; this type test is case-sensitive, and the comparison uses the
	    		// unconverted value.
	    		if(gauge.get_typeName().equals("volt"))
	    		{
	    			if(temp < _thresholdValue)
	    				warningStateEnabled = true;
	    		}
	    		else if(temp > _thresholdValue)
	    			warningStateEnabled = true;
	    	}
    	}
    }
    
    public void setFrame(RectF frame)
    {
        this.frame = frame;

        digitalDisplayColor = Color.WHITE;

        // Rpm, volt and current show one decimal and every other type a whole number; the initial
        // label is "0" or "0.0" until a value arrives.
        if(gauge.get_typeName().equalsIgnoreCase("rpm") || gauge.get_typeName().equalsIgnoreCase("volt") || gauge.get_typeName().equalsIgnoreCase("current"))
        	_gaugeDisplayFormat = GaugeView.eGaugeDisplayFormat.gaugeFormatDecimalSingle;
        else
        	_gaugeDisplayFormat = GaugeView.eGaugeDisplayFormat.gaugeFormatInteger;
        
        if(_gaugeDisplayFormat == eGaugeDisplayFormat.gaugeFormatInteger)
        	digitalDisplayLabel =  String.format(Locale.getDefault(), "%d", 0);
        else
        	digitalDisplayLabel =  String.format(Locale.getDefault(), "%1.1f", 0f);
        
        if(_gaugeDisplayFormat == eGaugeDisplayFormat.gaugeFormatDecimalSingle)
        	_digitalDisplayFMT = "%01.1f";
        else
        	_digitalDisplayFMT = "%01.0f";
    };

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
    }

    public void setThresholdValue(float threshold)
    {
    	_thresholdValue = threshold;
        _finalThresholdValue = _thresholdValue;
        
        if(MainViewModel.i.isLocaleKM && (gauge.get_typeName().equals("speed") || gauge.get_typeName().equals("gps")))
		{
			// For example a 30 mph level becomes about 48.3 km/h.
			_finalThresholdValue = _finalThresholdValue * 1.60934f;          // Converts the warning level from mph into km/h.

        } else if(MainViewModel.i.isLocaleCelsius && gauge.get_typeName().equals("temp"))
		{
			if(_finalThresholdValue > 0)
				_finalThresholdValue = (_finalThresholdValue - 32) / 1.8f;         // Converts the warning level from deg F into deg C.

        }

    }
    
    /**
     * The warning state must be set before refreshDisplay runs, because refreshDisplay picks the
     * colour and blink state from it.
     */
    public void sourceValueUpdated(Object value)
    {
    	setValue(value);
    	refreshDisplay();
    }
}
