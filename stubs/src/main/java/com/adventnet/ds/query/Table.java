/* Host stand-in: minimal replacement for the host's query table; not the module's code. */
package com.adventnet.ds.query;

/** A table named in a query. */
public class Table {
    final String tableName;

    public Table(String tableName) {
        this.tableName = tableName;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }

    public String getTableName() {
        return tableName;
    }
}
