/* Stand-in for the host platform: JSON value helpers. */
package com.ibm.tivoli.maximo.util;

import com.ibm.json.java.JSONObject;

public class JSON {
    /** The value of a key as a number (a number or a numeric text), else null. */
    public static Number getNumber(JSONObject o, String key) {
        Object v = o.get(key);
        if (v instanceof Number) {
            return (Number) v;
        }
        try {
            return v == null ? null : Double.valueOf(v.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
