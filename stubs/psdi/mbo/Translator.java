/* Stand-in for the host platform: maps external and internal values of a domain through SYNONYMDOMAIN. */
package psdi.mbo;

import psdi.server.MXServer;
import psdi.util.MXException;

public class Translator
{
  private static final Translator translator = new Translator();

  public static Translator getTranslator()
  {
    return translator;
  }

  /**
   * The internal value of an external one; null outside the domain.
   */
  public String toInternalString(String listName, String value) throws MXException
  {
    Object v = MXServer.getMXServer().getDBManager().queryValue(
        "select maxvalue from synonymdomain where domainid = ? and value = ?", listName.toUpperCase(), value);
    return v == null ? null : v.toString();
  }

  /**
   * The default external value of an internal one; a row of the site, then of the organization, wins over a general one.
   */
  public String toExternalDefaultValue(String listName, String maxValue, String siteid, String orgid) throws MXException
  {
    Object v = MXServer.getMXServer().getDBManager().queryValue(
        "select value from synonymdomain where domainid = ? and maxvalue = ? and defaults = 1 and (siteid is null or siteid = ?)"
            + " and (orgid is null or orgid = ?) order by siteid nulls last, orgid nulls last",
        listName.toUpperCase(), maxValue, siteid, orgid);
    return v == null ? null : v.toString();
  }
}
