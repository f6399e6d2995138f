/* Stand-in for the host platform: what a set asks of the service that serves it. */
package psdi.mbo;

import java.rmi.RemoteException;

import psdi.security.ProfileRemote;
import psdi.security.UserInfo;
import psdi.server.MaxVarServiceRemote;
import psdi.util.MXException;

public interface MboServerInterface
{
  ProfileRemote getProfile(UserInfo userInfo) throws MXException, RemoteException;

  MaxVarServiceRemote getMaxVar() throws MXException, RemoteException;
}
