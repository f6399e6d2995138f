/* Stand-in for the host platform: the asset business object. */
package psdi.app.asset;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

public class Asset extends Mbo
{
	public Asset(MboSet ms) throws RemoteException
	{
		super(ms);
	}
}
