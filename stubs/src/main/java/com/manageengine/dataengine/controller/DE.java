/* Host stand-in: minimal replacement for the host's data-engine entry point (event store over H2 tables); not the module's code. */
package com.manageengine.dataengine.controller;

import com.manageengine.dataengine.controller.datarepository.CtlrDataRepository;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * DE.DR() gives the repository controller: getDataRepository(name) and nodeActions().addData(repo, file).
 */
public class DE {

	private static final Logger LOGGER = Logger.getLogger(DE.class.getName());
	private static final DataRepositoryController CONTROLLER = new DataRepositoryController();

	public static DataRepositoryController DR() {
		return CONTROLLER;
	}

	public static class DataRepositoryController {

		private final NodeActions nodeActions = new NodeActions();

		/** The repository of that name; it must exist as a table in the event store. */
		public CtlrDataRepository getDataRepository(String name) throws Exception {
			if (name == null || !DEStore.exists(name)) {
				throw new IllegalArgumentException("No data repository named " + name);
			}
			return new CtlrDataRepository(name);
		}

		public NodeActions nodeActions() {
			return nodeActions;
		}
	}

	public static class NodeActions {

		/** Adds the rows of a temp file (one JSON object a line) to the repository; answers the counts. */
		public JSONObject addData(CtlrDataRepository repository, String fileName) throws Exception {
			File file = new File(fileName);
			if (!file.isFile()) {
				throw new IllegalArgumentException("No such file " + fileName);
			}
			int[] counts = DEStore.insertFile(repository.getName(), file);
			LOGGER.log(Level.INFO, "Event store: {0} rows added to {1}, {2} errors", new Object[] { counts[0], repository.getName(), counts[1] });
			return new JSONObject().put("repository", repository.getName()).put("added_count", counts[0]).put("error_count", counts[1]);
		}
	}
}
