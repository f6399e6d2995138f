/*
 * Tests WorkOrderListener, which acts when work orders are saved through the WORKORDER set. It
 * keeps woancestor rows: each work order with itself at level 0 and each ancestor one level
 * higher. It also gathers a child's inspection results under the top-level work order as a
 * PARENTWO result. The last test unregisters the listener and restores it afterwards.
 */
package psdi.app.workorder;

import static org.junit.Assert.*;

import org.junit.Test;

import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;

public class WorkOrderListenerTest
{
  static final UserInfo USER = new UserInfo("TESTER", "TESTER");

  static DBManager db()
  {
    return MXServer.getMXServer().getDBManager();
  }

  /** Adds and saves a work order of site S1 through the work order set. */
  static WO add(String wonum, String parent, String inspForm) throws Exception
  {
    MboSetRemote set = MXServer.getMXServer().getMboSet("WORKORDER", USER);
    // A where clause that matches nothing, so the set holds only the added row.
    set.setWhere("1 = 0");
    WO wo = (WO) set.add();
    wo.setValue("WONUM", wonum);
    wo.setValue("SITEID", "S1");
    wo.setValue("ORGID", "O1");
    wo.setValue("PARENT", parent);
    wo.setValue("INSPFORMNUM", inspForm);
    set.save();
    return wo;
  }

  static Object ancestors(String wonum) throws Exception
  {
    // Lists ancestor:level pairs in level order, for example L2C:0,L2B:1,L2A:2. It gives null when
    // there are no rows.
    return db().queryValue("select listagg(ancestor || ':' || hierarchylevels, ',') within group (order by hierarchylevels)"
        + " from woancestor where wonum = ?", wonum);
  }

  static void result(String wonum, String object, String status) throws Exception
  {
    db().update("insert into inspectionresult (referenceobject, referenceobjectid, status, siteid, orgid) values (?, ?, ?, 'S1', 'O1')",
        object, wonum, status);
  }

  static Object parentResult(String wonum, String column) throws Exception
  {
    return db().queryValue("select " + column + " from inspectionresult where referenceobjectid = ? and referenceobject = 'PARENTWO'", wonum);
  }

  @Test
  public void savingAChildWritesAncestorsAndGathersResultsUnderTheTopLevel() throws Exception
  {
    add("L1T", null, null);
    // Both results are inserted before the child is saved, so the save is what moves them under
    // L1T.
    result("L1C", "WORKORDER", "PENDING");
    result("L1C", "PARENTWO", "PENDING");
    add("L1C", "L1T", "F1");
    assertEquals("L1T:0", ancestors("L1T"));
    assertEquals("L1C:0,L1T:1", ancestors("L1C"));
    assertEquals("L1T", db().queryValue("select parent from inspectionresult where referenceobjectid = 'L1C'"));
    // The child no longer has a PARENTWO status, while the top level gets one with a result
    // number.
    assertNull(parentResult("L1C", "status"));
    assertEquals("PENDING", parentResult("L1T", "status"));
    assertNotNull(parentResult("L1T", "resultnum"));
  }

  @Test
  public void reparentingOrDeletingRewritesTheAncestorRows() throws Exception
  {
    add("L2A", null, null);
    add("L2B", "L2A", null);
    WO wo = add("L2C", "L2B", null);
    add("L2D", "L2C", null);
    assertEquals("L2C:0,L2B:1,L2A:2", ancestors("L2C"));
    // Moving L2C from L2B to L2A must also rewrite the rows of its child L2D.
    wo.setValue("PARENT", "L2A");
    wo.getThisMboSet().save();
    assertEquals("L2C:0,L2A:1", ancestors("L2C"));
    assertEquals("L2D:0,L2C:1,L2A:2", ancestors("L2D"));
    // Deleting the work order removes all of its ancestor rows, including its own level-0 row.
    wo.delete();
    wo.getThisMboSet().save();
    assertNull(ancestors("L2C"));
  }

  @Test
  public void parentResultTakesTheStatusTheChildResultsReach() throws Exception
  {
    add("L3T", null, null);
    // A single INPROG child result gives one parent result whose status stays null.
    result("L3C", "WORKORDER", "INPROG");
    add("L3C", "L3T", "F1");
    assertEquals(1L, parentResult("L3T", "count(*)"));
    assertNull(parentResult("L3T", "status"));

    add("L4T", null, null);
    // With PENDING, INPROG and COMPLETED child results, the parent result is expected to read
    // COMPLETED.
    for (String status : new String[] {"PENDING", "INPROG", "COMPLETED"})
      result("L4C", "WORKORDER", status);
    add("L4C", "L4T", "F1");
    assertEquals("COMPLETED", parentResult("L4T", "status"));
  }

  @Test
  public void destroyUnregistersTheListener() throws Exception
  {
    // Gets the server first, so it already exists before the listener is removed.
    MXServer.getMXServer();
    WorkOrderListener.destroy();
    try
    {
      add("L5A", null, null);
      assertNull(ancestors("L5A"));
    }
    finally
    {
      // Registers the listener again even if an assertion fails, so later tests still have it.
      WorkOrderListener.init();
    }
  }
}
