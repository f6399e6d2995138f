/* Stand-in for the host platform: the work order business object. */
package psdi.app.workorder;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import psdi.app.inventory.InvReserveRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

public class WO extends Mbo
{
  // reservation made for each material, by WPITEMID
  public Map<Long, InvReserveRemote> wpMaterialInvreserveMap = new HashMap<Long, InvReserveRemote>();

  // set by whoever duplicates the work order
  boolean duplicated = false;

  public WO(MboSet ms)
    throws MXException, RemoteException
  {
    super(ms);
  }

  public boolean getDuplicated()
  {
    return duplicated;
  }

  public String getInternalStatus()
    throws MXException, RemoteException
  {
    return getTranslator().toInternalString("WOSTATUS", getString("STATUS"));
  }

  public boolean isApproved()
    throws MXException, RemoteException
  {
    String status = getInternalStatus();
    return "APPR".equals(status) || "INPRG".equals(status) || "COMP".equals(status);
  }

  /**
   * Ignores the name and gives ORGID; the platform gives the site or organization by the
   * variable's level.
   */
  public String getOrgSiteForMaxvar(String varName)
    throws MXException, RemoteException
  {
    return getString("ORGID");
  }

  /**
   * This work order when the number is its own, else the work order of that number at its site.
   */
  public MboRemote getWoFromCombined(String wonum)
    throws MXException, RemoteException
  {
    if (wonum.equals(getString("WONUM")))
      return this;
    SqlFormat sqf = new SqlFormat("wonum = :1 and siteid = :2");
    sqf.setObject(1, "WORKORDER", "WONUM", wonum);
    sqf.setObject(2, "WORKORDER", "SITEID", getString("SITEID"));
    return getMboSet("$COMBINED", "WORKORDER", sqf.format()).getMbo(0);
  }

  /**
   * Work packages are not kept by the stand-in: nothing to refresh.
   */
  public void refreshWorkPackHierarchy()
  {
  }
}
