/*
 * Draws a horizontal bar gauge tile for one grid gauge record: a background image, a bar cropped
 * to the value's share of the min–max range, unit, value, title and range-end labels, a
 * MIN/MAX/AVG statistic, and a threshold marker and warning dot. setFrame must run before drawing,
 * because it reads the range selected by rangeIndex from the record's JSON ranges, the labels and
 * the number formats. refreshDisplay then converts the incoming value (angle to degrees, units to
 * km/h or Celsius), feeds it to the record's running statistics and formats the selected one, and
 * onDraw paints from these fields. Bitmaps are decoded on attach and dropped on detach, when the
 * record's values are saved.
 */
package com.garmevel.traxxaslink.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.moppets.AngleValue;
import com.garmevel.traxxaslink.traxxasdb.TLGridGauge;
import com.garmevel.traxxaslink.traxxasdb.generated._TLGauge;
import com.garmevel.traxxaslink.util.StringUtil;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GridGaugeView extends GaugeView {
    /**
     * Null when the view is built by the Context-only constructors, in which case setFrame and
     * refreshDisplay return early.
     */
    protected TLGridGauge _gridGauge;
    public String name;

    /**
     * Set in refreshDisplay on a scale where a full range gives 400; for range 0–50 and value 25
     * it is 200.
     */
    protected float _barLength;
    protected Bitmap _backgroundBitmap = null;
    protected Bitmap _barGraphBitmap = null;
    protected float _minRange;
    protected float _maxRange;
    protected String _altDisplayLabel;
    protected String _altValueDisplayLabel;
    protected String _titleDisplayLabel;
    protected String _gaugeTypeDisplayLabel;
    protected String _calculatedDisplayLabel;
    protected String _minRangeDisplayLabel;
    protected String _maxRangeDisplayLabel;
    /**
     * Selects the statistic shown in the right column: 0 minimum, 1 maximum, anything else the
     * average in refreshDisplay.
     */
    protected int _currentMode;
    /**
     * Read once at construction; it chooses extra digits and plain RPM over RPM x1000.
     */
    protected boolean expandedDetailEnabled;

    public GridGaugeView(Context context) {
        super(context);
    }

    public GridGaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridGaugeView(Context context, _TLGauge gauge) {
        super(context, gauge);
        // The gauge must be a TLGridGauge, or this cast throws ClassCastException.
        _gridGauge = (TLGridGauge) gauge;
        name = _gridGauge.get_displayName();
        expandedDetailEnabled = MainViewModel.i.gridGaugesExpandedDetail();
        // Lets onDraw run even if the view was flagged as not drawing itself.
        setWillNotDraw(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Decoded on every attach, because onDetachedFromWindow clears both references.
        _backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dashboard_grid_grid_gauge_dark);
        _barGraphBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dashboard_grid_grid_gauge_bar);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        _backgroundBitmap = null;
        _barGraphBitmap = null;
        if(_gridGauge != null) {
            // Paired with loadValues in setFrame, so the record's accumulated values are handed
            // back before the view goes away.
            _gridGauge.saveValues();
        }
        _paint = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A final value that is not a Number, such as null, draws as an empty bar.
        float v = 0;
        if (_finalValue instanceof Number) {
            v = ((Number) _finalValue).floatValue();
        }

        int w = getWidth();
        int h = getHeight();
        // Used to size the warning dot: with w=400 and h=200 the ratio is 2, giving a dot 20 wide
        // and 30 tall.
        float frameRatio = w / (float)h;

        // Layout is in fractions of width, with the bar from 4.5% to 67% and the right column from
        // 67% to 95%; for w=400 that is xStart 18, xBarEnd 268, xEnd 380 and a bar width w1 of
        // 250.
        float xStart = 0.045f*w;
        float xBarEnd = 0.67f*w;
        float xEnd = 0.95f*w;

        float w1 = xBarEnd - xStart;
        float titleXPos = (xEnd - xStart) / 2.0f + xStart;
        float gaugeTypeXPos = w1 / 2.0f + xStart;
        float altValueXPos = (xEnd - xBarEnd) / 2.0f + xBarEnd;

        if(_backgroundBitmap != null) {
            _srcRect.set(0, 0, w, h);
            canvas.drawBitmap(_backgroundBitmap, null, _srcRect, _paint);
        }

        if(_barGraphBitmap != null) {
            // The value is clamped so the bar stays within range; temp is then its fraction of the
            // range, e.g. 30 in 0–50 gives 0.6, cropping 60% of the bar bitmap into a box from 18
            // to 168 when w=400.
            if(v > _maxRange) {
                v = _maxRange;
            } else if (v < _minRange) {
                v = _minRange;
            }
            float delta = _maxRange - _minRange;
            float range = v - _minRange;
            float temp = range / delta;
            int startY = 0;
            int endY = _barGraphBitmap.getHeight();
            int startX = 0;
            int imgWidth = _barGraphBitmap.getWidth();
            // The compound assignment truncates to int, so a value at the range minimum gives
            // width 0 and no bar is drawn.
            imgWidth *= temp;
            if(imgWidth > 0) {
                _srcRect.set(startX, startY, imgWidth, endY );
                _dstRectF.set(xStart, h * 0.59f, temp * w1 + xStart, h * 0.725f);
                canvas.drawBitmap(_barGraphBitmap, _srcRect, _dstRectF, _paint);
            }
        }

        // Text settings are reset here because the bitmap draws above left the paint in an unknown
        // state.
        _paint.setStyle(Paint.Style.FILL);
        _paint.setColor(Color.WHITE);
        _paint.setTextSize(h / 10.0f);
        _paint.setTextAlign(Paint.Align.CENTER);

        if(_gaugeTypeDisplayLabel != null) {
            canvas.drawText(_gaugeTypeDisplayLabel, gaugeTypeXPos, h * 0.2f, _paint);
        }

        if(digitalDisplayLabel != null) {
            // The readout uses the colour held by the base class, then white is restored for the
            // labels that follow.
            _paint.setColor(digitalDisplayColor);
            _paint.setTextSize(w / 4.0f);
            canvas.drawText(digitalDisplayLabel, gaugeTypeXPos, h * 0.525f, _paint);
            _paint.setColor(Color.WHITE);
        }

        if(_titleDisplayLabel != null) {
            _paint.setTextSize(h / 9.0f);
            canvas.drawText(_titleDisplayLabel, titleXPos, h*0.87f, _paint);
        }

        // Range ends sit under the bar, left-aligned at its start and right-aligned at its end.
        _paint.setTextSize(w / 16.0f);
        if(_minRangeDisplayLabel != null) {
            _paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(_minRangeDisplayLabel, xStart, h*0.68f, _paint);
        }
        if(_maxRangeDisplayLabel != null) {
            _paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(_maxRangeDisplayLabel, xBarEnd, h*0.68f, _paint);
        }

        // Alignment goes back to centre after the range labels changed it, for the statistic name
        // and value in the right column.
        _paint.setTextAlign(Paint.Align.CENTER);
        if(_altDisplayLabel != null) {
            _paint.setTextSize(h / 10.0f);
            canvas.drawText(_altDisplayLabel, altValueXPos, h*0.2f, _paint);
        }

        if(_calculatedDisplayLabel != null) {
            _paint.setTextSize(w / 9.0f);
            canvas.drawText(_calculatedDisplayLabel, altValueXPos, h*0.4f, _paint);
        }

        // only show threshold and warning when both local and global threshold settings are on
        if(thresholdEnabled && _globalThresholdEnabled) {
            if(_thresholdIndicatorBitmap != null) {
                // The threshold is clamped like the value, and the marker is 6% of width wide,
                // centred on its bar position; threshold 25 in 0–50 with w=400 centres at 143,
                // spanning 131 to 155.
                float threshTemp = _finalThresholdValue;
                if(_finalThresholdValue > _maxRange) {
                    threshTemp = _maxRange;
                } else if (_finalThresholdValue < _minRange) {
                    threshTemp = _minRange;
                }
                float delta = _maxRange - _minRange;
                float range = threshTemp - _minRange;
                float temp = range / delta;
                float threshB = 0.03f;
                float l = xStart + (w1 * temp) - (threshB * w);
                float r = xStart + (w1 * temp) + (threshB * w);
                float t = h * 0.53f;
                float b = h * 0.7f;
                _indicatorRect.set(l, t, r, b);
                canvas.drawBitmap(_thresholdIndicatorBitmap, null, _indicatorRect, _paint);
            }

            // warning dot when the warning state and the global threshold setting are on
            if(warningStateEnabled && _globalThresholdEnabled) {
                if(_thresholdWarningDotBitmap != null) {
                    float warningB = 0.0375f;
                    float warningR = 0.05f;

                    // The dot is centred at 59% of width and 20% of height, with width scaled by
                    // height and height by width through frameRatio.
                    float l = (0.59f - (warningR/frameRatio)) * w;
                    float t = (0.2f - (warningB*frameRatio)) * h;
                    float r = (0.59f + (warningR/frameRatio)) * w;
                    float b = (0.2f + (warningB*frameRatio)) * h;

                    _dstRectF.set(l, t, r, b);
                    canvas.drawBitmap(_thresholdWarningDotBitmap, null, _dstRectF, _paint);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec,heightMeasureSpec);
        // A spec of 0 means UNSPECIFIED mode with size 0; the size then comes from frame instead.
        if(widthMeasureSpec == 0) {
            setMeasuredDimension((int) frame.width(), (int) frame.height());
        }
    }

    @Override
    public void setValue(Object value) {
        super.setValue(value);
        // Only angle values drive the warning here: a record name containing "side" uses the Y
        // angle, otherwise X, each converted from radians.
        if (_value instanceof AngleValue) {
            AngleValue val = (AngleValue)_value;

            float rX = (float)val.angleX;
            float rY = (float)val.angleY;
            float v = 0;

            if(_gridGauge.get_name() != null && _gridGauge.get_name().toLowerCase().contains("side")) {
                v = (float)Math.toDegrees(rY);
            } else {
                v = (float)Math.toDegrees(rX);
            }

            // The flag is cleared first so the warning turns off once the angle falls back to or
            // below the threshold.
            warningStateEnabled = false;
            if(thresholdEnabled) {
                if(Math.abs(v) > _thresholdValue) {
                    warningStateEnabled = true;
                }
            }
        }
    }

    @Override
    public void setFrame(RectF frameIn) {
        super.setFrame(frameIn);
        if(_gridGauge == null) {
            return;
        }

        int rangeIndex = _gridGauge.get_rangeIndex();
        JSONArray ranges = _gridGauge.get_ranges();
        if(ranges != null) {
            JSONObject jsonObj;
            try {
                // An index outside the array throws JSONException; the stack trace is printed and
                // the range keeps its earlier values, 0 to 0 at first.
                jsonObj = ranges.getJSONObject(rangeIndex);
                if(jsonObj != null) {
                    _minRange = (float)jsonObj.getDouble("minRange");
                    _maxRange = (float)jsonObj.getDouble("maxRange");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        _currentMode = _gridGauge.get_modeIndex();
        name = StringUtil.loc(_gridGauge.get_displayName());
        _titleDisplayLabel = name;
        String gaugeType = _gridGauge.get_typeName();
        // With expanded detail, RPM shows whole numbers and temperature and angle one decimal;
        // without it the choice flips. Volt and current are always decimal, other types integer,
        // and a null type keeps the previous format.
        if(gaugeType != null) {
            if(gaugeType.equalsIgnoreCase("rpm")) {
                if(expandedDetailEnabled) {
                    _gaugeDisplayFormat = eGaugeDisplayFormat.gaugeFormatInteger;
                } else {
                    _gaugeDisplayFormat = eGaugeDisplayFormat.gaugeFormatDecimalSingle;
                }
            } else if(gaugeType.equalsIgnoreCase("temp")){
                if(expandedDetailEnabled) {
                    _gaugeDisplayFormat = eGaugeDisplayFormat.gaugeFormatDecimalSingle;
                } else {
                    _gaugeDisplayFormat = eGaugeDisplayFormat.gaugeFormatInteger;
                }
            } else if(gaugeType.equalsIgnoreCase("angle")){
                if(expandedDetailEnabled) {
                    _gaugeDisplayFormat = eGaugeDisplayFormat.gaugeFormatDecimalSingle;
                } else {
                    _gaugeDisplayFormat = eGaugeDisplayFormat.gaugeFormatInteger;
                }
            } else if(gaugeType.equalsIgnoreCase("volt") || gaugeType.equalsIgnoreCase("current")){
                _gaugeDisplayFormat = eGaugeDisplayFormat.gaugeFormatDecimalSingle;
            } else {
                _gaugeDisplayFormat = eGaugeDisplayFormat.gaugeFormatInteger;
            }
        }
        // Placeholder zero until the first refresh; decimal formats get two places with expanded
        // detail, otherwise one.
        if(_gaugeDisplayFormat == eGaugeDisplayFormat.gaugeFormatInteger) {
            _calculatedDisplayLabel = String.format(Locale.getDefault(),"%1.0f", 0.0f);
        } else {
            if(expandedDetailEnabled) {
                _calculatedDisplayLabel = String.format(Locale.getDefault(),"%1.2f", 0.0f);
            } else {
                _calculatedDisplayLabel = String.format(Locale.getDefault(),"%1.1f", 0.0f);
            }
        }

        String typeName = _gridGauge.get_typeName();
        // Known types map to unit labels that follow the locale flags; any other type shows its
        // raw name.
        if(typeName.equalsIgnoreCase("speed")) {
            if(MainViewModel.i.isLocaleKM) {
                typeName = "km/h";
            } else {
                typeName = "MPH";
            }
        } else if(typeName.equalsIgnoreCase("rpm")) {
            if(expandedDetailEnabled) {
                typeName = "RPM";
            } else {
                typeName = "RPM x1000";
            }
        } else if(typeName.equalsIgnoreCase("volt")) {
            typeName = "Volts";
        } else if(typeName.equalsIgnoreCase("temp")) {
            if(MainViewModel.i.isLocaleCelsius) {
                typeName = "\u00B0C";
            } else {
                typeName = "\u00B0F";
            }
        } else if(typeName.equalsIgnoreCase("gps")) {
            if(MainViewModel.i.isLocaleKM) {
                typeName = "GPS km/h";
            } else {
                typeName = "GPS MPH";
            }
        } else if(typeName.equalsIgnoreCase("current")) {
            typeName = "Amps";
        } else if(typeName.equalsIgnoreCase("angle")) {
            typeName = "Angle";
        }
        _gaugeTypeDisplayLabel = typeName;

        // A mode above 2 leaves the earlier label, although refreshDisplay then shows the average.
        switch (_currentMode) {
            case 0:
                _altDisplayLabel = "MIN";
                break;
            case 1:
                _altDisplayLabel = "MAX";
                break;
            case 2:
                _altDisplayLabel = "AVG";
                break;
            default:
                break;
        }
        _minRangeDisplayLabel = String.format(Locale.getDefault(),"%1.0f", _minRange);
        // Large maxima are shortened to thousands, so 12000 shows as "12K".
        if(_maxRange >= 10000) {
            _maxRangeDisplayLabel = String.format(Locale.getDefault(),"%1.0fK", _maxRange/1000.0);
        } else {
            _maxRangeDisplayLabel = String.format(Locale.getDefault(),"%1.0f", _maxRange);
        }

        // Called after the labels are built; it pairs with saveValues in onDetachedFromWindow.
        _gridGauge.loadValues();
        // The precision matches the placeholder label, and refreshDisplay uses it to format the
        // statistic.
        if(_gaugeDisplayFormat == eGaugeDisplayFormat.gaugeFormatDecimalSingle) {
            if(expandedDetailEnabled) {
                _digitalDisplayFMT = "%01.2f";
            } else {
                _digitalDisplayFMT = "%01.1f";
            }
        } else {
            _digitalDisplayFMT = "%01.0f";
        }
    }

    @Override
    public void refreshDisplay() {
        if(_gridGauge == null) {
            return;
        }
        float v = 0;

        if (_value instanceof Number) {
            // _finalValue is taken before the RPM multiply, so the bar and statistics stay in
            // thousands; only _value becomes plain RPM, e.g. 7.5 becomes 7500.
            _finalValue = _value;
            if (expandedDetailEnabled && _gridGauge.get_typeName().equalsIgnoreCase("rpm")) {
                // convert from RPM x1000 to RPM
                Number value = (Number) _value;
                _value = value.floatValue() * 1000.0f;

            }
        } else if (_value instanceof AngleValue) {
            AngleValue val = (AngleValue)_value;

            float rX = (float)val.angleX;
            float rY = (float)val.angleY;

            if(_gridGauge.get_name() != null && _gridGauge.get_name().toLowerCase().contains("side")) {
                v = (float)Math.toDegrees(rY);
            } else {
                v = (float)Math.toDegrees(rX);
            }
            // The angle is stored as absolute degrees, so either tilt direction fills the bar the
            // same; -0.5 rad becomes about 28.6.
            _finalValue = Float.valueOf(Math.abs(v));
            _value = _finalValue;
        }

        if(_finalValue instanceof Number) {
            Number value = (Number) _finalValue;
            v = value.floatValue();
            if(MainViewModel.i.isLocaleKM && (gauge.get_typeName().equalsIgnoreCase("speed") || gauge.get_typeName().equalsIgnoreCase("gps"))) {
                // Speed and GPS are converted to km/h (30 becomes about 48.3), and temperature to
                // Celsius (212 becomes 100), but values at or below 0 are left unconverted.
                v = 1.60934f * v;
            } else if(MainViewModel.i.isLocaleCelsius && gauge.get_typeName().equalsIgnoreCase("temp")) {
                if (v > 0) {
                    v = (v - 32) / 1.8f;
                }
            }
        }
        float delta = _maxRange - _minRange;

        // update the min/max/average values
        _gridGauge.updateValues(v);

        if(_digitalDisplayFMT != null && !_digitalDisplayFMT.isEmpty()) {
            switch (_currentMode) {
                case 0:
                    // Infinite statistics are skipped, so the label keeps its previous text until
                    // the record holds a finite value.
                    if (_gridGauge.minValue != Float.POSITIVE_INFINITY && _gridGauge.minValue != Float.NEGATIVE_INFINITY) {
                        _calculatedDisplayLabel = String.format(_digitalDisplayFMT, _gridGauge.minValue);
                    }
                    break;
                case 1:
                    if (_gridGauge.maxValue != Float.POSITIVE_INFINITY && _gridGauge.maxValue != Float.NEGATIVE_INFINITY) {
                        _calculatedDisplayLabel = String.format(_digitalDisplayFMT, _gridGauge.maxValue);
                    }
                    break;
                default:
                    if (_gridGauge.avgValue != Float.POSITIVE_INFINITY && _gridGauge.avgValue != Float.NEGATIVE_INFINITY) {
                        _calculatedDisplayLabel = String.format(_digitalDisplayFMT, _gridGauge.avgValue);
                    }
                    break;
            }
        }
        float temp = 400 / delta;
        float imax = Math.min(_maxRange, Math.max(_minRange, v));
        // This reduces to (clamped value − min) × 400 / range, e.g. 25 in 0–50 gives 200.
        _barLength = (delta - _maxRange + imax) * temp;

        super.refreshDisplay();
        // invalidate schedules onDraw so the new labels and bar are painted.
        invalidate();
    }
}
