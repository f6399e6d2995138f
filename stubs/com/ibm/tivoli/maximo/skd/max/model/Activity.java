/* Stand-in for the host platform's scheduler: an activity of a schedule, a JSON object of properties. */
package com.ibm.tivoli.maximo.skd.max.model;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.skd.model.IMXActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class Activity extends JSONObject implements IMXActivity {
    private final String id;

    public Activity(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getID() {
        return id;
    }

    public String getName() {
        return getString("WONUM");
    }

    public Object getProperty(String name) {
        return get(name);
    }

    public void setProperty(String name, Object value) {
        put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public Collection<String> getPropertyNames() {
        return new ArrayList<String>(keySet());
    }

    public void setTimeInterval(Date start, Date end) {
        setStartTime(start);
        setEndTime(end);
    }

    public void setObjectName(String objectName) {
        put("_OBJECTNAME", objectName);
    }

    public void setStartTime(Date start) {
        put("STARTTIME", start);
    }

    public void setEndTime(Date end) {
        put("ENDTIME", end);
    }
}
