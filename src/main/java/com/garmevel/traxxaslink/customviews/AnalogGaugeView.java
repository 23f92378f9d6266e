/*
 * Draws a dial gauge for one TLAnalogGauge record. onAttachedToWindow loads the theme-specific
 * background, face, needle and badge bitmaps, and setFrame picks the label text. refreshDisplay
 * and setThresholdValue turn the current value and the threshold into needle and marker angles,
 * which onDraw paints. Both angle methods clamp the value into a scale range, normalise it to 0..1
 * and interpolate between radian start and end angles. They switch to metric scales for km or
 * Celsius locales and, for TLAnalogColorGauge, to the warning or danger band the value falls in.
 * Bitmaps are dropped on detach and rebuilt on the next attach.
 */
package com.garmevel.traxxaslink.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.traxxasdb.TLAnalogColorGauge;
import com.garmevel.traxxaslink.traxxasdb.TLAnalogGauge;
import com.garmevel.traxxaslink.traxxasdb.TLGaugeInstance;
import com.garmevel.traxxaslink.traxxasdb.TLSensor;
import com.garmevel.traxxaslink.traxxasdb.TLSensorInstance;
import com.garmevel.traxxaslink.traxxasdb.generated._TLGauge;
import com.garmevel.traxxaslink.util.StringUtil;

import java.util.Locale;

public class AnalogGaugeView extends GaugeView
{
    /**
     * Set only by the constructor that receives a _TLGauge, as that gauge cast to TLAnalogGauge;
     * every scale, image path and type-name lookup in this class reads it.
     */
    protected TLAnalogGauge _analogGauge;

    Bitmap _backgroundBitmap = null;
    Bitmap _faceBitmap = null;
    Bitmap _overlayBitmap = null;
    Bitmap _needleBitmap = null;
    /**
     * Label drawn above the centre; set by setFrame, and onDraw skips it when it is null or empty.
     */
    String _typeString = null;

    /**
     * Needle rotation in degrees about the view centre, computed by refreshDisplay and read by
     * onDraw.
     */
    float _needleAngle = 0f;
    /**
     * Threshold marker rotation in degrees, computed by setThresholdValue with an extra half turn
     * added.
     */
    float _markerAngle = 0f;

    Typeface _italicTypeface = null;

    /**
     * True when the theme is onyx; onDraw then uses a different face inset.
     */
    protected boolean _clusterOnyx = false;

    GaugeView.eGaugeDisplayFormat displayFormat;

    float scaleReferenceSizeX = 326f;
    float scaleReferenceSizeY = 326f;

    public AnalogGaugeView(Context context)
    {
        super(context);
    }

    public AnalogGaugeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AnalogGaugeView(Context context, _TLGauge gauge)
    {
        super(context, gauge);
        _analogGauge = (TLAnalogGauge)gauge;
        // Without this, a view flagged as will-not-draw skips onDraw and the gauge would stay
        // blank.
        setWillNotDraw(false);
    }

    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        _clusterOnyx = _dashboardTheme.equals("onyx");
        // Every attach reloads the bitmaps for the current _dashboardTheme, since
        // onDetachedFromWindow nulls them; a field left null makes onDraw skip that layer.
        _backgroundBitmap = null;
        _faceBitmap = null;
        _overlayBitmap = null;
        _needleBitmap = null;

