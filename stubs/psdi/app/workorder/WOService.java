/* Stand-in for the host platform: the work order service. */
package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXException;

public class WOService extends AppService
{
  public WOService(MXServer server)
    throws MXException, RemoteException
  {
    super(server);
  }

  public void init()
    throws MXException, RemoteException
  {
    super.init();
    WorkOrderListener.init();
  }

  /**
   * The stand-in keeps no parents in the middle of a status change: nothing to clear.
   */
  public void clearParentsInChangeStatus()
  {
  }
}
