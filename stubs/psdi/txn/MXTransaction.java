/* Stand-in for the host platform: a transaction that holds sets and saves them together. */
package psdi.txn;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public class MXTransaction
{
  private final List<MboSetRemote> sets = new ArrayList<MboSetRemote>();

  public void add(MboSetRemote set)
  {
    sets.add(set);
  }

  public void commit() throws MXException, RemoteException
  {
    // The stub saves each set on its own, unlike the platform's single commit.
    for (MboSetRemote set : sets)
      set.save();
  }

  /**
   * Drops the unsaved changes of its sets.
   */
  public void rollback() throws MXException, RemoteException
  {
    for (MboSetRemote set : sets)
      set.reset();
  }
}
