/* Stand-in for the host platform: the remote interface of the budget set. */
package psdi.app.po;

import psdi.mbo.MboSetRemote;

public interface BudgetSetRemote extends MboSetRemote {
}
