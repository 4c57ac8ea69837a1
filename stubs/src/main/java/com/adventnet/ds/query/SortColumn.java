/* Host stand-in: minimal replacement for the host's query sort column; not the module's code. */
package com.adventnet.ds.query;

/** A sort key: a column and whether it sorts ascending. */
public class SortColumn {
    final Column column;
    final boolean ascending;

    public SortColumn(String tableName, String columnName, boolean ascending) {
        this(new Column(tableName, columnName), ascending);
    }

    public SortColumn(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    public Column getColumn() {
        return column;
    }

    public boolean isAscending() {
        return ascending;
    }
}
