/*
 * Draws a diagnostics panel for two units, a stage unit and a finish unit, from the public flag
 * and number fields that callers assign. onAttachedToWindow decodes the bitmaps,
 * onDetachedFromWindow drops them, and onDraw skips any bitmap group that is still null. Every
 * draw step sizes its element from the view height and places it at fixed fractions of the view's
 * width and height. Only onMeasure reads frame, when the width is unspecified. The Synchronizer
 * callback dataSync reaches only refreshDisplay, so redrawing depends on invalidate().
 */
package com.garmevel.traxxaslink.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.synchronizers.Synchronizer;
import com.garmevel.traxxaslink.traxxasdb.TLGauge;

import java.util.Locale;

/**
 * The state fields are plain public fields with no setters, so assigning them does not redraw
 * anything; the next onDraw picks them up once something calls invalidate().
 */
public class DTSDiagnosticsView extends View implements Synchronizer.SynchronizerTarget {
    protected final String TAG = getClass().getSimpleName();

    private Bitmap _fanBitmap;
    private Bitmap _laserBeamBitmap;
    private Bitmap _laserBeamFlippedBitmap;
    private Bitmap _beamWarningButtonBitmap;
    private Bitmap _bigXBitmap;
    private Bitmap _statusBatteryBitmap4;
    private Bitmap _statusBatteryBitmap3;
    private Bitmap _statusBatteryBitmap2;
    private Bitmap _statusBatteryBitmap1;
    private Bitmap _statusBatteryBitmap0;
    /**
     * Holds the battery bitmaps in order, so the array index equals the battery level (0 to 4);
     * onDraw indexes it directly with stageBatteryLevel and finishBatteryLevel.
     */
    private Bitmap[] _batteryBitmaps;

    public RectF frame;
    public TLGauge gauge;

    /**
     * These flags all start true, so until they are updated every beam and fan is drawn and no
     * warning button appears.
     */
    public boolean stageFanOn = true;
    public boolean stageLane1PreStageBeamOn = true;
    public boolean stageLane2PreStageBeamOn = true;
    public boolean stageLane1StageBeamOn = true;
    public boolean stageLane2StageBeamOn = true;
    public boolean finishLane1SpeedTrapBeamOn = true;
    public boolean finishLane2SpeedTrapBeamOn = true;
    public boolean finishLane1FinishBeamOn = true;
    public boolean finishLane2FinishBeamOn = true;
    public boolean finishFanOn = true;

    /**
     * Each connected flag gates every element of its unit; a false finishConnected also draws the
     * centred big X.
     */
    public boolean stageConnected = true;
    public boolean finishConnected = true;

    /**
     * These levels are used as indexes into _batteryBitmaps, so each must lie in 0 to 4 or onDraw
     * throws ArrayIndexOutOfBoundsException.
     */
    public int stageBatteryLevel = 0;
    public int finishBatteryLevel = 0;
    public float stageVoltage = 0.0f;
    /**
     * Laser temperatures are treated as Fahrenheit: onDraw shows them as stored or converts them
     * with (t - 32) / 1.8 when the locale flag asks for Celsius.
     */
    public float stageLaserTemp = 0.0f;
    public float finishVoltage = 0.0f;
    public float finishLaserTemp = 0.0f;

    /**
     * Every draw step shares this paint and this rect instead of allocating new ones per frame;
     * each step overwrites _destRect fully before it draws.
     */
    final Paint _paint = new Paint();
    final Rect _destRect = new Rect();

    public enum Direction {
        VERTICAL,
        HORIZONTAL
    }

