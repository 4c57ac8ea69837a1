/* Host stand-in: minimal replacement for the host's product-notification listener interface; not the module's code. */
package com.manageengine.dsp.framework.component.notification;

import org.json.JSONObject;

public interface NotificationListener
{
    JSONObject getDisbaledServerDetails() throws Exception;

    Long getModuleId();

    String getModuleName();
}
