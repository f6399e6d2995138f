/*
 * Exercises a schedule's paging manager against the live database. Each test inserts a project
 * with its activities and work orders, opens the project as a Schedule, and checks pages, item
 * lookups, children, filters, sorts and a two-project comparison. The helpers share the static DB
 * handle, the user UI, the start time T and the key K. K prefixes every project name and WONUM, so
 * one run's rows are told apart from another's. wonums strips K again, so assertions compare bare
 * names such as "A".
 */
package com.ibm.tivoli.maximo.skd.max.service;

import static org.junit.Assert.*;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.skd.max.model.Activity;
import com.ibm.tivoli.maximo.skd.max.model.Filter;
import com.ibm.tivoli.maximo.skd.max.model.Schedule;
import com.ibm.tivoli.maximo.skd.max.model.SortOrder;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;

public class PagingManagerTest {

    static final DBManager DB = MXServer.getMXServer().getDBManager();
    /**
     * nanoTime written in base 36, a short text that differs between runs.
     */
    static final String K = Long.toString(System.nanoTime(), 36);
    static final UserInfo UI = new UserInfo("SKDTEST", "SKDTEST");
    static final Timestamp T = Timestamp.valueOf("2030-01-01 08:00:00");

    static long project(String name) throws Exception {
        DB.update("insert into SKDPROJECT (NAME, ORGID) values (?, 'O1')", K + name);
        // Reads the generated id back by name; the K prefix keeps the name from matching a project
        // of an earlier run.
        return ((Number) DB.queryValue("select SKDPROJECTID from SKDPROJECT where NAME = ?", K + name)).longValue();
    }

    static long act(long project, Long parent, String wonum, Timestamp start) throws Exception {
        // An existing work order with this WONUM is reused, which lets comparesTwoProjects put X1
        // and X2 into both projects.
        if (DB.queryValue("select WORKORDERID from WORKORDER where WONUM = ?", K + wonum) == null) {
            DB.update("insert into WORKORDER (WONUM) values (?)", K + wonum);
        }
        // Start and end both take start, so every activity has zero length; passing null leaves
        // both empty.
        DB.update("insert into SKDACTIVITY (SKDPROJECTID, PARENTID, OBJECTNAME, OBJECTID, STARTTIME, ENDTIME) select ?, ?, "
                + "'WORKORDER', WORKORDERID, ?, ? from WORKORDER where WONUM = ?", project, parent, start, start, K + wonum);
        // Takes the highest activity id as the row just inserted.
        return ((Number) DB.queryValue("select max(ID) from SKDACTIVITY")).longValue();
    }

    static Schedule schedule(long project) throws Exception {
        MboSetRemote set = MXServer.getMXServer().getMboSet("SKDPROJECT", UI);
        SqlFormat where = new SqlFormat("SKDPROJECTID = :1");
        where.setLong(1, project);
        set.setWhere(where.format());
        // getMbo(0) takes the only project row the id selects.
        return new Schedule(set.getMbo(0), UI);
    }

    static List<String> wonums(Iterable<?> items) {
        List<String> l = new ArrayList<String>();
        for (Object o : items) {
            // Each item is read as a JSONObject and K's length is cut off the front of its WONUM,
            // so K+"A1" becomes "A1".
            l.add(((String) ((JSONObject) o).get("WONUM")).substring(K.length()));
        }
        return l;
    }

