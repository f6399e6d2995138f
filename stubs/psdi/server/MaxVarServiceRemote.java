/* Stand-in for the host platform: reads a system variable (MAXVARS) for an organization or site. */
package psdi.server;

import java.rmi.RemoteException;

import psdi.util.MXException;

public interface MaxVarServiceRemote
{
  String getString(String varName, String orgSite) throws MXException, RemoteException;
}
