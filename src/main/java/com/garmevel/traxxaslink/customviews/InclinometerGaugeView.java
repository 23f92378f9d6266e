/*
 * Draws a tilt gauge from stacked layers: background and face images, an optional threshold band,
 * a vehicle silhouette rotated about the view centre by the current angle, a display-area overlay,
 * a warning dot and a degree readout. onAttachedToWindow looks up each image as a drawable and
 * decodes it, and onDetachedFromWindow drops those bitmaps; onDraw skips any layer whose bitmap is
 * null. setValue turns the incoming radian angle into _degrees and sets the warning flag.
 * refreshDisplay builds the readout text and colour from them and invalidates, and onDraw paints
 * the layers in a fixed order. The gauge name decides both the silhouette (side or front) and
 * which AngleValue axis is read.
 */
package com.garmevel.traxxaslink.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.moppets.AngleValue;
import com.garmevel.traxxaslink.traxxasdb.TLInclinometerGauge;
import com.garmevel.traxxaslink.traxxasdb.generated._TLGauge;
import com.garmevel.traxxaslink.util.StringUtil;

import java.util.Locale;

public class InclinometerGaugeView extends GaugeView {
    public String mainTitle;

    Bitmap backgroundBitmap = null;
    Bitmap faceBitmap = null;
    Bitmap silhouetteBitmapWhite = null;
    Bitmap silhouetteBitmapRed = null;
    Bitmap thresholdBandBitmap = null;
    Bitmap displayAreaBitmap = null;

    /**
     * Drawing rectangles are cached between frames; onDraw builds new ones only when the view's
     * width or height differs from the stored one.
     */
    Rect backgroundRect = null;
    Rect faceRect = null;

    protected TLInclinometerGauge _inclinometerGauge;

    /**
     * Last angle in radians; it is kept unchanged when setValue receives a value of another type.
     * _degrees is its conversion and is used for drawing, the label and the warning test.
     */
    double _angle;
    float _degrees;
    /**
     * Set from the gauge name in onAttachedToWindow; until then it is false, so setValue reads
     * angleX.
     */
    boolean _isSideView;

    public InclinometerGaugeView(Context context) {
        super(context);
    }

