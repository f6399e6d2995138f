/*
 * Runs each hosted job in a fixed order against the same loaded rows, so later sections see what
 * earlier ones changed. For example, the second budget update job is pointed at B100 after it has
 * been closed, and the work order WO1 read for reservations is later the parent of WO3 and the
 * activity the dialog refresh targets. Each section acts through the mbo layer or a job class,
 * then reads the outcome back with plain SQL through rows. What is printed therefore comes from
 * the database, not from the objects in memory.
 */
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.skd.beans.SKDRefreshModelFromDialogAction;
import com.ibm.tivoli.maximo.skd.max.model.Schedule;
import com.ibm.tivoli.maximo.skd.max.service.PagingManager;
import com.ibm.tivoli.maximo.skd.max.service.ResourceMaxManager;
import com.ibm.tivoli.maximo.skd.model.IMXResource;
import com.ibm.tivoli.maximo.util.Range;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import psdi.app.inspection.InspectionResult;
import psdi.app.po.Budget;
import psdi.app.po.virtual.BudgetUpdateJobHandler;
import psdi.app.ticket.FldRecKey;
import psdi.app.workorder.WO;
import psdi.app.workorder.WPMaterialSet;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.script.en.V7611_67;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MaxType;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.session.WebClientSession;

/**
 * Does the host platform's part for the hosted jobs, on the stand-in server and a fresh in-memory database: loads the rows of
 * hosted-jobs.sql, runs each job once from where the host starts it, and prints what came back or changed.
 */
public class HostedJobs {
    /**
     * Shared by every section; db is this server's database manager, so SQL reads see what the mbo
     * saves wrote.
     */
    static final MXServer server = MXServer.getMXServer();
    static final DBManager db = server.getDBManager();
    /**
     * Every mbo set and job in the run is opened under this one user.
     */
    static final UserInfo user = new UserInfo("WILSON", "JANE");

    /**
     * Opens a new set on each call, so each call returns a fresh object read from the current
     * rows, and takes the first match of the where clause.
     */
    static MboRemote row(String object, String where) throws Exception {
        MboSetRemote set = server.getMboSet(object, user);
        set.setWhere(where);
        return set.getMbo(0);
    }

    /**
     * Joins one value per matching row with "; " into a single string; column and from are pasted
     * into the SQL text, so they may hold expressions and a where clause.
     */
    static Object rows(String column, String from) throws Exception {
        return db.queryValue("select listagg(" + column + ", '; ') from " + from);
    }

