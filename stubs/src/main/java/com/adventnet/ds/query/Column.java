/* Host stand-in: minimal replacement for the host's query column; not the module's code. */
package com.adventnet.ds.query;

/** A table column of a query; column "*" means all columns, {@link #count()} the COUNT aggregate. */
public class Column {
    final String tableName;
    final String columnName;
    final boolean count;

    public Column(String tableName, String columnName) {
        this(tableName, columnName, false);
    }

    private Column(String tableName, String columnName, boolean count) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.count = count;
    }

    public static Column getColumn(String tableName, String columnName) {
        return new Column(tableName, columnName);
    }

    public Column count() {
        return new Column(tableName, columnName, true);
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    @Override
    public String toString() {
        String c = (tableName == null ? "" : tableName + ".") + columnName;
        return count ? "COUNT(" + c + ")" : c;
    }
}
