/* Stand-in for the host platform's scheduler: a filter on one column. */
package com.ibm.tivoli.maximo.skd.max.model;

public class Filter {
    /** By index as the client sends it; index 0 is no filter. Each holds its SQL condition on the column. */
    public enum Operation {
        None(null), Equals("= ?"), NotEquals("<> ?"), LessThan("< ?"), LessOrEquals("<= ?"), GreaterThan("> ?"),
        GreaterOrEquals(">= ?"), StartsWith("like ?"), Contains("like ?"), IsNull("is null");

        public final String sql;

        Operation(String sql) {
            this.sql = sql;
        }
    }

    private final String column;
    private final Operation operation;
    private final String value;

    public Filter(String column, Operation operation, String value) {
        this.column = column;
        this.operation = operation;
        this.value = value;
    }

    public String getColumn() {
        return column;
    }

    public Operation getOperation() {
        return operation;
    }

    public String getValue() {
        return value;
    }
}
