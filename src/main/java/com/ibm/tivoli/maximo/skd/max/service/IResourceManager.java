/*
 * Declares the resource lookups of a schedule. getResources and getReservations take the Schedule
 * itself, while the others take a project id and the user to run under. The project-id methods
 * return every reservation, the total work hours, hours per key for one availability type, and
 * zone availability.
 */
package com.ibm.tivoli.maximo.skd.max.service;

import com.ibm.tivoli.maximo.skd.max.model.Schedule;
import com.ibm.tivoli.maximo.skd.model.IMXReservation;
import com.ibm.tivoli.maximo.skd.model.IMXResource;
import com.ibm.tivoli.maximo.util.Range;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * The resource queries of a schedule.
 */
public interface IResourceManager {

    Collection<IMXResource> getResources(Schedule schedule, Range<Date> range) throws RemoteException, MXException;

    Collection<IMXReservation> getReservations(Schedule schedule, IMXResource resource) throws RemoteException, MXException;

    IMXResource getResourceForId(String id);

    Collection<IMXReservation> getAllReservations(Long projectId, UserInfo userInfo) throws RemoteException, MXException;

    Collection<IMXResource> getResourcesAvailability(Set<String> resources, UserInfo userInfo, int resourceType)
            throws RemoteException, MXException;

    Double getTotalWorkHours(Long projectId, UserInfo userInfo) throws RemoteException, MXException;

    /**
     * The type string selects which changed availability is summed, as with "SICK" in the hosted
     * run; the result maps a string key to hours.
     */
    Map<String, Double> getModifiedAvailabilityHours(Long projectId, String type, UserInfo userInfo) throws RemoteException, MXException;

    Collection<IMXResource> getZoneAvailability(Long projectId, UserInfo userInfo) throws RemoteException, MXException;

}
