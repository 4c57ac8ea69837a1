package example;

import java.nio.file.Files;

/** Starts the module as the start does, on an in-memory database with the example directory loaded. */
public final class TestHost {

	private static boolean started;

	private TestHost() {
	}

	public static synchronized void start() throws Exception {
		if (!started) {
			System.setProperty("server.home", Files.createTempDirectory("server-home").toString());
			System.setProperty("dsp.db.url", "jdbc:h2:mem:test;DB_CLOSE_DELAY=-1");
			HostStart.call("sql stubs/directory-example.sql");
			HostStart.start();
			started = true;
		}
	}

	/** One call as the start takes it, e.g. {@code call("EndpointDeletionNotifier.deleteSourceReference [1]")}; answers its JSON. */
	public static String call(String line) throws Exception {
		start();
		return HostStart.call(line);
	}
}
