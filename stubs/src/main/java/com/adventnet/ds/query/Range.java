/* Host stand-in: minimal replacement for the host's query paging range; not the module's code. */
package com.adventnet.ds.query;

/** A page of a select: the 1-based index of the first row and the number of rows (0 or less: all). */
public class Range {
    private final int startIndex;
    private final int numberOfObjects;

    public Range(int startIndex, int numberOfObjects) {
        this.startIndex = startIndex;
        this.numberOfObjects = numberOfObjects;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getNumberOfObjects() {
        return numberOfObjects;
    }
}
