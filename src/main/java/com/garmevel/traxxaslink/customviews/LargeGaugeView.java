/*
 * Shows one numeric reading in large digits on a framed background, with a unit title and the
 * running maximum and average kept by TLLargeGauge. setFrame must run first: it picks integer or
 * one-decimal format from the gauge type, seeds every label with zero, sets the unit title and
 * loads the stored statistics. Each refreshDisplay converts the current value to the display unit,
 * passes it to the gauge's statistics, reformats the labels and invalidates; onDraw only paints
 * those strings. Detaching drops the background bitmap and saves the statistics.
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
import android.widget.Button;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.traxxasdb.TLLargeGauge;
import com.garmevel.traxxaslink.traxxasdb.generated._TLGauge;

import java.util.Locale;

public class LargeGaugeView extends GaugeView {
    protected Bitmap _backgroundBitmap = null;

    /**
     * These rectangles are reused, so onDraw allocates no new ones on each frame.
     */
    final Rect _backgroundRect = new Rect();
    final RectF _destRect = new RectF();

    protected TLLargeGauge _largeGauge;
    protected eGaugeDisplayFormat _displayFormat;


    public String mainTitle;
    public String maxValue;
    public String avgValue;
    public Button resetButton;

    public LargeGaugeView(Context context) {
        super(context);
    }

    public LargeGaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LargeGaugeView(Context context, _TLGauge gauge) {
        super(context, gauge);

        _largeGauge = (TLLargeGauge) gauge;
        setWillNotDraw(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        _backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dashboard_largegauge_largegauge_frame_combined);

        // The button is created once and kept across later attachments.
        if (resetButton == null) {
            resetButton = new Button(getContext());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        _backgroundBitmap = null;
        // Save the gauge values
        if (_largeGauge != null) _largeGauge.saveValues();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        float w = (float)width;
        float h = (float)height;
        // The aspect ratio sizes the warning dot: its half-width is 0.025·height and its
        // half-height 0.01875·width, in pixels. In a 400x100 view the dot spans x 233.5–238.5 and
        // y 10–25.
        float sx = w / h;
        float rx = 0.025F / sx;
        float ry = 0.01875F * sx;

        if (_backgroundBitmap != null) {
            _backgroundRect.set(0, 0, width, height);
            canvas.drawBitmap(_backgroundBitmap, null, _backgroundRect, null);
        }

        //TODO: adjust the font sizes used?
        _paint.setStyle(Paint.Style.FILL);
        _paint.setColor(Color.WHITE);
        _paint.setTextSize(h / 6f);
        _paint.setTextAlign(Paint.Align.CENTER);
        // mainTitle, maxValue and avgValue are assigned only in setFrame and refreshDisplay, so
        // one of those must run before the first draw.
        canvas.drawText(mainTitle, w * 0.8525f, h * 0.90f, _paint);

        // The main reading is drawn at two-thirds of the view height in the colour set by
        // refreshDisplay; the paint is reset to white afterwards for the side labels.
        _paint.setTextSize(h / 1.5f);
        _paint.setColor(digitalDisplayColor);
        canvas.drawText(digitalDisplayLabel, w * 0.37f, h * 0.7f, _paint);
        _paint.setColor(Color.WHITE);

        _paint.setTextSize(h / 18f);
        _paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("Max Speed", w * 0.8525f, h * 0.28f, _paint);

        _paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("Avg Speed", w * 0.8525f, h * 0.5525f, _paint);

        // Each figure sits above its caption: the maximum at 20% of the height above "Max Speed"
        // at 28%, the average at 47.5% above "Avg Speed" at 55.25%. The captions are the same for
        // every gauge type.
        _paint.setTextSize(h / 8.0f);
        canvas.drawText(maxValue, w * 0.8525f, h * 0.20f, _paint);
        canvas.drawText(avgValue, w * 0.8525f, h * 0.475f, _paint);

        if (thresholdEnabled && _globalThresholdEnabled && warningStateEnabled)
        {
            _destRect.set(w * (0.59f - rx), h * (0.175f - ry), w * (0.59f + rx), h * (0.175f + ry));
            canvas.drawBitmap(_thresholdWarningDotBitmap, null, _destRect, null);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A width spec of 0 means unspecified mode with size 0; in that case the view sizes itself
        // to its frame.
        if (widthMeasureSpec == 0) {
            setMeasuredDimension((int)frame.width(), (int)frame.height());
        }
    }

    @Override
    public void setFrame(RectF frame) {
        super.setFrame(frame);

        if (_largeGauge == null)
            return;

        digitalDisplayColor = Color.WHITE;

        // rpm, volt and current show one decimal; every other type shows whole numbers.
        if(_largeGauge.get_typeName().equalsIgnoreCase("rpm") || _largeGauge.get_typeName().equalsIgnoreCase("volt") || _largeGauge.get_typeName().equalsIgnoreCase("current")   ) {
            _displayFormat = eGaugeDisplayFormat.gaugeFormatDecimalSingle;
        } else {
            _displayFormat = eGaugeDisplayFormat.gaugeFormatInteger;
        }

        if (_displayFormat == eGaugeDisplayFormat.gaugeFormatInteger) {
            // The labels start at zero in the chosen format, "0" or "0.0", until the first
            // refreshDisplay replaces them; values loaded below appear only after that refresh.
            digitalDisplayLabel = String.format(Locale.getDefault(), "%d", 0);
        } else {
            digitalDisplayLabel = String.format(Locale.getDefault(), "%1.1f", 0.0f);
        }

        if (_displayFormat == eGaugeDisplayFormat.gaugeFormatInteger){
            maxValue = String.format(Locale.getDefault(), "%d", 0);
            avgValue = String.format(Locale.getDefault(), "%d", 0);
        } else {
            maxValue = String.format(Locale.getDefault(), "%1.1f", 0.0f);
            avgValue = String.format(Locale.getDefault(), "%1.1f", 0.0f);
        }

        // Maps the type name to a unit title, picking units from the view model's locale flags;
        // unmatched names are kept unchanged.
        String currentParameterType = _largeGauge.get_typeName();

        if(currentParameterType.equalsIgnoreCase("speed"))
        {
            if(MainViewModel.instance.isLocaleKM) {
                currentParameterType = "km/h";
            } else {
                currentParameterType = "MPH";
            }
        }
        else if (currentParameterType.equalsIgnoreCase("rpm"))
        {
            currentParameterType = "RPM x1000";
        }
        else if (currentParameterType.equalsIgnoreCase("volt"))
        {
            currentParameterType = "Volts";
        }
        else if (currentParameterType.equalsIgnoreCase("temp")){
            if(MainViewModel.instance.isLocaleCelsius) {
                currentParameterType = "°C";
            } else {
                currentParameterType = "°F";
            }
        } else if (currentParameterType.equalsIgnoreCase("gps")){
            if(MainViewModel.instance.isLocaleKM) {
                currentParameterType = "GPS km/h";
            } else {
                currentParameterType = "GPS MPH";
            }
        } else if (currentParameterType.equalsIgnoreCase("current")){
            currentParameterType = "Amps";
        } else if (currentParameterType.equalsIgnoreCase("angle")){
            currentParameterType = "Angle";
        }

        mainTitle = currentParameterType;

        // Load the stored values
        if(_largeGauge != null) _largeGauge.loadValues();
    }

    /**
     * Updates Max Values and Average Values
     */
    public void refreshDisplay(){
        if(_largeGauge == null)
        {
            return;
        }

        String format;

        // A null or non-numeric value leaves every label unchanged and skips the redraw.
        if(_value != null && _value instanceof Number)
        {
            float value = ((Number)_value).floatValue();

            // Convert units for speed and temperature
            if(MainViewModel.instance.isLocaleKM && (_largeGauge.get_typeName().equalsIgnoreCase("speed") || _largeGauge.get_typeName().equalsIgnoreCase("gps")))
            {
                // The raw speed is taken as miles per hour: 30 becomes about 48.28, shown as "48"
                // in integer format.
                value = value * 1.60934f;
            }
            else if (MainViewModel.instance.isLocaleCelsius && _largeGauge.get_typeName().equalsIgnoreCase("temp") && value > 0) {
                // Fahrenheit is converted to Celsius only for positive readings: 212 becomes 100,
                // while zero or below is passed through unconverted.
                value = (value - 32.0f) / 1.8f;
            }

            // The statistics receive the converted value, so the maximum and average are in the
            // same unit as the main reading.
            _largeGauge.updateValues(value);

            if (_displayFormat == eGaugeDisplayFormat.gaugeFormatDecimalSingle) {
                format = "%01.1f";
            } else {
                format = "%01.0f";
            }

            // NaN or infinite readings keep the previous label. With "%01.1f", 12.345 is shown as
            // "12.3".
            if (!Float.isNaN(value) && value != Float.POSITIVE_INFINITY && value != Float.NEGATIVE_INFINITY) {
                digitalDisplayLabel = String.format(Locale.getDefault(), format, value);
            }

            digitalDisplayColor = Color.WHITE;

            if(warningStateEnabled && _globalThresholdEnabled)
            {
                digitalDisplayColor = Color.RED;
            }

            if(_largeGauge.maxValue != Float.POSITIVE_INFINITY && _largeGauge.maxValue != Float.NEGATIVE_INFINITY)
            {
                // Max and average use Locale.US and so always show a dot as the decimal separator,
                // while the main reading follows the device locale; an infinite statistic keeps
                // its previous text.
                maxValue = String.format(Locale.US, format, _largeGauge.maxValue);
            }

            if(_largeGauge.avgValue != Float.POSITIVE_INFINITY && _largeGauge.avgValue != Float.NEGATIVE_INFINITY)
            {
                avgValue = String.format(Locale.US, format, _largeGauge.avgValue);
            }
            // The parent refresh and the redraw run only for numeric values.
            super.refreshDisplay();
            invalidate();

        }
    }

}
