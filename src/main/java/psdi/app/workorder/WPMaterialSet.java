/*
 * Manages the planned-material rows of a work order and keeps inventory reservations in step with
 * them. createInvReserves builds one reservation per live row that carries the owner's WONUM and
 * records each one in the owner's wpMaterialInvreserveMap. updateInvReserve finds a row's existing
 * reservation through findReservation and passes it to the INVRESERVE set with a required date it
 * derives. The invReserveSet field and the allRecordsUpdated flag are state shared by
 * updateInvReserve, getInvReserveSet and allMaterialRecordsUpdated.
 */
package psdi.app.workorder;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.app.inventory.InvReserveRemote;
import psdi.app.inventory.InvReserveSet;
import psdi.app.inventory.InvReserveSetRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetEnumeration;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.server.MXServer;
import psdi.server.MaxVarServiceRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MaxType;

public class WPMaterialSet extends WPItemSet implements WPMaterialSetRemote
{
  /**
   * Latched to true by updateInvReserve when every row is updated or added; while it is true,
   * allMaterialRecordsUpdated returns false.
   */
  boolean allRecordsUpdated = false;

  public WPMaterialSet(MboServerInterface ms)
    throws MXException, RemoteException
  {
    super(ms);
  }

  /**
   * Factory hook the set uses to build each row, so every row here is a WPMaterial, which the
   * casts in the methods below depend on.
   */
  protected Mbo getMboInstance(MboSet ms)
    throws MXException, RemoteException
  {
    return new WPMaterial(ms);
  }

  /**
   * Acts only when the set holds no rows yet and the owning work order is not a duplicate: it
   * resets the owner's EstMatCost to 0 and sets field flag 7 on it. The cast assumes the owner is
   * a WO.
   */
  protected void clearIfFirst()
    throws MXException, RemoteException
  {
    if (count() == 0)
    {
      MboRemote owner = getOwner();

      if (!((WO) owner).getDuplicated())
      {
        owner.setValue("EstMatCost", 0, 2L);
        owner.setFieldFlag("EstMatCost", 7L, true);
      }
    }
  }

  /**
   * Checks to see if any other materials reference the hazard info. If so, then
   * there is no need to delete this hazard info link.
   *
   * @param hazardID
   *            the ID of hazardous info to check for
   * @throws psdi.util.MXException
   * @throws java.rmi.RemoteException
   */
  void checkToRemoveHazardInfo(String hazardID)
    throws MXException, RemoteException
  {
    // get the first material
    int i = 0;
    // Walks the rows by index until getMbo returns null past the end; the method returns early at
    // the first live row that shares the hazard.
    WPMaterial checkMbo = (WPMaterial) getMbo(i);
    // compare each material's hazard against the given hazard;
    // exit when there is a match or all materials have been compared
    while (checkMbo != null) // while we have another material
    {
      // Rows marked for deletion are skipped, so a hazard used only by rows being deleted counts
      // as unreferenced and its link is removed.
      if (!checkMbo.toBeDeleted())
      {
        // see if hazard matches
        String checkHazardID = checkMbo.getMaterialsHazardID();
        if ((checkHazardID != null) && checkHazardID.equals(hazardID))
        {
          return;
        }
      }
      ++i;
      // get the next one
      checkMbo = (WPMaterial) getMbo(i);
    }
    // No match found, remove the hazard info
    WoSafetyLinkSet woSafeLinkSet = (WoSafetyLinkSet) getOwner().getMboSet("WOSAFETYLINK");
    woSafeLinkSet.removeHazardousMaterialLink(hazardID, "WP");
  }

