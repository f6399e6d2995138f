/* Stand-in for the host platform: translation of ticket and work order classes to their internal values. */
package psdi.app.common;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.util.MXException;

public class TicketWOUtility {
	/**
	 * The internal value of a ticket class (domain TKCLASS), or null when it is not one.
	 */
	public static String getInternalTicketClass(Mbo mbo, String tkClass)
			throws MXException, RemoteException {
		return mbo.getTranslator().toInternalString("TKCLASS", tkClass);
	}

	/**
	 * The internal value of a work order class (domain WOCLASS), or null when it is not one.
	 */
	public static String getInternalWorkOrderClass(Mbo mbo, String woClass)
			throws MXException, RemoteException {
		return mbo.getTranslator().toInternalString("WOCLASS", woClass);
	}
}
