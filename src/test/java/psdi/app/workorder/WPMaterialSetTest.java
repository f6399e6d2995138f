/*
 * Tests WPMaterialSet, the planned materials of a work order. Each fixture inserts workorder,
 * wpmaterial, invreserve and maxvars rows with plain SQL, then reloads the work order through a
 * WORKORDER set so its materials come through the WPMATERIAL relationship. The tests cover
 * creating, finding, updating and deleting the inventory reservations the materials drive. They
 * also cover the storeroom check, hazard link cleanup on delete, and the reset of the estimated
 * material cost when the first material is added.
 */
package psdi.app.workorder;

import static org.junit.Assert.*;

import java.util.Date;

import org.junit.Test;

import psdi.app.inventory.InvReserveSet;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;

public class WPMaterialSetTest
{
  static final UserInfo USER = new UserInfo("TESTER", "TESTER");
  /**
   * Three distinct dates, ordered sched, then targ, then req, so each fallback step of the
   * required date can be told apart.
   */
  static final Date SCHED = new Date(1700000000000L), TARG = new Date(1710000000000L), REQ = new Date(1720000000000L);
  /**
   * Static so that work order numbers stay unique (WPM1, WPM2 and so on) across all test methods
   * in one run.
   */
  static int n = 0;

  static DBManager db()
  {
    return MXServer.getMXServer().getDBManager();
  }

  /** A work order of a new number (site S1, estimated material cost 100), read through its set. */
  static WO wo(String status, String org, Date sched, Date targ) throws Exception
  {
    String wonum = "WPM" + (++n);
    db().update("insert into workorder (wonum, orgid, siteid, status, schedstart, targstartdate, estmatcost)"
        + " values (?, ?, 'S1', ?, ?, ?, 100)", wonum, org, status, sched, targ);
    MboSetRemote set = MXServer.getMXServer().getMboSet("WORKORDER", USER);
    // Binds the number for the WONUM column, so the set loads only the row just inserted.
    SqlFormat where = new SqlFormat("wonum = :1");
    where.setObject(1, "WORKORDER", "WONUM", wonum);
    set.setWhere(where.format());
    return (WO) set.getMbo(0);
  }

  /**
   * A null requestnum means no reservation yet. A null req makes the required date fall back to
   * the work order's dates. A directreq of 1 marks a direct request, with no storeroom needed.
   */
  static void material(WO wo, long id, String location, int directreq, String requestnum, Date req, String hazard) throws Exception
  {
    db().update("insert into wpmaterial (wpitemid, wonum, siteid, itemnum, itemqty, location, directreq, requestnum, requiredate,"
        + " hazardid) values (?, ?, 'S1', ?, 2, ?, ?, ?, ?, ?)", id, wo.getString("WONUM"), "I-" + id, location, directreq,
        requestnum, req, hazard);
  }

  static void reservation(WO wo, String requestnum) throws Exception
  {
    // The reservation matches a material through the same wonum and requestnum, with the same
    // quantity of 2.
    db().update("insert into invreserve (wonum, siteid, requestnum, reservedqty) values (?, 'S1', ?, 2)", wo.getString("WONUM"), requestnum);
  }

  static WPMaterialSet materials(WO wo) throws Exception
  {
    return (WPMaterialSet) wo.getMboSet("WPMATERIAL");
  }

  static long count(String sql, Object... params) throws Exception
  {
    // Goes through Number because the JDBC driver decides the boxed type of count(*).
    return ((Number) db().queryValue(sql, params)).longValue();
  }

  @Test
  public void createsFindsAndDeletesReservations() throws Exception
  {
    WO wo = wo("APPR", "O1", SCHED, TARG);
    material(wo, 11, "CENTRAL", 0, null, REQ, null);
    material(wo, 12, "CENTRAL", 0, null, null, null);
    WPMaterialSet mats = materials(wo);
    // Reservations are kept in wo.wpMaterialInvreserveMap, keyed by wpitemid. Material 11 keeps
    // its own REQ date, while 12 has none and takes the scheduled start.
    mats.createInvReserves(new Date(), false);
    MboRemote r11 = wo.wpMaterialInvreserveMap.get(11L);
    assertEquals(REQ, r11.getDate("REQUIREDDATE"));
    assertEquals(SCHED, wo.wpMaterialInvreserveMap.get(12L).getDate("REQUIREDDATE"));
    // Creating a reservation copies its request number onto the material, which is how
    // findReservation then returns the same object.
    assertEquals(r11.getString("REQUESTNUM"), mats.getMbo(0).getString("REQUESTNUM"));
    assertSame(r11, mats.findReservation((WPMaterial) mats.getMbo(0)));
    // Only the save writes the two reservations; before it they exist just in memory.
    wo.getThisMboSet().save();
    assertEquals(2, count("select count(*) from invreserve where wonum = ?", wo.getString("WONUM")));

    mats.deleteInvReserves();
    // After deletion, the material's request number reads as "0".
    assertEquals("0", mats.getMbo(1).getString("REQUESTNUM"));
    wo.getThisMboSet().save();
    assertEquals(0, count("select count(*) from invreserve where wonum = ?", wo.getString("WONUM")));
  }

