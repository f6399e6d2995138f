package psdi.app.inspection;

import java.rmi.RemoteException;

import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Moves an inspection result between the statuses of INSPRESULTSTATUS; a status outside that
 * list is refused.
 */
public class InspectionResultStatusHandler extends StatusHandler
{
	public InspectionResultStatusHandler(StatefulMbo mbo)
	{
		super(mbo);
	}

	public void canChangeStatus(String currentStatus, String desiredStatus, long accessModifier) throws MXException, RemoteException
	{
		// Only the desired status is checked, so any status the domain translates is allowed from
		// any current status.
		if (getMbo().getTranslator().toInternalString("INSPRESULTSTATUS", desiredStatus) == null)
			throw new MXApplicationException("inspection", "InvalidStatusChange", new Object[] {currentStatus, desiredStatus});
	}
}
