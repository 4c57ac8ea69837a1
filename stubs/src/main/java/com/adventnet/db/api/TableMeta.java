/* Host stand-in: column metadata and value coercion of the persistence stand-in over H2; not the module's code. */
package com.adventnet.db.api;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Columns (upper-case name -> java.sql.Types code), primary key and generated (identity) columns of a table,
 * read once from the database metadata. Also converts values to a column's type.
 */
public final class TableMeta {
    private static final Logger LOGGER = Logger.getLogger(TableMeta.class.getName());
    private static final Map<String, TableMeta> CACHE = new ConcurrentHashMap<>();

    public final String name;
    public final Map<String, Integer> types;
    public final List<String> primaryKey;
    public final Set<String> generated;

    private TableMeta(String name, Map<String, Integer> types, List<String> primaryKey, Set<String> generated) {
        this.name = name;
        this.types = Collections.unmodifiableMap(types);
        this.primaryKey = Collections.unmodifiableList(primaryKey);
        this.generated = Collections.unmodifiableSet(generated);
    }

    public static String upper(String s) {
        return s == null ? null : s.toUpperCase(Locale.ROOT);
    }

    /** Metadata of the table, or null when there is no such table. */
    public static TableMeta of(String table) {
        if (table == null) {
            return null;
        }
        String key = upper(table);
        TableMeta meta = CACHE.get(key);
        if (meta != null) {
            return meta;
        }
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            meta = read(c, key);
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Cannot read metadata of table " + table, e);
            return null;
        }
        if (meta != null) {
            CACHE.put(key, meta);
        }
        return meta;
    }

    static void clearCache() {
        CACHE.clear();
    }

    public static void forget(String table) {
        CACHE.remove(upper(table));
    }

    private static TableMeta read(Connection c, String key) throws SQLException {
        DatabaseMetaData md = c.getMetaData();
        Map<String, Integer> types = new LinkedHashMap<>();
        Set<String> generated = new HashSet<>();
        try (ResultSet rs = md.getColumns(null, "PUBLIC", key, null)) {
            while (rs.next()) {
                String col = rs.getString("COLUMN_NAME");
                types.put(col, rs.getInt("DATA_TYPE"));
                if ("YES".equalsIgnoreCase(rs.getString("IS_AUTOINCREMENT"))) {
                    generated.add(col);
                }
            }
        }
        if (types.isEmpty()) {
            return null;
        }
        Map<Short, String> pk = new java.util.TreeMap<>();
        try (ResultSet rs = md.getPrimaryKeys(null, "PUBLIC", key)) {
            while (rs.next()) {
                pk.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
            }
        }
        return new TableMeta(key, types, new ArrayList<>(pk.values()), generated);
    }

    /** The value converted to this table's column type (unknown columns: only JSON null and CLOBs are converted). */
    public Object coerce(String column, Object value) {
        Integer type = types.get(upper(column));
        return coerce(value, type == null ? Types.OTHER : type);
    }

    public static Object coerce(Object v, int type) {
        if (v == null || v == org.json.JSONObject.NULL) {
            return null;
        }
        try {
            if (v instanceof Clob) {
                Clob clob = (Clob) v;
                v = clob.getSubString(1, (int) clob.length());
            }
            switch (type) {
                case Types.BIGINT:
                    if (v instanceof Number) {
                        return ((Number) v).longValue();
                    }
                    if (v instanceof Boolean) {
                        return ((Boolean) v) ? 1L : 0L;
                    }
                    return v.toString().isBlank() ? null : Long.valueOf(v.toString().trim());
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.TINYINT:
                    if (v instanceof Number) {
                        return ((Number) v).intValue();
                    }
                    return v.toString().isBlank() ? null : Integer.valueOf(v.toString().trim());
                case Types.BOOLEAN:
                case Types.BIT:
                    if (v instanceof Boolean) {
                        return v;
                    }
                    if (v instanceof Number) {
                        return ((Number) v).intValue() != 0;
                    }
                    String s = v.toString().trim();
                    return s.isEmpty() ? null : ("true".equalsIgnoreCase(s) || "1".equals(s));
                case Types.DOUBLE:
                case Types.FLOAT:
                case Types.REAL:
                    return v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(v.toString().trim());
                case Types.DECIMAL:
                case Types.NUMERIC:
                    return v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
                case Types.CHAR:
                case Types.VARCHAR:
                case Types.LONGVARCHAR:
                case Types.NCHAR:
                case Types.NVARCHAR:
                case Types.LONGNVARCHAR:
                case Types.CLOB:
                case Types.NCLOB:
                    return v.toString();
                case Types.TIMESTAMP:
                case Types.TIMESTAMP_WITH_TIMEZONE:
                    if (v instanceof Timestamp) {
                        return v;
                    }
                    if (v instanceof java.util.Date) {
                        return new Timestamp(((java.util.Date) v).getTime());
                    }
                    if (v instanceof Number) {
                        return new Timestamp(((Number) v).longValue());
                    }
                    if (v instanceof LocalDateTime) {
                        return Timestamp.valueOf((LocalDateTime) v);
                    }
                    if (v instanceof OffsetDateTime) {
                        return Timestamp.from(((OffsetDateTime) v).toInstant());
                    }
                    String t = v.toString().trim();
                    return t.matches("-?\\d+") ? new Timestamp(Long.parseLong(t)) : Timestamp.valueOf(t);
                default:
                    return v;
            }
        } catch (RuntimeException | SQLException e) {
            // Leave an unconvertible value as it is; the database reports it if it is written.
            return v;
        }
    }

    /** Next value of the global id sequence DSP_ID_SEQ. */
    public static long nextId(Connection c) throws SQLException {
        try (java.sql.Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR DSP_ID_SEQ")) {
            rs.next();
            return rs.getLong(1);
        }
    }
}
