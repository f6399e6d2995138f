/* Stand-in for the host platform's scheduler: a reservation of a resource by an activity. */
package com.ibm.tivoli.maximo.skd.model;

public interface IMXReservation {
}
