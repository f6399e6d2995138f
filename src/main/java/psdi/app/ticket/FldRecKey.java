/*
 * Field domain for a record key whose target table depends on the record's class. The constructor
 * registers one key map per table: ticket tables fill recordkey and class from ticketid and class,
 * work order tables also fill siteid, and PO and PR fill recordkey and siteid from their number
 * and siteid. getAppLink reads the class on the owning record, handles PO and PR directly,
 * translates anything else to an internal ticket or work order class, and maps it to an
 * application name.
 */
package psdi.app.ticket;

import java.rmi.RemoteException;

import psdi.app.common.TicketWOUtility;
import psdi.mbo.MAXTableDomain;
import psdi.mbo.Mbo;
import psdi.mbo.MboValue;
import psdi.util.MXException;

public class FldRecKey extends MAXTableDomain {
	public FldRecKey(MboValue mbv) throws MXException {
		super(mbv);

		// Target and source arrays pair by position, so recordkey takes ticketid and class takes
		// class.
		String[] target = {"recordkey", "class"};
		String[] tksource = {"ticketid", "class"};

		setKeyMap("TICKET", target, tksource);
		setKeyMap("PROBLEM", target, tksource);
		setKeyMap("SR", target, tksource);
		setKeyMap("INCIDENT", target, tksource);

		// Positional pairing gives recordkey from wonum, class from woclass and siteid from
		// siteid.
		String[] wosource = {"wonum", "woclass", "siteid"};
		String[] wotarget = {"recordkey", "class", "siteid"};

		setKeyMap("WORKORDER", wotarget, wosource);
		setKeyMap("WOACTIVITY", wotarget, wosource);
		setKeyMap("WORELEASE", wotarget, wosource);
		setKeyMap("WOCHANGE", wotarget, wosource);

		// set key mapping for PO
		String[] posource = {"ponum", "siteid"};
		String[] potarget = {"recordkey", "siteid"};
		setKeyMap("PO", potarget, posource);

		// set key mapping for PR
		String[] prsource = {"prnum", "siteid"};
		String[] prtarget = {"recordkey", "siteid"};
		setKeyMap("PR", prtarget, prsource);
	}

	/**
	 * Returns the application to show, based on the record class.
	 **/

	public String[] getAppLink()
			throws MXException, RemoteException {
		MboValue value = getMboValue();
		Mbo mbo = value.getMbo();

		// A null class goes straight to the default link.
		if (mbo.isNull("class") == false) {
			// PO and PR are matched case-insensitively before translation because they are neither
			// ticket nor work order classes.
			if (mbo.getString("class").equalsIgnoreCase("PO")) {
				return new String[]{"po"};
			}
			if (mbo.getString("class").equalsIgnoreCase("PR")) {
				return new String[]{"pr"};
			}

			// translate the class to its internal ticket or work order class
            String tempClass = TicketWOUtility.getInternalTicketClass(mbo, mbo.getString("class"));
            
            // Only when the class is not a ticket class is it tried as a work order class; a null
            // from both ends in the default link.
            if (tempClass == null)
                tempClass = TicketWOUtility.getInternalWorkOrderClass(mbo, mbo.getString("class"));
 
            // Example: a class whose internal value is ACTIVITY opens activity; internal values
            // not listed here also fall back to the default link.
            if (tempClass != null) {
				if (tempClass.equals("PROBLEM")) {
					return new String[]{"problem"};
				}
				if (tempClass.equals("SR")) {
					return new String[]{"sr"};
				}
				if (tempClass.equals("INCIDENT")) {
					return new String[]{"incident"};
				}
				if (tempClass.equals("WORKORDER")) {
					return new String[]{"wotrack"};
				}
				if (tempClass.equals("ACTIVITY")) {
					return new String[]{"activity"};
				}
				if (tempClass.equals("CHANGE")) {
					return new String[]{"change"};
				}
				if (tempClass.equals("RELEASE")) {
					return new String[]{"release"};
				}
            }
		}

		// fall back to the default application link
		return super.getAppLink();
	}
}
