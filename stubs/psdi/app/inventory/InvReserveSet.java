/* Stand-in for the host platform: the reservations of a work order. */
package psdi.app.inventory;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The stand-in keeps no inventory usage, so createInit, asOfDate and the create-new-usage flag
 * are only kept or passed on.
 */
public class InvReserveSet extends MboSet implements InvReserveSetRemote
{
  boolean createNewInvUse = false;

  public InvReserveSet(MboServerInterface ms)
    throws MXException, RemoteException
  {
    super(ms);
  }

  protected Mbo getMboInstance(MboSet ms)
    throws MXException, RemoteException
  {
    return new InvReserve(ms);
  }

  public void setCreateNewInvUse(boolean createNewInvUse)
  {
    this.createNewInvUse = createNewInvUse;
  }

  public boolean getCreateNewInvUse()
  {
    return createNewInvUse;
  }

  /**
   * Adds the material's reservation with the next REQUESTNUM of this work order and writes that
   * number back to the material.
   */
  public InvReserveRemote addWorkOrderReservation(MboRemote wpm, boolean createInit, Date asOfDate, Date requiredDate)
    throws MXException, RemoteException
  {
    int requestNum = 0;
    MboRemote row;
    for (int i = 0; (row = getMbo(i)) != null; i++)
      requestNum = Math.max(requestNum, row.getInt("REQUESTNUM"));
    InvReserveRemote reservation = (InvReserveRemote) add();
    reservation.setValue("REQUESTNUM", String.valueOf(requestNum + 1), 2L);
    wpm.setValue("REQUESTNUM", String.valueOf(requestNum + 1), 2L);
    copyMaterial(reservation, wpm, requiredDate);
    return reservation;
  }

  public void deleteWorkOrderReservations()
    throws MXException, RemoteException
  {
    deleteAll(2L);
  }

  public void updateWpmReservation(MboRemote reservation, MboRemote wpm, boolean createInit, Date requiredDate)
    throws MXException, RemoteException
  {
    if (reservation == null)
      addWorkOrderReservation(wpm, createInit, MXServer.getMXServer().getDate(), requiredDate);
    else
      copyMaterial(reservation, wpm, requiredDate);
  }

  private void copyMaterial(MboRemote reservation, MboRemote wpm, Date requiredDate)
    throws MXException, RemoteException
  {
    reservation.setValue("ITEMNUM", wpm.getString("ITEMNUM"), 2L);
    reservation.setValue("LOCATION", wpm.getString("LOCATION"), 2L);
    reservation.setValue("RESERVEDQTY", wpm.getDouble("ITEMQTY"), 2L);
    reservation.setValue("REQUIREDDATE", requiredDate, 2L);
  }
}
