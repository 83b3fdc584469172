/*
 * Stand-in for the query framework's Range: skip startIndex rows, then return at most numOfObjects.
 */
package com.adventnet.ds.query;

import java.io.Serializable;

public class Range implements Serializable {
    private final int startIndex;
    private final int numOfObjects;

    public Range(int startIndex, int numOfObjects) {
        this.startIndex = startIndex;
        this.numOfObjects = numOfObjects;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getNumOfObjects() {
        return numOfObjects;
    }
}
