/* Host stand-in: minimal replacement for the host's relational API (JDBC connections to H2); not the module's code. */
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SqlBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands out new JDBC connections (the caller closes them) to the URL in system property {@code dsp.db.url}
 * (default an in-memory H2 database). On first use of a URL, when table DSPENDPOINTDETAILS is absent,
 * runs the classpath scripts /host-schema.sql and /endpoint-schema.sql.
 */
public class RelationalAPI {
    private static final Logger LOGGER = Logger.getLogger(RelationalAPI.class.getName());
    private static final RelationalAPI INSTANCE = new RelationalAPI();
    private static final DBAdapter ADAPTER = new DBAdapter();
    private static String readyUrl;
    /** Kept open so the database stays open between the short-lived connections. */
    private static Connection keeper;

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    public Connection getConnection() throws SQLException {
        String url = System.getProperty("dsp.db.url", "jdbc:h2:mem:dsp;DB_CLOSE_DELAY=-1");
        prepare(url);
        return DriverManager.getConnection(url, "sa", "");
    }

    public DBAdapter getDBAdapter() {
        return ADAPTER;
    }

    /** The SQL of a select or update query, with its values written in for reading. */
    public String getSelectSQL(Query query) {
        return SqlBuilder.build(query).toString();
    }

    private static synchronized void prepare(String url) throws SQLException {
        if (url.equals(readyUrl)) {
            return;
        }
        if (keeper != null) {
            try {
                keeper.close();
            } catch (SQLException ignored) {
                // an old database is no longer needed
            }
        }
        keeper = DriverManager.getConnection(url, "sa", "");
        TableMeta.clearCache();
        if (!ADAPTER.isTablePresentInDB(keeper, null, "DSPENDPOINTDETAILS")) {
            runScript(keeper, "/host-schema.sql");
            runScript(keeper, "/endpoint-schema.sql");
        }
        readyUrl = url;
    }

    /** Runs a classpath SQL script: statements end with ';' at the end of a line, '--' starts a comment. */
    private static void runScript(Connection c, String resource) throws SQLException {
        InputStream in = RelationalAPI.class.getResourceAsStream(resource);
        if (in == null) {
            LOGGER.log(Level.WARNING, "Schema script {0} not found on the classpath", resource);
            return;
        }
        StringBuilder sql = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)); Statement st = c.createStatement()) {
            String line;
            while ((line = r.readLine()) != null) {
                line = stripComment(line);
                if (line.isBlank()) {
                    continue;
                }
                sql.append(line).append('\n');
                if (line.stripTrailing().endsWith(";")) {
                    String s = sql.toString().stripTrailing();
                    st.execute(s.substring(0, s.length() - 1));
                    sql.setLength(0);
                }
            }
            if (!sql.toString().isBlank()) {
                st.execute(sql.toString());
            }
        } catch (IOException e) {
            throw new SQLException("Cannot read " + resource, e);
        } catch (SQLException e) {
            throw new SQLException("Failed in " + resource + ": " + sql, e);
        }
        LOGGER.log(Level.INFO, "Ran schema script {0}", resource);
    }

    private static String stripComment(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch == '\'') {
                quoted = !quoted;
            } else if (!quoted && ch == '-' && i + 1 < line.length() && line.charAt(i + 1) == '-') {
                return line.substring(0, i);
            }
        }
        return line;
    }
}
