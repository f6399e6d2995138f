/* Stand-in for the host platform's scheduler: a sort on one column. */
package com.ibm.tivoli.maximo.skd.max.model;

public class Sort {
    private final String column;
    private final SortOrder order;

    public Sort(String column, SortOrder order) {
        this.column = column;
        this.order = order;
    }

    public String getColumn() {
        return column;
    }

    public SortOrder getOrder() {
        return order;
    }
}
