/* Stand-in for the host platform: the budget business object. */
package psdi.app.po;

import java.rmi.RemoteException;

import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class Budget extends StatefulMbo implements BudgetRemote {
	/** The field flag that makes an attribute read-only. */
	public static final long READONLY = 7L;

	public Budget(MboSet ms) {
		super(ms);
	}

	public String getStatusListName() {
		return "BUDGETSTATUS";
	}

	protected StatusHandler getStatusHandler() {
		return new BudgetStatusHandler(this);
	}

	protected MboSetRemote getStatusHistory() throws MXException, RemoteException {
		return getMboSet("BUDGETSTATUS");
	}

	/** The flag rows of this budget. */
	public MboSetRemote getFlagSet() throws MXException, RemoteException {
		return getMboSet("BUDGETFLAG");
	}

	public String getSupervisor() {
		return getString("SUPERVISOR");
	}

	/** The supervisor may be changed only while the budget is a draft or waits for approval. */
	public void setFieldEditibilityFlags() throws MXException, RemoteException {
		String status = getTranslator().toInternalString(getStatusListName(), getStatus());
		setFieldFlag("SUPERVISOR", READONLY, !"DRAFT".equals(status) && !"WAPPR".equals(status));
	}

	/** Stamps the date of the update; only an approved budget may be updated. */
	public void updateBudget() throws MXException, RemoteException {
		if (!"APPR".equals(getTranslator().toInternalString(getStatusListName(), getStatus()))) {
			throw new MXApplicationException("budget", "notApproved", new Object[]{getString("BUDGETNUM")});
		}
		setValue("UPDATEDATE", MXServer.getMXServer().getDate(), 2L);
	}
}
