/* Stand-in for the host platform's scheduler: a reservation of a resource, a JSON object of properties. */
package com.ibm.tivoli.maximo.skd.max.model;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.skd.model.IMXReservation;

public class Reservation extends JSONObject implements IMXReservation {
    public void setProperty(String name, Object value) {
        put(name, value);
    }
}
