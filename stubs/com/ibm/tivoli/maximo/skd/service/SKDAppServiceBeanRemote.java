/* Stand-in for the host platform: the remote face of a user's scheduler service bean. */
package com.ibm.tivoli.maximo.skd.service;

import com.ibm.tivoli.maximo.skd.model.GanttModelChanges;

import java.rmi.RemoteException;

public interface SKDAppServiceBeanRemote {
    void addModelChanges(GanttModelChanges changes) throws RemoteException;
}
