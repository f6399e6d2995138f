/* Stand-in for the host platform: the remote face of the scheduler service. */
package com.ibm.tivoli.maximo.skd.service;

import java.rmi.RemoteException;

import psdi.security.UserInfo;
import psdi.util.MXException;

public interface SKDAppServiceRemote {
    SKDAppServiceBeanRemote getSKDAppServiceBean(UserInfo userInfo) throws MXException, RemoteException;
}
