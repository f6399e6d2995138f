/*
 * Tests ResourceMaxManager's resource, reservation, load and availability queries against one
 * project that data() builds once and every test shares through the static fields p, s and rm. It
 * borrows DB, K, UI, project and schedule from PagingManagerTest. sql swaps each '#' in the SQL
 * text for K, and by strips K off again so results print as short maps. W1 falls in January with a
 * craft, a crew type and a tool, W2 falls in March with the craft only, and laborers, crews,
 * assets, calendar periods, availability and zones feed the counting tests.
 */
package com.ibm.tivoli.maximo.skd.max.service;

import static com.ibm.tivoli.maximo.skd.max.service.PagingManagerTest.*;
import static org.junit.Assert.*;

import com.ibm.tivoli.maximo.skd.max.model.Activity;
import com.ibm.tivoli.maximo.skd.max.model.Reservation;
import com.ibm.tivoli.maximo.skd.max.model.Schedule;
import com.ibm.tivoli.maximo.skd.model.IMXReservation;
import com.ibm.tivoli.maximo.skd.model.IMXResource;
import com.ibm.tivoli.maximo.util.Range;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.server.MXServer;

public class ResourceMaxManagerTest {

    /**
     * January 1 to January 31 of 2030, also set as the project's calendar range.
     */
    static final Range<Date> JAN = new Range<Date>(ts("01-01 00:00"), ts("01-31 00:00"));
    static long p;
    static Schedule s;
    static ResourceMaxManager rm;

    /**
     * "01-05 08:00" becomes 2030-01-05 08:00:00.
     */
    static Timestamp ts(String monthDayTime) {
        return Timestamp.valueOf("2030-" + monthDayTime + ":00");
    }

    static void sql(String sql, Object... params) throws Exception {
        // Only the SQL text is rewritten, so a '#' inside a literal becomes K but parameter values
        // are passed as given.
        DB.update(sql.replace("#", K), params);
    }

    /**
     * Each work order gets one activity with a duration of 1.5, one craft #C assignment and one
     * planned labor line of qty with hrs.
     */
    static void wo(String wonum, Integer task, Timestamp start, Timestamp end, double qty, double hrs) throws Exception {
        sql("insert into WORKORDER (WONUM, ORGID, SITEID, INTSHIFT, TASKID) values ('#" + wonum + "', 'O1', 'S1', 'DAY', ?)", task);
        sql("insert into SKDACTIVITY (SKDPROJECTID, OBJECTNAME, OBJECTID, STARTTIME, ENDTIME, DURATION, INTERRUPTIBLE) "
                + "select ?, 'WORKORDER', WORKORDERID, ?, ?, 1.5, 1 from WORKORDER where WONUM = '#" + wonum + "'", p, start, end);
        sql("insert into ASSIGNMENT values ('#" + wonum + "', 'O1', 'S1', '#C', null)");
        sql("insert into WPLABOR values ('#" + wonum + "', 'O1', '#C', null, ?, ?)", qty, hrs);
    }

