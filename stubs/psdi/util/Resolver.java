/* Stand-in for the host platform: the message resolver over the MAXMESSAGES table. */
package psdi.util;

import psdi.server.MXServer;

public class Resolver
{
  private static final Resolver resolver = new Resolver();

  public static Resolver getResolver()
  {
    return resolver;
  }

  /**
   * The message of the group and key; an unknown one reads "group#key".
   */
  public MaxMessage getMessage(String group, String key)
  {
    try
    {
      Object text = MXServer.getMXServer().getDBManager().queryValue("select value from maxmessages where msggroup = ? and msgkey = ?", group, key);
      if (text != null)
        return new MaxMessage(text.toString());
    }
    catch (Exception e)
    {
    }
    return new MaxMessage(group + "#" + key);
  }

  public MaxMessage getTaggedMessage(String group, String key)
  {
    return getMessage(group, key);
  }
}