        if(_italicTypeface == null)
            _italicTypeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC);

        // Resource names are built as the converted path, then "_", then the theme; a resource id
        // of 0 leaves the background null.
        String backgroundPath = StringUtil.resConvert(_analogGauge.get_backgroundImagePath()) + "_" + _dashboardTheme;
        int resourceID = MainViewModel.i.getResourceId("drawable/" + backgroundPath);
        if(resourceID != 0) _backgroundBitmap = BitmapFactory.decodeResource(getResources(), resourceID);

        // The metric face is used for speed or GPS gauges when the locale uses km, and for temp
        // gauges when it uses Celsius; refreshDisplay uses the same test to choose the metric
        // full-scale values.
        String facePath = StringUtil.resConvert((MainViewModel.i.isLocaleKM == true && (_analogGauge.get_typeName().equalsIgnoreCase("speed") || _analogGauge.get_typeName().equalsIgnoreCase("gps")) ||
                (MainViewModel.i.isLocaleCelsius == true && _analogGauge.get_typeName().equalsIgnoreCase("temp"))) ?
                _analogGauge.get_faceMetricImagePath() : _analogGauge.get_faceImagePath()) + "_" + _dashboardTheme;
        resourceID = MainViewModel.i.getResourceId("drawable/" + facePath);
        if(resourceID != 0) _faceBitmap = BitmapFactory.decodeResource(getResources(), resourceID);

        // Only the dark theme gets the combined needle; every other theme, onyx included, uses the
        // onyx needle.
        if(_dashboardTheme.equals("dark")) _needleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.widgets_needle_combined);
        else _needleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dashboard3_needle_onyx);

        // When this testing flag is set, the GPS badge is not shown even if GPS is the speed
        // source.
        boolean overrideSpeed = MainViewModel.i.sharedSettings.getBoolean("kKey_Testing_OverrideUnifiedSpeed", false);
        // 1 selects GPS as the speed source
        int speedSource = MainViewModel.i.sharedSettings.getInt("kKey_Preferences_SpeedSource", 0);
        TLGaugeInstance[] gaugeInstances = gauge.get_instances();
        // Only the first instance's sensor decides the badge; a null at any level or an empty
        // sensor type leaves no overlay.
        if (gaugeInstances != null && gaugeInstances.length > 0){
            TLGaugeInstance gaugeInstance = gaugeInstances[0];//just get first one as an example
            if (gaugeInstance != null){
                TLSensorInstance sensorInstance = gaugeInstance.get_sensorInstance();
                if (sensorInstance != null){
                    TLSensor sensor = sensorInstance.get_sensor();
                    if (sensor != null){
                        String sensorType = sensor.get_typeName();
                        if (sensorType != null && sensorType.isEmpty() == false){
                            // The GPS badge takes precedence; otherwise slot value -2 selects the
                            // rx badge and -3 the esc badge, and any other slot gets none.
                            if (sensorType.equalsIgnoreCase("speed") && speedSource == 1 && MainViewModel.i.link.gpsActive && overrideSpeed == false){
                                _overlayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dashboard3_gps_dark);
                            } else if (sensorInstance.get_slotValue() == -2){
                                _overlayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dashboard3_rx_dark);
                            } else if (sensorInstance.get_slotValue() == -3){
                                _overlayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dashboard3_esc_dark);
                            }
                        }
                    }
                }
            }
        }

        Bitmap thresholdBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.thresholdsetting_indicator);
        if(thresholdBitmap != null)
        {
            // onDraw draws the vertically flipped copy made here; if decoding returns null, the
            // field is not touched.
            _thresholdIndicatorBitmap = flip(thresholdBitmap, Direction.VERTICAL);
        }

        _thresholdWarningDotBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.thresholdsetting_dot);
    }

    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Only references are released here; onAttachedToWindow reloads them, so an attach after a
        // theme change picks up the new images.
        _backgroundBitmap = null;
        _faceBitmap = null;
        _overlayBitmap = null;
        _needleBitmap = null;
    }
    
    protected void onDraw(Canvas canvas)
    {
        // Layers are painted back to front: background, badge, face, type label, digital readout,
        // threshold marker and warning dot, then the needle last so it sits on top.
        float canvasW = getWidth();
        float canvasH = getHeight();
        // Width over height, 1 for a square view; it scales the warning dot and the needle
        // rectangle.
        float ratio = canvasW / canvasH;

        if (_backgroundBitmap != null){
            _dstRectF.set(0, 0, canvasW, canvasH);
            canvas.drawBitmap(_backgroundBitmap, null, _dstRectF, _paint);
        }

        if (_overlayBitmap != null){
            // Badge rectangle as fractions of the view; in a 326x326 view it spans about x
            // 145.5..180.5 and y 126..144 pixels.
            _dstRectF.set(0.446319f * canvasW, 0.38650307f * canvasH, 0.55368096f * canvasW, 0.4417178f * canvasH);
            canvas.drawBitmap(_overlayBitmap, null, _dstRectF, _paint);
        }

        if (_faceBitmap != null){
            // Onyx insets the face 3% left, 5% top and 4% right and bottom; other themes use about
            // 2.5% on all sides.
            if (_clusterOnyx == false) {
                _dstRectF.set(0.025f * canvasW, 0.026f * canvasH, 0.975f * canvasW, 0.975f * canvasH);
            }
            else{
                _dstRectF.set(0.03f * canvasW, 0.05f * canvasH, 0.96f * canvasW, 0.96f * canvasH);
            }
            canvas.drawBitmap(_faceBitmap, null, _dstRectF, _paint);
        }

        _paint.setStyle(Paint.Style.FILL);
        _paint.setTextAlign(Paint.Align.CENTER);

        if(_typeString != null && _typeString.isEmpty() == false){
            // The paint is shared with the later text and bitmap draws, so the old typeface is
            // restored after the label.
            Typeface oldTypeface = _paint.getTypeface();

            _paint.setColor(Color.WHITE);
            // Text size is a fraction of the height; a 326 px tall view gives about 20.4 px for
            // this label and 45 px for the digital readout.
            _paint.setTextSize(canvasH/16.0f);
            _paint.setTypeface(_italicTypeface);

            canvas.drawText(_typeString, canvasW * 0.5f, canvasH * 0.38f, _paint);
            _paint.setTypeface(oldTypeface);
        }

        if(digitalDisplayLabel != null && digitalDisplayLabel.isEmpty() == false)
        {
            // The readout sits right of centre at 71% of the width and 80% of the height, in the
            // colour set by the superclass.
            _paint.setColor(digitalDisplayColor);
            _paint.setTextSize(canvasH / 7.25f);
            canvas.drawText(digitalDisplayLabel, canvasW * 0.71f, canvasH * 0.8f, _paint);
        }

        // The marker and dot appear only when both this gauge's threshold switch and the global
        // one are on.
        if(thresholdEnabled == true && _globalThresholdEnabled == true)
        {
            if(_thresholdIndicatorBitmap != null)
            {
                canvas.save();

                // The canvas is rotated about the centre and then shifted up by 43.7% of the
                // height, so the indicator, sized 7% by 13% around the centre, lands near the rim
                // at _markerAngle.
                canvas.rotate(_markerAngle, canvasW / 2, canvasH / 2);
                canvas.translate(0, -canvasH * 0.437f);
                _indicatorRect.set(canvasW * 0.465f, canvasH * 0.435f, canvasW * 0.535f, canvasH * 0.565f);
                canvas.drawBitmap(_thresholdIndicatorBitmap, null, _indicatorRect, _paint);

                canvas.restore();
            }

            if(warningStateEnabled == true && _thresholdWarningDotBitmap != null)
            {
                // dotSize is a half-width as a fraction of the view; in a 326x326 view it is
                // 0.0375, so the dot is about 24.5 px square, centred at (192, 81.5).
                float dotSize = 0.075f * 0.5f * ratio;
                _dstRectF.set(canvasW * (0.59f - dotSize), canvasH * (0.25f - dotSize), canvasW * (0.59f + dotSize),  canvasH * (0.25f + dotSize));
                canvas.drawBitmap(_thresholdWarningDotBitmap, null, _dstRectF, _paint);
            }
        }

        // Draw the needle
        if (_needleBitmap != null){
            // The needle rectangle is centred, canvasW tall and canvasH * needleRatio wide, so in
            // a square view it spans the full height at the bitmap's own aspect; for example, a
            // 20x300 bitmap in a 300x300 view fills x 140..160 and y 0..300.
            float needleRatio = _needleBitmap.getWidth() / (float)_needleBitmap.getHeight();
            float halfH = 0.5f * ratio;
            float halfW = 0.5f * needleRatio / ratio;

            canvas.save();
            // The needle turns about the view centre, which is also the centre of its rectangle.
            canvas.rotate(_needleAngle, canvasW / 2, canvasH / 2);

            _dstRectF.set(canvasW * (0.5f - halfW), canvasH * (0.5f - halfH), canvasW * (0.5f + halfW), canvasH * (0.5f + halfH));
            canvas.drawBitmap(_needleBitmap, null, _dstRectF, _paint);

            canvas.restore();
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // A spec of 0 is UNSPECIFIED mode with size 0; the view then takes its size from the frame
        // given to setFrame.
        if(widthMeasureSpec == 0)
        {
            setMeasuredDimension((int)frame.width(), (int)frame.height());
        }
    }

    public void setFrame(RectF frame) {
        super.setFrame(frame);
        // Views built without a gauge have no label. The label is recomputed on each setFrame, so
        // a change of locale units shows only after the next setFrame call.
        if(_analogGauge == null) return;

        // Known type names map to unit text or to localised upper-case labels; any other name is
        // shown as it is, and null leaves no label.
        _typeString = _analogGauge.get_typeName();
        if(_typeString != null)
        {
            if(_typeString.equalsIgnoreCase("speed")) {
                if(MainViewModel.i.isLocaleKM)
                {
                    _typeString = "km/h";
                }
                else
                {
                    _typeString ="MPH";
                }
            }
            else if(_typeString.equalsIgnoreCase("rpm")) {
                _typeString = "RPM x1000";
            }
            else if(_typeString.equalsIgnoreCase("volt")) {
                _typeString = StringUtil.loc(R.string.Label_Battery).toUpperCase(Locale.getDefault());
            }
            else if(_typeString.equalsIgnoreCase("temp")) {
                _typeString = StringUtil.loc(R.string.Label_Temp).toUpperCase(Locale.getDefault());
            }
            else if(_typeString.equalsIgnoreCase("gps")) {
                if(MainViewModel.i.isLocaleKM)
                {
                    _typeString = "GPS km/h";
                }
                else
                {
                    _typeString = "GPS MPH";
                }
            }
            else if(_typeString.equalsIgnoreCase("current")) {
                _typeString = StringUtil.loc(R.string.Label_Current).toUpperCase(Locale.getDefault());
            }
            else if(_typeString.equalsIgnoreCase("angle")) {
                _typeString = StringUtil.loc(R.string.Label_Angle).toUpperCase(Locale.getDefault());
            }
        }
    }

    public void refreshDisplay()
    {
        super.refreshDisplay();

        // Non-color gauges place the needle on _finalValue and color gauges on the raw _value; a
        // value that is not a Number counts as 0.
        float finalFloatValue = _finalValue instanceof Number ? ((Number) _finalValue).floatValue() : 0f;
        float valueFloat = _value instanceof Number ? ((Number) _value).floatValue() : 0f;

        if(_analogGauge == null) return;

        // Scale angles are in radians and converted to degrees only at the end.
        float fullScaleValue = _analogGauge.get_fullScaleValueValue();
        float fullScaleAngle = _analogGauge.get_fullScaleAngleValue();

        // This is the same metric test as the face choice in onAttachedToWindow, so the needle and
        // the chosen face follow the same unit setting.
        if((MainViewModel.i.isLocaleKM == true && (_analogGauge.get_typeName().equalsIgnoreCase("speed") || _analogGauge.get_typeName().equalsIgnoreCase("gps"))) ||
            (MainViewModel.i.isLocaleCelsius == true && _analogGauge.get_typeName().equalsIgnoreCase("temp")))
        {
            fullScaleValue = _analogGauge.get_fullScaleMetricValueValue();
            fullScaleAngle = _analogGauge.get_fullScaleMetricAngleValue();
        }

        float zeroScaleValue = _analogGauge.get_zeroScaleValueValue();
        float zeroScaleAngle = _analogGauge.get_zeroScaleAngleValue();

        // For color gauges, the scale is narrowed to the band the value falls in: below warning
        // uses zero..warning, below danger uses warning..danger, and otherwise danger..full. The
        // needle is then interpolated only within that band.
        if(_analogGauge instanceof TLAnalogColorGauge)//check and modify values for alarm colors
        {
            TLAnalogColorGauge colorGauge = (TLAnalogColorGauge)_analogGauge;

            if(valueFloat < colorGauge.get_warningScaleValueValue())
            {
                fullScaleValue = colorGauge.get_warningScaleValueValue();
                fullScaleAngle = colorGauge.get_warningScaleAngleValue();
            }
            else if(valueFloat < colorGauge.get_dangerScaleValueValue())
            {
                zeroScaleValue = colorGauge.get_warningScaleValueValue();
                zeroScaleAngle = colorGauge.get_warningScaleAngleValue();
                fullScaleValue = colorGauge.get_dangerScaleValueValue();
                fullScaleAngle = colorGauge.get_dangerScaleAngleValue();
            }
            else
            {
                zeroScaleValue = colorGauge.get_dangerScaleValueValue();
                zeroScaleAngle = colorGauge.get_dangerScaleAngleValue();
            }

            finalFloatValue = valueFloat;
        }

        // Clamp, then normalise. For example, zero 0 at -2.0 rad, full 40 at 2.0 rad and a value
        // of 10 give normPos 0.25, so the angle is -2.0 + 4.0 * 0.25 = -1.0 rad, about -57.3
        // degrees.
        if(finalFloatValue < zeroScaleValue) finalFloatValue = zeroScaleValue;
        else if(finalFloatValue > fullScaleValue) finalFloatValue = fullScaleValue;

        float normPos = (finalFloatValue - zeroScaleValue) / (fullScaleValue - zeroScaleValue);

        // When full equals zero, the division is 0/0 and gives NaN; the needle is then pinned at
        // the zero angle.
        if(Float.isNaN(normPos))
            normPos = 0.0f;

        if(normPos > 1.0f) normPos = 1.0f;
        else if(normPos < 0.0f) normPos = 0.0f;

        _needleAngle = (float)Math.toDegrees(zeroScaleAngle + ((fullScaleAngle - zeroScaleAngle) * normPos));

        invalidate();
    }

    public void setThresholdValue(float threshold)
    {
        super.setThresholdValue(threshold);

        // Mirrors refreshDisplay for the threshold marker, with two differences. Color gauges keep
        // the non-metric full scale even in metric locales. Their band is picked from
        // _thresholdValue, while other gauges use _finalThresholdValue.
        boolean isColorGauge = gauge instanceof TLAnalogColorGauge;
        float fullScaleValue = _analogGauge.get_fullScaleValueValue();
        float fullScaleAngle = _analogGauge.get_fullScaleAngleValue();

        if(((MainViewModel.i.isLocaleKM == true && (_analogGauge.get_typeName().equalsIgnoreCase("speed") || _analogGauge.get_typeName().equalsIgnoreCase("gps"))) ||
            (MainViewModel.i.isLocaleCelsius == true && _analogGauge.get_typeName().equalsIgnoreCase("temp"))) && isColorGauge == false)
        {
            fullScaleValue = _analogGauge.get_fullScaleMetricValueValue();
            fullScaleAngle = _analogGauge.get_fullScaleMetricAngleValue();
        }
        float zeroScaleValue = _analogGauge.get_zeroScaleValueValue();
        float zeroScaleAngle = _analogGauge.get_zeroScaleAngleValue();

        float checkThresholdValue = _finalThresholdValue;

        if(isColorGauge)//check and modify values for alarm colors
        {
            TLAnalogColorGauge colorGauge = (TLAnalogColorGauge) _analogGauge;

            if(_thresholdValue < colorGauge.get_warningScaleValueValue())
            {
                fullScaleValue = colorGauge.get_warningScaleValueValue();
                fullScaleAngle = colorGauge.get_warningScaleAngleValue();
            }
            else if(_thresholdValue < colorGauge.get_dangerScaleValueValue())
            {
                zeroScaleValue = colorGauge.get_warningScaleValueValue();
                zeroScaleAngle = colorGauge.get_warningScaleAngleValue();
                fullScaleValue = colorGauge.get_dangerScaleValueValue();
                fullScaleAngle = colorGauge.get_dangerScaleAngleValue();
            }
            else
            {
                zeroScaleValue = colorGauge.get_dangerScaleValueValue();
                zeroScaleAngle = colorGauge.get_dangerScaleAngleValue();
            }

            checkThresholdValue = _thresholdValue;
        }

        // Here the full-scale clamp comes first; for example, zero 0, full 40 and a threshold of
        // 50 become 40, giving normPos 1 and the full-scale angle.
        if(checkThresholdValue > fullScaleValue) checkThresholdValue = fullScaleValue;
        else if(checkThresholdValue < zeroScaleValue) checkThresholdValue = zeroScaleValue;

        float normPos = (checkThresholdValue - zeroScaleValue) / (fullScaleValue - zeroScaleValue);

        if(Float.isNaN(normPos))
            normPos = 0.0f;

        if(normPos > 1.0f) normPos = 1.0f;
        else if(normPos < 0.0f) normPos = 0.0f;

        _markerAngle = (float)Math.toDegrees(zeroScaleAngle + ((fullScaleAngle - zeroScaleAngle) * normPos));
        // Adds a half turn to the interpolated angle, so -1.0 rad becomes about -57.3 + 180 =
        // 122.7 degrees.
        _markerAngle += 180;

        invalidate();
    }
}
