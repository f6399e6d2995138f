/* Stand-in for the host platform: the route (dispatch) service (SLROUTE), giving a project's dispatch model. */
package com.ibm.tivoli.maximo.slroute;

import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;
import com.ibm.tivoli.maximo.skd.service.SKDAppService;

import java.rmi.RemoteException;

import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXException;

public class SLRouteService extends AppService implements SLRouteServiceRemote {
    public SLRouteService(MXServer server) throws RemoteException {
        super(server);
    }

    /** With useCache, the cache's model of the same project is given again; else the model is read anew and cached. */
    @Override
    public IMXGanttModel getModel(UserInfo userInfo, String projectId, boolean useCache, SLRouteServiceCache cache) throws MXException, RemoteException {
        if (useCache && cache.model != null && cache.projectId.equals(projectId)) {
            return cache.model;
        }
        cache.model = SKDAppService.loadModel(getMXServer(), projectId);
        return cache.model;
    }
}
