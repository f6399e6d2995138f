/* Stand-in for the host platform: a profile that grants the application options of the APPLICATIONAUTH table. */
package psdi.security;

import psdi.server.MXServer;
import psdi.util.MXException;

public class Profile implements ProfileRemote
{
  private final UserInfo userInfo;

  public Profile(UserInfo userInfo)
  {
    this.userInfo = userInfo;
  }

  /**
   * True when the user holds the option in the application, for any organization (no ORGID) or the one given.
   */
  public boolean getAppOptionAuth(String app, String optionName, String orgid) throws MXException
  {
    return MXServer.getMXServer().getDBManager().queryValue("select 1 from applicationauth where username = ? and upper(app) = upper(?)"
        + " and optionname = ? and (orgid is null or orgid = ?)", userInfo.getUserName(), app, optionName, orgid) != null;
  }
}
