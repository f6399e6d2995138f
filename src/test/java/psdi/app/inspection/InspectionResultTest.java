/*
 * Tests how an inspection result copies its readings to asset and location meters, and how its
 * status changes and cascades, against the database. Helpers insert results (REFERENCEOBJECTID is
 * "WO" plus the number), readings timed minutes from NOW, assets with RUN and HRS meters and
 * locations with a RUN meter, every meter starting at 1. load opens a result as an Mbo, while
 * last, status and history read plain SQL, so a test can tell readings pending in the Mbo's sets
 * from saved ones. The eight-argument updateAssetLocMeter is checked through the $ sets; the
 * one-argument form and completing with save are checked through the tables.
 */
package psdi.app.inspection;

import static org.junit.Assert.*;

import java.util.Date;

import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;

public class InspectionResultTest
{
	static final DBManager DB = MXServer.getMXServer().getDBManager();
	static final UserInfo UI = new UserInfo("INSPTEST", "INSPTEST");
	/**
	 * Fixed once, so reading dates and expected times use the same base.
	 */
	static final Date NOW = new Date();

	static void result(String num, String ref, String parent, String status, String asset, String loc) throws Exception
	{
		// A child's PARENT is given as its parent's REFERENCEOBJECTID, such as "WOIP5" for IP5.
		DB.update("insert into INSPECTIONRESULT (RESULTNUM, INSPFORMNUM, REFERENCEOBJECT, REFERENCEOBJECTID, PARENT, STATUS, ASSET, LOCATION, SITEID, ORGID)"
			+ " values (?, 'F', ?, ?, ?, ?, ?, ?, 'IS', 'IO')", num, ref, "WO" + num, parent, status, asset, loc);
	}

	static void reading(String num, String meter, String txt, Double value, int rollover, Integer flag, long minutes) throws Exception
	{
		// minutes × 60000 ms offsets ENTEREDDATE, so -10 gives NOW minus 600000 ms.
		DB.update("insert into INSPFIELDRESULT (RESULTNUM, INSPFORMNUM, SITEID, ORGID, METERNAME, TXTRESPONSE, NUMRESPONSE, ROLLOVERFLAG, ERRORFLAG, ENTEREDDATE, ENTEREDBY)"
			+ " values (?, 'F', 'IS', 'IO', ?, ?, ?, ?, ?, ?, 'JOE')", num, meter, txt, value, rollover, flag, new Date(NOW.getTime() + minutes * 60000));
	}

	static void asset(String a) throws Exception
	{
		DB.update("insert into ASSET (ASSETNUM, SITEID) values (?, 'IS')", a);
		// Both meters begin at 1, so a 1.0 read back later means the meter was not written.
		for (String m : new String[] {"RUN", "HRS"})
			DB.update("insert into ASSETMETER (ASSETNUM, SITEID, METERNAME, LASTREADING) values (?, 'IS', ?, 1)", a, m);
	}

	static void location(String l) throws Exception
	{
		DB.update("insert into LOCATIONS (LOCATION, SITEID) values (?, 'IS')", l);
		DB.update("insert into LOCATIONMETER (LOCATION, SITEID, METERNAME, LASTREADING) values (?, 'IS', 'RUN', 1)", l);
	}

	static double last(String table, String key, String meter) throws Exception
	{
		// Any table other than ASSETMETER is keyed by LOCATION.
		String col = table.equals("ASSETMETER") ? "ASSETNUM" : "LOCATION";
		return ((Number) DB.queryValue("select lastreading from " + table + " where " + col + " = ? and metername = ?", key, meter)).doubleValue();
	}

	static InspectionResult load(String num) throws Exception
	{
		MboSetRemote s = MXServer.getMXServer().getMboSet("INSPECTIONRESULT", UI);
		SqlFormat where = new SqlFormat("resultnum = :1");
		where.setObject(1, "INSPECTIONRESULT", "RESULTNUM", num);
		s.setWhere(where.format());
		return (InspectionResult) s.getMbo(0);
	}

	static String status(String num) throws Exception
	{
		return (String) DB.queryValue("select status from INSPECTIONRESULT where resultnum = ?", num);
	}

	static long history(String num, String status) throws Exception
	{
		return ((Number) DB.queryValue("select count(*) from INSPRESULTSTATUS where resultnum = ? and status = ?", num, status)).longValue();
	}