    public InclinometerGaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only this constructor sets _inclinometerGauge. setWillNotDraw(false) clears the skip-drawing
     * flag so that onDraw is called.
     */
    public InclinometerGaugeView(Context context, _TLGauge gauge) {
        super(context, gauge);

        _inclinometerGauge = (TLInclinometerGauge) gauge;
        setWillNotDraw(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        int resource;
        backgroundBitmap = null;
        faceBitmap = null;
        // Each image goes through the same steps: resConvert turns the asset path into a name, the
        // name is looked up as "drawable/<name>", and the bitmap is decoded only when the lookup
        // returns a non-zero id. Otherwise that layer stays null and onDraw leaves it out.
        String backgroundResourceString = StringUtil.resConvert(_inclinometerGauge.get_backgroundImagePath());
        resource = MainViewModel.instance.getResourceId("drawable/" + backgroundResourceString);
        if (resource != 0) {
            backgroundBitmap = BitmapFactory.decodeResource(getResources(), resource);
        }

        String faceResourceString = StringUtil.resConvert(_inclinometerGauge.get_faceImagePath());
        resource = MainViewModel.instance.getResourceId("drawable/" + faceResourceString);
        if (resource != 0) {
            faceBitmap = BitmapFactory.decodeResource(getResources(), resource);
        }

        String name = gauge.get_name();
        // A gauge name containing "side" in any case, such as "Side Tilt", selects the side
        // silhouettes and the Y axis of AngleValue; a null name selects the front view.
        _isSideView = name != null && name.toLowerCase().contains("side");

        String silhouetteResourceString;
        silhouetteBitmapWhite = null;
        silhouetteBitmapRed = null;

        if (_isSideView) {
            silhouetteResourceString = StringUtil.resConvert("Images/dashboard3/vehicle_silhouette_side.png");
        } else {
            silhouetteResourceString = StringUtil.resConvert("Images/dashboard3/vehicle_silhouette_front.png");
        }
        resource = MainViewModel.instance.getResourceId("drawable/" + silhouetteResourceString);
        if (resource != 0) {
            silhouetteBitmapWhite = BitmapFactory.decodeResource(getResources(), resource);
        }

        // The red variant of the same view is drawn in place of the white one when the angle
        // reaches 90 degrees or the threshold warning is active.
        if (_isSideView) {
            silhouetteResourceString = StringUtil.resConvert("Images/dashboard3/vehicle_silhouette_side_red.png");
        } else {
            silhouetteResourceString = StringUtil.resConvert("Images/dashboard3/vehicle_silhouette_front_red.png");
        }
        resource = MainViewModel.instance.getResourceId("drawable/" + silhouetteResourceString);
        if (resource != 0) {
            silhouetteBitmapRed = BitmapFactory.decodeResource(getResources(), resource);
        }

        String thresholdBandResourceString = "Images/dashboard3/GaugeFaceInclinometerThresholdBand.png";
        thresholdBandBitmap = null;
        thresholdBandResourceString = StringUtil.resConvert(thresholdBandResourceString);
        resource = MainViewModel.instance.getResourceId("drawable/" + thresholdBandResourceString);
        if (resource != 0) {
            thresholdBandBitmap = BitmapFactory.decodeResource(getResources(), resource);
            if (thresholdBandBitmap != null) {
                // The band is cut to the current _thresholdValue here, once per attach. Nothing
                // else in this class rebuilds it, so the threshold must be set before the view is
                // attached for the band to match it.
                thresholdBandBitmap = createThresholdBandImage(thresholdBandBitmap);
            }
        }

        String displayAreaResourceString = "Images/dashboard3/vehicle_silhouette_display.png";
        displayAreaBitmap = null;
        displayAreaResourceString = StringUtil.resConvert(displayAreaResourceString);
        resource = MainViewModel.instance.getResourceId("drawable/" + displayAreaResourceString);
        if (resource != 0) {
            displayAreaBitmap = BitmapFactory.decodeResource(getResources(), resource);
        }

        // Unlike the layers above, the warning dot bitmap loaded here is not cleared on detach.
        _thresholdIndicatorBitmap = null;
        _thresholdWarningDotBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.thresholdsetting_dot);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        backgroundBitmap = null;
        faceBitmap = null;
        silhouetteBitmapWhite = null;
        silhouetteBitmapRed = null;
        thresholdBandBitmap = null;
        displayAreaBitmap = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        float x, y;

        if (backgroundRect == null || backgroundRect.width() != width || backgroundRect.height() != height) {
            backgroundRect = new Rect(0, 0, width, height);
        }
        if (faceRect == null || faceRect.width() != width || faceRect.height() != height) {
            faceRect = new Rect(0, 0, width, height);
        }

        if (backgroundBitmap != null && backgroundRect != null)
        {
            canvas.drawBitmap(backgroundBitmap, null, backgroundRect, _paint);
        }

        if (faceBitmap != null && faceRect != null)
        {
            canvas.drawBitmap(faceBitmap, null, faceRect, _paint);
        }

        // Past 90 degrees in either direction the vehicle is drawn red, whether or not a threshold
        // is enabled.
        boolean useRed = Math.abs(_degrees) >= 90f;

        if (thresholdBandBitmap != null && backgroundRect != null && thresholdEnabled && _globalThresholdEnabled)
        {
            canvas.drawBitmap(thresholdBandBitmap, null, backgroundRect, _paint);
        }

        if (useRed || (thresholdEnabled && _globalThresholdEnabled && warningStateEnabled))
        {
            if (silhouetteBitmapRed != null && backgroundRect != null)
            {
                // The canvas rotates by _degrees about the view centre, e.g. about (100, 50) in a
                // 200x100 view. save/restore limits the rotation to the silhouette, so the display
                // area, dot and text drawn afterwards stay upright.
                canvas.save();
                canvas.rotate(_degrees, width / 2.0f, height / 2.0f);
                canvas.drawBitmap(silhouetteBitmapRed, null, backgroundRect, _paint);
                canvas.restore();
            }
        }
        else if (silhouetteBitmapWhite != null && backgroundRect != null)
        {
            canvas.save();
            canvas.rotate(_degrees, width / 2.0f, height / 2.0f);
            canvas.drawBitmap(silhouetteBitmapWhite, null, backgroundRect, _paint);
            canvas.restore();
        }

        // Drawn after the silhouette so it sits on top of it, below the dot and text.
        if (displayAreaBitmap != null && backgroundRect != null)
        {
            canvas.drawBitmap(displayAreaBitmap, null, backgroundRect, _paint);
        }

        if (thresholdEnabled && _globalThresholdEnabled && warningStateEnabled && _thresholdWarningDotBitmap != null)
        {
            // The dot is placed at 67.5% of the width and 90% of the height and sized at 5% each
            // way: in a 200x100 view it covers x 135–145 and y 90–95.
            x = width * 0.675f;
            y = height * 0.9f;
            _dstRectF.set(x, y, x + width * 0.05f, y + height * 0.05f);
            canvas.drawBitmap(_thresholdWarningDotBitmap, null, _dstRectF, _paint);
        }

        _paint.setStyle(Paint.Style.FILL);
        _paint.setColor(digitalDisplayColor);

        _paint.setTextSize(height / 8.0f);
        _paint.setTextAlign(Paint.Align.CENTER);
        // The readout is centred at 72.5% of the width, with a text size of one seventh of the
        // view height; its text and colour come from refreshDisplay.
        _paint.setTextSize(height / 7.0f);
        canvas.drawText(digitalDisplayLabel, width * 0.725f, height * 0.89f, _paint);
    }

