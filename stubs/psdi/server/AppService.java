/* Stand-in for the host platform: a service of the server; it also serves the business-object sets. */
package psdi.server;

import java.rmi.RemoteException;

import psdi.mbo.MboServerInterface;
import psdi.security.Profile;
import psdi.security.ProfileRemote;
import psdi.security.UserInfo;
import psdi.util.MXException;

public class AppService implements MboServerInterface
{
  private final MXServer server;

  public AppService(MXServer server)
  {
    this.server = server;
  }

  /**
   * Called by the server once it has made the service.
   */
  public void init() throws MXException, RemoteException
  {
  }

  public MXServer getMXServer()
  {
    return server;
  }

  public ProfileRemote getProfile(UserInfo userInfo)
  {
    return new Profile(userInfo);
  }

  /**
   * Reads MAXVARS; a row of the given organization or site wins over one that has neither.
   */
  public MaxVarServiceRemote getMaxVar()
  {
    return (varName, orgSite) -> {
      Object v = server.getDBManager().queryValue("select varvalue from maxvars where varname = ?"
          + " and (orgid = ? or siteid = ? or (orgid is null and siteid is null)) order by orgid nulls last, siteid nulls last",
          varName, orgSite, orgSite);
      return v == null ? null : v.toString();
    };
  }
}
