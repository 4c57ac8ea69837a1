/* Host stand-in: the persistence service over H2 (what the host's CommonUtil.getPersistence() hands out); not the module's code. */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.api.TableMeta;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SqlBuilder;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads and writes rows with one short-lived JDBC connection per call (a transaction per write), so it can be
 * used from any thread.
 */
public final class PersistenceImpl implements Persistence {
    private static final Logger LOGGER = Logger.getLogger(PersistenceImpl.class.getName());
    private static final PersistenceImpl INSTANCE = new PersistenceImpl();

    private PersistenceImpl() {
    }

    public static Persistence getInstance() {
        return INSTANCE;
    }

    static Connection connection() throws SQLException {
        return RelationalAPI.getInstance().getConnection();
    }

    static DataAccessException failure(String what, Exception e) {
        LOGGER.log(Level.FINE, what, e);
        return new DataAccessException(what + ": " + e.getMessage(), e);
    }

    static PreparedStatement prepare(Connection c, SqlBuilder.Built b) throws SQLException {
        LOGGER.log(Level.FINEST, "SQL: {0}", b);
        PreparedStatement ps = c.prepareStatement(b.sql.toString());
        for (int i = 0; i < b.params.size(); i++) {
            ps.setObject(i + 1, b.params.get(i));
        }
        return ps;
    }

    /** Gives each generated (identity) column without a value the next value of DSP_ID_SEQ. */
    static void fillGenerated(Row row) throws DataAccessException {
        TableMeta meta = TableMeta.of(row.tableName);
        if (meta == null || meta.generated.stream().allMatch(g -> row.values.get(g) != null)) {
            return;
        }
        try (Connection c = connection()) {
            for (String g : meta.generated) {
                if (row.values.get(g) == null) {
                    row.values.put(g, TableMeta.nextId(c));
                }
            }
        } catch (SQLException e) {
            throw failure("Cannot generate id for " + row.tableName, e);
        }
    }

    @Override
    public DataObject get(SelectQuery query) throws DataAccessException {
        WritableDataObject d = new WritableDataObject();
        SqlBuilder.Built b;
        try {
            b = SqlBuilder.select(query);
        } catch (RuntimeException e) {
            throw failure("Bad select query", e);
        }
        try (Connection c = connection(); PreparedStatement ps = prepare(c, b); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            Map<String, Set<List<Object>>> seen = new LinkedHashMap<>();
            for (String t : b.tables) {
                seen.put(t, new HashSet<>());
                d.list(t);
            }
            while (rs.next()) {
                for (String t : b.tables) {
                    Row row = new Row(t);
                    boolean allNull = true;
                    for (int i = 0; i < b.resultColumns.size(); i++) {
                        String[] rc = b.resultColumns.get(i);
                        if (rc[0].equals(t)) {
                            Object v = TableMeta.coerce(rs.getObject(i + 1), md.getColumnType(i + 1));
                            allNull &= v == null;
                            row.values.put(rc[1], v);
                        }
                    }
                    row.storedKey = row.currentKey();
                    if (allNull || (b.tables.size() > 1 && !seen.get(t).add(new ArrayList<>(row.storedKey.values())))) {
                        continue;
                    }
                    d.list(t).add(row);
                }
            }
        } catch (SQLException e) {
            throw failure("Select failed: " + b, e);
        }
        return d;
    }

