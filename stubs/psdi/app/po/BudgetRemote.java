/* Stand-in for the host platform: the remote interface of the budget business object. */
package psdi.app.po;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public interface BudgetRemote extends MboRemote {
	public void updateBudget() throws MXException, RemoteException;
}
