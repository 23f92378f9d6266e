package com.garmevel.traxxaslink.customviews;

import android.content.Context;

import com.garmevel.traxxaslink.traxxasdb.generated._TLGauge;

/**
 * The analog gauge of a TLAnalogColorGauge. AnalogGaugeView draws its warning and danger colour
 * bands, so this adds only the constructor.
 */
public class AnalogColorGaugeView extends AnalogGaugeView
{
    public AnalogColorGaugeView(Context context, _TLGauge gauge)
    {
        super(context, gauge);
    }
}
