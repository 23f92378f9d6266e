/*
 * Composite switch control inflated from sps_switch_layout, made of a switch image button, a label
 * and a light image. A tap on the switch is forwarded to the delegate with this view as sender.
 * setLighted swaps both the switch and the light images between on and off. On each layout the
 * label's text size is recomputed from the view's size in dp.
 */
package com.garmevel.traxxaslink.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;

import java.util.Locale;

public class SPSSwitchView extends LinearLayout
{
    /**
     * An int carried for callers; nothing in this class reads it.
     */
    public int channelReference = 0;

    public SPSSwitchViewDelegate delegate;

    protected final String TAG = getClass().getSimpleName();

    public final LinearLayout mainContainer;
    public final ImageButton switchButton;
    public final TextView labelTextView;
    public final ImageView lightImageView;

    /**
     * Starts true so the constructor's setLighted(!_lighted) call is a real change and applies the
     * off images; setLighted returns early on an equal value, so setLighted(true) here would set
     * no images.
     */
    private boolean _lighted = true;

    public interface SPSSwitchViewDelegate
    {
        void spsSwitchChannelDidSelectSwitchButton(SPSSwitchView sender);
    }

    public SPSSwitchView(Context context)
    {
        this(context, null);
    }

    public SPSSwitchView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);

        // Inflate and initialize
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.sps_switch_layout, this, true);

        mainContainer = findViewById(R.id.sps_switch_container);
        if (mainContainer != null)
        {
            // Clears the container background to a transparent color.
            mainContainer.setBackgroundColor(0);
        }

        switchButton = findViewById(R.id.sps_switch_button);
        if (switchButton != null)
            switchButton.setOnClickListener(view -> {
                if (delegate != null)
                    delegate.spsSwitchChannelDidSelectSwitchButton(this);
            });

        labelTextView = findViewById(R.id.sps_switch_label_textview);
        lightImageView = findViewById(R.id.sps_switch_light_imageview);

        // Initialize
        setLighted(!_lighted);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        // Debugging
        final float dpWidth = getDp(right - left);
        final float dpHeight = getDp(bottom - top);
        // Logs the size in dp at verbose level on every layout pass.
        MainViewModel.instance.log(Log.VERBOSE, TAG, String.format(Locale.US, "SPS channel results width = %1.0f / height = %1.0f", dpWidth, dpHeight));

        // Adjust height of label text
        if (labelTextView != null)
        {
            // Text size is 4.5% of the height, capped at a quarter of the width, both in dp: a 400
            // by 60 dp view gives min(18, 15) = 15 dp.
            float textSize = dpHeight * 0.045f;
            textSize = Math.min(textSize, dpWidth * 0.25f);
            labelTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    }

    /**
     * Rounds dp times density to the nearest pixel: 10 dp at density 2.625 gives 26.25 + 0.5,
     * truncated to 26.
     */
    int getPx(int dp)
    {
        // Get the screen's display metrics
        DisplayMetrics displayMetrics = MainViewModel.instance.getApplication().getResources().getDisplayMetrics();

        // Calculate the pixels
        return (int) ((dp * displayMetrics.density) + 0.5f);
    }

    /**
     * Divides pixels by densityDpi / 160: at 480 dpi the factor is 3, so 300 px is 100 dp.
     */
    float getDp(int px)
    {
        // Get the screen's display metrics
        DisplayMetrics displayMetrics = MainViewModel.instance.getApplication().getResources().getDisplayMetrics();

        // Calculate the dp
        return (float) px / ((float) displayMetrics.densityDpi / 160f);
    }

    // Methods
    public void setLighted(boolean lighted)
    {
        // No change?
        if (lighted == _lighted)
            return;
        _lighted = lighted;

        // The switch and light images change together, so they always show the same state.
        if (lighted)
        {
            lightImageView.setImageResource(R.drawable.sps_sps_led_on);
            switchButton.setImageResource(R.drawable.sps_sps_switch_on);
        }
        else
        {
            lightImageView.setImageResource(R.drawable.sps_sps_led_off);
            switchButton.setImageResource(R.drawable.sps_sps_switch_off);
        }
    }

    public boolean getLighted()
    {
        return _lighted;
    }
}
