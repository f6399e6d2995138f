/* Stand-in for the host platform: an inventory reservation row. */
package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class InvReserve extends Mbo implements InvReserveRemote
{
  public InvReserve(MboSet ms)
    throws MXException, RemoteException
  {
    super(ms);
  }
}
