/* Stand-in for the host platform's scheduler: makes a resource from a row of the resource query. */
package com.ibm.tivoli.maximo.skd.max.model;

import java.sql.ResultSet;
import java.sql.SQLException;

import psdi.mbo.MboRemote;
import psdi.server.MXServer;

public class ResourceBuilder {
    public ResourceBuilder(MXServer server) {
    }

    /** The row gives the key (as CRAFT, whatever the kind), its description, set, object name and id. */
    public Resource build(MboRemote projectMbo, ResultSet rs, String woQuery) throws SQLException {
        Resource r = new Resource();
        String objectName = rs.getString("OBJECTNAME");
        r.setProperty("_ID", objectName + ":" + rs.getString("RESOURCEKEY"));
        r.setProperty("_OBJECTNAME", objectName);
        r.setProperty("_OBJECTID", rs.getLong("OBJECTID"));
        r.setProperty("CRAFT", rs.getString("RESOURCEKEY"));
        r.setProperty("DESCRIPTION", rs.getString("DESCRIPTION"));
        r.setProperty("TOOLITEM".equals(objectName) ? "ITEMSETID" : "ORGID", rs.getString("SETID"));
        return r;
    }
}
