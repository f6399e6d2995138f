/* Stand-in for the host platform: keeps the WOANCESTOR rows of work orders. */
package psdi.app.common;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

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
   * it is deleted), and else the rows of each descendant above it from the same chain, in a transaction
   * put on its set's uncommitted ancestor vector.
   */
  public static void updateAncestorRecords(MboRemote wo)
    throws MXException, RemoteException
  {
    List<String> chain = new ArrayList<String>();
    for (MboRemote a = wo.toBeDeleted() ? null : wo; a != null; a = a.isNull("PARENT") ? null : find("WORKORDER", a.getString("PARENT"), wo).getMbo(0))
      chain.add(a.getString("WONUM"));
    MXTransaction trans = new MXTransaction();
    MboSetRemote ancestors = find("WOANCESTOR", wo.getString("WONUM"), wo);
    ancestors.deleteAll();
    add(ancestors, wo, wo.getString("WONUM"), chain, 0, 0);
    trans.add(ancestors);

    SqlFormat sqf = new SqlFormat("ancestor = :1 and siteid = :2 and hierarchylevels > 0");
    sqf.setObject(1, "WOANCESTOR", "ANCESTOR", wo.getString("WONUM"));
    sqf.setObject(2, "WOANCESTOR", "SITEID", wo.getString("SITEID"));
    MboSetRemote descendants = MXServer.getMXServer().getMboSet("WOANCESTOR", wo.getUserInfo());
    descendants.setWhere(sqf.format());
    MboRemote descendant;
    for (int i = 0; !chain.isEmpty() && (descendant = descendants.getMbo(i)) != null; i++)
    {
      int level = descendant.getInt("HIERARCHYLEVELS");
      MboSetRemote rows = find("WOANCESTOR", descendant.getString("WONUM"), wo);
      MboRemote row;
      for (int r = 0; (row = rows.getMbo(r)) != null; r++)
      {
        if (row.getInt("HIERARCHYLEVELS") > level)
          row.delete();
      }
      add(rows, wo, descendant.getString("WONUM"), chain, 1, level);
      trans.add(rows);
    }
    ((WOSet) wo.getThisMboSet()).getUncommittedAncestorVector().add(trans);
  }

  /** Adds a row for each work order of the chain from the first index on, its level the index plus the offset. */
  private static void add(MboSetRemote ancestors, MboRemote wo, String wonum, List<String> chain, int first, int offset)
    throws MXException, RemoteException
  {
    for (int level = first; level < chain.size(); level++)
    {
      MboRemote row = ancestors.add();
      row.setValue("WONUM", wonum);
      row.setValue("ANCESTOR", chain.get(level));
      row.setValue("HIERARCHYLEVELS", level + offset);
      row.setValue("SITEID", wo.getString("SITEID"));
      row.setValue("ORGID", wo.getString("ORGID"));
    }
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
