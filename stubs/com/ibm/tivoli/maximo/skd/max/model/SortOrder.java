/* Stand-in for the host platform's scheduler: the order of a sort. */
package com.ibm.tivoli.maximo.skd.max.model;

public enum SortOrder {
    ASCENDING, DESCENDING
}
