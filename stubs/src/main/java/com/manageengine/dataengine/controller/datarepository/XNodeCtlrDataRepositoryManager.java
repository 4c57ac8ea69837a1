/* Host stand-in: minimal replacement for the host's repository manager (drops an event-store repository); not the module's code. */
package com.manageengine.dataengine.controller.datarepository;

import com.adventnet.db.api.TableMeta;
import com.manageengine.dataengine.controller.DEStore;

import java.util.logging.Level;
import java.util.logging.Logger;

public class XNodeCtlrDataRepositoryManager {

	private static final Logger LOGGER = Logger.getLogger(XNodeCtlrDataRepositoryManager.class.getName());

	/** Deletes the repository (schema and rows); the name may carry a schema-file suffix such as "_V1.json". */
	public void deleteDataRepository(String repositoryConf) throws Exception {
		String name = repositoryConf.replaceAll("(_V\\d+)?\\.json$", "");
		if (DEStore.exists(name)) {
			DEStore.update("DROP TABLE " + DEStore.ident(name), null);
			TableMeta.forget(name);
			LOGGER.log(Level.INFO, "Data repository {0} deleted", name);
		} else {
			LOGGER.log(Level.INFO, "Data repository {0} not present", name);
		}
	}
}
