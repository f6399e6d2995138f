/*
 * Tests the dialog refresh action against activities inserted straight into SKDACTIVITY. Each test
 * builds its own project, opens the action on one tab for one unique id, and checks which activity
 * is selected, how the model changed, and the single client event pushed to the session. The tab
 * name decides both the mini app that receives the event and the kind of model used. Tests that
 * push twice clear the session's events in between.
 */
package com.ibm.tivoli.maximo.skd.beans;

import static org.junit.Assert.*;

import com.ibm.tivoli.maximo.skd.max.model.Schedule;
import com.ibm.tivoli.maximo.skd.model.GanttModelChanges;
import com.ibm.tivoli.maximo.skd.model.MXActivity;
import com.ibm.tivoli.maximo.skd.model.MXGanttModel;
import com.ibm.tivoli.maximo.skd.model.MXReservation;
import com.ibm.tivoli.maximo.skd.model.MXResource;
import com.ibm.tivoli.maximo.skd.service.SKDAppServiceBean;

import ilog.views.gantt.IlvDuration;
import ilog.views.gantt.IlvTimeInterval;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.session.WebClientSession;

public class SKDRefreshModelFromDialogActionTest {
    static final DBManager DB = MXServer.getMXServer().getDBManager();
    static final UserInfo UI = new UserInfo("H5SKD", "H5SKD");
    /**
     * The pushed times checked below run 7200000 ms, or two hours, ahead of the stored ones, which
     * is the size of this offset.
     */
    static final TimeZone TZ = TimeZone.getTimeZone("GMT+02:00");
    /**
     * T2 is four hours after T1; every inserted activity starts and ends at T1.
     */
    static final Timestamp T1 = Timestamp.valueOf("2031-03-01 08:00:00"), T2 = Timestamp.valueOf("2031-03-01 12:00:00");
    long project;
    /**
     * The ids of the three SKDACTIVITY rows that data() inserts.
     */
    long wo, asg1, asg2;
    /**
     * JUnit builds a new instance for each test, so each test starts with its own session and
     * empty event list.
     */
    WebClientSession wcs = new WebClientSession(UI, TZ);

    /** A project with work order 501 (activity wo) and its assignments 601, 602. */
    void data() throws Exception {
        // The nanoTime suffix keeps each project name distinct, so the lookup by NAME finds only
        // this run's row.
        String name = "H5" + System.nanoTime();
        DB.update("insert into SKDPROJECT (NAME) values (?)", name);
        project = ((Number) DB.queryValue("select SKDPROJECTID from SKDPROJECT where NAME = ?", name)).longValue();
        wo = act(null, "WORKORDER", 501);
        asg1 = act(wo, "ASSIGNMENT", 601);
        asg2 = act(wo, "ASSIGNMENT", 602);
    }

    long act(Long parent, String object, long objectId) throws Exception {
        DB.update("insert into SKDACTIVITY (SKDPROJECTID, PARENTID, OBJECTNAME, OBJECTID, STATUS, STARTTIME, ENDTIME) values (?, ?, ?, ?, 'APPR', ?, ?)",
                project, parent, object, objectId, T1, T1);
        // The largest ID is taken as the row just inserted, which holds only while ids rise and
        // nothing else inserts in between.
        return ((Number) DB.queryValue("select max(ID) from SKDACTIVITY")).longValue();
    }

    /**
     * The tab type and the session's current app must be set before the action is built from them.
     */
    SKDRefreshModelFromDialogAction action(String tab, long uniqueId, boolean woLevel) throws Exception {
        MboSetRemote set = MXServer.getMXServer().getMboSet("SKDPROJECT", UI);
        SqlFormat where = new SqlFormat("SKDPROJECTID = :1");
        where.setLong(1, project);
        set.setWhere(where.format());
        AppInstance app = new AppInstance(set.getMbo(0));
        app.getApplicationPage().put("currentapptabtype", tab);
        wcs.setCurrentApp(app);
        return new SKDRefreshModelFromDialogAction(app, wcs, uniqueId, woLevel);
    }

