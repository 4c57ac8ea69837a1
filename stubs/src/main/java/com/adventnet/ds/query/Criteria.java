/* Host stand-in: minimal replacement for the host's query criteria; not the module's code. */
package com.adventnet.ds.query;

/**
 * A condition: either one comparison (column, value, comparator) or two criteria joined by AND.
 * Comparators: 0 equal, 1 not equal, 2 like, 8 in, 9 not in, 12 starts with, 22 contains, 23 not contains
 * (see {@link SqlBuilder} for SQL and in-memory meaning). Instances are not changed by and.
 */
public class Criteria {
    final Column column;
    final Object value;
    final int comparator;
    final Criteria left;
    final Criteria right;

    public Criteria(Column column, Object value, int comparator) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.left = null;
        this.right = null;
    }

    private Criteria(Criteria left, Criteria right) {
        this.column = null;
        this.value = null;
        this.comparator = -1;
        this.left = left;
        this.right = right;
    }

    public Criteria and(Criteria other) {
        return other == null ? this : new Criteria(this, other);
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    /** The first column named in this criteria (its table is the one a delete applies to). */
    public Column getColumn() {
        return column != null ? column : left.getColumn();
    }

    @Override
    public String toString() {
        if (column == null) {
            return "(" + left + " AND " + right + ")";
        }
        Object v = value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value;
        return "(" + column + " <" + comparator + "> " + v + ")";
    }
}
