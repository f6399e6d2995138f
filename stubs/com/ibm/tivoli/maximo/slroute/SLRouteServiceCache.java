/* Stand-in for the host platform: an application's cache of the route service, holding the dispatch model of one project. */
package com.ibm.tivoli.maximo.slroute;

import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;

public class SLRouteServiceCache {
    final String projectId;
    IMXGanttModel model;

    public SLRouteServiceCache(String projectId) {
        this.projectId = projectId;
    }
}
