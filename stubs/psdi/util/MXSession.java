/* Stand-in for the host platform: a signed-in session that looks services up for its user. */
package psdi.util;

import java.rmi.RemoteException;

import psdi.security.UserInfo;
import psdi.server.MXServer;

public class MXSession
{
  private final UserInfo userInfo;

  public MXSession(UserInfo userInfo)
  {
    this.userInfo = userInfo;
  }

  public Object lookup(String name) throws MXException, RemoteException
  {
    return MXServer.getMXServer().lookup(name);
  }

  public UserInfo getUserInfo()
  {
    return userInfo;
  }
}
