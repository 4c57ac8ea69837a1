/* Host stand-in: minimal replacement for the host's agent handle (an in-process agent of AgentManager); not the module's code. */
package com.manageengine.dsp.framework.objects.agent;

import com.manageengine.dsp.framework.component.agent.AgentManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AgentObject
{
    private static final Logger LOGGER = Logger.getLogger(AgentObject.class.getName());

    private final Long agentId;
    private final String objectGuid;
    private final Long sourceId;

    public AgentObject(Long agentId, String objectGuid, Long sourceId)
    {
        this.agentId = agentId;
        this.objectGuid = objectGuid;
        this.sourceId = sourceId;
    }

    public Object getSourceID()
    {
        return sourceId;
    }

    /**
     * Asks the SyncConfiguration registered for the module for this agent's configuration and
     * "sends" it: there is no real agent, so the push is logged with the JSON. An agent takes one
     * sync at a time, so pushes to the same agent do not overlap.
     */
    public synchronized void syncConfiguration(Long moduleId)
    {
        SyncConfiguration syncConfiguration = AgentManager.getInstance().getSyncConfiguration(moduleId);
        if (syncConfiguration == null)
        {
            LOGGER.log(Level.WARNING, "No sync configuration registered for module {0}; nothing sent to agent {1}", new Object[]{String.valueOf(moduleId), String.valueOf(agentId)});
            return;
        }
        JSONObject configuration = syncConfiguration.getSyncDetails(agentId);
        if (configuration == null)
        {
            LOGGER.log(Level.INFO, "Module {0} has no configuration for agent {1} ({2}); nothing sent", new Object[]{String.valueOf(moduleId), String.valueOf(agentId), String.valueOf(objectGuid)});
            return;
        }
        LOGGER.log(Level.INFO, "Configuration sent to agent {0} ({1}) for module {2}: {3}", new Object[]{String.valueOf(agentId), String.valueOf(objectGuid), String.valueOf(moduleId), configuration.toString()});
        if (configuration.optBoolean("usbUnBlockStatus"))
        {
            // the agent unblocks USB as told and reports back through the server's USB response callback
            JSONObject reply = new JSONObject().put("agentId", agentId).put("usbAction", configuration.opt("usbAction"))
                    .put("DeviceInstance", configuration.opt("DeviceInstance")).put("status", "unblocked");
            AgentManager.getInstance().agentCallback("usbUnBlockResponse", new ByteArrayInputStream(reply.toString().getBytes(StandardCharsets.UTF_8)));
        }
    }

    public Boolean checkRPCHealth()
    {
        return isRegistered();
    }

    public Boolean checkHTTPHealth()
    {
        return isRegistered();
    }

    public Map<String, Object> getHttpHealthStatus()
    {
        Map<String, Object> status = new HashMap<>();
        status.put("status", isRegistered());
        return status;
    }

    public AgentStatus getStatus()
    {
        return isRegistered() ? new AgentStatus("RUNNING", "NORMAL") : new AgentStatus("NOT_INSTALLED", "CRITICAL");
    }

    private boolean isRegistered()
    {
        return AgentManager.getInstance().getAgentObject(agentId) != null;
    }

    @Override
    public String toString()
    {
        return "{\"agentId\":" + agentId + ",\"objectGuid\":" + JSONObject.quote(objectGuid) + ",\"sourceId\":" + sourceId + "}";
    }
}
