/* Stand-in for the host platform's scheduler: a resource reserved by an activity. */
package com.ibm.tivoli.maximo.skd.model;

import ilog.views.gantt.IlvActivity;
import ilog.views.gantt.IlvReservation;

public class MXReservation implements IMXReservation, IlvReservation {
    private final MXResource resource;

    /**
     * This stub drops the activity, unlike the Gantt library's reservations, which give back their
     * activity.
     */
    public MXReservation(MXResource resource, IlvActivity activity) {
        this.resource = resource;
    }

    public MXResource getResource() {
        return resource;
    }
}
