/* Host stand-in: minimal replacement for the host's usage-tracking hook interface; not the module's code. */
package com.manageengine.dsp.framework.objects.metracker;

import javax.servlet.http.HttpServletRequest;

public interface DspMeTracker
{
    void updateUrlsWithParams(HttpServletRequest servletRequest);
}
