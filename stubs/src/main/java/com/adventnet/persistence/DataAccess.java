/* Host stand-in: minimal replacement for the host's static data access; not the module's code. */
package com.adventnet.persistence;

import com.adventnet.db.api.TableMeta;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Criteria;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public final class DataAccess {
    private DataAccess() {
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return PersistenceImpl.getInstance().get(tableName, criteria);
    }

    /** Gives every row of the data object its generated ids (already done when a row is added). */
    public static void fillGeneratedValues(DataObject dataObject) throws DataAccessException {
        for (List<Row> rows : ((WritableDataObject) dataObject).rows.values()) {
            for (Row row : rows) {
                PersistenceImpl.fillGenerated(row);
            }
        }
    }

    /** Creates the table (if absent) from its definition; the module name is not used. */
    public static void createTable(String moduleName, TableDefinition definition) throws DataAccessException {
        String ddl = definition.toCreateSQL();
        try (Connection c = PersistenceImpl.connection(); Statement st = c.createStatement()) {
            st.execute(ddl);
        } catch (SQLException e) {
            throw PersistenceImpl.failure("Cannot create table: " + ddl, e);
        }
        TableMeta.forget(definition.getTableName());
    }
}