	@Test
	public void formReadingGoesToAssetMeterUnsaved() throws Exception
	{
		asset("IA1");
		location("IL1");
		result("IR1", "LOCATION", null, "INPROG", "IA1", "IL1");
		// Text "12" and number 5.0 are both given, with rollover flag 1, entered an hour from now.
		reading("IR1", "RUN", "12", 5.0, 1, null, 60);
		InspectionResult ir = load("IR1");
		// The result has both an asset and a location and references LOCATION, yet the reading is
		// expected on the asset meter.
		ir.updateAssetLocMeter("LOCATION", "WOIR1", "IA1", "IL1", "IS", "IO", "F", "IR1");
		assertFalse(ir.meterError);
		MboRemote meter = ir.getMboSet("$ASSETMETER").getMbo(0);
		// The text response wins over the numeric one.
		assertEquals(12.0, meter.getDouble("LASTREADING"), 0);
		assertTrue(meter.getBoolean("DOROLLOVER"));
		assertEquals("JOE", meter.getString("INSPECTOR"));
		// The reading date is not the future entry time.
		assertFalse(meter.getDate("LASTREADINGDATE").after(new Date()));
		MboRemote field = ir.getMboSet("$INSPFIELDRESULT").getMbo(0);
		// A handled reading gets flag 2 and no message.
		assertEquals(2, field.getInt("ERRORFLAG"));
		assertTrue(field.isNull("ERRORMESSAGE"));
		// Nothing reaches the tables: the meter stays 1 and the flag stays empty.
		assertEquals(1.0, last("ASSETMETER", "IA1", "RUN"), 0);
		assertNull(DB.queryValue("select errorflag from INSPFIELDRESULT where resultnum = 'IR1'"));
	}

	@Test
	public void resultReadingsAreSavedInOrderSkippingProcessedOnes() throws Exception
	{
		asset("IA2");
		result("IR2", "WORKORDER", null, "INPROG", "IA2", null);
		// Two RUN readings, 5.0 twenty minutes ago and "7" ten minutes ago, and an HRS reading
		// already flagged 2.
		reading("IR2", "RUN", null, 5.0, 0, null, -20);
		reading("IR2", "RUN", "7", 3.0, 0, null, -10);
		reading("IR2", "HRS", null, 50.0, 0, 2, -5);
		InspectionResult ir = load("IR2");
		ir.updateAssetLocMeter(ir);
		assertFalse(ir.meterError);
		// The latest RUN reading wins, with its text 7 and its entry time of NOW minus ten
		// minutes; the values are read right after the call, with no save.
		assertEquals(7.0, last("ASSETMETER", "IA2", "RUN"), 0);
		assertEquals(NOW.getTime() - 600000, ((Date) DB.queryValue("select lastreadingdate from ASSETMETER where assetnum = 'IA2' and metername = 'RUN'")).getTime());
		// HRS stays 1 because its reading was already flagged 2, the flag this update gives
		// handled readings.
		assertEquals(1.0, last("ASSETMETER", "IA2", "HRS"), 0);
		MboSetRemote fields = ir.getMboSet("INSPFIELDRESULTMET");
		for (int i = 0; i < 2; i++)
			assertEquals(2, fields.getMbo(i).getInt("ERRORFLAG"));
	}

	@Test
	public void locationMeterWithoutAsset() throws Exception
	{
		location("IL3");
		result("IR3", "LOCATION", null, "INPROG", null, "IL3");
		reading("IR3", "RUN", null, 9.0, 0, null, -1);
		InspectionResult ir = load("IR3");
		// With no asset the reading goes to the location meter.
		ir.updateAssetLocMeter("LOCATION", "WOIR3", null, "IL3", "IS", "IO", "F", "IR3");
		assertEquals(9.0, ir.getMboSet("$LOCATIONMETER").getMbo(0).getDouble("LASTREADING"), 0);
		ir.updateAssetLocMeter(ir);
		assertEquals(9.0, last("LOCATIONMETER", "IL3", "RUN"), 0);
		// a missing asset, or neither asset nor location, leaves no meter to read
		result("IR8", "WORKORDER", null, "INPROG", "NOASSET", null);
		result("IR9", "WORKORDER", null, "INPROG", null, null);
		for (String num : new String[] {"IR8", "IR9"})
		{
			reading(num, "RUN", null, 3.0, 0, null, -1);
			ir = load(num);
			ir.changeResultStatus("COMPLETED");
			ir.getThisMboSet().save();
			// Completion goes through even though there is no meter to write.
			assertEquals("COMPLETED", status(num));
		}
	}