    /** The one pushed change row, after checking the mini app and event name. */
    JSONObject pushed(String miniApp) throws Exception {
        // Expects exactly one event; its third part is JSON whose "Changes" array must hold one
        // row.
        assertEquals(1, wcs.getClientEvents().size());
        String[] e = wcs.getClientEvents().get(0);
        assertEquals(miniApp, e[0]);
        assertEquals("skd.refreshAssignment", e[1]);
        JSONArray changes = (JSONArray) ((JSONObject) new JSONParser().parse(e[2])).get("Changes");
        assertEquals(1, changes.size());
        return (JSONObject) changes.get(0);
    }

    /**
     * Reads the arguments as key, value pairs in order; an odd count throws on the last key.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @Test
    public void assignmentsTabRefreshesTheFirstAssignmentAndQueuesTheChange() throws Exception {
        data();
        // Work order 501 on the assignments tab selects asg1, its first assignment.
        SKDRefreshModelFromDialogAction a = action("assignments", 501, false);
        MXActivity act = (MXActivity) a.getSelectedActivity();
        assertEquals(String.valueOf(asg1), act.getID());
        a.refreshModel(map("startTime", T1, "endTime", T2, "LABORCODE", "L1", "DURATION", new IlvDuration(7200000), "Changed", 1));

        assertEquals(T2, act.getTimeInterval().getEnd());
        assertEquals("L1", act.getProperty("LABORCODE"));
        // "Changed" is pushed to the client (as 1L) but not kept on the activity; the DURATION of
        // 7200000 ms is pushed as 2.0.
        assertNull(act.getProperty("Changed"));
        JSONObject c = pushed("assignments_miniapp");
        assertEquals(act.getID(), c.get("id"));
        assertEquals("ASSIGNMENT", c.get("_OBJECTNAME"));
        assertEquals("APPR", c.get("STATUS"));
        assertEquals("APPR", c.get("_INTERNALSTATUS"));
        assertEquals(T2.getTime() + 7200000, c.get("endTime"));
        assertEquals(2.0, c.get("DURATION"));
        assertEquals(1L, c.get("Changed"));
        // The change is also queued in the service bean kept in the HTTP session under its class
        // name, pointing at the same activity object.
        GanttModelChanges mc = ((SKDAppServiceBean) wcs.getHttpSession().getAttribute(SKDAppServiceBean.class.getName()))
                .getModelChanges().get(0);
        assertEquals(String.valueOf(project), mc.getProjectId());
        assertSame(act, mc.getActivityChanges().get(0).getActivityRef());
        assertEquals("L1", mc.getActivityChanges().get(0).getActivity().getProperty("LABORCODE"));
    }

    @Test
    public void workAndGanttTabsMatchOnObjectId() throws Exception {
        data();
        // With woLevel set, 501 matches the work order activity itself; without it, 602 matches
        // asg2.
        SKDRefreshModelFromDialogAction a = action("work", 501, true);
        assertTrue(a.isGAWorkViewTabSelected());
        assertEquals(String.valueOf(wo), a.getSelectedActivity().getID());
        assertEquals(String.valueOf(asg2), action("work", 602, false).getSelectedActivity().getID());
        a = action("gantt", 602, false);
        a.refreshModel(map("LABORCODE", "L2"));
        assertEquals(String.valueOf(asg2), pushed("schacm_workview_viewer_miniapp").get("id"));
        // The gantt tab pushes to the viewer mini app but queues no model change.
        assertTrue(((SKDAppServiceBean) wcs.getHttpSession().getAttribute(SKDAppServiceBean.class.getName()))
                .getModelChanges().isEmpty());
    }

    @Test
    public void ganttmaxTabSavesTheScheduleActivity() throws Exception {
        data();
        SKDRefreshModelFromDialogAction a = action("ganttmax", 602, false);
        assertTrue(a.getModel() instanceof Schedule);
        a.refreshModel(map("startTime", T2, "endTime", T2));
        // On ganttmax the model is the Schedule, and the new start is written through to the
        // SKDACTIVITY row.
        assertEquals(T2, DB.queryValue("select STARTTIME from SKDACTIVITY where ID = ?", asg2));
        JSONObject c = pushed("schacm_workview_viewermax_miniapp");
        assertEquals(T2.getTime() + 7200000, c.get("startTime"));
        assertEquals("APPR", c.get("_INTERNALSTATUS"));
    }

    @Test
    public void dispatchUsesTheSessionModelOnlyForThisProject() throws Exception {
        data();
        MXGanttModel own = new MXGanttModel(String.valueOf(project));
        wcs.getHttpSession().setAttribute("_model", own);
        SKDRefreshModelFromDialogAction a = action("dispatch", 501, false);
        // A session model under "_model" is reused when its project id is this project's; its
        // empty tree gives no selected activity.
        assertSame(own, a.getModel());
        assertNull(a.getSelectedActivity());

        wcs.getHttpSession().setAttribute("_model", new MXGanttModel("0"));
        a = action("dispatch", 501, false);
        // A model of another project is removed from the session and a fresh one is loaded, in
        // which 501 selects the work order activity.
        assertNull(wcs.getHttpSession().getAttribute("_model"));
        assertEquals(String.valueOf(project), a.getModel().getProjectId());
        assertEquals(String.valueOf(wo), a.getSelectedActivity().getID());
        a.refreshModel(map("LABORCODE", "L3"));
        assertEquals("L3", pushed("dispath_gantt").get("LABORCODE"));
    }

    @Test
    public void oneDateLeavesTheIntervalAndNoMatchPushesNothing() throws Exception {
        data();
        SKDRefreshModelFromDialogAction a = action("gantt", 601, false);
        // With only a start given, the activity's interval stays as it was, yet the pushed start
        // is T2 shifted by two hours.
        a.refreshModel(map("startTime", T2));
        assertEquals(T1, ((MXActivity) a.getSelectedActivity()).getTimeInterval().getStart());
        assertEquals(T2.getTime() + 7200000, pushed("schacm_workview_viewer_miniapp").get("startTime"));
        wcs.getClientEvents().clear();
        // Id 999 matches no activity, so no event is pushed.
        action("gantt", 999, false).refreshModel(map("startTime", T2, "endTime", T2));
        assertTrue(wcs.getClientEvents().isEmpty());
    }

    @Test
    public void givenActivityFormsPushWithIdxLeavingIntervalsAndMapsOut() throws Exception {
        data();
        SKDRefreshModelFromDialogAction a = action("assignments", 501, false);
        MXActivity act = new MXActivity("NEW1", "New", new IlvTimeInterval(T1, T2));
        MXResource res = new MXResource("CRAFT1");
        // The pushed row names the resource as Parent and the activity id as _idx, and leaves out
        // values that are intervals or maps.
        a.addActivityToModel(map("LABORCODE", "L4", "IV", new IlvTimeInterval(T1, T2), "M", map()), act, res);
        JSONObject c = pushed("assignments_miniapp");
        assertEquals("CRAFT1", c.get("Parent"));
        assertEquals("NEW1", c.get("_idx"));
        assertEquals("L4", c.get("LABORCODE"));
        assertFalse(c.containsKey("IV") || c.containsKey("M"));
        MXGanttModel m = (MXGanttModel) a.getModel();
        Iterator<?> top = m.childActivityIterator(m.getRootNode());
        top.next();
        // The new activity is added after the work order activity at the top level, and a
        // reservation ties it to the given resource.
        assertSame(act, top.next());
        assertSame(res, ((MXReservation) m.getReservations().get(0)).getResource());

        wcs.getClientEvents().clear();
        // Refreshing a given activity also pushes with its _idx and drops the interval value.
        a.refreshModel(map("LABORCODE", "L5", "IV", new IlvTimeInterval(T1, T2)), act);
        c = pushed("assignments_miniapp");
        assertEquals("NEW1", c.get("_idx"));
        assertFalse(c.containsKey("IV"));
        assertEquals("L5", act.getProperty("LABORCODE"));
    }
}
