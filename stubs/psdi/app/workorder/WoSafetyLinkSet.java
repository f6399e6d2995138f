/* Stand-in for the host platform: the safety links (hazards) of a work order. */
package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class WoSafetyLinkSet extends MboSet
{
  public WoSafetyLinkSet(MboServerInterface ms)
    throws MXException, RemoteException
  {
    super(ms);
  }

  /**
   * Deletes the links to the hazard. All links of the stand-in come from the work plan, the
   * source that the type names.
   */
  public void removeHazardousMaterialLink(String hazardID, String type)
    throws MXException, RemoteException
  {
    MboRemote link;
    for (int i = 0; (link = getMbo(i)) != null; i++)
    {
      if (link.getString("HAZARDID").equals(hazardID))
        link.delete(2L);
    }
  }
}
