/* Host stand-in: minimal replacement for the host's agent manager (in-process agents, recorded in DspAgentDetails / DspAgentModules / DspAgentMSIDetails); not the module's code. */
package com.manageengine.dsp.framework.component.agent;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.dsp.framework.objects.agent.AgentObject;
import com.manageengine.dsp.framework.objects.agent.SyncConfiguration;
import com.manageengine.dsp.framework.utils.CommonUtil;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One agent per computer GUID. The registry is in memory, written through to DspAgentDetails (the
 * agent) and DspAgentModules (modules on it), so agents outlive a restart of a file database. The
 * agent id is the AGENT_MSI_ID of the computer's DspAgentMSIDetails row (one is added when the
 * computer has none), which is how the module finds an endpoint's agent.
 */
public class AgentManager
{
    private static final Logger LOGGER = Logger.getLogger(AgentManager.class.getName());
    private static final AgentManager INSTANCE = new AgentManager();

    private final Map<Long, AgentObject> agents = new ConcurrentHashMap<>();
    private final Map<String, Long> agentIdByGuid = new ConcurrentHashMap<>();
    private final Map<Long, SyncConfiguration> syncConfigurations = new ConcurrentHashMap<>();
    private final Map<String, Consumer<InputStream>> agentCallbacks = new ConcurrentHashMap<>();
    private volatile boolean loaded = false;

    public static AgentManager getInstance()
    {
        return INSTANCE;
    }

    /** Host-side hook: the host registers each module's SyncConfiguration (the endpoint module is 4). */
    public void registerSyncConfiguration(Long moduleId, SyncConfiguration syncConfiguration)
    {
        syncConfigurations.put(moduleId, syncConfiguration);
    }

    /** Host-side hook: the host's web layer routes an agent's HTTP callback (by its name) to a module's handler. */
    public void registerAgentCallback(String name, Consumer<InputStream> handler)
    {
        agentCallbacks.put(name, handler);
    }

    /** Host-side: an agent's HTTP callback reaching the server; handed to the routed handler, if any. */
    public void agentCallback(String name, InputStream body)
    {
        Consumer<InputStream> handler = agentCallbacks.get(name);
        if (handler == null)
        {
            LOGGER.log(Level.WARNING, "No route for agent callback {0}", name);
            return;
        }
        handler.accept(body);
    }

    /** Host-side lookup used by AgentObject.syncConfiguration. */
    public SyncConfiguration getSyncConfiguration(Long moduleId)
    {
        return moduleId == null ? null : syncConfigurations.get(moduleId);
    }

    /** Installs an agent for the computer (or reuses its agent) and configures the module on it; returns the agent id. */
    public synchronized Long configureAgent(String objectGuid, Long moduleId, Boolean isWorkstation)
    {
        load();
        if (objectGuid == null)
        {
            throw new IllegalArgumentException("configureAgent needs a computer GUID");
        }
        try
        {
            Long agentId = agentIdByGuid.get(objectGuid);
            if (agentId == null)
            {
                Row computer = AgentManagerUtil.getComputerRow(objectGuid);
                Long sourceId = computer == null ? null : computer.getLong("SOURCE_ID");
                String name = computer == null ? null : computerName(computer);
                agentId = installerId(objectGuid, sourceId, name);
                Row agentRow = new Row("DspAgentDetails");
                agentRow.set("AGENT_ID", agentId);
                agentRow.set("OBJECT_GUID", objectGuid);
                agentRow.set("SOURCE_ID", sourceId);
                agentRow.set("COMPUTER_NAME", name);
                add(agentRow);
                agents.put(agentId, new AgentObject(agentId, objectGuid, sourceId));
                agentIdByGuid.put(objectGuid, agentId);
                LOGGER.log(Level.INFO, "Agent {0} installed for computer {1} ({2}, source {3}, workstation {4})",
                        new Object[]{String.valueOf(agentId), String.valueOf(objectGuid), String.valueOf(name), String.valueOf(sourceId), String.valueOf(isWorkstation)});
            }
            if (CommonUtil.getPersistence().get("DspAgentModules", moduleCriteria(agentId, moduleId)).isEmpty())
            {
                Row moduleRow = new Row("DspAgentModules");
                moduleRow.set("AGENT_ID", agentId);
                moduleRow.set("MODULE_ID", moduleId);
                add(moduleRow);
            }
            LOGGER.log(Level.INFO, "Module {0} configured on agent {1}", new Object[]{String.valueOf(moduleId), String.valueOf(agentId)});
            return agentId;
        }
        catch (Exception ex)
        {
            throw new IllegalStateException("Could not configure an agent for " + objectGuid, ex);
        }
    }

