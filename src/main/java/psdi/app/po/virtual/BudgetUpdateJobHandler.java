/*
 * Runs as an asynchronous job that loads the named budget set for the user, limits it with the
 * given where clause and calls updateBudget on each budget. Each failure is written as an ERROR
 * job message to the TOEMAILADDR address and the loop goes on. The set is saved only when every
 * update succeeded; a successful save sends an INFO message built from the budgetUpdateResult text
 * with the budget number, orgid and optional site.
 */
package psdi.app.po.virtual;

import java.rmi.RemoteException;
import java.util.HashMap;

import psdi.app.po.BudgetRemote;
import psdi.app.po.BudgetSetRemote;
import psdi.common.asyncjob.AsyncJobHandler;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MaxType;
import psdi.util.Resolver;

public class BudgetUpdateJobHandler extends AsyncJobHandler {

	@Override
	public void asyncProcess(MXServer server, String jobName,
			String jobQueueNum, String object, UserInfo ui,
			String whereClause, HashMap<String, MaxType> params)
			throws MXException, RemoteException {
		BudgetSetRemote budgets = (BudgetSetRemote) server.getMboSet(object, ui);
		String notifyEmail = params.get("TOEMAILADDR").asLocaleString();
		budgets.setWhere(whereClause);
		BudgetRemote budget = null;
		boolean noError = true;
		// getMbo returns null past the last row, which ends the loop; after a failure the
		// remaining budgets are still updated, but none is saved.
		for (int i = 0; (budget = (BudgetRemote) budgets.getMbo(i)) != null; i++) {
			try {
				budget.updateBudget();
			} catch (MXException e) {
				noError = false;
				writeAsyncJobMsg(MXServer.getMXServer(), false, notifyEmail, ui, jobName, jobQueueNum, "ERROR", 
						"An error happened : \n" + e.getDisplayMessage());
			}
		}
		if (noError) {
			try {
				budgets.save();
				// A site value S1 becomes "(S1)" in the message; a null SITEID gives an empty
				// string.
				String siteId = params.get("SITEID").isNull() ? "" :"(" + params.get("SITEID").asString() + ")";
				String message = Resolver.getResolver().getMessage("budget", "budgetUpdateResult").getMessage(new Object[]{params.get("BUDGETNUM"), params.get("ORGID"), siteId});
				writeAsyncJobMsg(MXServer.getMXServer(), false, notifyEmail, ui, jobName, jobQueueNum, "INFO", message);
			} catch (MXException e) {
				noError = false;
				writeAsyncJobMsg(MXServer.getMXServer(), false, notifyEmail, ui, jobName, jobQueueNum, "ERROR", 
						"An error happened : \n" + e.getDisplayMessage());
			}
		}
	}

}