  @Test
  public void requiredDateFallsBackToTargetStartThenServerDate() throws Exception
  {
    // With no scheduled start, the target start date is used.
    WO targOnly = wo("APPR", "O1", null, TARG);
    material(targOnly, 21, "CENTRAL", 0, null, null, null);
    materials(targOnly).createInvReserves(new Date(), false);
    assertEquals(TARG, targOnly.wpMaterialInvreserveMap.get(21L).getDate("REQUIREDDATE"));

    WO noDates = wo("APPR", "O1", null, null);
    material(noDates, 22, "CENTRAL", 0, null, null, null);
    WPMaterialSet mats = materials(noDates);
    // This only checks that some date is set, since the server-date fallback is not a fixed value.
    mats.updateInvReserve((WPMaterial) mats.getMbo(0));
    assertNotNull(mats.getInvReserveSet().getMbo(0).getDate("REQUIREDDATE"));
  }

  @Test
  public void updateInvReserveSkipsUnapprovedHistoryAndClearedCompletedWorkOrders() throws Exception
  {
    // Org OCLR clears reservations at COMPLETE, so a COMP work order there counts as cleared.
    db().update("insert into maxvars (varname, varvalue, orgid) values ('WOSTATUSCLEARRESV', 'COMPLETE', 'OCLR')");
    WO history = wo("APPR", "O1", SCHED, null);
    history.setValue("HISTORYFLAG", 1);
    // The three skipped cases are an unapproved work order, a history work order, and a COMP work
    // order in OCLR. Their materials get ids 31 to 33.
    WO[] skipped = {wo("WAPPR", "O1", SCHED, null), history, wo("COMP", "OCLR", SCHED, null)};
    for (int i = 0; i < skipped.length; i++)
    {
      material(skipped[i], 31 + i, "CENTRAL", 0, null, null, null);
      WPMaterialSet mats = materials(skipped[i]);
      mats.updateInvReserve((WPMaterial) mats.getMbo(0));
      // Nothing is created at all: the reservation set stays null and the INVRESERVE relationship
      // stays empty.
      assertNull(mats.getInvReserveSet());
      assertTrue(skipped[i].getMboSet("INVRESERVE").isEmpty());
    }
  }

  @Test
  public void updateInvReserveUpdatesTheFoundReservationAndLatchesTheNewUsageFlag() throws Exception
  {
    // Org OKEEP clears only at CLOSE, so its COMP work order still has its reservation updated.
    db().update("insert into maxvars (varname, varvalue, orgid) values ('WOSTATUSCLEARRESV', 'CLOSE', 'OKEEP')");
    WO wo = wo("COMP", "OKEEP", SCHED, null);
    material(wo, 41, "CENTRAL", 0, "5", null, null);
    reservation(wo, "5");
    WPMaterialSet mats = materials(wo);
    WPMaterial mat = (WPMaterial) mats.getMbo(0);
    // The new quantity of 7 must replace the reserved 2 on the existing reservation, not add a
    // second row.
    mat.setValue("ITEMQTY", 7.0);
    mats.updateInvReserve(mat);
    InvReserveSet reserves = (InvReserveSet) mats.getInvReserveSet();
    assertEquals(1, reserves.count());
    assertEquals(7.0, reserves.getMbo(0).getDouble("RESERVEDQTY"), 0);
    // The first update sets the new-usage flag, and a second update of the same material clears it
    // again.
    assertTrue(reserves.getCreateNewInvUse());
    mats.updateInvReserve(mat);
    assertFalse(reserves.getCreateNewInvUse());
  }

