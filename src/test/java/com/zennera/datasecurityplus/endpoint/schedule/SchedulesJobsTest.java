/*
 * Runs the module's two scheduled tasks through the host's command line and checks their effects
 * on agents and on disk. The first test breaks WS-02 by deleting its agent module and adds OLD-01
 * straight into the table with an agent that does not exist. It then checks that task 1 re-adds an
 * agent only for WS-02 and that a later push reaches that new agent. The second test builds schema
 * files and data folders under server.home, runs task 2, and checks that only the
 * DSPEmailAuditAttachments files and folders are gone.
 */
package com.zennera.datasecurityplus.endpoint.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Queue;
import java.util.logging.LogRecord;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.dsp.framework.component.agent.AgentManager;
import com.manageengine.dsp.framework.objects.agent.AgentObject;
import com.manageengine.dsp.framework.utils.CommonUtil;
import com.zennera.datasecurityplus.endpoint.constants.EndpointConstants;
import com.zennera.datasecurityplus.endpoint.modules.endpoint.EndpointManager;
import com.zennera.datasecurityplus.endpoint.modules.endpoint.WorkstationMissingFix;
import example.TestHost;
import org.junit.jupiter.api.Test;

/** The module's two scheduled tasks, run from the start as the host's task engine runs them. */
class SchedulesJobsTest {

	@Test
	void schedulerReAddsTheLostAgentOfAnExistingComputerOnly() throws Exception {
		// Checks the raw reply text for a successful configuration.
		assertTrue(TestHost.call("EndpointDevicesHandler.saveEndpointConfiguration {\"isNew\":true,\"domainId\":1,\"selectedWorkstations\":[\"guid-ws-02\"],"
				+ "\"policies\":[],\"HAS_CUSTOM_OBJECTS\":false,\"allObjectsList\":[]}").contains("\"SUCCESS\":true"));
		// guidToId maps the directory guid to the endpoint id; its configured row holds the agent
		// id before the agent is removed.
		Long agentId = EndpointManager.getInstance().getConfiguredComputerRow(EndpointManager.guidToId.get("guid-ws-02")).getLong("AGENT_ID");
		AgentManager.getInstance().deleteModule(agentId, EndpointConstants.MODULE_ID, true);
		// OLD-01 was configured before the directory deleted it; its agent is gone as well
		Row endpoint = new Row("DspEndpointDetails");
		endpoint.set("ENDPOINT_ID", 9005L);
		endpoint.set("OBJECT_GUID", "guid-old-01");
		endpoint.set("ENDPOINT_NAME", "OLD-01");
		endpoint.set("SOURCE_ID", 1L);
		endpoint.set("AGENT_ID", 9005L);
		DataObject dataObject = new WritableDataObject();
		dataObject.addRow(endpoint);
		CommonUtil.getPersistence().add(dataObject);
		// Deleting the module leaves no agent object for guid-ws-02.
		assertNull(AgentManager.getInstance().getAgentObject("guid-ws-02"));
		// Confirms the fix has work to do before the task runs.
		assertTrue(WorkstationMissingFix.getInstance().isUpdateRequired());

		// The task's reply is JSON null.
		assertEquals("null", TestHost.call("DspEndpointScheduler.executeTask {\"scheduleID\":1}"));

		assertNotNull(AgentManager.getInstance().getAgentObject("guid-ws-02"));
		assertNull(AgentManager.getInstance().getAgentObject("guid-old-01"));
		// the repaired endpoint's push reaches its re-added agent (a new id)
		Queue<LogRecord> agentLog = TestHost.logRecords(AgentObject.class);
		TestHost.call("EndpointManager.sendDataToEndpoint " + EndpointManager.guidToId.get("guid-ws-02"));
		// Parameter 0 is the agent id and parameter 1 the guid. Requiring an agent id that differs
		// from the deleted one proves the push went to the re-added agent.
		assertTrue(agentLog.stream().anyMatch(record -> record.getMessage().startsWith("Configuration sent") && "guid-ws-02".equals(record.getParameters()[1])
				&& !String.valueOf(agentId).equals(record.getParameters()[0])));
	}

	@Test
	void deleteSchedulerRemovesTheDummyAttachmentRepositoryOnly() throws Exception {
		// Starting first makes TestHost set server.home to its temporary folder; without it the
		// property could be unset and Path.of would fail.
		TestHost.start();
		Path home = Path.of(System.getProperty("server.home"));
		Path schema = home.resolve("apps/dataengine-xnode/conf/datarepository/schema");
		Path confSchema = home.resolve("conf/DataEngine/engines/xnode/datarepository/schema");
		Path archive = home.resolve("apps/dataengine-xnode/data/archive/endpoint-audit/DSPEmailAuditAttachments/2026");
		Path main = home.resolve("apps/dataengine-xnode/data/main/endpoint-audit/DSPEmailAuditAttachments");
		Path other = home.resolve("apps/dataengine-xnode/data/main/endpoint-audit/DSPEmailAuditReport");
		for (Path folder : new Path[]{schema, confSchema, archive, main, other}) {
			Files.createDirectories(folder);
		}
		// Two schemas are written, but only the attachments one should be removed.
		Files.writeString(schema.resolve("DSPEmailAuditAttachments_V1.json"), "{}");
		Files.writeString(schema.resolve("DSPEmailAuditReport_V1.json"), "{}");
		Files.writeString(confSchema.resolve("DSPEmailAuditAttachments_V1.json"), "{}");
		// The "part" files make the folders non-empty, so the task has to delete their contents as
		// well.
		Files.writeString(archive.resolve("part"), "x");
		Files.writeString(main.resolve("part"), "x");

		assertEquals("null", TestHost.call("DspEndpointDeleteScheduler.executeTask {\"scheduleID\":2}"));

		assertFalse(Files.exists(schema.resolve("DSPEmailAuditAttachments_V1.json")));
		assertFalse(Files.exists(confSchema.resolve("DSPEmailAuditAttachments_V1.json")));
		// The parent is the attachments folder in the archive, so the whole folder must be gone,
		// not just its subfolder.
		assertFalse(Files.exists(archive.getParent()));
		assertFalse(Files.exists(main));
		// The report schema and its data folder survive, so the removal is limited to attachments.
		assertTrue(Files.exists(schema.resolve("DSPEmailAuditReport_V1.json")));
		assertTrue(Files.exists(other));
	}
}
