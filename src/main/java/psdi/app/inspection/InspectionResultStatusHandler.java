package psdi.app.inspection;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.List;

import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Moves an inspection result between the statuses of INSPRESULTSTATUS. A result only moves
 * forward: PENDING, then INPROG, then COMPLETED, which is final; a step may be skipped.
 */
public class InspectionResultStatusHandler extends StatusHandler
{
	private static final List<String> ORDER = Arrays.asList("PENDING", "INPROG", "COMPLETED");

	public InspectionResultStatusHandler(StatefulMbo mbo)
	{
		super(mbo);
	}

	public void canChangeStatus(String currentStatus, String desiredStatus, long accessModifier) throws MXException, RemoteException
	{
		int from = ORDER.indexOf(internal(currentStatus));
		int to = ORDER.indexOf(internal(desiredStatus));
		if (to < 0 || to <= from)
			throw new MXApplicationException("inspection", "InvalidStatusChange", new Object[] {currentStatus, desiredStatus});
	}

	private String internal(String status) throws MXException, RemoteException
	{
		if (status == null || status.isEmpty())
			return null;
		return getMbo().getTranslator().toInternalString("INSPRESULTSTATUS", status);
	}
}
