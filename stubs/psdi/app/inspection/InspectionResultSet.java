/* Stand-in for the host platform: the set of inspection results, made of InspectionResult rows. */
package psdi.app.inspection;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.server.MXServer;
import psdi.util.MXException;

public class InspectionResultSet extends MboSet
{
	public InspectionResultSet(MboServerInterface ms) throws MXException, RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new InspectionResult(ms);
	}

	/**
	 * Numbers each new result that has no RESULTNUM, then saves.
	 */
	public void save() throws MXException, RemoteException
	{
		MboRemote result;
		for (int i = 0; (result = getMbo(i)) != null; i++)
		{
			if (result.toBeAdded() && result.isNull("RESULTNUM"))
				result.setValue("RESULTNUM", MXServer.getMXServer().getDBManager().queryValue("select next value for resultnumseq").toString(), 2L);
		}
		super.save();
	}
}