    @Test
    public void pagesThroughTheTopLevelActivities() throws Exception {
        // Three live top-level activities A, B and C, child A1 under A, and D inserted then marked
        // deleted. With page size 2 the three live top-level ones give two pages: A and B, then C.
        long p = project("job");
        long a = act(p, null, "A", T);
        act(p, null, "B", T);
        act(p, null, "C", T);
        long a1 = act(p, a, "A1", T);
        DB.update("update SKDACTIVITY set DELETED = 1 where ID = ?", act(p, null, "D", T));
        // Relation rows exist for A and for deleted D; only one constraint is expected while page
        // 1 is shown.
        DB.update("insert into WOTASKRELATION values (?, 1, 2, 'FS')", K + "A");
        DB.update("insert into WOTASKRELATION values (?, 1, 2, 'FS')", K + "D");
        Schedule s = schedule(p);
        PagingManager pm = s.getPagingManager();
        pm.getDataSpec().setPageSize(2);
        assertEquals(2, pm.getPageCount());
        assertEquals(List.of("A", "B"), wonums(pm.getPage().getItems()));
        assertEquals(1, pm.getConstraintDataManager().getConstraints().size());
        assertEquals(List.of("C"), wonums(pm.getNextPage().getItems()));
        // Moving past the last page returns null and leaves the current page at 2.
        assertNull(pm.getNextPage());
        assertEquals(2, pm.getCurrentPage());
        assertEquals(K + "A", pm.getItemById("ACT_" + a).get("WONUM"));
        // Child A1 is a top-level item of no page, yet it is still found by id.
        assertEquals(K + "A1", pm.getItemById("ACT_" + a1).get("WONUM"));
        assertEquals(List.of("A1"), wonums(pm.getChildren((Activity) pm.getItemById("ACT_" + a), false)));
        assertEquals(List.of("A", "B"), wonums(pm.getPreviousPage().getItems()));

        List<Object> all = new ArrayList<Object>();
        // The root's child iterator yields only the live top-level activities, ignoring page size,
        // deleted D and child A1.
        s.childActivityIterator(s.getRootNode()).forEachRemaining(all::add);
        assertEquals(List.of("A", "B", "C"), wonums(all));
    }

    @Test
    public void staysWithinThePages() throws Exception {
        long p = project("bounds");
        act(p, null, "E", T);
        PagingManager pm = schedule(p).getPagingManager();
        // With one activity there is one page. Asking for page 2 gives null without moving off
        // page 1, setPage(0) ends on page 1, and going back from page 1 still returns a page.
        assertNull(pm.getPage(2));
        assertEquals(1, pm.getCurrentPage());
        pm.setPage(0);
        assertEquals(1, pm.getCurrentPage());
        assertNotNull(pm.getPreviousPage());
        assertEquals(1, pm.getCurrentPage());
        assertNull(pm.getNextPage());
        assertNull(pm.getItemById("ACT_0"));
    }

    @Test
    public void configurationChangesSortFilterAndDropThePages() throws Exception {
        long p = project("cfg");
        long f = act(p, null, "F", T);
        act(p, null, "G", null);
        act(p, f, "F1", null);
        Schedule s = schedule(p);
        PagingManager pm = s.getPagingManager();
        // Fills the page cache first, so the emptiness check below shows that the configuration
        // change dropped it.
        pm.getPage(1);

        // A leading minus makes OBJECTID descending; the unknown column NOPE is still kept as the
        // second sort.
        JSONObject changes = obj("Cfg", obj("Sort", "-OBJECTID,NOPE"));
        pm.applyConfigurationChanges(changes);
        assertTrue(pm.pages.isEmpty());
        assertEquals(SortOrder.DESCENDING, pm.getDataSpec().getSorts().get(0).getOrder());
        assertEquals("NOPE", pm.getDataSpec().getSorts().get(1).getColumn());
        assertEquals(List.of("G", "F"), wonums(pm.getPage(1).getItems()));

        JSONArray filters = new JSONArray();
        // Of the four column entries only one is expected to become a filter. The pages then hold
        // F1 and G, the two activities inserted without a start time, with child F1 included. The
        // same changes object still carries the sort, so the order stays descending by OBJECTID.
        filters.add(obj("id", "x", "STARTTIME", "", "STARTTIMEFilter", 9, "NOPE", "x", "NOPEFilter", 1, "OBJECTID", "x", "OBJECTIDFilter", 0,
                "DURATION", "", "DURATIONFilter", 99));
        changes.put("Filters", filters);
        pm.applyConfigurationChanges(changes);
        assertEquals(1, pm.getDataSpec().getFilters().size());
        assertEquals(List.of("F1", "G"), wonums(pm.getPage(1).getItems()));
        // Initializing and bulk loading, each called with 0, are expected to give the same
        // filtered rows as the page.
        assertEquals(List.of("F1", "G"), wonums(pm.initializeDataObjects(0)));
        assertEquals(List.of("F1", "G"), wonums(pm.bulkLoadDataObjects(s, pm.getDataSpec(), 0)));
    }

