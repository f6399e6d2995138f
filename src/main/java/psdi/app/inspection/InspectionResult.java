/*
 * Records an inspection result as a stateful business object whose status comes from the
 * INSPRESULTSTATUS list and whose status moves go through InspectionResultStatusHandler. When
 * changeResultStatus moves a result to completed, it first pushes each meter reading captured on
 * its field results into the matching asset or location meter. Each reading is marked applied
 * (ERRORFLAG 2) or failed (ERRORFLAG 1, with the error text). Any failed reading sets the shared
 * meterError field, which then blocks the status change and its spread to the parent result. A
 * result with a PARENT moves that parent to in progress while the parent is pending, and completes
 * it once every sibling is completed.
 */
package psdi.app.inspection;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.app.asset.Asset;
import psdi.app.asset.AssetMeter;
import psdi.app.asset.AssetSet;
import psdi.app.location.Location;
import psdi.app.location.LocationMeter;
import psdi.app.location.LocationSet;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.server.MXServer;
import psdi.util.MXException;

public class InspectionResult extends StatefulMbo implements InspectionResultRemote 
{
	/**
	 * Set to true when any reading fails in either overload of updateAssetLocMeter, and read by
	 * changeResultStatus to hold back the status change and parent updates. Nothing in this class
	 * sets it back to false, so after one failure every later status change on the same object is
	 * also skipped.
	 */
	Boolean meterError = false;
	public InspectionResult (MboSet ms) throws RemoteException {
		super(ms);
	}
	
