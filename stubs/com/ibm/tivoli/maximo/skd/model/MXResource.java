/* Stand-in for the host platform's scheduler: a resource of a scheduler model, with properties. */
package com.ibm.tivoli.maximo.skd.model;

import java.util.HashMap;
import java.util.Map;

public class MXResource implements IMXResource {
    private final String id;
    private final Map<String, Object> properties = new HashMap<>();

    public MXResource(String id) {
        this.id = id;
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String getString(String name) {
        Object value = properties.get(name);
        return value == null ? null : value.toString();
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }
}