    @Test
    public void filteredPagesHoldMatchesAtAnyLevel() throws Exception {
        long p = project("filter");
        long k = act(p, null, "K", T);
        act(p, k, "K1", null);
        act(p, k, "K2", T);
        PagingManager pm = schedule(p).getPagingManager();
        // K and K2 both have a start time, so only child K1 matches; the page holds matches from
        // any level, not only top-level ones.
        pm.getDataSpec().setFilters(List.of(new Filter("STARTTIME", Filter.Operation.IsNull, "")));
        pm.getDataSpec().notifyChanged();
        assertEquals(1, pm.getPageCount());
        assertEquals(List.of("K1"), wonums(pm.getPage(1).getItems()));
        Activity top = (Activity) pm.getItemById("ACT_" + k);
        // With false all children are returned, with true only those matching the filter.
        assertEquals(List.of("K1", "K2"), wonums(pm.getChildren(top, false)));
        assertEquals(List.of("K1", "K2"), wonums(pm.getChildren(top, false, 1)));
        assertEquals(List.of("K1"), wonums(pm.getChildren(top, true)));

        pm.getDataSpec().setFilters(List.of(new Filter("OBJECTID", Filter.Operation.LessThan, "0")));
        pm.getDataSpec().notifyChanged();
        // A filter matching nothing leaves no page, yet lookup by id still finds K.
        assertNull(pm.getPage());
        assertEquals(K + "K", pm.getItemById("ACT_" + k).get("WONUM"));
    }

    @Test
    public void childrenByWorkOrderDownToALevel() throws Exception {
        long p = project("lvl");
        long h = act(p, null, "H", T);
        long h1 = act(p, h, "H1", T);
        act(p, h1, "H11", T);
        PagingManager pm = schedule(p).getPagingManager();
        Activity top = (Activity) pm.getItemById("ACT_" + h);
        // The level counts down from the given activity: 1 gives H1 alone, and 2 adds grandchild
        // H11.
        assertEquals(List.of("H1"), wonums(pm.getChildren(top, false, 1)));
        assertEquals(List.of("H1", "H11"), wonums(pm.getChildren(top, false, 2)));
    }

    @Test
    public void comparesTwoProjects() throws Exception {
        // X1 starts the same in both projects, X2 starts a day later on the right, and X3 exists
        // only on the right. So one compare page holds X2 alone, page 2 is null, and X3 is the one
        // missing from the left.
        long left = project("left");
        long right = project("right");
        act(left, null, "X1", T);
        act(left, null, "X2", T);
        act(right, null, "X1", T);
        act(right, null, "X2", Timestamp.valueOf("2030-01-02 08:00:00"));
        act(right, null, "X3", T);
        Schedule s = schedule(left);
        PagingManager pm = s.getPagingManager();
        assertEquals(1, pm.getComparePageCount(s, right));
        assertEquals(List.of("X2"), wonums(pm.getFlatPage(1, right).getItems()));
        assertNull(pm.getFlatPage(2, right));
        assertEquals(List.of("X3"), wonums(pm.loadMissingDataObjects(s, right)));
    }

    static JSONObject obj(Object... kv) {
        // Arguments are taken as alternating key and value; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.put(kv[i], kv[i + 1]);
        }
        return o;
    }

}
