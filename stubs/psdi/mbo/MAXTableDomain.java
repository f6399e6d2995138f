/* Stand-in for the host platform: a field domain whose values are keys of other tables. */
package psdi.mbo;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import psdi.util.MXException;

/**
 * Unlike the platform's field adapter, this only keeps the key map and validates nothing.
 */
public class MAXTableDomain
{
  private final MboValue mboValue;
  private final Map<String, String[][]> keyMaps = new HashMap<String, String[][]>();

  public MAXTableDomain(MboValue mbv)
  {
    mboValue = mbv;
  }

  public MboValue getMboValue()
  {
    return mboValue;
  }

  /**
   * Which source fields of the object fill the target fields.
   */
  public void setKeyMap(String objectName, String[] target, String[] source)
  {
    keyMaps.put(objectName, new String[][] {target, source});
  }

  /**
   * No application to link to.
   */
  public String[] getAppLink() throws MXException, RemoteException
  {
    return null;
  }
}
