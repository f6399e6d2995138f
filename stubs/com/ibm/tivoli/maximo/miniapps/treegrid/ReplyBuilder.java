/* Stand-in for the host platform's tree grid: builds a reply of changed rows, serialized as {"Changes":[...]}. */
package com.ibm.tivoli.maximo.miniapps.treegrid;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

public class ReplyBuilder {
    private final JSONArray changes = new JSONArray();

    /** Adds a row change for the row id and gives it. */
    public JSONObject addChange(String id) {
        JSONObject change = new JSONObject();
        change.put("id", id);
        changes.add(change);
        return change;
    }

    public JSONArray Changes() {
        return changes;
    }

    public String serialize() {
        JSONObject reply = new JSONObject();
        reply.put("Changes", changes);
        return reply.toJSONString();
    }
}