    @BeforeClass
    public static void data() throws Exception {
        p = project("res");
        // The calendar number is p as text, matching the WORKPERIOD rows below.
        sql("update SKDPROJECT set CALNUM = ?, STARTDATEACM = ?, ENDDATEACM = ? where SKDPROJECTID = ?", "" + p, JAN.getStart(), JAN.getEnd(), p);
        wo("W1", null, ts("01-05 08:00"), ts("01-05 12:00"), 2, 3);
        // W2 has no end; the reservation test expects 09:30, its 08:00 start plus the 1.5
        // duration.
        wo("W2", 3, ts("03-01 08:00"), null, 1, 1.5);
        sql("insert into ASSIGNMENT values ('#W1', 'O1', 'S1', null, '#T')");
        sql("insert into WPTOOL values ('#W1', 'O1', '#I', 'SET1', 1, 4)");
        sql("insert into AMCREWT (AMCREWTYPE, ORGID) values ('#T', 'O1')");
        sql("insert into TOOLITEM (ITEMNUM, ITEMSETID, ROTATING) values ('#I', 'SET1', 1)");
        sql("insert into CRAFT (CRAFT, ORGID) values ('#C', 'O1')");
        // Each kind has active and inactive members, so the counts below show that only L1, crews
        // R1 and R2, and asset A1 count.
        sql("insert into LABOR values ('#L1', '#P1', 'ACTIVE'), ('#L2', '#P2', 'INACTIVE')");
        sql("insert into LABORCRAFTRATE values ('#L1', '#C', 1), ('#L2', '#C', 1)");
        sql("insert into PERSONCAL values ('#P1'), ('#P2')");
        sql("insert into AMCREW values ('#R1', '#T', 'ACTIVE'), ('#R2', '#T', 'ACTIVE'), ('#R3', '#T', 'INACTIVE')");
        sql("insert into ASSET (ASSETNUM, ITEMNUM, ITEMSETID, STATUS) values ('#A1', '#I', 'SET1', 'OPERATING'), "
                + "('#A2', '#I', 'SET1', 'DECOMMISSIONED')");
        sql("insert into SKDPROJECTSHIFTS values ('#res', 'O1', 'DAY')");
        // Only the DAY period on January 2 lies both in January and in the project's DAY shift,
        // giving the 8 total hours expected later.
        sql("insert into WORKPERIOD (CALNUM, SHIFTNUM, WORKDATE, WORKHOURS) values (?1, 'DAY', ?2, 8), (?1, 'DAY', ?3, 8), "
                + "(?1, 'NIGHT', ?2, 8)", "" + p, ts("01-02 00:00"), ts("02-05 00:00"));
        sql("insert into MODAVAIL (PERSONID, WORKDATE, WORKHOURS, REASONCODE) values ('#P1', ?1, 4, 'SICK'), "
                + "('#P1', ?1, 2, 'VACATION'), ('#P2', ?1, 1, 'SICK')", ts("01-04 00:00"));
        // W1 has no task and maps to Z1. W2 has TASKID 3, so Z2 applies, and Z3, tied to task 4,
        // does not.
        sql("insert into PLUSAWOPLANZONE values ('#W1', null, '#Z1'), ('#W2', 3, '#Z2'), ('#W2', 4, '#Z3')");
        sql("insert into PLUSAZONE values ('#Z1', 5, 'M', 'SET1'), ('#Z2', 2, 'M', 'SET1'), ('#Z3', 9, 'M', 'SET1')");
        s = schedule(p);
        rm = new ResourceMaxManager(MXServer.getMXServer());
    }

    static Map<String, Object> by(Collection<?> c, String key, String value) {
        Map<String, Object> m = new TreeMap<String, Object>();
        for (Object o : c) {
            Object k = ((Map<?, ?>) o).get(key);
            // A null key prints as "-". The TreeMap sorts keys so toString is stable, and a
            // repeated key keeps the last value.
            m.put(k == null ? "-" : k.toString().replace(K, ""), ((Map<?, ?>) o).get(value));
        }
        return m;
    }

    @Test
    public void findsTheResourcesOfTheWorkInARange() throws Exception {
        // Every resource carries its code under CRAFT and its kind under _OBJECTNAME; the February
        // to March range reaches only W2, which uses the craft alone.
        assertEquals("{C=CRAFT, I=TOOLITEM, T=AMCREWT}", by(rm.getResources(s, JAN), "CRAFT", "_OBJECTNAME").toString());
        assertEquals("{C=CRAFT}", by(rm.getResources(s, new Range<Date>(ts("02-20 00:00"), ts("03-20 00:00"))), "CRAFT",
                "_OBJECTNAME").toString());
    }

