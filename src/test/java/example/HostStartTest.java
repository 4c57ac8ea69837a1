/*
 * Starts the host directly on its own in-memory database and checks its start-up work. After the
 * directory script is loaded and an endpoint row stored as WS-01-OLD with agent 500 is added,
 * start loads the profile types and renames the endpoint to WS-01. It also maps agent 500 to
 * endpoint 1, creates sync details for that agent, and the group OU mapping table exists
 * afterwards.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.dsp.framework.utils.CommonUtil;
import com.zennera.datasecurityplus.endpoint.cache.EndpointCacheHandler;
import com.zennera.datasecurityplus.endpoint.modules.endpoint.EndpointManager;
import com.zennera.datasecurityplus.endpoint.modules.endpoint.EndpointSyncManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HostStartTest {

	@Test
	void startLoadsProfileTypesAndConfiguredEndpoints(@TempDir Path home) throws Exception {
		System.setProperty("server.home", home.toString());
		// A URL of its own gives a database separate from TestHost's. DB_CLOSE_DELAY=-1 keeps the
		// H2 in-memory database alive between connections.
		System.setProperty("dsp.db.url", "jdbc:h2:mem:start;DB_CLOSE_DELAY=-1");
		// The sql command's reply begins with a statements field.
		assertTrue(HostStart.call("sql stubs/directory-example.sql").startsWith("{\"statements\""));
		// The row is stored before start so that start finds it with the outdated name.
		Row endpoint = new Row("DspEndpointDetails");
		endpoint.set("ENDPOINT_ID", 1L);
		endpoint.set("OBJECT_GUID", "guid-ws-01");
		endpoint.set("ENDPOINT_NAME", "WS-01-OLD");
		endpoint.set("SOURCE_ID", 1L);
		endpoint.set("IS_ENABLED", true);
		endpoint.set("AGENT_ID", 500L);
		DataObject dataObject = new WritableDataObject();
		dataObject.addRow(endpoint);
		CommonUtil.getPersistence().add(dataObject);

		HostStart.start();

		assertTrue(EndpointCacheHandler.getProfileTypesList().toString().contains("FileAudit"));
		assertEquals("WS-01", EndpointManager.getInstance().getConfiguredComputerRow(1L).getString("ENDPOINT_NAME"));
		assertEquals(1L, EndpointManager.endpointAgentMap.get(500L));
		assertNotNull(EndpointSyncManager.getInstance().getSyncDetails(500L));
		try (Connection connection = RelationalAPI.getInstance().getConnection()) {
			// A null schema name means PUBLIC for this check.
			assertTrue(RelationalAPI.getInstance().getDBAdapter().isTablePresentInDB(connection, null, "DspEndpointGroupOUMapping"));
		}
	}
}
