/*
 * A compound lane result panel that inflates its own layout into itself and exposes the child
 * views as public fields for callers to fill. The constructor applies an LCD-style typeface from
 * the app assets to the elapsed time and speed texts. Every layout pass rescales the four texts in
 * proportion to the lane's pixel height.
 */
package com.garmevel.traxxaslink.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;

import java.util.Locale;

public class DTSLaneResultView extends LinearLayout
{
  protected final String TAG = getClass().getSimpleName();

  public final ImageView backgroundImageView;
  public final TextView racerNameTextView;
  public final TextView elapsedTimeTextView;
  public final TextView speedTextView;
  public final TextView outcomeTextView;

  public final LinearLayout outcomeWinnerContainer;
  public final LinearLayout outcomeDQContainer;
  public final LinearLayout outcomePAContainer;

  private Typeface _digitalFace;


  public DTSLaneResultView(final Context context)
  {
    this(context, null);
  }


  public DTSLaneResultView(final Context context, final AttributeSet attrs)
  {
    super(context, attrs);
    // Because the inflate call attaches the children directly to this layout, the findViewById
    // lookups below can find them; those lookups must come after this call.
    LayoutInflater.from(context).inflate(R.layout.dts_results_lane_view, this, true);

    backgroundImageView = (ImageView)findViewById(R.id.dts_results_lane_background_imageview);
    racerNameTextView = (TextView)findViewById(R.id.dts_results_lane_name_textview);
    elapsedTimeTextView = (TextView)findViewById(R.id.dts_results_lane_elapsed_time_textview);
    speedTextView = (TextView)findViewById(R.id.dts_results_lane_speed_textview);
    outcomeTextView = (TextView)findViewById(R.id.dts_results_lane_outcome_textview);

    outcomeWinnerContainer = (LinearLayout)findViewById(R.id.dts_results_lane_winner_container);
    outcomeDQContainer = (LinearLayout)findViewById(R.id.dts_results_lane_dq_container);
    outcomePAContainer = (LinearLayout)findViewById(R.id.dts_results_lane_pa_container);

    // Setup custom fonts
    if(!this.isInEditMode() && _digitalFace == null)
    {
      // The font is created only when MainViewModel.i has a main activity; otherwise _digitalFace
      // stays null and both texts keep their default typeface.
      if(MainViewModel.i.getMainActivity() != null)
        _digitalFace = Typeface.createFromAsset(MainViewModel.i.getApplication().getAssets(), "fonts/lcd.otf");

      if(_digitalFace != null)
      {
        if(elapsedTimeTextView != null)
          elapsedTimeTextView.setTypeface(_digitalFace);

        if(speedTextView != null)
          speedTextView.setTypeface(_digitalFace);
      }
    }
  }


  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    // setTextSize(float) takes sp units, so the pixel height drives sp sizes: a 400 px lane gives
    // 40 sp time and speed, 16 sp outcome and 12 sp name text.
    int laneWidth = right - left;
    int laneHeight = bottom - top;

    MainViewModel.i.log(Log.VERBOSE, TAG, String.format(Locale.US, "Lane results width = %d / height = %d", laneWidth, laneHeight));

    if(racerNameTextView != null)
      racerNameTextView.setTextSize(laneHeight * 0.03f);

    if(elapsedTimeTextView != null)
      elapsedTimeTextView.setTextSize(laneHeight * 0.10f);

    if(speedTextView != null)
      speedTextView.setTextSize(laneHeight * 0.10f);

    if(outcomeTextView != null)
      outcomeTextView.setTextSize(laneHeight * 0.04f);
  }


  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
  }

}
