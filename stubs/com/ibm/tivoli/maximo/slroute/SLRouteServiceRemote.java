/* Stand-in for the host platform: the remote face of the route (dispatch) service. */
package com.ibm.tivoli.maximo.slroute;

import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;

import java.rmi.RemoteException;

import psdi.security.UserInfo;
import psdi.util.MXException;

public interface SLRouteServiceRemote {
    IMXGanttModel getModel(UserInfo userInfo, String projectId, boolean useCache, SLRouteServiceCache cache) throws MXException, RemoteException;
}