    @Override
    public void setValue(Object value) {
        super.setValue(value);

        // An AngleValue supplies two axes and only the one matching the view is used. A plain
        // Number is taken as the angle itself, and any other type leaves the previous angle in
        // place.
        if (_value instanceof AngleValue) {
            AngleValue angleValue = (AngleValue) _value;
            _angle = _isSideView ? angleValue.angleY : angleValue.angleX;
        } else if (_value instanceof Number) {
            _angle = ((Number) _value).doubleValue();
        }

        // The angle is treated as radians: 0.5 becomes about 28.6 degrees.
        _degrees = (float) Math.toDegrees(_angle);

        // Recomputed on every value. The warning is on only while the magnitude strictly exceeds
        // _thresholdValue: with a threshold of 30, -31 degrees warns and 30 does not. The global
        // switch is not checked here; onDraw and refreshDisplay combine it with this flag.
        warningStateEnabled = false;
        if (thresholdEnabled && Math.abs(_degrees) > _thresholdValue)
        {
            warningStateEnabled = true;
        }
    }

    @Override
    public void setFrame(RectF frame) {
        super.setFrame(frame);

        if (_inclinometerGauge == null)
            return;

        // Maps the gauge type name to a unit title, picking km/h or MPH and °C or °F from the view
        // model's locale flags; any other name is kept unchanged.
        String currentParameterType = _inclinometerGauge.get_typeName();

        if (currentParameterType.equalsIgnoreCase("speed")) {
            if (MainViewModel.instance.isLocaleKM) {
                currentParameterType = "km/h";
            } else {
                currentParameterType = "MPH";
            }
        } else if (currentParameterType.equalsIgnoreCase("rpm")) {
            currentParameterType = "RPM x1000";
        } else if (currentParameterType.equalsIgnoreCase("volt")) {
            currentParameterType = "Volts";
        } else if (currentParameterType.equalsIgnoreCase("temp")) {
            if (MainViewModel.instance.isLocaleCelsius) {
                currentParameterType = "°C";
            } else {
                currentParameterType = "°F";
            }
        } else if (currentParameterType.equalsIgnoreCase("gps")) {
            if (MainViewModel.instance.isLocaleKM) {
                currentParameterType = "GPS km/h";
            } else {
                currentParameterType = "GPS MPH";
            }
        } else if (currentParameterType.equalsIgnoreCase("current")) {
            currentParameterType = "Amps";
        } else if (currentParameterType.equalsIgnoreCase("angle")) {
            currentParameterType = "Angle";
        }

        mainTitle = currentParameterType;

    }

