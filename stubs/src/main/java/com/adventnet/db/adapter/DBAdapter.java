/* Host stand-in: minimal replacement for the host's database adapter (type of RelationalAPI.getDBAdapter()); not the module's code. */
package com.adventnet.db.adapter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

public class DBAdapter {
    /** Whether the table exists (names are case-insensitive; a null schema means PUBLIC). */
    public boolean isTablePresentInDB(Connection connection, String schemaName, String tableName) throws SQLException {
        String schema = schemaName == null ? "PUBLIC" : schemaName.toUpperCase(Locale.ROOT);
        try (ResultSet rs = connection.getMetaData().getTables(null, schema, tableName.toUpperCase(Locale.ROOT), null)) {
            return rs.next();
        }
    }
}
