/* Stand-in for the host platform's scheduler: a column of the activity table. */
package com.ibm.tivoli.maximo.skd.max.model;

public class Column {
    private final String name;

    public Column(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
