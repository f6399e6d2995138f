/* Stand-in for the host platform: keeps the WOANCESTOR rows of work orders. */
package psdi.app.common;

import java.rmi.RemoteException;

import psdi.app.workorder.WOSet;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXException;

public class AncestorManager
{
  /**
   * Rewrites the work order's WOANCESTOR rows from its PARENT chain, level 0 for itself (none when
   * it is deleted), in a transaction put on its set's uncommitted ancestor vector.
   */
  public static void updateAncestorRecords(MboRemote wo)
    throws MXException, RemoteException
  {
    String siteid = wo.getString("SITEID");
    MboSetRemote ancestors = find("WOANCESTOR", wo.getString("WONUM"), wo);
    ancestors.deleteAll();
    MboRemote ancestor = wo.toBeDeleted() ? null : wo;
    for (int level = 0; ancestor != null; level++)
    {
      MboRemote row = ancestors.add();
      row.setValue("WONUM", wo.getString("WONUM"));
      row.setValue("ANCESTOR", ancestor.getString("WONUM"));
      row.setValue("HIERARCHYLEVELS", level);
      row.setValue("SITEID", siteid);
      row.setValue("ORGID", wo.getString("ORGID"));
      ancestor = ancestor.isNull("PARENT") ? null : find("WORKORDER", ancestor.getString("PARENT"), wo).getMbo(0);
    }
    MXTransaction trans = new MXTransaction();
    trans.add(ancestors);
    ((WOSet) wo.getThisMboSet()).getUncommittedAncestorVector().add(trans);
  }

  private static MboSetRemote find(String objectName, String wonum, MboRemote wo)
    throws MXException, RemoteException
  {
    SqlFormat sqf = new SqlFormat("wonum = :1 and siteid = :2");
    sqf.setObject(1, objectName, "WONUM", wonum);
    sqf.setObject(2, objectName, "SITEID", wo.getString("SITEID"));
    MboSetRemote set = MXServer.getMXServer().getMboSet(objectName, wo.getUserInfo());
    set.setWhere(sqf.format());
    return set;
  }
}
