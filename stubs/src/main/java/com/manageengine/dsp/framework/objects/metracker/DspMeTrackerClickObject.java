/* Host stand-in: minimal replacement for the host's usage-tracking feature row (DspMETrackerClicks); not the module's code. */
package com.manageengine.dsp.framework.objects.metracker;

public class DspMeTrackerClickObject
{
    private final Long featureId;
    private final Long uvhValue;

    public DspMeTrackerClickObject(Long featureId, Long uvhValue)
    {
        this.featureId = featureId;
        this.uvhValue = uvhValue;
    }

    public Long getUvhValue()
    {
        return uvhValue;
    }

    public Long getFeatureID()
    {
        return featureId;
    }
}
