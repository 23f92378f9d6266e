/*
 * A bare LinearLayout subclass whose constructor just passes context and attributes to its parent.
 */
package com.garmevel.traxxaslink.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class RSSCrawler extends LinearLayout
{
    public RSSCrawler(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }
}
