/* Stand-in for the host platform's scheduler: helpers for the ids of Gantt model activities. */
package com.ibm.tivoli.maximo.skd.util;

public class GanttModelUtil {
    /** Put before the row id to make the id of an activity. */
    public static final String ID_PREFIX = "ACT_";

    public static String removeIDPrefix(String id) {
        return id.startsWith(ID_PREFIX) ? id.substring(ID_PREFIX.length()) : id;
    }
}