	/**
	 * Applies pending meter readings for one form result, picked by site, org, form and result
	 * number. Each reading runs in its own checkpoint, so a failure reverts only that meter's
	 * fields. A failed reading keeps flag 1, which is below 2, so it is picked up again on the
	 * next call.
	 */
	public void updateAssetLocMeter(String referenceobject,String referenceobjectid, String asset, String location, String siteid, String orgid,String inspformnum,String resultnum) throws MXException, RemoteException
	{
		//Get all readings for this InspectionFormNum-ResultNum from inspfieldresult where metername is not null and response is not null and not already updated -- meter updated if errorflag not set to 2
		//Loop: For each meter reading, update asset meters. Do dorollover first if true. Then set newreading and newreadingdate.
		
		SqlFormat sqf = new SqlFormat("siteid=:1 and orgid=:2 and inspformnum=:3 and resultnum=:4 and metername is not null and (txtresponse is not null or numresponse is not null) and (errorflag is null or errorflag < 2)");
        sqf.setObject (1, "INSPFIELDRESULT", "SITEID", siteid);
        sqf.setObject (2, "INSPFIELDRESULT", "ORGID", orgid);
        sqf.setObject (3, "INSPFIELDRESULT", "INSPFORMNUM", inspformnum);
        sqf.setObject (4, "INSPFIELDRESULT", "RESULTNUM", resultnum);
        // The query keeps only rows that have a meter name and a text or numeric response and
        // whose ERRORFLAG is null or below 2.
        MboSetRemote inspFieldResultSet = getMboSet("$INSPFIELDRESULT", "INSPFIELDRESULT", sqf.format());

        if (!inspFieldResultSet.isEmpty())
		{
        	for (int i=0; i<inspFieldResultSet.count(); i++)
			{
        		MboRemote inspFieldResult = inspFieldResultSet.getMbo(i);
        	    if (!inspFieldResult.isNull("ERRORFLAG") && inspFieldResult.getInt("ERRORFLAG") >= 2)
        	    	continue; //means the meter reading was already processed
            	String metername = inspFieldResult.getString("METERNAME");
            	MboSetRemote assetLocSet = null;
            	// The asset meter path is taken whenever the reference object is ASSET or an asset
            	// number is given, even if a location is also given. If neither this nor the
            	// location condition holds, the reading is left untouched with its flag unchanged.
            	if (referenceobject.equalsIgnoreCase("ASSET") || asset != null)
        		{
        			SqlFormat sqf2 =  new SqlFormat("assetnum=:1 and siteid=:2 and metername=:3");
        	        sqf2.setObject (1, "ASSETMETER", "ASSETNUM", asset);
        	        sqf2.setObject (2, "ASSETMETER", "SITEID", siteid);
        	        sqf2.setObject (3, "ASSETMETER", "METERNAME", metername);
        			//get assetmeter
        	        assetLocSet = getMboSet("$ASSETMETER", "ASSETMETER", sqf2.format());
        		}
            	else if (referenceobject.equalsIgnoreCase("LOCATION") || location != null)
        		{
        			SqlFormat sqf2 =  new SqlFormat("location=:1 and siteid=:2 and metername=:3");
        	        sqf2.setObject (1, "LOCATIONMETER", "LOCATION", location);
        	        sqf2.setObject (2, "LOCATIONMETER", "SITEID", siteid);
        	        sqf2.setObject (3, "LOCATIONMETER", "METERNAME", metername);
        			//get locationmeter
        	        assetLocSet = getMboSet("$LOCATIONMETER", "LOCATIONMETER", sqf2.format());
        		}
            	if (assetLocSet != null && !assetLocSet.isEmpty())
            	{
            		//update
            		MboRemote assetlocRemote = null;
    				Boolean dorollover = inspFieldResult.getBoolean("ROLLOVERFLAG");
            	    String txtresponse = inspFieldResult.getString("TXTRESPONSE");
            	    String numresponse = inspFieldResult.getString("NUMRESPONSE");
            	    String meterreading = null;
            	    // A non-empty text response wins over the numeric one; for example, text ""
            	    // with numeric "1250" sends "1250" as the new reading.
            	    if (txtresponse != null && txtresponse.length() > 0)
            	    	meterreading = txtresponse;
            	    else
            	    	meterreading = numresponse;
            		try
            		{
            			// Only the first matching meter row is written, since the query is keyed
            			// by number, site and meter name.
            			assetlocRemote = assetLocSet.getMbo(0);//only 1
            			//do this in checkpoint. If something goes wrong rollback. i.e. readings must be numeric but txtresponse is string
            			assetlocRemote.startCheckpoint();
            			// When ROLLOVERFLAG is false, DOROLLOVER keeps whatever value the meter
            			// already had.
            			if (dorollover)
            				assetlocRemote.setValue("DOROLLOVER", dorollover.booleanValue(), 2L);
            			assetlocRemote.setValue("NEWREADING", meterreading, 2L);
    					Date newReadingDate = inspFieldResult.getDate("ENTEREDDATE");
    					Date now = MXServer.getMXServer().getDate();
    					// Future entry dates are clamped to server time, so a reading entered for
    					// tomorrow is recorded as of now; past dates pass through unchanged.
    					if (newReadingDate.after(now))
    						newReadingDate = now;
            			assetlocRemote.setValue("NEWREADINGDATE", newReadingDate, 2L);
            			assetlocRemote.setValue("INSPECTOR", inspFieldResult.getString("ENTEREDBY"), 2L);
            			// Any error raised while validating the meter set is caught below, where
            			// it is flagged on the field result and rolled back.
            			assetLocSet.validate();
            		
            			// Flag 2 makes later runs skip this reading, and the empty message clears
            			// any text left by an earlier failed attempt.
            			inspFieldResult.setValue("ERRORFLAG",2, 2L);
            			inspFieldResult.setValue("ERRORMESSAGE", "", 2L);
            		}
            		catch (Exception e)
    				{
    					if(getMboLogger().isErrorEnabled()){
    							getMboLogger().error("Error during update meter readings()", e);}
    					// The loop goes on to the next reading after a failure rather than
    					// stopping.
    					inspFieldResult.setValue("ERRORFLAG",1, 2L);
    					inspFieldResult.setValue("ERRORMESSAGE", e.getMessage(), 2L);
    					meterError = true;
    				    if (assetlocRemote.isModified())
    				    	assetlocRemote.rollbackToCheckpoint();
    				}
            	}
			}//endfor
		}//endif
	}

