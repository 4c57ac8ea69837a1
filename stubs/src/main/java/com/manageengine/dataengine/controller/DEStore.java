/* Host stand-in: the event store behind the host's data engine; keeps each repository's rows in the H2 table of the same name. Not the module's code. */
package com.manageengine.dataengine.controller;

import com.adventnet.db.api.RelationalAPI;

import java.io.BufferedReader;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Plain JDBC helpers shared by the event store, the report views and the archive stand-ins.
 */
public final class DEStore {

	private static final Logger LOGGER = Logger.getLogger(DEStore.class.getName());

	private DEStore() {
	}

	public static Connection connect() throws Exception {
		return RelationalAPI.getInstance().getConnection();
	}

	/** Checks a table or column name, so it can be put into SQL text. */
	public static String ident(String name) {
		if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
			throw new IllegalArgumentException("Invalid name: " + name);
		}
		return name.toUpperCase();
	}

	/** Column name (upper case) -> java.sql.Types code, in table order; empty when the table does not exist. */
	public static LinkedHashMap<String, Integer> columns(String table) throws Exception {
		LinkedHashMap<String, Integer> columns = new LinkedHashMap<>();
		if (table == null || !table.matches("[A-Za-z_][A-Za-z0-9_]*")) {
			return columns;
		}
		try (Connection con = connect()) {
			DatabaseMetaData meta = con.getMetaData();
			try (ResultSet rs = meta.getColumns(null, null, table.toUpperCase(), null)) {
				while (rs.next()) {
					columns.put(rs.getString("COLUMN_NAME").toUpperCase(), rs.getInt("DATA_TYPE"));
				}
			}
		}
		return columns;
	}

	public static boolean exists(String table) throws Exception {
		return !columns(table).isEmpty();
	}

	/** Inserts one row per JSON line of the file; answers {added, errors}. */
	public static int[] insertFile(String table, File file) throws Exception {
		Map<String, Integer> columns = columns(table);
		if (columns.isEmpty()) {
			throw new IllegalStateException("No repository " + table);
		}
		try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			return insertLines(table, reader);
		}
	}

	/** Inserts one row per JSON line read; answers {added, errors}. */
	public static int[] insertLines(String table, BufferedReader reader) throws Exception {
		Map<String, Integer> columns = columns(table);
		if (columns.isEmpty()) {
			throw new IllegalStateException("No repository " + table);
		}
		int added = 0;
		int errors = 0;
		try (Connection con = connect()) {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				if (line.isBlank()) {
					continue;
				}
				try {
					JSONObject row = new JSONObject(line);
					List<String> names = new ArrayList<>();
					List<Object> values = new ArrayList<>();
					for (String key : row.keySet()) {
						if (columns.containsKey(key.toUpperCase())) {
							names.add(ident(key));
							values.add(row.get(key) == JSONObject.NULL ? null : row.get(key));
						}
					}
					if (names.isEmpty()) {
						errors++;
						continue;
					}
					String sql = "INSERT INTO " + ident(table) + " (" + String.join(", ", names) + ") VALUES ("
							+ String.join(", ", java.util.Collections.nCopies(names.size(), "?")) + ")";
					update(con, sql, values);
					added++;
				} catch (Exception e) {
					LOGGER.log(Level.WARNING, "Event store: line not added to " + table + ": " + e.getMessage());
					errors++;
				}
			}
		}
		return new int[] { added, errors };
	}

	public static List<LinkedHashMap<String, Object>> query(String sql, List<Object> params) throws Exception {
		try (Connection con = connect()) {
			return query(con, sql, params);
		}
	}

	public static List<LinkedHashMap<String, Object>> query(Connection con, String sql, List<Object> params) throws Exception {
		List<LinkedHashMap<String, Object>> rows = new ArrayList<>();
		try (PreparedStatement ps = prepare(con, sql, params); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				LinkedHashMap<String, Object> row = new LinkedHashMap<>();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					row.put(meta.getColumnLabel(i).toUpperCase(), rs.getObject(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	public static long count(String sql, List<Object> params) throws Exception {
		List<LinkedHashMap<String, Object>> rows = query(sql, params);
		if (rows.isEmpty()) {
			return 0;
		}
		Object value = rows.get(0).values().iterator().next();
		return value == null ? 0 : ((Number) value).longValue();
	}

	public static int update(String sql, List<Object> params) throws Exception {
		try (Connection con = connect()) {
			return update(con, sql, params);
		}
	}

	static int update(Connection con, String sql, List<Object> params) throws Exception {
		try (PreparedStatement ps = prepare(con, sql, params)) {
			return ps.executeUpdate();
		}
	}

	private static PreparedStatement prepare(Connection con, String sql, List<Object> params) throws Exception {
		PreparedStatement ps = con.prepareStatement(sql);
		if (params != null) {
			for (int i = 0; i < params.size(); i++) {
				ps.setObject(i + 1, params.get(i));
			}
		}
		return ps;
	}

	/** Name of the event-time column of a repository, or null when it has none. */
	public static String timeColumn(String table) throws Exception {
		return columns(table).containsKey("TIME_GENERATED") ? "TIME_GENERATED" : null;
	}
}
