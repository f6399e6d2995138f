/* Stand-in for the host platform's scheduler: a resource (craft, crew type, tool) of a scheduler model. */
package com.ibm.tivoli.maximo.skd.model;

public interface IMXResource {
    String getID();

    String getString(String name);
}
