package example;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.adventnet.db.api.RelationalAPI;

/** Starts the module as the start does, on an in-memory database with the example directory loaded. */
public final class TestHost {

	/**
	 * Read and set only inside the synchronized start, so the host starts once per JVM.
	 */
	private static boolean started;
	/** Loggers a capture is attached to, held so they are not collected (and their handlers lost) before the class logging loads. */
	private static final List<Logger> CAPTURED = new CopyOnWriteArrayList<>();

	private TestHost() {
	}

	public static synchronized void start() throws Exception {
		if (!started) {
			// Each JVM gets a fresh temp home and the shared in-memory "test" database, which
			// stays open between connections.
			System.setProperty("server.home", Files.createTempDirectory("server-home").toString());
			System.setProperty("dsp.db.url", "jdbc:h2:mem:test;DB_CLOSE_DELAY=-1");
			// The example directory must be in the database before the start reads it.
			HostStart.call("sql stubs/directory-example.sql");
			HostStart.start();
			// Set only after the start returns, so a start that throws is tried again on the next
			// call.
			started = true;
		}
	}

	/** One call as the start takes it, e.g. {@code call("EndpointDeletionNotifier.deleteSourceReference [1]")}; answers its JSON. */
	public static String call(String line) throws Exception {
		start();
		return HostStart.call(line);
	}

	/** Lets queued work (pushes to agents and the share updates they start) finish, as the start does before it exits. */
	public static void finish() throws InterruptedException {
		HostStart.finish();
	}

	/** From now on, every record logged under that class's name (as the host stand-ins log) is appended to the returned queue. */
	public static Queue<LogRecord> logRecords(Class<?> type) {
		Queue<LogRecord> records = new ConcurrentLinkedQueue<>();
		Logger logger = Logger.getLogger(type.getName());
		CAPTURED.add(logger);
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord logRecord) {
				records.add(logRecord);
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		return records;
	}

	/** The first column of the first row a query answers (a count), -1 for none. */
	public static long count(String sql) {
		try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement();
				ResultSet result = statement.executeQuery(sql)) {
			// A query with no rows answers -1; any SQL error becomes unchecked so callers need no
			// throws clause.
			return result.next() ? result.getLong(1) : -1;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
