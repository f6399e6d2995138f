/* Stand-in for the host platform's scheduler mini app: converts values to tree-grid form for a user. */
package com.ibm.tivoli.maximo.miniapps.scheduler;

import java.util.Date;
import java.util.TimeZone;

import psdi.security.UserInfo;

public class MXSerializationHelper {
    /** The user info carries no time zone here, so it is not kept: dates are given in the server's zone. */
    public MXSerializationHelper(UserInfo userInfo) {
    }

    public Object toTreeGridDate(Date date) {
        return date == null ? null : GanttUtil.toTreeGridDate(date, TimeZone.getDefault());
    }
}
