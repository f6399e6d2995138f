/* Stand-in for the host platform: the base status handler of a stateful business object. */
package psdi.mbo;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.util.MXException;

public class StatusHandler
{
  private final StatefulMbo mbo;

  public StatusHandler(StatefulMbo sm)
  {
    mbo = sm;
  }

  public StatefulMbo getMbo()
  {
    return mbo;
  }

  public void canChangeStatus(String currentStatus, String desiredStatus, long accessModifier) throws MXException, RemoteException
  {
  }

  public void changeStatus(String currentStatus, String desiredStatus, Date date, String memo) throws MXException, RemoteException
  {
    mbo.setValue("STATUS", desiredStatus, 2L);
  }

  public void updateMboForStatus(String status) throws MXException, RemoteException
  {
  }
}