    public static void main(String[] args) throws Exception {
        // Must run first: every later section reads rows that this script inserts.
        db.update("runscript from 'examples/hosted-jobs.sql'");
        // Lowers the scheduler SQL logger's output to warnings and above, so the printed results
        // are not buried.
        java.util.logging.Logger.getLogger("sql.SCHEDULER").setLevel(java.util.logging.Level.WARNING);
        // Taken once and reused for every status change and for the reservation run.
        Date now = server.getDate();

        System.out.println("== Budget status change");
        // The three changes are made in turn on one object and saved together, so the printed
        // history holds all three statuses.
        Budget budget = (Budget) row("BUDGET", "budgetnum = 'B100'");
        budget.changeStatus("WAPPR", now, "ready", 0L);
        budget.changeStatus("APPR", now, "approved", 0L);
        budget.changeStatus("CLOSED", now, "done", 0L);
        budget.getThisMboSet().save();
        System.out.println("B100: " + rows("status", "budgetstatus where budgetnum = 'B100'") + "; flag rows left: "
                + db.queryValue("select count(*) from budgetflag where budgetnum = 'B100'"));
        // Asking a closed budget to go back to DRAFT is expected to fail; the display message is
        // printed so the run can go on.
        try {
            budget.changeStatus("DRAFT", now, "", 0L);
        } catch (MXException e) {
            System.out.println("CLOSED to DRAFT refused: " + e.getDisplayMessage());
        }

        System.out.println("== Budget update job");
        // The same parameters serve both job runs; only the job id and the where clause differ.
        HashMap<String, MaxType> params = new HashMap<String, MaxType>();
        params.put("TOEMAILADDR", new MaxType("jane@example.com"));
        params.put("SITEID", new MaxType("BEDFORD"));
        params.put("BUDGETNUM", new MaxType("B200"));
        params.put("ORGID", new MaxType("EAGLE"));
        new BudgetUpdateJobHandler().asyncProcess(server, "BUDGETUPDATE", "1", "BUDGET", user, "budgetnum = 'B200'", params);
        // Aimed at B100, which was closed above, so its messages can differ from those of the
        // first run.
        new BudgetUpdateJobHandler().asyncProcess(server, "BUDGETUPDATE", "2", "BUDGET", user, "budgetnum = 'B100'", params);
        // Messages of both runs land in asyncjobmsg and are printed together.
        System.out.println(rows("msgtype || ' ' || message", "asyncjobmsg"));

        System.out.println("== Record key links");
        // A new, never-saved RELATEDRECORD is made per class; a null link array is printed as
        // "default link".
        for (String recordClass : new String[] {"PO", "SR", "ACTIVITY", "OTHER"}) {
            Mbo record = (Mbo) server.getMboSet("RELATEDRECORD", user).add();
            record.setValue("CLASS", recordClass);
            String[] link = new FldRecKey(record.getMboValue("RECORDKEY")).getAppLink();
            System.out.println(recordClass + " -> " + (link == null ? "default link" : link[0]));
        }

        System.out.println("== Upgrade step");
        // Runs the upgrade step on the system connection with an empty parameter map, writing its
        // report to standard output.
        new V7611_67(db.getConnection(db.getSystemConnectionKey()), new HashMap<String, String>(), System.out).run();

        System.out.println("== Inspection meter readings and status");
        // R8 is re-read before each change, so COMPLETED is applied to the saved INPROG row; both
        // R8 and its parent R7 are printed after each save.
        for (String status : new String[] {"INPROG", "COMPLETED"}) {
            InspectionResult result = (InspectionResult) row("INSPECTIONRESULT", "resultnum = 'R8'");
            result.changeResultStatus(status);
            result.getThisMboSet().save();
            System.out.println("R8 and its parent R7: " + rows("resultnum || ' ' || status", "inspectionresult where resultnum in ('R7', 'R8')"));
        }
        System.out.println("PUMP1 RUNHOURS: " + rows("lastreading || ' at ' || lastreadingdate", "assetmeter"));

        System.out.println("== Work-plan material reservations");
        WO wo = (WO) row("WORKORDER", "wonum = 'WO1'");
        ((WPMaterialSet) wo.getMboSet("WPMATERIAL")).createInvReserves(now, false);
        wo.getThisMboSet().save();
        System.out.println(rows("itemnum || ' request ' || requestnum || ' for ' || requireddate", "invreserve"));

        System.out.println("== Work order hierarchy listener");
        MboSetRemote orders = server.getMboSet("WORKORDER", user);
        // "1 = 0" matches no row, so the set starts empty and the save inserts only WO3.
        orders.setWhere("1 = 0");
        MboRemote child = orders.add();
        child.setValue("WONUM", "WO3");
        child.setValue("SITEID", "BEDFORD");
        child.setValue("ORGID", "EAGLE");
        child.setValue("PARENT", "WO1");
        child.setValue("INSPFORMNUM", "F1");
        orders.save();
        // Both reads happen after the save, so they show what the hierarchy listener wrote;
        // coalesce prints "-" for a result without a parent.
        System.out.println("ancestors of WO3: " + rows("ancestor || ' level ' || hierarchylevels", "woancestor where wonum = 'WO3'"));
        System.out.println("inspection results: " + rows("referenceobject || ' ' || referenceobjectid || ' ' || status || ' parent ' || coalesce(parent, '-')",
                "inspectionresult where referenceobjectid in ('WO1', 'WO3')"));

        System.out.println("== Scheduler paging");
        MboRemote project = row("SKDPROJECT", "name = 'PLAN1'");
        Schedule schedule = new Schedule(project, user);
        PagingManager paging = schedule.getPagingManager();
        // Pages are numbered from 1.
        System.out.println("pages: " + paging.getPageCount() + ", page 1: " + paging.getPage(1).getItems());
        JSONObject filter = new JSONObject();
        filter.put("STATUS", "WAPPR");
        filter.put("STATUSFilter", 1);
        JSONArray filters = new JSONArray();
        filters.add(filter);
        JSONObject cfg = new JSONObject();
        cfg.put("Sort", "OBJECTID");
        JSONObject changes = new JSONObject();
        changes.put("Cfg", cfg);
        changes.put("Filters", filters);
        // Applies the sort on OBJECTID and the STATUS filter in one call; page 1 is then read
        // again to show the filtered items.
        paging.applyConfigurationChanges(changes);
        System.out.println("filtered on STATUS = WAPPR: " + paging.getPage(1).getItems());

        System.out.println("== Scheduler resources");
        long projectId = project.getUniqueIDValue();
        ResourceMaxManager resources = new ResourceMaxManager(server);
        // Copied into a list so the first resource can be taken by index below; an empty result
        // would make get(0) throw.
        List<IMXResource> found = new ArrayList<IMXResource>(resources.getResources(schedule,
                new Range<Date>(Timestamp.valueOf("2030-01-01 00:00:00"), Timestamp.valueOf("2030-01-31 00:00:00"))));
        System.out.println("resources: " + found);
        System.out.println("reservations of " + found.get(0).getString("CRAFT") + ": " + resources.getReservations(schedule, found.get(0)));
        System.out.println("all reservations: " + resources.getAllReservations(projectId, user));
        System.out.println("labor availability: " + resources.getResourcesAvailability(Set.of("MECH"), user, 0));
        System.out.println("total work hours: " + resources.getTotalWorkHours(projectId, user));
        System.out.println("sick hours: " + resources.getModifiedAvailabilityHours(projectId, "SICK", user));
        System.out.println("zones: " + resources.getZoneAvailability(projectId, user));
        System.out.println("zone reservations: " + resources.getAllZoneReservations(projectId, user));

        System.out.println("== Scheduler dialog refresh");
        AppInstance app = new AppInstance(project);
        app.getApplicationPage().put("currentapptabtype", "assignments");
        WebClientSession session = new WebClientSession(user, TimeZone.getTimeZone("UTC"));
        session.setCurrentApp(app);
        // Keeps the order the properties are put in.
        Map<String, Object> properties = new LinkedHashMap<String, Object>();
        properties.put("startTime", Timestamp.valueOf("2030-01-05 09:00:00"));
        properties.put("endTime", Timestamp.valueOf("2030-01-05 11:00:00"));
        properties.put("LABORCODE", "L1");
        // woLevel is false, and the assignments tab type set above is what the action reads when
        // it runs.
        new SKDRefreshModelFromDialogAction(app, session, wo.getUniqueIDValue(), false).refreshModel(properties);
        // Each event is an array of target mini app, event name and JSON payload.
        for (String[] event : session.getClientEvents()) {
            System.out.println(event[0] + " " + event[1] + " " + event[2]);
        }
    }
}
