/* Stand-in for the host platform: a user's security profile. */
package psdi.security;

import java.rmi.RemoteException;

import psdi.util.MXException;

public interface ProfileRemote
{
  boolean getAppOptionAuth(String app, String optionName, String orgid) throws MXException, RemoteException;
}
