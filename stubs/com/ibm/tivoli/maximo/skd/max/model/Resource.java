/* Stand-in for the host platform's scheduler: a resource (craft, crew type, tool), a JSON object of properties. */
package com.ibm.tivoli.maximo.skd.max.model;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.skd.model.IMXResource;

public class Resource extends JSONObject implements IMXResource {
    public String getID() {
        return getString("_ID");
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public void setProperty(String name, Object value) {
        put(name, value);
    }
}
