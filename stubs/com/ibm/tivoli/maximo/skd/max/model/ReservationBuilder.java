/* Stand-in for the host platform's scheduler: makes the reservation of a resource by an activity from a query row. */
package com.ibm.tivoli.maximo.skd.max.model;

import com.ibm.tivoli.maximo.skd.model.IMXResource;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ReservationBuilder {
    /** A tool reserves ITEMQTY items for HOURS; a craft or crew QUANTITY people for LABORHRS. */
    public Reservation build(IMXResource resource, Activity activity, ResultSet rs) throws SQLException {
        boolean tool = "TOOLITEM".equals(resource.getString("_OBJECTNAME"));
        Reservation r = new Reservation();
        r.setProperty("_RESOURCE", resource.getID());
        r.setProperty("_ACTIVITY", activity);
        r.setProperty("QUANTITY", rs.getDouble(tool ? "ITEMQTY" : "QUANTITY"));
        r.setProperty("HOURS", rs.getDouble(tool ? "HOURS" : "LABORHRS"));
        return r;
    }
}