    /**
     * Mirrors a bitmap by scaling one axis by -1 (VERTICAL flips top to bottom, HORIZONTAL flips
     * left to right) and returns a new filtered bitmap of the same size; any other value,
     * including null, returns src itself.
     */
    public static Bitmap flip(Bitmap src, Direction direction)
    {
        Matrix matrix = new Matrix();

        if(direction == Direction.VERTICAL)
            matrix.preScale(1.0f, -1.0f);
        else if(direction == Direction.HORIZONTAL)
            matrix.preScale(-1.0f, 1.0f);
        else
            return src;

        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    public DTSDiagnosticsView(Context context) {
        super(context);
    }

    public DTSDiagnosticsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * frame is only read by onMeasure, and only when the width spec's mode is UNSPECIFIED. In
     * that case it must be set before measuring.
     */
    public void setFrame(RectF frame)
    {
        this.frame = frame;
        refreshDisplay();
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Each decode runs only when its field is null, and onDetachedFromWindow clears the
        // fields, so every new attach decodes the images again.
        if(_fanBitmap == null)
            _fanBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dts_fan);

        // Lane 1 beams use a separately stored mirrored drawable rather than a bitmap produced by
        // flip().
        if(_laserBeamBitmap == null)
            _laserBeamBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dts_fricken_laser_beam);
        if(_laserBeamFlippedBitmap == null)
            _laserBeamFlippedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dts_fricken_laser_beam_flipped);

        if(_beamWarningButtonBitmap == null)
            _beamWarningButtonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dts_button_exclamation);
        if(_bigXBitmap == null)
            _bigXBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dts_bigx);

        if(_statusBatteryBitmap0 == null)
            _statusBatteryBitmap0 = BitmapFactory.decodeResource(getResources(), R.drawable.statusbar_status_battery0);
        if(_statusBatteryBitmap1 == null)
            _statusBatteryBitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.statusbar_status_battery1);
        if(_statusBatteryBitmap2 == null)
            _statusBatteryBitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.statusbar_status_battery2);
        if(_statusBatteryBitmap3 == null)
            _statusBatteryBitmap3 = BitmapFactory.decodeResource(getResources(), R.drawable.statusbar_status_battery3);
        if(_statusBatteryBitmap4 == null)
            _statusBatteryBitmap4 = BitmapFactory.decodeResource(getResources(), R.drawable.statusbar_status_battery4);

        // The array is rebuilt on every attach so it points at the bitmaps just decoded; the order
        // sets the mapping from level 0 to the battery0 image up to level 4 to the battery4 image.
        _batteryBitmaps = new Bitmap[] { _statusBatteryBitmap0, _statusBatteryBitmap1, _statusBatteryBitmap2, _statusBatteryBitmap3, _statusBatteryBitmap4 };
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Clearing these references lets the decoded bitmaps be collected while the view is off
        // screen; onDraw tolerates the nulls by skipping each group.
        _fanBitmap = null;
        _laserBeamBitmap = null;
        _laserBeamFlippedBitmap = null;
        _beamWarningButtonBitmap = null;
        _bigXBitmap = null;
        _statusBatteryBitmap0 = null;
        _statusBatteryBitmap1 = null;
        _statusBatteryBitmap2 = null;
        _statusBatteryBitmap3 = null;
        _statusBatteryBitmap4 = null;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Horizontal positions scale with width, while element sizes and vertical positions scale
        // with height, so a wider view spreads the elements apart without stretching them.
        float width = getWidth();
        float height = getHeight();
        float burstWidth, burstHeight;
        float buttonWidth, buttonHeight;

        _paint.setStyle(Paint.Style.FILL);
        _paint.setColor(Color.WHITE);
        // The text size follows the height: a 540 px tall view gives 30 px text for both
        // temperature readouts.
        _paint.setTextSize(height / 18.0f);

        //draw the fans
        if (_fanBitmap != null)
        {
            //draw the stage fan
            if(stageFanOn && stageConnected)
            {
                // Each fan is a square of 10% of the height, centred vertically; for a 1000 x 500
                // view the stage fan spans x 260 to 310 and y 225 to 275.
                float fanSize = height * 0.10f;
                float x = width * 0.26f;
                float y = (height / 2.0f) - (fanSize / 2.0f);

                _destRect.set((int)x, (int)y, (int)(x + fanSize), (int)(y + fanSize));
                canvas.drawBitmap(_fanBitmap, null, _destRect, null);
            }

            //draw the finish fan
            if(finishFanOn && finishConnected)
            {
                float fanSize = height * 0.10f;
                // The finish fan uses the same size and vertical centring as the stage fan and
                // differs only in its x fraction.
                float x = width * 0.767f;
                float y = (height / 2.0f) - (fanSize / 2.0f);

                _destRect.set((int)x, (int)y, (int)(x + fanSize), (int)(y + fanSize));
                canvas.drawBitmap(_fanBitmap, null, _destRect, null);
            }
        }

        //draw the lasers - lane 1 beams are flipped
        if (_laserBeamFlippedBitmap != null)
        {
            //stage lane 1 prestage beam
            if(stageLane1PreStageBeamOn && stageConnected)
            {
                // Every lane 1 beam sits at 20% of the height and lane 2 beams at 60%, with stage
                // beams at 17% and 21% of the width and finish beams at 66% and 86%; for a 500 px
                // tall view each burst is 75 x 102 px.
                float x = width * 0.170f;
                float y = height * 0.200f;
                burstWidth = height * 0.150f;
                burstHeight = height * 0.205f;

                _destRect.set((int)x, (int)y, (int)(x + burstWidth), (int)(y + burstHeight));
                canvas.drawBitmap(_laserBeamFlippedBitmap, null, _destRect, null);
            }

            //stage lane 1 stage beam
            if(stageLane1StageBeamOn && stageConnected)
            {
                float x = width * 0.210f;
                float y = height * 0.200f;
                burstWidth = height * 0.150f;
                burstHeight = height * 0.205f;

                _destRect.set((int)x, (int)y, (int)(x + burstWidth), (int)(y + burstHeight));
                canvas.drawBitmap(_laserBeamFlippedBitmap, null, _destRect, null);
            }

            //finish lane 1 speed trap beam
            if(finishLane1SpeedTrapBeamOn && finishConnected)
            {
                float x = width * 0.660f;
                float y = height * 0.200f;
                burstWidth = height * 0.150f;
                burstHeight = height * 0.205f;

                _destRect.set((int)x, (int)y, (int)(x + burstWidth), (int)(y + burstHeight));
                canvas.drawBitmap(_laserBeamFlippedBitmap, null, _destRect, null);
            }

            //finish lane 1 finish beam
            if(finishLane1FinishBeamOn && finishConnected)
            {
                float x = width * 0.860f;
                float y = height * 0.200f;
                burstWidth = height * 0.150f;
                burstHeight = height * 0.205f;

                _destRect.set((int)x, (int)y, (int)(x + burstWidth), (int)(y + burstHeight));
                canvas.drawBitmap(_laserBeamFlippedBitmap, null, _destRect, null);
            }
        }
        if (_laserBeamBitmap != null)
        {
            //stage lane 2 prestage beam
            if(stageLane2PreStageBeamOn && stageConnected)
            {
                // These repeat the lane 1 positions with only y moved to 60% of the height, and
                // they use the unflipped beam image.
                float x = width * 0.170f;
                float y = height * 0.600f;
                burstWidth = height * 0.150f;
                burstHeight = height * 0.205f;

                _destRect.set((int)x, (int)y, (int)(x + burstWidth), (int)(y + burstHeight));
                canvas.drawBitmap(_laserBeamBitmap, null, _destRect, null);
            }

            //stage lane 2 stage beam
            if(stageLane2StageBeamOn && stageConnected)
            {
                float x = width * 0.210f;
                float y = height * 0.600f;
                burstWidth = height * 0.150f;
                burstHeight = height * 0.205f;

                _destRect.set((int)x, (int)y, (int)(x + burstWidth), (int)(y + burstHeight));
                canvas.drawBitmap(_laserBeamBitmap, null, _destRect, null);
            }

            //finish lane 2 speed trap beam
            if(finishLane2SpeedTrapBeamOn && finishConnected)
            {
                float x = width * 0.660f;
                float y = height * 0.600f;
                burstWidth = height * 0.150f;
                burstHeight = height * 0.205f;

                _destRect.set((int)x, (int)y, (int)(x + burstWidth), (int)(y + burstHeight));
                canvas.drawBitmap(_laserBeamBitmap, null, _destRect, null);
            }
            //finish lane 2 finish beam
            if(finishLane2FinishBeamOn && finishConnected)
            {
                float x = width * 0.860f;
                float y = height * 0.600f;
                burstWidth = height * 0.150f;
                burstHeight = height * 0.205f;

                _destRect.set((int)x, (int)y, (int)(x + burstWidth), (int)(y + burstHeight));
                canvas.drawBitmap(_laserBeamBitmap, null, _destRect, null);
            }
        }

        //draw the beam warning buttons for beams that are off
        if (_beamWarningButtonBitmap != null)
        {
            //stage lane 1 prestage beam
            if(!stageLane1PreStageBeamOn && stageConnected)
            {
                // A warning is drawn exactly when its beam flag is false and its unit is
                // connected, the opposite of the beam condition; with the bitmaps loaded, each
                // beam slot of a connected unit shows either its beam or its warning, never both.
                float x = width * 0.140f;
                float y = height * 0.240f;
                buttonWidth = height * 0.12f;
                buttonHeight = height * 0.12f;

                _destRect.set((int)x, (int)y, (int)(x + buttonWidth), (int)(y + buttonHeight));
                canvas.drawBitmap(_beamWarningButtonBitmap, null, _destRect, null);
            }

            //stage lane 1 stage beam
            if(!stageLane1StageBeamOn && stageConnected)
            {
                // Warning buttons are squares of 12% of the height, placed 4% of the height lower
                // than their beam; for example 60 px buttons at y 120 and y 320 in a 500 px tall
                // view.
                float x = width * 0.255f;
                float y = height * 0.240f;
                buttonWidth = height * 0.120f;
                buttonHeight = height * 0.120f;

                _destRect.set((int)x, (int)y, (int)(x + buttonWidth), (int)(y + buttonHeight));
                canvas.drawBitmap(_beamWarningButtonBitmap, null, _destRect, null);
            }

            //finish lane 1 speed trap beam
            if(!finishLane1SpeedTrapBeamOn && finishConnected)
            {
                float x = width * 0.668f;
                float y = height * 0.240f;
                buttonWidth = height * 0.120f;
                buttonHeight = height * 0.120f;

                _destRect.set((int)x, (int)y, (int)(x + buttonWidth), (int)(y + buttonHeight));
                canvas.drawBitmap(_beamWarningButtonBitmap, null, _destRect, null);
            }

            //finish lane 1 finish beam
            if(!finishLane1FinishBeamOn && finishConnected)
            {
                float x = width * 0.868f;
                float y = height * 0.240f;
                buttonWidth = height * 0.120f;
                buttonHeight = height * 0.120f;

                _destRect.set((int)x, (int)y, (int)(x + buttonWidth), (int)(y + buttonHeight));
                canvas.drawBitmap(_beamWarningButtonBitmap, null, _destRect, null);
            }

            //stage lane 2 prestage beam
            if(!stageLane2PreStageBeamOn && stageConnected)
            {
                float x = width * 0.140f;
                float y = height * 0.640f;
                buttonWidth = height * 0.120f;
                buttonHeight = height * 0.120f;

                _destRect.set((int)x, (int)y, (int)(x + buttonWidth), (int)(y + buttonHeight));
                canvas.drawBitmap(_beamWarningButtonBitmap, null, _destRect, null);
            }

            //stage lane 2 stage beam
            if(!stageLane2StageBeamOn && stageConnected)
            {
                float x = width * 0.255f;
                float y = height * 0.640f;
                buttonWidth = height * 0.120f;
                buttonHeight = height * 0.120f;

                _destRect.set((int)x, (int)y, (int)(x + buttonWidth), (int)(y + buttonHeight));
                canvas.drawBitmap(_beamWarningButtonBitmap, null, _destRect, null);
            }

            //finish lane 2 speed trap beam
            if(!finishLane2SpeedTrapBeamOn && finishConnected)
            {
                float x = width * 0.668f;
                float y = height * 0.640f;
                buttonWidth = height * 0.120f;
                buttonHeight = height * 0.120f;

                _destRect.set((int)x, (int)y, (int)(x + buttonWidth), (int)(y + buttonHeight));
                canvas.drawBitmap(_beamWarningButtonBitmap, null, _destRect, null);
            }

            //finish lane 2 finish beam
            if(!finishLane2FinishBeamOn && finishConnected)
            {
                float x = width * 0.868f;
                float y = height * 0.640f;
                buttonWidth = height * 0.120f;
                buttonHeight = height * 0.120f;

                _destRect.set((int)x, (int)y, (int)(x + buttonWidth), (int)(y + buttonHeight));
                canvas.drawBitmap(_beamWarningButtonBitmap, null, _destRect, null);
            }
        }

        //draw the big X when the finish unit is not connected
        if (_bigXBitmap != null && !finishConnected)
        {
            // The X is a square of 30% of the height centred in the view; with 1000 x 500 it spans
            // x 425 to 575 and y 175 to 325. Only the finish unit's state shows it.
            float xWidth = height * 0.3f;
            float xHalfWidth = xWidth/2.0f;
            float x = (width/2.0f) - xHalfWidth;
            float y = (height/2.0f) - xHalfWidth;
            _destRect.set((int)x, (int)y, (int)(x + xWidth), (int)(y + xWidth));
            canvas.drawBitmap(_bigXBitmap, null, _destRect, null);
        }

        //draw the status - battery level and laser temp
        if(stageConnected)
        {
            //battery status
            if (_batteryBitmaps[stageBatteryLevel] != null) {
                // The battery icon is 10% by 5% of the height, placed in the lower left at 2.5% of
                // the width; the finish unit's icon uses the same size at 35%.
                float x = width * 0.025f;
                float y = height * 0.668f;
                buttonWidth = height * 0.100f;
                buttonHeight = height * 0.05f;
                _destRect.set((int) x, (int) y, (int) (x + buttonWidth), (int) (y + buttonHeight));
                canvas.drawBitmap(_batteryBitmaps[stageBatteryLevel], null, _destRect, null);
            }

            //temperature
            _paint.setTextAlign(Paint.Align.LEFT);
            // The value prints with one decimal using the default locale, so the decimal separator
            // can differ by device; a stored 212.0 shows "100.0°C" when isLocaleCelsius is true
            // and "212.0°F" otherwise.
            canvas.drawText(String.format(Locale.getDefault(), "%1.1f°%s", (MainViewModel.i.isLocaleCelsius) ? (stageLaserTemp - 32)/1.8f : stageLaserTemp, (MainViewModel.i.isLocaleCelsius) ? "C" : "F"), width * 0.025f, height * 0.798f, _paint);
        }

        if(finishConnected)
        {
            //battery status
            if (_batteryBitmaps[finishBatteryLevel] != null) {
                float x = width * 0.350f;
                float y = height * 0.668f;
                buttonWidth = height * 0.100f;
                buttonHeight = height * 0.05f;
                _destRect.set((int) x, (int) y, (int) (x + buttonWidth), (int) (y + buttonHeight));
                canvas.drawBitmap(_batteryBitmaps[finishBatteryLevel], null, _destRect, null);
            }

            //temperature
            _paint.setTextAlign(Paint.Align.LEFT);
            // This uses the same Fahrenheit-to-Celsius rule and baseline as the stage readout,
            // moved to 35% of the width.
            canvas.drawText(String.format(Locale.getDefault(), "%1.1f°%s", (MainViewModel.i.isLocaleCelsius) ? (finishLaserTemp - 32)/1.8f : finishLaserTemp, (MainViewModel.i.isLocaleCelsius) ? "C" : "F"), width * 0.35f, height * 0.798f, _paint);
        }

    }


    /**
     * The frame size replaces the measured size only when the width spec's mode is
     * MeasureSpec.UNSPECIFIED. A null frame then throws NullPointerException.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure sets the default size first, so EXACTLY and AT_MOST width specs keep it;
        // only the UNSPECIFIED case replaces it, truncating the frame's float size, for example
        // 320.7 to 320.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // If no width is specified, use the frame's size
        if(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
            setMeasuredDimension((int)frame.width(), (int)frame.height());
    }


    /**
     * The synchronizer callback only reaches refreshDisplay, which does nothing, and it calls no
     * invalidate(), so a sync alone does not repaint the view.
     */
    @Override
    public void dataSync() {
        refreshDisplay();
    }

    public void refreshDisplay()
    {
    }


}
