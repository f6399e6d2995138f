/* Stand-in for the host platform: the work order set. */
package psdi.app.workorder;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.txn.MXTransaction;
import psdi.util.MXException;

public class WOSet extends MboSet
{
  // ancestor transactions made before the commit; the listener commits them after it
  Vector<MXTransaction> uncommittedAncestorVector = new Vector<MXTransaction>();

  public WOSet(MboServerInterface ms)
    throws MXException, RemoteException
  {
    super(ms);
  }

  protected Mbo getMboInstance(MboSet ms)
    throws MXException, RemoteException
  {
    return new WO(ms);
  }

  public Vector<MXTransaction> getUncommittedAncestorVector()
  {
    return uncommittedAncestorVector;
  }

  public void save()
    throws MXException, RemoteException
  {
    try
    {
      super.save();
    }
    finally
    {
      uncommittedAncestorVector.clear();
    }
  }
}
