/* Host stand-in: minimal replacement for the host's query join; not the module's code. */
package com.adventnet.ds.query;

/** Join of baseTable to referencedTable on baseColumns[i] = referencedColumns[i]; type 1 left, 2 inner. */
public class Join {
    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    final String baseTable;
    final String referencedTable;
    final String[] baseColumns;
    final String[] referencedColumns;
    final int joinType;
    Criteria criteria;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
        this.joinType = joinType;
    }

    /** An extra condition of the ON clause. */
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }
}
