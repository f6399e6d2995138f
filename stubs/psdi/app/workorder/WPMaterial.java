/* Stand-in for the host platform: a work-plan material row. */
package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class WPMaterial extends Mbo
{
  public WPMaterial(MboSet ms)
    throws MXException, RemoteException
  {
    super(ms);
  }

  public MboRemote getWoOwner()
    throws MXException, RemoteException
  {
    return getOwner();
  }

  public String getMaterialsHazardID()
    throws MXException, RemoteException
  {
    return isNull("HAZARDID") ? null : getString("HAZARDID");
  }

  /**
   * The storeroom is LOCATION; a direct requisition needs none.
   */
  public boolean needsStoreroom()
    throws MXException, RemoteException
  {
    return isNull("LOCATION") && !getBoolean("DIRECTREQ");
  }

  public void delete(long accessModifier)
    throws MXException, RemoteException
  {
    super.delete(accessModifier);
    String hazardID = getMaterialsHazardID();
    if (hazardID != null)
      ((WPMaterialSet) getThisMboSet()).checkToRemoveHazardInfo(hazardID);
  }
}
