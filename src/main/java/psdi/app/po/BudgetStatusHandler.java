/*
 * Governs status changes for a Budget record using a fixed table of allowed next statuses and a
 * map from status to signature option. canChangeStatus translates both statuses to internal
 * values, runs the user security check unless the record is new, then rejects any move out of
 * CANCELLED and any move missing from the table, except DRAFT to APPR by the budget's supervisor.
 * The internalProcess field is shared state: set from the change flags at the start of
 * canChangeStatus and cleared after the check, so checkUserSecurity returns early in between.
 * changeStatus writes STATUS, and updateMboForStatus refreshes field editability and acts on the
 * flag set when the status becomes CLOSED.
 */
package psdi.app.po;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.security.ProfileRemote;
import psdi.util.BitFlag;
import psdi.util.MXAccessException;
import psdi.util.MXException;

public class BudgetStatusHandler extends StatusHandler {
	private Budget parent = null;

	
	/**
	 * Copies the varargs into a mutable list; a call with no arguments gives an empty list, which
	 * is how CANCELLED and CLOSED get no allowed targets.
	 */
	private static List<String> createListFromData(String ...strings) {
		List<String> res = new ArrayList<String>();
		for (String s : strings) {
			res.add(s);
		}
		return res;
	}

	
	
	/**
	 * Keys and entries are internal status values; for example WAPPR may move to CANCELLED, DRAFT
	 * or APPR, while APPR may only move to CLOSED.
	 */
	private static Map<String, List<String>> allowedChangeStatus = new Hashtable<String, List<String>>();
	/**
	 * Names the signature option a user needs to move a budget into each internal status; for
	 * example moving to APPR needs APPROVE.
	 */
	private static Map<String, String> statusToSigOption;
	
	static {
		allowedChangeStatus.put("DRAFT", createListFromData("CANCELLED", "WAPPR"));
		allowedChangeStatus.put("CANCELLED", createListFromData());
		allowedChangeStatus.put("WAPPR", createListFromData("CANCELLED", "DRAFT", "APPR"));
		allowedChangeStatus.put("APPR", createListFromData("CLOSED"));
		allowedChangeStatus.put("CLOSED", createListFromData());
		
		statusToSigOption = new Hashtable<String, String>();
		statusToSigOption.put("DRAFT", "DRAFT");
		statusToSigOption.put("CANCELLED", "CANCEL");
		statusToSigOption.put("WAPPR", "WAPPR");
		statusToSigOption.put("APPR", "APPROVE");
		statusToSigOption.put("CLOSED", "CLOSE");
	}
	
	/**
	 * Set from bit 2 of the change flags in canChangeStatus and cleared after its security check.
	 * While it is set, the user security checks are skipped.
	 */
	private boolean internalProcess = false;

	
	/**
	 * The handler keeps the stateful object as a Budget, so constructing it with any other type
	 * fails with a ClassCastException.
	 */
	public BudgetStatusHandler(StatefulMbo sm)
	{
		super(sm);
		parent = (Budget) sm;
	}

	
	public void checkStatusChangeAuthorization(String sStatus)
			throws MXException, RemoteException {
		String desiredExternalStatus = sStatus;
		// Both the requested and current statuses are translated to internal values so they match
		// the keys of statusToSigOption.
		String desiredMaxStatus = parent.getTranslator().toInternalString(parent.getStatusListName(), desiredExternalStatus);
		String currentStatus = parent.getTranslator().toInternalString(parent.getStatusListName(), parent.getStatus());
		checkUserSecurity(currentStatus, desiredMaxStatus);		
	}

	public void checkUserSecurity(String currentStatus, String desiredMaxStatus) throws MXException, RemoteException {
		checkUserSecurity(currentStatus, desiredMaxStatus, true);
	}
	
	/**
	 * Does nothing while internalProcess is set or when the budget set has no application name. At
	 * app level it throws notauthorized when the target status has no mapped option or the user's
	 * profile lacks that option for the application in the budget's orgid; otherwise it hands the
	 * mapped option name to sigOptionAccessAuthorized on the budget.
	 */
	public void checkUserSecurity(String currentStatus, String desiredMaxStatus, boolean applevel) throws MXException, RemoteException {
		if (internalProcess)
			return;
		String application = parent.getThisMboSet().getApp();
		String optionName = null;
		if (application != null && !application.equals("")) {
			optionName = statusToSigOption.get(desiredMaxStatus);
			if (applevel) {
				ProfileRemote p = parent.getMboServer().getProfile(parent.getUserInfo());
				// The null test comes first, so an unmapped status is rejected without querying
				// the profile.
				if (optionName == null || !p.getAppOptionAuth(application, optionName, parent.getString("orgid"))) {
					throw new MXAccessException("access", "notauthorized");
				}
			} else {
				parent.sigOptionAccessAuthorized(optionName);
			}
		} else {
			return;			
		}
	}
	
	public void canChangeStatus(String sCurrentStatus, String sDesiredStatus, long changeXREF)
			throws MXException, RemoteException {
		// A changeXREF with bit 2L set, such as 2, turns the skip on; 0 leaves it off.
		internalProcess = new BitFlag(changeXREF).isFlagSet(2L);
		
		
		String desiredStatus = sDesiredStatus;
		String desiredMaxStatus = parent.getTranslator().toInternalString(parent.getStatusListName(), desiredStatus);
		String currentStatus = sCurrentStatus;
		String currentMaxStatus = parent.getTranslator().toInternalString(parent.getStatusListName(), currentStatus);
		
		// New records skip both the security check and the transition table below; only the
		// CANCELLED rule still applies to them.
		if (!parent.toBeAdded()) {
			checkUserSecurity(currentMaxStatus, desiredMaxStatus, false);
		}
		// Clearing here keeps later checkUserSecurity calls on this handler from being skipped.
		internalProcess = false;
		// CANCELLED is final: leaving it is refused for every record, new or not.
		if ("CANCELLED".equals(currentMaxStatus)) {
			throw new MXAccessException("access", "notauthorized");
		}
		// Example: DRAFT to APPR is not in the DRAFT list, so it passes only when the budget's
		// supervisor equals the current user's person id; otherwise notauthorized is thrown.
		if (!parent.toBeAdded() && !allowedChangeStatus.get(currentMaxStatus).contains(desiredMaxStatus)) {
			if (currentMaxStatus.equals("DRAFT") && desiredMaxStatus.equals("APPR") && parent.getSupervisor().equals(parent.getUserInfo().getPersonId())) {
				//Always allowed for the supervisor
			} else {
				throw new MXAccessException("access", "notauthorized");
			}
		}
	}

	
	/**
	 * Date and memo are not used; only the new status value is written to the budget.
	 */
	public void changeStatus(String sCurrentStatus, String sNewStatus,
			Date dDate, String sMemo)
			throws MXException, RemoteException {
			parent.setValue("STATUS", sNewStatus, 2L);
	}

	
	public void updateMboForStatus(String sNewStatus)
			throws MXException, RemoteException {
		super.updateMboForStatus(sNewStatus);
		// Runs after the superclass update so editability reflects the newly set status.
		parent.setFieldEditibilityFlags();
		String desiredMaxStatus = parent.getTranslator().toInternalString(parent.getStatusListName(), sNewStatus);
		if ("CLOSED".equals(desiredMaxStatus)) {
			parent.getFlagSet().deleteAll(2L);
		}
	}
}