  public void createInvReserves(Date asOfDate, boolean createInit)
    throws MXException, RemoteException
  {
    if (isEmpty())
    {
      return;
    }
    // Ordering by location before the walk means reservations are added in location order.
    setOrderBy("location");
    WO owner = (WO) getOwner();
    Date requiredDate = null;
    InvReserveRemote invReserve = null;

    // Fallback date for rows without their own RequireDate: SchedStart, else TargStartDate, else
    // null.
    if (!owner.isNull("SchedStart"))
      requiredDate = owner.getDate("SchedStart");
    else if (!owner.isNull("TargStartDate"))
      requiredDate = owner.getDate("TargStartDate");

    InvReserveSetRemote reserves = (InvReserveSetRemote) owner.getMboSet("INVRESERVE");

    String thisWonum = owner.getString("WONUM");

    // map each material's WPITEMID to the reservation created for it
    owner.wpMaterialInvreserveMap.clear();

    int i = 0;
    WPMaterial wpm = (WPMaterial) getMbo(i);
    while (wpm != null)
    {
      // Only live rows whose WONUM equals the owner's are reserved; rows carrying another work
      // order number are skipped.
      if (!wpm.toBeDeleted() && wpm.getString("WONUM").equals(thisWonum))
      {
        if (wpm.isNull("RequireDate"))
          invReserve = reserves.addWorkOrderReservation(wpm, createInit,
              asOfDate, requiredDate);
        else
          invReserve = reserves.addWorkOrderReservation(wpm, createInit,
              asOfDate, wpm.getDate("RequireDate"));

        // The map is keyed by WPITEMID, so a second put for the same id would replace the earlier
        // reservation.
        owner.wpMaterialInvreserveMap.put(wpm.getLong("WPITEMID"), invReserve);

      }
      wpm = (WPMaterial) getMbo(++i);
    }
  }

  /**
   * Deletes the owner's work order reservations, then sets REQUESTNUM to "0" on each row with the
   * owner's WONUM; findReservation will then search for request number "0".
   */
  public void deleteInvReserves()
    throws MXException, RemoteException
  {
    ((InvReserveSetRemote) getOwner().getMboSet("INVRESERVE")).deleteWorkOrderReservations();

    int x = 0;
    WPMaterial wpm = (WPMaterial) getMbo(x);
    String wonum = getOwner().getString("WONUM");

    while (wpm != null)
    {
      if (wpm.getString("WONUM").equals(wonum))
        wpm.setValue("REQUESTNUM", "0", 2L);
      wpm = (WPMaterial) getMbo(++x);
    }
  }

  /**
   * Prefers the previous WONUM, so a row just moved to another work order is still matched in its
   * old work order's INVRESERVE set. Returns null when that work order is not found, is not
   * approved, has an empty request number, or has no matching reservation.
   */
  public MboRemote findReservation(WPMaterial wpm)
    throws MXException, RemoteException
  {
    MboValue wonum = wpm.getMboValue("WONUM");
    MaxType preValue = wonum.getPreviousValue();

    String wonumToUse;
    if (!preValue.isNull())
      wonumToUse = preValue.asString();
    else
      wonumToUse = wpm.getString("WONUM");

    WO owner = (WO) ((WO) wpm.getOwner()).getWoFromCombined(wonumToUse);

    if (owner != null)
    {
      if (!owner.isApproved())
        return null;
    }
    else
    {
      return null;
    }
    String requestNum = wpm.getString("REQUESTNUM");

    // For direct requests, the previous REQUESTNUM, if one exists, replaces the current one in the
    // lookup.
    if (wpm.getBoolean("DIRECTREQ"))
    {
      MboValue request = wpm.getMboValue("REQUESTNUM");
      MaxType prevval = request.getPreviousValue();
      if (!prevval.isNull())
        requestNum = prevval.asString();
    }

    if ((requestNum != null) && !requestNum.equals(""))
    {
      MboSetRemote reserves = owner.getMboSet("INVRESERVE");
      int x = 0;
      // Linear scan that returns the first reservation with an equal REQUESTNUM.
      for(MboRemote reservation = reserves.getMbo(x); reservation != null; reservation = reserves.getMbo(x))
      {
        if (reservation.getString("REQUESTNUM").equals(requestNum))
        {
          return reservation;
        }
        x++;
      }
    }
    return null;
  }

