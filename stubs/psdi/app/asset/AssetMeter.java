/* Stand-in for the host platform: the meter of an asset, taking a new reading (NEWREADING, NEWREADINGDATE, INSPECTOR, DOROLLOVER). */
package psdi.app.asset;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class AssetMeter extends Mbo
{
	public AssetMeter(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * A new reading must be a number.
	 */
	protected void fieldValidate(String attr, Object newValue) throws MXException, RemoteException
	{
		if (attr.equalsIgnoreCase("NEWREADING") && newValue != null)
		{
			try
			{
				Double.parseDouble(newValue.toString().trim());
			}
			catch (NumberFormatException e)
			{
				throw new MXApplicationException("meter", "ReadingNotNumber", new Object[] {newValue});
			}
		}
	}

	/**
	 * The new reading becomes the last reading, with its date.
	 */
	public void validate() throws MXException, RemoteException
	{
		if (!isNull("NEWREADING"))
		{
			setValue("LASTREADING", getDouble("NEWREADING"), 2L);
			setValue("LASTREADINGDATE", getDate("NEWREADINGDATE"), 2L);
		}
	}
}
