/* Host stand-in: minimal replacement for the host's per-module agent configuration supplier interface; not the module's code. */
package com.manageengine.dsp.framework.objects.agent;

import org.json.JSONObject;

public interface SyncConfiguration
{
    JSONObject getSyncDetails(Long agentId);
}
