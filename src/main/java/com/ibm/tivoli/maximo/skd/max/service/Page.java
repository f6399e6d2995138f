/*
 * Holds one loaded page of activities and finds an item on it by activity id.
 */
package com.ibm.tivoli.maximo.skd.max.service;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.skd.max.model.Activity;

/**
 * One loaded page of activities.
 */
public class Page {

    private JSONArray items;


    public Page(int number, JSONArray items, int pageSize) {
        this.items = items;
    }


    public JSONArray getItems() {
        return items;
    }


    /**
     * Scans the items in order and skips any that are not an Activity; returns null when no id
     * matches, and id must not be null since equals is called on it.
     */
    public JSONObject getItemById(String id) {
        for (Object o : items) {
            if (o instanceof Activity && id.equals(((Activity) o).getId())) {
                return (JSONObject) o;
            }
        }
        return null;
    }

}
