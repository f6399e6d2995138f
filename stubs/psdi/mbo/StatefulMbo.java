/* Stand-in for the host platform: a business object with a status that its status handler changes. */
package psdi.mbo;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.util.MXException;

public abstract class StatefulMbo extends Mbo
{
  public StatefulMbo(MboSet ms)
  {
    super(ms);
  }

  protected abstract StatusHandler getStatusHandler() throws MXException, RemoteException;

  protected abstract MboSetRemote getStatusHistory() throws MXException, RemoteException;

  public abstract String getStatusListName() throws MXException, RemoteException;

  public String getStatus()
  {
    return getString("STATUS");
  }

  /**
   * Runs the status handler (canChangeStatus, changeStatus, updateMboForStatus), then adds a row to the status history.
   */
  public void changeStatus(String status, Date date, String memo, long accessModifier) throws MXException, RemoteException
  {
    StatusHandler handler = getStatusHandler();
    String currentStatus = getStatus();
    handler.canChangeStatus(currentStatus, status, accessModifier);
    handler.changeStatus(currentStatus, status, date, memo);
    handler.updateMboForStatus(status);
    MboRemote history = getStatusHistory().add();
    history.setValue("STATUS", status, 2L);
    history.setValue("CHANGEDATE", date, 2L);
    history.setValue("MEMO", memo, 2L);
    history.setValue("CHANGEBY", getUserName(), 2L);
  }
}
