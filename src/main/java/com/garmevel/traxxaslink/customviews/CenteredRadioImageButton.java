/*
 * Radio button that hides the standard indicator and instead draws the buttonCompat drawable from
 * its XML attributes, centred in the view. The drawable's state is kept in step with the button's
 * checked and pressed state.
 */
package com.garmevel.traxxaslink.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.garmevel.traxxaslink.R;

public class CenteredRadioImageButton extends AppCompatRadioButton
{

    /**
     * Read from the buttonCompat attribute; when it is null, only the default radio button drawing
     * happens.
     */
    final Drawable image;
    public CenteredRadioImageButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CompoundButton, 0, 0);
        image = typedArray.getDrawable(R.styleable.CompoundButton_buttonCompat);
        // Replaces the radio indicator with a transparent one so only the centred image shows; the
        // TypedArray is recycled after it is read.
        setButtonDrawable(android.R.color.transparent);
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (image!=null){
            image.setState(getDrawableState());
            int imageheight = image.getIntrinsicHeight();
            int imageWidth  = image.getIntrinsicWidth();
            int viewwidth   = getWidth();
            int viewheight  = getHeight();

            float scale = 1;

            // The image is only shrunk, never enlarged. A 200x100 image in a 100x100 view gets
            // scale min(0.5, 1) = 0.5 and is drawn 100x50, with left 0, top (int)(0.5 + 25) = 25
            // and bottom 75.
            if ((imageWidth>viewwidth)||(imageheight>viewheight))
            {
                float wScale = viewwidth/(float)imageWidth;
                float hScale = viewheight/(float)imageheight;

                scale = Math.min(wScale,hScale);
            }

            int left = (int)(.5f + .5f*(viewwidth-(scale*imageWidth)));
            int top  = (int)(.5f + .5f*(viewheight-(scale*imageheight)));
            int right = (int)(left+scale*imageWidth);
            int bottom = (int)(top+scale*imageheight);

            image.setBounds(left,top,right,bottom);
            image.draw(canvas);
        }
    }
}
