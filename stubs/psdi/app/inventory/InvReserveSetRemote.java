/* Stand-in for the host platform: the remote face of the reservation set. */
package psdi.app.inventory;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public interface InvReserveSetRemote extends MboSetRemote
{
  InvReserveRemote addWorkOrderReservation(MboRemote wpm, boolean createInit, Date asOfDate, Date requiredDate)
    throws MXException, RemoteException;

  void deleteWorkOrderReservations()
    throws MXException, RemoteException;

  void updateWpmReservation(MboRemote reservation, MboRemote wpm, boolean createInit, Date requiredDate)
    throws MXException, RemoteException;
}
