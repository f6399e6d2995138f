/* Stand-in for the host platform: walks the rows of a set. */
package psdi.mbo;

import java.rmi.RemoteException;

import psdi.util.MXException;

public class MboSetEnumeration
{
  private final MboSetRemote set;
  private int index = 0;

  public MboSetEnumeration(MboSetRemote set)
  {
    this.set = set;
  }

  public boolean hasMoreElements() throws MXException, RemoteException
  {
    return set.getMbo(index) != null;
  }

  public MboRemote nextMbo() throws MXException, RemoteException
  {
    return set.getMbo(index++);
  }
}