  public void updateInvReserve(WPMaterial wpm)
    throws MXException, RemoteException
  {
    WO wo = (WO) ((WO) wpm.getWoOwner()).getWoFromCombined(wpm.getString("WONUM"));
    // Returns without change for a missing, unapproved or history work order, and also for a
    // completed one when the WOSTATUSCLEARRESV setting for its org/site is COMPLETE.
    if (wo != null)
    {
      if (!wo.isApproved())
      {
        return;
      }
      else if (wo.getBoolean("HistoryFlag"))
      {
        return;
      }

      // completed work orders keep no reservations when WOSTATUSCLEARRESV is COMPLETE
      if (wo.getInternalStatus().equals("COMP"))
      {
        MaxVarServiceRemote mvsr = wo.getMboServer().getMaxVar();
        String mvcr = mvsr.getString("WOSTATUSCLEARRESV", wo.getOrgSiteForMaxvar("WOSTATUSCLEARRESV"));
        if (mvcr.equals("COMPLETE"))
        {
          return;
        }
      }

      MboRemote reservation = findReservation(wpm);
      // The INPRG and COMP statuses both request initial creation.
      boolean createInit = wo.getInternalStatus().equals("INPRG") || wo.getInternalStatus().equals("COMP");
      Date requiredDate;
      // Required date falls back in order: the row's RequireDate, then SchedStart, then
      // TargStartDate, then the server's current date. createInvReserves can instead pass null.
      if (!wpm.isNull("RequireDate"))
        requiredDate = wpm.getDate("RequireDate");
      else if (!wo.isNull("SchedStart"))
        requiredDate = wo.getDate("SchedStart");
      else if (!wo.isNull("TargStartDate"))
        requiredDate = wo.getDate("TargStartDate");
      else
        requiredDate = MXServer.getMXServer().getDate();

      InvReserveSetRemote reserves = (InvReserveSetRemote) wo.getMboSet("INVRESERVE");
      invReserveSet = reserves;

      // When every row is updated or added, the set is told to create new inventory usage and
      // allRecordsUpdated is latched, so later calls on this set pass false.
      if (allMaterialRecordsUpdated())
      {
        InvReserveSet reserveSet = (InvReserveSet) reserves;
        reserveSet.setCreateNewInvUse(true);
        allRecordsUpdated = true;
      }
      else
      {
        InvReserveSet reserveSet = (InvReserveSet) reserves;
        reserveSet.setCreateNewInvUse(false);
      }
      reserves.updateWpmReservation(reservation, wpm, createInit, requiredDate);
    }
  }

  /**
   * Throws WPMaterialStore with the ItemNum column title and value of the first live row whose
   * needsStoreroom is true; an empty set passes.
   */
  public void checkStorerooms()
    throws RemoteException, MXException
  {
    if (isEmpty())
    {
      return;
    }
    // Fail on the first material that still needs a storeroom
    MboSetEnumeration mse = new MboSetEnumeration(this);
    WPMaterial wpm = null;
    MboValue mboValue = null;
    while (mse.hasMoreElements())
    {
      wpm = (WPMaterial) mse.nextMbo();

      if (!wpm.toBeDeleted() && wpm.needsStoreroom())
      {
        mboValue = wpm.getMboValue("ItemNum");
        Object[] params =
        { mboValue.getColumnTitle(), mboValue.getCurrentValue().toString() };
        throw new MXApplicationException("workorder", "WPMaterialStore", params);
      }
    }
  }

  // reservation set last used by updateInvReserve
  public MboSetRemote invReserveSet = null;

  public MboSetRemote getInvReserveSet()
    throws MXException, RemoteException
  {
    return invReserveSet;
  }

  /**
   * Counts the leading rows that are marked updated or added and returns true only if that run
   * covers the whole set. For example, rows [updated, added, unchanged] stop k at 2 of 3 and give
   * false. An empty set gives true, since k and count are both 0.
   */
  public boolean allMaterialRecordsUpdated()
    throws RemoteException, MXException
  {
    int k = 0;
    if (!allRecordsUpdated)
    {
      while ((getMbo(k) != null && (getMbo(k).toBeUpdated() || getMbo(k).toBeAdded())))
      {
        k++;
      }
      if (k == count())
       return true;
    }
    return false;
  }
}