    @Override
    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery q = new SelectQueryImpl(Table.getTable(tableName));
        q.addSelectColumn(Column.getColumn(tableName, "*"));
        q.setCriteria(criteria);
        return get(q);
    }

    /** Rows equal to the given row's values (all rows for a null row). */
    @Override
    public DataObject get(String tableName, Row row) throws DataAccessException {
        Criteria criteria = null;
        if (row != null) {
            for (Map.Entry<String, Object> e : row.values.entrySet()) {
                Criteria one = new Criteria(Column.getColumn(tableName, e.getKey()), e.getValue(), 0);
                criteria = criteria == null ? one : criteria.and(one);
            }
        }
        return get(tableName, criteria);
    }

    @Override
    public void add(DataObject dataObject) throws DataAccessException {
        write((WritableDataObject) dataObject);
    }

    @Override
    public void update(DataObject dataObject) throws DataAccessException {
        write((WritableDataObject) dataObject);
    }

    /** Writes the pending changes in the order they were made, in one transaction. */
    private static void write(WritableDataObject d) throws DataAccessException {
        List<WritableDataObject.Change> done = new ArrayList<>();
        try (Connection c = connection()) {
            c.setAutoCommit(false);
            try {
                for (WritableDataObject.Change ch : d.changes) {
                    write(c, ch);
                    done.add(ch);
                }
                c.commit();
            } catch (SQLException | RuntimeException e) {
                c.rollback();
                throw e;
            }
        } catch (SQLException | RuntimeException e) {
            throw failure("Write failed at change " + (done.size() + 1) + " of " + d.changes.size(), e);
        }
        for (WritableDataObject.Change ch : done) {
            ch.row().storedKey = ch.kind() == WritableDataObject.DELETE ? null : ch.row().currentKey();
        }
        d.changes.clear();
    }

    private static void write(Connection c, WritableDataObject.Change ch) throws SQLException {
        Row row = ch.row();
        TableMeta meta = TableMeta.of(row.tableName);
        if (meta == null) {
            throw new SQLException("No such table: " + row.tableName);
        }
        SqlBuilder.Built b = new SqlBuilder.Built();
        List<String> cols = new ArrayList<>();
        for (String col : row.values.keySet()) {
            if (meta.types.containsKey(col)) {
                cols.add(col);
            } else {
                LOGGER.log(Level.WARNING, "Table {0} has no column {1}; value not written", new Object[] {row.tableName, col});
            }
        }
        String table = "\"" + meta.name + "\"";
        if (ch.kind() == WritableDataObject.ADD) {
            for (String g : meta.generated) {
                if (row.values.get(g) == null) {
                    row.values.put(g, TableMeta.nextId(c));
                    if (!cols.contains(g)) {
                        cols.add(g);
                    }
                }
            }
            if (cols.isEmpty()) {
                b.sql.append("INSERT INTO ").append(table).append(" DEFAULT VALUES");
            } else {
                b.sql.append("INSERT INTO ").append(table).append(" (").append(quoted(cols)).append(") VALUES (")
                        .append("?, ".repeat(cols.size() - 1)).append("?)");
                cols.forEach(col -> b.params.add(row.values.get(col)));
            }
        } else {
            Map<String, Object> key = row.storedKey != null ? row.storedKey : row.currentKey();
            if (ch.kind() == WritableDataObject.UPDATE) {
                if (cols.isEmpty()) {
                    return;
                }
                b.sql.append("UPDATE ").append(table).append(" SET ").append(quoted(cols).replace("\",", "\" = ?,")).append(" = ?");
                cols.forEach(col -> b.params.add(row.values.get(col)));
            } else {
                b.sql.append("DELETE FROM ").append(table);
            }
            b.sql.append(" WHERE ");
            int i = 0;
            for (Map.Entry<String, Object> e : key.entrySet()) {
                b.sql.append(i++ > 0 ? " AND " : "").append('"').append(e.getKey()).append('"');
                if (e.getValue() == null) {
                    b.sql.append(" IS NULL");
                } else {
                    b.sql.append(" = ?");
                    b.params.add(e.getValue());
                }
            }
            if (key.isEmpty()) {
                throw new SQLException("Row of " + row.tableName + " has no key to update or delete by");
            }
        }
        try (PreparedStatement ps = prepare(c, b)) {
            ps.executeUpdate();
        }
    }

    private static String quoted(List<String> cols) {
        return "\"" + String.join("\", \"", cols) + "\"";
    }

    @Override
    public void update(UpdateQuery query) throws DataAccessException {
        SqlBuilder.Built b = null;
        try (Connection c = connection()) {
            b = SqlBuilder.build(query);
            try (PreparedStatement ps = prepare(c, b)) {
                ps.executeUpdate();
            }
        } catch (SQLException | RuntimeException e) {
            throw failure("Update failed: " + b, e);
        }
    }

    @Override
    public void delete(Criteria criteria) throws DataAccessException {
        SqlBuilder.Built b = null;
        try (Connection c = connection()) {
            b = SqlBuilder.delete(criteria);
            try (PreparedStatement ps = prepare(c, b)) {
                ps.executeUpdate();
            }
        } catch (SQLException | RuntimeException e) {
            throw failure("Delete failed: " + b, e);
        }
    }
}