	@Test
	public void everyMeterReadingOfAFormIsSavedWithTheResult() throws Exception
	{
		location("IL7");
		DB.update("insert into LOCATIONMETER (LOCATION, SITEID, METERNAME, LASTREADING) values ('IL7', 'IS', 'KWH', 1)");
		result("IR7", "LOCATION", null, "INPROG", null, "IL7");
		reading("IR7", "RUN", null, 21.5, 0, null, -2);
		reading("IR7", "KWH", null, 1250.0, 0, null, -1);
		InspectionResult ir = load("IR7");
		// Both of the location's meters receive their reading, saved together when the set is
		// saved.
		ir.updateAssetLocMeter("LOCATION", "WOIR7", null, "IL7", "IS", "IO", "F", "IR7");
		ir.getThisMboSet().save();
		assertEquals(21.5, last("LOCATIONMETER", "IL7", "RUN"), 0);
		assertEquals(1250.0, last("LOCATIONMETER", "IL7", "KWH"), 0);
	}

	@Test
	public void refusedReadingRollsBackAndBlocksCompletion() throws Exception
	{
		asset("IA4");
		result("IP4", "PARENTWO", null, "INPROG", null, null);
		result("IR4", "WORKORDER", "WOIP4", "INPROG", "IA4", null);
		// Text "abc" has no numeric form and comes with rollover flag 1.
		reading("IR4", "RUN", "abc", null, 1, null, -1);
		InspectionResult ir = load("IR4");
		ir.updateAssetLocMeter("ASSET", "WOIR4", "IA4", null, "IS", "IO", "F", "IR4");
		// The refusal sets meterError, leaves the meter unmodified with DOROLLOVER empty, and
		// flags the reading 1 with a message.
		assertTrue(ir.meterError);
		MboRemote meter = ir.getMboSet("$ASSETMETER").getMbo(0);
		assertTrue(meter.isNull("DOROLLOVER"));
		assertFalse(meter.isModified());
		MboRemote field = ir.getMboSet("$INSPFIELDRESULT").getMbo(0);
		assertEquals(1, field.getInt("ERRORFLAG"));
		assertEquals("The meter reading abc is not a number.", field.getString("ERRORMESSAGE"));

		ir = load("IR4");
		// Completing a result with a refused reading is expected to save the flag but keep both
		// this result and its parent IP4 at INPROG, and to leave the meter at 1.
		ir.changeResultStatus("COMPLETED");
		ir.getThisMboSet().save();
		assertTrue(ir.meterError);
		assertEquals("INPROG", status("IR4"));
		assertEquals("INPROG", status("IP4"));
		assertEquals(1, ((Number) DB.queryValue("select errorflag from INSPFIELDRESULT where resultnum = 'IR4'")).intValue());
		assertEquals(1.0, last("ASSETMETER", "IA4", "RUN"), 0);
	}

	@Test
	public void statusCascadesToParentResult() throws Exception
	{
		result("IP5", "PARENTWO", null, "PENDING", null, null);
		result("IC51", "WORKORDER", "WOIP5", "PENDING", null, null);
		result("IC52", "WORKORDER", "WOIP5", "PENDING", null, null);
		InspectionResult c1 = load("IC51");
		// Lower case is accepted and stored as INPROG, and the first child to start moves parent
		// IP5 to INPROG.
		c1.changeResultStatus("inprog");
		c1.getThisMboSet().save();
		assertEquals("INPROG", status("IC51"));
		assertEquals(1, history("IC51", "INPROG"));
		assertEquals("INPROG", status("IP5"));

		InspectionResult c2 = load("IC52");
		c2.changeResultStatus("INPROG");
		c2.getThisMboSet().save();
		// The second child starting adds no second parent history row.
		assertEquals(1, history("IP5", "INPROG"));
		c2 = load("IC52");
		c2.changeResultStatus("COMPLETED");
		c2.getThisMboSet().save();
		assertEquals("COMPLETED", status("IC52"));
		// With one of two children completed, the parent stays in progress; it completes only once
		// c1 completes too.
		assertEquals("INPROG", status("IP5"));

		c1 = load("IC51");
		c1.changeResultStatus("COMPLETED");
		c1.getThisMboSet().save();
		assertEquals("COMPLETED", status("IP5"));
		assertEquals(1, history("IP5", "COMPLETED"));
	}

	@Test
	public void sameStatusIsKeptAndUnknownStatusIsRefused() throws Exception
	{
		result("IR6", "WORKORDER", null, "COMPLETED", null, null);
		InspectionResult ir = load("IR6");
		// Changing to the current status, in any case, records no history row.
		ir.changeResultStatus("completed");
		ir.getThisMboSet().save();
		assertEquals(0, history("IR6", "COMPLETED"));
		try
		{
			// An unknown status is refused with InvalidStatusChange and leaves STATUS as it was.
			ir.changeStatus("BOGUS", NOW, "", 2L);
			fail();
		}
		catch (MXApplicationException e)
		{
			assertEquals("InvalidStatusChange", e.getErrorKey());
		}
		assertEquals("COMPLETED", ir.getString("STATUS"));
	}
}