  @Test
  public void findReservationUsesPreviousValuesAndNeedsAnApprovedWorkOrder() throws Exception
  {
    WO wo = wo("APPR", "O1", SCHED, null);
    // Material 51 is a direct request with no storeroom, and 52 is stocked. Both point at request
    // 7.
    material(wo, 51, null, 1, "7", null, null);
    material(wo, 52, "CENTRAL", 0, "7", null, null);
    reservation(wo, "7");
    WPMaterialSet mats = materials(wo);
    WPMaterial direct = (WPMaterial) mats.getMbo(0), stocked = (WPMaterial) mats.getMbo(1);
    direct.setValue("REQUESTNUM", "8");
    stocked.setValue("REQUESTNUM", "8");
    // The direct request is still found by its previous request number 7. The stocked one, now at
    // 8, is not found.
    assertEquals("7", mats.findReservation(direct).getString("REQUESTNUM"));
    assertNull(mats.findReservation(stocked));
    stocked.setValue("REQUESTNUM", "7");
    // With the request number back at 7, the changed WONUM does not stop the match, so the lookup
    // uses the previous work order number.
    stocked.setValue("WONUM", "ELSEWHERE");
    assertEquals("7", mats.findReservation(stocked).getString("REQUESTNUM"));

    WO unapproved = wo("WAPPR", "O1", SCHED, null);
    material(unapproved, 53, "CENTRAL", 0, "7", null, null);
    reservation(unapproved, "7");
    // An unapproved work order gives null even though a matching reservation row exists.
    assertNull(materials(unapproved).findReservation((WPMaterial) materials(unapproved).getMbo(0)));
  }

  @Test
  public void checkStoreroomsNamesTheFirstLiveStockedMaterialWithoutStoreroom() throws Exception
  {
    WO wo = wo("APPR", "O1", SCHED, null);
    // Material 61 has a storeroom and 62 is a direct request. Material 63 lacks one but is deleted
    // below, so 64, with ITEMNUM I-64, is the first that counts.
    material(wo, 61, "CENTRAL", 0, null, null, null);
    material(wo, 62, null, 1, null, null, null);
    material(wo, 63, null, 0, null, null, null);
    material(wo, 64, null, 0, null, null, null);
    WPMaterialSet mats = materials(wo);
    mats.getMbo(2).delete();
    try
    {
      mats.checkStorerooms();
      fail();
    }
    catch (MXApplicationException e)
    {
      assertEquals("WPMaterialStore", e.getErrorKey());
      assertEquals("A storeroom is needed for the material with ITEMNUM I-64.", e.getDisplayMessage());
    }
  }

  @Test
  public void deletingMaterialsRemovesOnlyHazardLinksNoLiveMaterialShares() throws Exception
  {
    WO wo = wo("APPR", "O1", SCHED, null);
    for (String hazard : new String[] {"H1", "H2"})
      db().update("insert into wosafetylink (wonum, siteid, hazardid) values (?, 'S1', ?)", wo.getString("WONUM"), hazard);
    material(wo, 71, "CENTRAL", 0, null, null, "H1");
    material(wo, 72, "CENTRAL", 0, null, null, "H1");
    material(wo, 73, "CENTRAL", 0, null, null, "H2");
    WPMaterialSet mats = materials(wo);
    // Deletes 71 (H1) and 73 (H2). Material 72 still uses H1, so only the H2 link should go.
    mats.getMbo(0).delete();
    mats.getMbo(2).delete();
    wo.getThisMboSet().save();
    assertEquals("H1", db().queryValue("select listagg(hazardid, ',') from wosafetylink where wonum = ?", wo.getString("WONUM")));
  }

  @Test
  public void firstMaterialZeroesTheEstimateUnlessDuplicated() throws Exception
  {
    WO wo = wo("APPR", "O1", SCHED, null);
    // Adding to an empty material set zeroes the estimate of 100 and sets flag 7 on ESTMATCOST.
    materials(wo).add();
    assertEquals(0, wo.getDouble("ESTMATCOST"), 0);
    assertTrue(wo.getMboValue("ESTMATCOST").isFlagSet(7L));
    wo.setValue("ESTMATCOST", 50.0);
    // With a material already in the set, the new estimate of 50 is left alone.
    materials(wo).add();
    assertEquals(50, wo.getDouble("ESTMATCOST"), 0);

    WO duplicated = wo("APPR", "O1", SCHED, null);
    // On a duplicated work order, the first material keeps the estimate at 100.
    duplicated.duplicated = true;
    materials(duplicated).add();
    assertEquals(100, duplicated.getDouble("ESTMATCOST"), 0);
  }
}
