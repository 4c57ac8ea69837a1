/* Host stand-in: minimal replacement for the host's table row; not the module's code. */
package com.adventnet.persistence;

import com.adventnet.db.api.TableMeta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Values of one row of a table, by column name (case-insensitive). Values are converted to the column's
 * type when set (BIGINT -> Long, BOOLEAN -> Boolean, VARCHAR -> String, TIMESTAMP -> Timestamp).
 */
public class Row {
    final String tableName;
    final Map<String, Object> values = new LinkedHashMap<>();
    /** Primary-key values as last read from or written to the database (null: not stored yet). */
    Map<String, Object> storedKey;

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public Object get(String columnName) {
        return values.get(TableMeta.upper(columnName));
    }

    public void set(String columnName, Object value) {
        TableMeta meta = TableMeta.of(tableName);
        values.put(TableMeta.upper(columnName), meta == null ? TableMeta.coerce(value, java.sql.Types.OTHER) : meta.coerce(columnName, value));
    }

    public Long getLong(String columnName) {
        Object v = get(columnName);
        return v == null ? null : v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString().trim());
    }

    public String getString(String columnName) {
        Object v = get(columnName);
        return v == null ? null : v.toString();
    }

    public Boolean getBoolean(String columnName) {
        Object v = get(columnName);
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        return v instanceof Number ? ((Number) v).intValue() != 0 : Boolean.valueOf(v.toString().trim());
    }

    /** Column names of the table (upper case), from the database; for an unknown table the columns set so far. */
    public List getColumns() {
        TableMeta meta = TableMeta.of(tableName);
        return new ArrayList<>(meta == null ? values.keySet() : meta.types.keySet());
    }

    /** Primary-key values now held (or, for a table without a key, all values). */
    Map<String, Object> currentKey() {
        TableMeta meta = TableMeta.of(tableName);
        if (meta == null || meta.primaryKey.isEmpty()) {
            return new LinkedHashMap<>(values);
        }
        Map<String, Object> key = new LinkedHashMap<>();
        for (String pk : meta.primaryKey) {
            key.put(pk, values.get(pk));
        }
        return key;
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
