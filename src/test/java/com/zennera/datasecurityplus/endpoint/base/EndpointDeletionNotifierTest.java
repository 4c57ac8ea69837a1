/*
 * Checks that the deletion notifier refuses to drop a source while an endpoint row still points at
 * it. An unreferenced id is expected to succeed first. One DspEndpointDetails row is then written
 * for source 9301, after which that source fails and the unreferenced 9302 still succeeds.
 */
package com.zennera.datasecurityplus.endpoint.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.dsp.framework.component.base.SourceDeletionResult;
import com.manageengine.dsp.framework.utils.CommonUtil;
import org.junit.jupiter.api.Test;

class EndpointDeletionNotifierTest {

	@Test
	void sourceInUseByAnEndpointCannotBeDeleted() throws Exception {
		EndpointDeletionNotifier notifier = EndpointDeletionNotifier.getInstance();
		// No endpoint refers to 9301 yet, so this first delete must succeed; the same id fails
		// once the row below exists.
		assertEquals(SourceDeletionResult.SUCCESS, notifier.deleteSourceReference(9301L));

		Row endpoint = new Row("DspEndpointDetails");
		endpoint.set("ENDPOINT_ID", 9301L);
		endpoint.set("OBJECT_GUID", "guid-9301");
		endpoint.set("ENDPOINT_NAME", "ws-9301");
		endpoint.set("SOURCE_ID", 9301L);
		endpoint.set("IS_ENABLED", true);
		endpoint.set("AGENT_ID", 1L);
		DataObject dataObject = new WritableDataObject();
		dataObject.addRow(endpoint);
		CommonUtil.getPersistence().add(dataObject);

		assertEquals(SourceDeletionResult.FAILURE, notifier.deleteSourceReference(9301L));
		assertEquals(SourceDeletionResult.SUCCESS, notifier.deleteSourceReference(9302L));
	}
}
