/* Stand-in for the host platform: a range from a start to an end. */
package com.ibm.tivoli.maximo.util;

public class Range<T> {
    private final T start;
    private final T end;

    public Range(T start, T end) {
        this.start = start;
        this.end = end;
    }

    public T getStart() {
        return start;
    }

    public T getEnd() {
        return end;
    }

    public String toString() {
        return start + " - " + end;
    }
}