	/**
	 * Applies this result's readings from the INSPFIELDRESULTMET relationship by loading the
	 * target asset or location through a separate server set and writing to its meter
	 * relationship. Unlike the other overload, each successful reading is saved through that set
	 * before the next reading is handled.
	 */
	public void updateAssetLocMeter(MboRemote inspectionresult) throws MXException, RemoteException
	{
		//Get all readings for this inspection result where metername is not null and response is not null and not already updated -- meter updated if errorflag not set to 2
		//Loop: For each meter reading, update asset meters. Do dorollover first if true. Then set newreading and newreadingdate.
		
		MboSetRemote inspFieldResultSet = getMboSet("INSPFIELDRESULTMET");
		// Sorting by entry date applies readings oldest first, so when one meter has several
		// readings, the latest one entered is written last.
		inspFieldResultSet.setOrderBy("entereddate");
		boolean isAsset = false;
		boolean isLocation = false;
		// The target kind is fixed once for the whole result: a non-empty ASSET selects asset
		// meters, and otherwise location meters are used.
		if (!inspectionresult.getString("ASSET").isEmpty())
			//get asset set
			isAsset = true;
		else
			isLocation = true;
        if (!inspFieldResultSet.isEmpty())
		{
        	for (int i=0; i<inspFieldResultSet.count(); i++)
			{
        		MboRemote inspFieldResult = inspFieldResultSet.getMbo(i);
        	    // Readings that were already applied (flag 2 or more) are skipped here, because
        	    // the relationship's filter is not narrowed in this method.
        	    if (!inspFieldResult.isNull("ERRORFLAG") && inspFieldResult.getInt("ERRORFLAG") >= 2)
        	    	continue; //means the meter reading was already processed
            	AssetSet assetSet = null;
            	LocationSet locationSet = null;
            	MboSetRemote assetLocSet = null;
            	if (isAsset)
        		{
            		// A fresh ASSET set is opened for each reading under the current user,
            		// narrowed to this result's asset and site, and reset so that the new where
            		// clause is queried.
            		assetSet = (AssetSet) MXServer.getMXServer().getMboSet("ASSET", getUserInfo());
	            	SqlFormat sqf2 =  new SqlFormat("assetnum=:1 and siteid=:2");
	    	        sqf2.setObject (1, "ASSET", "ASSETNUM", inspectionresult.getString("ASSET"));
	    	        sqf2.setObject (2, "ASSET", "SITEID", inspectionresult.getString("SITEID"));
	    	        assetSet.setWhere(sqf2.format());
	    	        assetSet.reset();
	    	        Asset asset = (Asset)assetSet.getMbo(0);
	    	        // If no asset matches, assetLocSet stays null and the reading is passed over
	    	        // without any flag change.
	    	        if (asset != null)
	    	        {
		    	        //get assetmeter for this asset
		    	        assetLocSet = asset.getMboSet("ASSETMETER");
		            	sqf2 =  new SqlFormat("assetnum=:1 and siteid=:2 and metername=:3");
		    	        sqf2.setObject (1, "ASSETMETER", "ASSETNUM", inspectionresult.getString("ASSET"));
		    	        sqf2.setObject (2, "ASSETMETER", "SITEID", inspectionresult.getString("SITEID"));
		    	        sqf2.setObject (3, "ASSETMETER", "METERNAME", inspFieldResult.getString("METERNAME"));
		    	        assetLocSet.setWhere(sqf2.format());
		    	        assetLocSet.reset();
	    	        }
        		}
            	else
        		{
            		locationSet = (LocationSet) MXServer.getMXServer().getMboSet("LOCATIONS", getUserInfo());
	            	SqlFormat sqf2 =  new SqlFormat("location=:1 and siteid=:2");
	    	        sqf2.setObject (1, "LOCATIONS", "LOCATION", inspectionresult.getString("LOCATION"));
	    	        sqf2.setObject (2, "LOCATIONS", "SITEID", inspectionresult.getString("SITEID"));
	    	        locationSet.setWhere(sqf2.format());
	    	        locationSet.reset();
	    	        Location location = (Location)locationSet.getMbo(0);
	    	        if (location != null)
	    	        {
		    	        //get locationmeter for this location
		    	        assetLocSet = location.getMboSet("LOCATIONMETER");
		            	sqf2 =  new SqlFormat("location=:1 and siteid=:2 and metername=:3");
		    	        sqf2.setObject (1, "LOCATIONMETER", "LOCATION", inspectionresult.getString("LOCATION"));
		    	        sqf2.setObject (2, "LOCATIONMETER", "SITEID", inspectionresult.getString("SITEID"));
		    	        sqf2.setObject (3, "LOCATIONMETER", "METERNAME", inspFieldResult.getString("METERNAME"));
		    	        assetLocSet.setWhere(sqf2.format());
		    	        assetLocSet.reset();
	    	        }
        		}
            	if (assetLocSet != null && !assetLocSet.isEmpty())
            	{
            		Boolean dorollover = inspFieldResult.getBoolean("ROLLOVERFLAG");
            	    String txtresponse = inspFieldResult.getString("TXTRESPONSE");
            	    String numresponse = inspFieldResult.getString("NUMRESPONSE");
            	    String meterreading = null;
            	    if (txtresponse != null && txtresponse.length() > 0)
            	    	meterreading = txtresponse;
            	    else
            	    	meterreading = numresponse;

            	    MboRemote assetlocRemote = null;
            		try
            		{ 
            			// The cast requires the loaded row to be the meter type of the chosen
            			// path; if it is not, the error is handled as a failed reading.
            			if (isAsset)
            				assetlocRemote = (AssetMeter) assetLocSet.getMbo(0);//only 1
            			else
            				assetlocRemote = (LocationMeter) assetLocSet.getMbo(0);//only 1
            			//do this in checkpoint. If something goes wrong rollback. i.e. readings must be numeric but txtresponse is string
            			assetlocRemote.startCheckpoint();
            			if (dorollover)
            				assetlocRemote.setValue("DOROLLOVER", dorollover.booleanValue(), 2L);
            			assetlocRemote.setValue("NEWREADING", meterreading, 2L);
            			Date newReadingDate = inspFieldResult.getDate("ENTEREDDATE");
    					Date now = MXServer.getMXServer().getDate();
    					if (newReadingDate.after(now))
    						newReadingDate = now;
            			assetlocRemote.setValue("NEWREADINGDATE", newReadingDate, 2L);
            			assetlocRemote.setValue("INSPECTOR", inspFieldResult.getString("ENTEREDBY"), 2L);
            			assetLocSet.validate();
            			if (isAsset) 
            			{
            				// Saving the owning set writes the meter changes before the field
            				// result is flagged as applied.
            				assetSet.save();
            				assetSet.close();
            				assetSet.clear();
            			}
            			else
            			{
            				locationSet.save();
            				locationSet.close();
            				locationSet.clear();
            			}
            		
            			inspFieldResult.setValue("ERRORFLAG",2, 2L);
            			inspFieldResult.setValue("ERRORMESSAGE", "", 2L);
            		}
            		catch (Exception e)
    				{
    					if(getMboLogger().isErrorEnabled()){
    							getMboLogger().error("Error during update meter readings()", e);}
    					inspFieldResult.setValue("ERRORFLAG",1, 2L);
    					inspFieldResult.setValue("ERRORMESSAGE", e.getMessage(), 2L);
    					meterError = true;
    				    if (assetlocRemote.isModified())
    				    	assetlocRemote.rollbackToCheckpoint();
    				}
            	}
            	// The per-reading set is closed whatever became of the reading.
            	if (isAsset)
            		assetSet.close();
            	else
            		locationSet.close();
			}//endfor
		}//endif
	}
	/**
	 * Moves this result to the given status, which is upper-cased and mapped to its internal value
	 * through INSPRESULTSTATUS, so any synonym of COMPLETED or INPROG triggers the same side
	 * effects. A status equal to the current one, ignoring case, returns at once. Any throwable
	 * raised inside is printed and not passed to the caller.
	 */
	public void changeResultStatus(String status) throws MXException, RemoteException
	{
		String currentStatus = getString("STATUS");
		//if status is already equal to new status we don't need to change it
		if(currentStatus.equalsIgnoreCase(status))
			return;
		try
		{
			status = status.toUpperCase();
			String internalStatusValue = getTranslator().toInternalString("INSPRESULTSTATUS", status);
			//if this record is being completed then update asset/location meter
			if (internalStatusValue.compareToIgnoreCase("COMPLETED") == 0)
			{
				// Meters are updated before the status changes, so a failed reading, through
				// meterError, keeps the result out of completed.
				updateAssetLocMeter(this);
				
			}
			if(!meterError)
			{
				super.changeStatus(status, MXServer.getMXServer().getDate(), "", 2L);
			}
			//if status is changed to in progress then set parent (pwo) to inprogress
			if (internalStatusValue.compareToIgnoreCase("INPROG") == 0 && !getString("PARENT").isEmpty() && !meterError)
			{
				//only update parent pwo status to inprog if the status is pending
				SqlFormat sqf = new SqlFormat("siteid=:1 and orgid=:2 and referenceobjectid=:3 and referenceobject='PARENTWO' and status in (select value from synonymdomain where domainid = 'INSPRESULTSTATUS' and maxvalue = 'PENDING')");
		        // The parent is the result whose reference object is PARENTWO and whose reference
		        // id equals this PARENT, matched only while its status maps to PENDING.
		        sqf.setObject (1, "INSPECTIONRESULT", "SITEID", this.getString("siteid"));
		        sqf.setObject (2, "INSPECTIONRESULT", "ORGID", this.getString("orgid"));
		        sqf.setObject (3, "INSPECTIONRESULT", "REFERENCEOBJECTID", this.getString("PARENT"));
		        MboSetRemote parentResultSet = getMboSet("$INSPECTIONRESULT", "INSPECTIONRESULT", sqf.format());
				//should only be a single record
				if (parentResultSet.count() > 0)
				{
					// The first match gets the same external status that was passed in.
					InspectionResult parentResult = (InspectionResult)parentResultSet.getMbo(0);
					parentResult.changeStatus(status, MXServer.getMXServer().getDate(), "", 2L);
				}
			}
			//if status is completed then if all child wo's are completed then set parent wo to complete
			if (internalStatusValue.compareToIgnoreCase("COMPLETED") == 0 && !getString("PARENT").isEmpty() && !meterError)
			{
				// Counts siblings under the same PARENT whose status does not map to COMPLETED,
				// excluding this result by its number.
				SqlFormat sqf = new SqlFormat("siteid=:1 and orgid=:2 and parent=:3 and status not in (select value from synonymdomain where domainid = 'INSPRESULTSTATUS' and maxvalue = 'COMPLETED') and resultnum != :4");
		        sqf.setObject (1, "INSPECTIONRESULT", "SITEID", this.getString("siteid"));
		        sqf.setObject (2, "INSPECTIONRESULT", "ORGID", this.getString("orgid"));
		        sqf.setObject (3, "INSPECTIONRESULT", "PARENT", this.getString("PARENT"));
		        sqf.setObject (4, "INSPECTIONRESULT", "RESULTNUM", this.getString("RESULTNUM"));
		        MboSetRemote parentResultSetOthers = getMboSet("$INSPECTIONRESULT", "INSPECTIONRESULT", sqf.format());
		        // For example, with three children of which two are already completed, completing
		        // the third finds zero and completes the parent.
		        int otherStatuses = parentResultSetOthers.count();
		        //if no other statuses other than complete then set the parent to complete
		        if (otherStatuses == 0)
		        {
					//get the parent wo
					sqf = new SqlFormat("siteid=:1 and orgid=:2 and referenceobjectid=:3 and referenceobject='PARENTWO'");
			        sqf.setObject (1, "INSPECTIONRESULT", "SITEID", this.getString("siteid"));
			        sqf.setObject (2, "INSPECTIONRESULT", "ORGID", this.getString("orgid"));
			        sqf.setObject (3, "INSPECTIONRESULT", "REFERENCEOBJECTID", this.getString("PARENT"));
			        // Here the parent is matched whatever its current status.
			        MboSetRemote parentResultSet = getMboSet("$INSPECTIONRESULT", "INSPECTIONRESULT", sqf.format());
					//this should be a single record
		        	InspectionResult parentResult = (InspectionResult)parentResultSet.getMbo(0);
					parentResult.changeStatus(status, MXServer.getMXServer().getDate(), "", 2L);
		        }
			}
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
	}

	protected StatusHandler getStatusHandler() 
	{
		// A new handler bound to this record is built on each call.
		return new InspectionResultStatusHandler(this);
	}

	protected MboSetRemote getStatusHistory() throws MXException,RemoteException
	{
		return getMboSet("INSPRESULTSTATUS");
	}

	public String getStatusListName() 
	{
		// The same list name is used for translation in changeResultStatus and in its
		// synonymdomain subqueries.
		return "INSPRESULTSTATUS";
	}

}
