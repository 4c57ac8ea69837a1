/* Host stand-in: minimal replacement for the host's query comparator codes; not the module's code. */
package com.adventnet.ds.query;

/** Comparator codes of {@link Criteria}. The module also passes raw 2 (like), 12 (starts with), 22 (contains), 23 (not contains). */
public final class QueryConstants {
    public static final int EQUAL = 0;
    public static final int NOT_EQUAL = 1;
    public static final int IN = 8;
    public static final int NOT_IN = 9;

    private QueryConstants() {
    }
}
