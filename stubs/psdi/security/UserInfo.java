/* Stand-in for the host platform: who a signed-in user is (sign-in itself is not rebuilt; the caller makes this). */
package psdi.security;

public class UserInfo
{
  private final String userName;
  private final String personId;
  private final ConnectionKey connectionKey;

  public UserInfo(String userName, String personId)
  {
    this.userName = userName;
    this.personId = personId;
    this.connectionKey = new ConnectionKey(userName);
  }

  public String getUserName()
  {
    return userName;
  }

  public String getPersonId()
  {
    return personId;
  }

  public ConnectionKey getConnectionKey()
  {
    return connectionKey;
  }
}