    public void refreshDisplay()
    {
        super.refreshDisplay();

        if (_inclinometerGauge == null)
            return;

        // Shows the magnitude rounded to whole degrees, so -28.6 becomes "29°".
        digitalDisplayLabel = String.format(Locale.getDefault(), "%1.0f°", Math.abs(_degrees));

        // Uses the same red rule as onDraw, so the readout colour matches the silhouette colour.
        boolean useRed = Math.abs(_degrees) >= 90f;
        if(!useRed && thresholdEnabled && _globalThresholdEnabled && warningStateEnabled) {
            useRed = true;
        }

        if(useRed) {
            digitalDisplayColor = 0xffff0000;
        } else {
            digitalDisplayColor = 0xffffffff;
        }

        // While the warning is on and the global threshold is enabled, the LED blink flag is
        // raised; otherwise the LED is hidden and blinking stops.
        if(warningStateEnabled && _globalThresholdEnabled) {
            if (!ledBlinkEnabled) {
                ledBlinkEnabled = true;
            }
        } else {
            if (warningLED != null) {
                warningLED.setVisibility(View.INVISIBLE);
            }
            ledBlinkEnabled = false;
        }

        // Schedules onDraw so the new label, colour and angle are painted.
        invalidate();

    }

    Bitmap createThresholdBandImage(Bitmap baseImage)
    {
        int width = baseImage.getWidth();
        int height = baseImage.getHeight();
        Bitmap maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(maskBitmap);

        float angle = Math.min(88, _thresholdValue) - 90;
        angle = (float)Math.toRadians(angle);

        Paint paint = new Paint();
        paint.setColor(0xffffffff);
        paint.setStyle(Paint.Style.FILL);


        float centerX = width / 2f;
        float centerY = height / 2f;
        float toEdgeX = width / 2f;
        float toEdgeY = height / 2f;

        toEdgeX *= (float)Math.sin(angle);
        toEdgeY *= (float)Math.cos(-angle);

        Path path = new Path();
        path.moveTo(centerX, centerY);
        path.lineTo(centerX + toEdgeX, centerY - toEdgeY);
        path.lineTo(0, centerY - toEdgeY);
        path.lineTo(0, centerY + toEdgeY);
        path.lineTo(centerX + toEdgeX, centerY + toEdgeY);
        path.close();

        // The opaque white fill marks the wedge pixels that createMaskBitmap removes from the
        // band.
        canvas.drawPath(path, paint);

        Bitmap result = createMaskBitmap(baseImage, maskBitmap);
        return result;
    }

    /**
     * Draws the image onto a new bitmap the size of the mask, then draws the mask with DST_OUT,
     * which clears the result wherever the mask is opaque. The band therefore remains only outside
     * the wedge. Both bitmaps are drawn at the origin at their own size, and
     * createThresholdBandImage builds the mask the same size as the image.
     */
    Bitmap createMaskBitmap(Bitmap image, Bitmap mask) {
        Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        canvas.drawBitmap(image, 0, 0, null);
        canvas.drawBitmap(mask, 0, 0, paint);

        paint.setXfermode(null);

        return result;
    }
}
