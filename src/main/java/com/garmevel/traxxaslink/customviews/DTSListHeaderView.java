/*
 * A compound, collapsible list header that inflates its layout into itself and exposes the title,
 * expander icon and clear button as public fields. The only state it keeps is an expanded flag,
 * and setExpanded mirrors that flag in the expander icon's rotation. The constructor starts the
 * header expanded.
 */
package com.garmevel.traxxaslink.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;

import java.util.Locale;

public class DTSListHeaderView extends LinearLayout
{
  protected final String TAG = getClass().getSimpleName();

  public LinearLayout raceContainer;
  public final TextView titleTextView;
  public final ImageView expanderImageView;
  public final Button clearButton;

  private boolean _expanded = false;


  public DTSListHeaderView(final Context context)
  {
    this(context, null);
  }


  public DTSListHeaderView(final Context context, final AttributeSet attrs)
  {
    super(context, attrs);
    LayoutInflater.from(context).inflate(R.layout.list_item_race_result_header, this, true);

    titleTextView = (TextView)findViewById(R.id.list_item_race_result_header_textview);
    expanderImageView = (ImageView)findViewById(R.id.list_item_race_result_header_expand_imageview);
    clearButton = (Button)findViewById(R.id.list_item_race_result_header_clear_button);

    // _expanded starts false, so this call passes the equality guard and sets the initial rotation
    // to 90 degrees.
    setExpanded(true);
  }


  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    // Layout only logs the header dimensions and does not resize any child.
    int laneWidth = right - left;
    int laneHeight = bottom - top;

    MainViewModel.i.log(Log.VERBOSE, TAG, String.format(Locale.US, "Header results width = %d / height = %d", laneWidth, laneHeight));

  }


  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
  }


  public boolean isExpanded() {
    return _expanded;
  }

  public void setExpanded(final boolean expanded)
  {
    // Repeating the current state returns early and leaves the rotation as it is.
    if(expanded == _expanded)
      return;

    _expanded = expanded;

    // The rotation is absolute, 90 degrees when expanded and 0 when collapsed, so toggling back
    // and forth does not accumulate.
    float rotation = (_expanded) ? 90f : 0f;
    expanderImageView.setRotation(rotation);
  }
}
