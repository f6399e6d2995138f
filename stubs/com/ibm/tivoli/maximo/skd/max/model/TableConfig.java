/* Stand-in for the host platform's scheduler: the columns of the activity table, found by name in any case. */
package com.ibm.tivoli.maximo.skd.max.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableConfig {
    private final Map<String, Column> columns = new HashMap<String, Column>();

    public TableConfig(List<String> names) {
        for (String n : names) {
            columns.put(n.toUpperCase(), new Column(n));
        }
    }

    public Column getColumn(String name) {
        return name == null ? null : columns.get(name.toUpperCase());
    }
}