    @Test
    public void reservesEachKindWithinTheVisibleRange() throws Exception {
        List<IMXResource> r = new ArrayList<IMXResource>(rm.getResources(s, JAN));
        s.setCurrentVisibleRange(JAN);
        // Within January each resource has only a W1 reservation: the first two hold 2 with 3,
        // W1's planned labor, and the third holds 1 with 4, W1's tool line.
        String[] expected = {"{2.0=3.0}", "{2.0=3.0}", "{1.0=4.0}"};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i], by(rm.getReservations(s, r.get(i)), "QUANTITY", "HOURS").toString());
        }
        // Clearing the range makes r.get(1) return reservations from both work orders, so it is
        // the craft that W1 and W2 share.
        s.setCurrentVisibleRange(null);
        Collection<IMXReservation> all = rm.getReservations(s, r.get(1));
        assertEquals("{1.0=1.5, 2.0=3.0}", by(all, "QUANTITY", "HOURS").toString());
        for (IMXReservation v : all) {
            Activity a = (Activity) ((Reservation) v).get("_ACTIVITY");
            Date end = a.get("STARTTIME").equals(ts("03-01 08:00")) ? ts("03-01 09:30") : ts("01-05 12:00");
            assertEquals(end.getTime(), ((Date) a.get("ENDTIME")).getTime());
        }
    }

    @Test
    public void sumsTheLoadsWithNullSumsAsZero() throws Exception {
        Collection<IMXReservation> all = rm.getAllReservations(p, UI);
        // Loads match quantity times hours: W1's labor is 2 × 3 = 6.0 and W2's is 1 × 1.5 = 1.5.
        // W2 has no tool, so its empty tool sum reads 0.0, while W1's tool gives 1 × 4 = 4.0.
        assertEquals("{-=1.5, I=6.0}", by(all, "ITEMNUM", "loadLaborHrs").toString());
        assertEquals("{-=0.0, I=4.0}", by(all, "ITEMNUM", "loadToolHrs").toString());
        // Z1 gets W1's 6.0 and Z2 gets W2's 1.5, with availability 5 and 2 from the zone rows; Z3
        // never appears.
        assertEquals("{Z1=6.0, Z2=1.5}", by(rm.getAllZoneReservations(p, UI), "ZONE", "loadLaborHrs").toString());
        assertEquals("{Z1=5.0, Z2=2.0}", by(rm.getZoneAvailability(p, UI), "ZONE", "AVAILHRS").toString());
    }

    @Test
    public void countsTheAvailableResourcesOfEachKind() throws Exception {
        String[] codes = {"C", "T", "I"};
        for (int kind = 0; kind < 3; kind++) {
            // NONE matches nothing and adds no entry. The counts are one active laborer for the
            // craft, two active crews for the crew type and one operating asset for the tool item.
            Collection<IMXResource> r = rm.getResourcesAvailability(Set.of(K + codes[kind], "NONE"), UI, kind);
            assertEquals("{" + codes[kind] + "=" + (kind == 1 ? 2.0 : 1.0) + "}", by(r, "CRAFT", "AVAILHRS").toString());
        }
        assertTrue(rm.getResourcesAvailability(Set.of(), UI, 0).isEmpty());
    }

    @Test
    public void totalsTheWorkAndReducedHours() throws Exception {
        // For "sick" the expected 4.0 is P1's SICK hours alone: the VACATION row and P2's hour, P2
        // being inactive L2's person, are not in it.
        Connection c = DB.getConnection(UI.getConnectionKey());
        assertEquals(8.0, rm.getTotalWorkHours(p, UI), 0);
        // The connection fetched with the same key is expected to be closed once the method
        // returns.
        assertTrue("the connection is freed", c.isClosed());
        // An id with no project gives 0.0.
        assertEquals(0.0, rm.getTotalWorkHours(-1L, UI), 0);
        // counted once, though two planned labor lines of the project have the craft
        assertEquals(Map.of(K + "C", 4.0), rm.getModifiedAvailabilityHours(p, "sick", UI));
    }

}
