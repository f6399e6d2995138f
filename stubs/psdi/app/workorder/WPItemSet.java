/* Stand-in for the host platform: the base set of work-plan item rows. */
package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public abstract class WPItemSet extends MboSet
{
  public WPItemSet(MboServerInterface ms)
    throws MXException, RemoteException
  {
    super(ms);
  }

  /**
   * Calls clearIfFirst while the new row is not yet in the set.
   */
  public MboRemote add()
    throws MXException, RemoteException
  {
    clearIfFirst();
    return super.add();
  }

  protected abstract void clearIfFirst()
    throws MXException, RemoteException;
}
