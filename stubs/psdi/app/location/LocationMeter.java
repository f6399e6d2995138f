/* Stand-in for the host platform: the meter of a location, which takes a new reading as an asset meter does. */
package psdi.app.location;

import java.rmi.RemoteException;

import psdi.app.asset.AssetMeter;
import psdi.mbo.MboSet;

public class LocationMeter extends AssetMeter
{
	public LocationMeter(MboSet ms) throws RemoteException
	{
		super(ms);
	}
}
