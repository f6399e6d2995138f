/* Stand-in for the host platform: the location business object. */
package psdi.app.location;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

public class Location extends Mbo
{
	public Location(MboSet ms) throws RemoteException
	{
		super(ms);
	}
}