    /** Removes the module from the agent; with removeAgent, an agent left without modules is uninstalled. */
    public synchronized void deleteModule(Long agentId, Long moduleId, boolean removeAgent)
    {
        load();
        if (agentId == null || !agents.containsKey(agentId))
        {
            LOGGER.log(Level.INFO, "deleteModule: no agent {0}", String.valueOf(agentId));
            return;
        }
        try
        {
            CommonUtil.getPersistence().delete(moduleCriteria(agentId, moduleId));
            LOGGER.log(Level.INFO, "Module {0} removed from agent {1}", new Object[]{String.valueOf(moduleId), String.valueOf(agentId)});
            Criteria agentModules = new Criteria(Column.getColumn("DspAgentModules", "AGENT_ID"), agentId, 0);
            if (removeAgent && CommonUtil.getPersistence().get("DspAgentModules", agentModules).isEmpty())
            {
                CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("DspAgentDetails", "AGENT_ID"), agentId, 0));
                CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("DspAgentMSIDetails", "AGENT_MSI_ID"), agentId, 0));
                agents.remove(agentId);
                agentIdByGuid.values().remove(agentId);
                LOGGER.log(Level.INFO, "Agent {0} uninstalled (no module left)", String.valueOf(agentId));
            }
        }
        catch (Exception ex)
        {
            throw new IllegalStateException("Could not remove module " + moduleId + " from agent " + agentId, ex);
        }
    }

    public AgentObject getAgentObject(Long agentId)
    {
        load();
        return agentId == null ? null : agents.get(agentId);
    }

    public AgentObject getAgentObject(String objectGuid)
    {
        load();
        Long agentId = objectGuid == null ? null : agentIdByGuid.get(objectGuid);
        return agentId == null ? null : agents.get(agentId);
    }

    private void load()
    {
        if (loaded)
        {
            return;
        }
        synchronized (this)
        {
            if (loaded)
            {
                return;
            }
            loaded = true;
            try
            {
                DataObject dataObject = CommonUtil.getPersistence().get("DspAgentDetails", (Criteria) null);
                Iterator<?> rows = dataObject.getRows("DspAgentDetails");
                while (rows.hasNext())
                {
                    Row row = (Row) rows.next();
                    Long agentId = row.getLong("AGENT_ID");
                    String objectGuid = row.getString("OBJECT_GUID");
                    agents.put(agentId, new AgentObject(agentId, objectGuid, row.getLong("SOURCE_ID")));
                    agentIdByGuid.put(objectGuid, agentId);
                }
                LOGGER.log(Level.INFO, "{0} agent(s) loaded from DspAgentDetails", String.valueOf(agents.size()));
            }
            catch (Exception ex)
            {
                LOGGER.log(Level.WARNING, "Could not load agents from DspAgentDetails", ex);
            }
        }
    }

    /** AGENT_MSI_ID of the computer's installer row; a row is added (with a new id) when there is none. */
    private static Long installerId(String objectGuid, Long sourceId, String name) throws Exception
    {
        DataObject installers = CommonUtil.getPersistence().get("DspAgentMSIDetails",
                new Criteria(Column.getColumn("DspAgentMSIDetails", "OBJECT_GUID"), objectGuid, 0));
        if (!installers.isEmpty())
        {
            return installers.getFirstRow("DspAgentMSIDetails").getLong("AGENT_MSI_ID");
        }
        Row installer = new Row("DspAgentMSIDetails");
        installer.set("OBJECT_GUID", objectGuid);
        installer.set("SOURCE_ID", sourceId);
        installer.set("COMPUTER_NAME", name);
        add(installer);
        return installer.getLong("AGENT_MSI_ID");
    }

    private static void add(Row row) throws Exception
    {
        DataObject dataObject = new WritableDataObject();
        dataObject.addRow(row);
        if (row.getTableName().equalsIgnoreCase("DspAgentMSIDetails") && row.get("AGENT_MSI_ID") == null)
        {
            row.set("AGENT_MSI_ID", nextId());
        }
        CommonUtil.getPersistence().add(dataObject);
    }

    private static Criteria moduleCriteria(Long agentId, Long moduleId)
    {
        return new Criteria(Column.getColumn("DspAgentModules", "AGENT_ID"), agentId, 0)
                .and(new Criteria(Column.getColumn("DspAgentModules", "MODULE_ID"), moduleId, 0));
    }

    private static String computerName(Row computer)
    {
        Object name = computer.getTableName().equalsIgnoreCase("DspWorkgroupConfiguration") ? computer.get("COMPUTER_NAME") : computer.get("NAME");
        return name == null ? null : name.toString();
    }

    private static Long nextId() throws Exception
    {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT NEXT VALUE FOR DSP_ID_SEQ"))
        {
            resultSet.next();
            return resultSet.getLong(1);
        }
    }
}
