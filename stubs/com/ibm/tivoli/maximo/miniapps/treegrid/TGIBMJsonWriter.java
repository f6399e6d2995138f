/* Stand-in for the host platform's tree grid: writes rows into a list of rows. */
package com.ibm.tivoli.maximo.miniapps.treegrid;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

public class TGIBMJsonWriter {
    private final JSONArray rows;

    public TGIBMJsonWriter(JSONArray rows) {
        this.rows = rows;
    }

    /** Starts a new row at the end of the list and gives it. */
    public JSONObject newRow() {
        JSONObject row = new JSONObject();
        rows.add(row);
        return row;
    }
}
