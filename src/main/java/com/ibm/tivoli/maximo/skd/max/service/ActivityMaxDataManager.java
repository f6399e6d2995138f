package com.ibm.tivoli.maximo.skd.max.service;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.skd.max.model.Activity;
import com.ibm.tivoli.maximo.skd.max.model.Column;
import com.ibm.tivoli.maximo.skd.max.model.Filter;
import com.ibm.tivoli.maximo.skd.max.model.Schedule;
import com.ibm.tivoli.maximo.skd.max.model.Sort;
import com.ibm.tivoli.maximo.skd.max.model.SortOrder;
import com.ibm.tivoli.maximo.skd.util.GanttModelUtil;

import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import psdi.server.DBManager;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Reads the SKDACTIVITY rows of a schedule's project (deleted rows left out) as activities: every
 * column a property, plus the WONUM of its work order, "_idx" (the row's ID), "_OBJECTNAME",
 * "_OBJECTID" and "_INTERNALSTATUS" (STATUS); the activity id is the ID with the model prefix. Filters and sorts of a DataSpec
 * apply to known columns only.
 */
public class ActivityMaxDataManager {

    /** Rows of this project matching a row of the other project (:2) by object. */
    private static final String MATCH = "exists (select 1 from SKDACTIVITY B where B.SKDPROJECTID = ? "
            + "and B.OBJECTNAME = S.OBJECTNAME and B.OBJECTID = S.OBJECTID";

    /**
     * Closes both the exists and the time test, unlike MATCH, whose callers must add the closing
     * parenthesis. With is distinct from, two null times count as equal, and a null against a time
     * counts as different.
     */
    private static final String DIFF = MATCH + " and (B.STARTTIME is distinct from S.STARTTIME "
            + "or B.ENDTIME is distinct from S.ENDTIME))";


    /**
     * With parentOnly set, only top-level rows (no parent) are counted. The spec's filters apply;
     * the offset and page size do not.
     */
    public int getRowCount(Schedule schedule, DataSpec spec, boolean parentOnly) throws RemoteException, MXException {
        return count(select(schedule, spec, true, parentOnly ? "S.PARENTID is null" : null, 0, 0, id(schedule)));
    }


    /**
     * One page: at most the spec's page size of rows, from the offset on.
     */
    public JSONArray loadDataObjects(Schedule schedule, DataSpec spec, long offset, boolean parentOnly)
            throws RemoteException, MXException {
        return select(schedule, spec, false, parentOnly ? "S.PARENTID is null" : null, offset, spec.getPageSize(), id(schedule));
    }


    /** The rows of the given ids (without prefix), whatever the filters. */
    public JSONArray loadDataObjects(Schedule schedule, DataSpec spec, List<String> ids) throws RemoteException, MXException {
        // No query is run for an empty list, since "in ()" is not valid SQL.
        if (ids.isEmpty()) {
            return new JSONArray();
        }
        List<Object> params = new ArrayList<Object>(ids);
        // The project id binds the first placeholder, which comes before the in list in the
        // statement.
        params.add(0, id(schedule));
        String in = "S.ID in (" + String.join(", ", Collections.nCopies(ids.size(), "?")) + ")";
        // With no spec, no filters or sorts apply and the rows come back ordered by ID.
        return select(schedule, null, false, in, 0, 0, params.toArray());
    }


    /** Every matching row at any level from the offset on. */
    public JSONArray bulkLoadDataObjects(Schedule schedule, DataSpec spec, long offset) throws RemoteException, MXException {
        // A limit of 0 leaves out the fetch clause, so every row after the offset comes back.
        return select(schedule, spec, false, null, offset, 0, id(schedule));
    }


    /**
     * Without a level, the rows whose parent is the row of ID internalID. With a level, the rows
     * down to that many levels below the rows whose WONUM is internalID.
     */
    public JSONArray fetchChildren(Schedule schedule, DataSpec spec, String internalID, Long offset, Integer level)
            throws RemoteException, MXException {
        // Only this form uses the offset.
        if (level == null) {
            return select(schedule, spec, false, "S.PARENTID = ?", offset, 0, id(schedule), internalID);
        }
        JSONArray result = new JSONArray();
        // The start rows are found by WONUM without the spec; each further level is read with the
        // spec, one query per parent. The start rows are not in the result. Example: level 2 gives
        // the children, then the grandchildren; an empty level ends the walk early.
        JSONArray parents = select(schedule, null, false, "W.WONUM = ?", 0, 0, id(schedule), internalID);
        for (int l = 0; l < level && !parents.isEmpty(); l++) {
            JSONArray children = new JSONArray();
            for (Object p : parents) {
                children.addAll(select(schedule, spec, false, "S.PARENTID = ?", 0, 0, id(schedule), ((Activity) p).get("ID")));
            }
            result.addAll(children);
            parents = children;
        }
        return result;
    }


    /** The number of rows of this project whose object is in the other project with another start or end. */
    public int getCompareRowCount(Schedule schedule, long otherProjectId, DataSpec spec) throws RemoteException, MXException {
        return count(select(schedule, spec, true, DIFF, 0, 0, id(schedule), otherProjectId));
    }


    public JSONArray loadDiffDataObjects(Schedule schedule, long otherProjectId, DataSpec spec, long offset)
            throws RemoteException, MXException {
        return select(schedule, spec, false, DIFF, offset, spec.getPageSize(), id(schedule), otherProjectId);
    }


    /** The rows of the other project whose object has no row in this project. */
    public JSONArray loadMissingDataObjects(Schedule schedule, long otherProjectId, DataSpec spec) throws RemoteException, MXException {
        // Closes the exists and swaps the ids, so S reads the other project and B reads this one.
        return select(schedule, spec, false, "not " + MATCH + ")", 0, 0, otherProjectId, id(schedule));
    }


    private static Long id(Schedule schedule) {
        return Long.valueOf(schedule.getProjectId());
    }


    private static int count(JSONArray rows) {
        // A count query gives one row with the single column N.
        return ((Number) ((JSONObject) rows.get(0)).get("N")).intValue();
    }


    /**
     * Rows of the project params[0], meeting the where clause (its values follow in params), the
     * spec's filters and where clause, in the spec's order then by ID, from the offset, at most
     * limit rows (0 = no limit).
     */
    private JSONArray select(Schedule schedule, DataSpec spec, boolean count, String where, long offset, int limit,
            Object... params) throws MXException {
        StringBuilder sql = new StringBuilder(count ? "select count(*) N" : "select S.*, W.WONUM");
        // The left join keeps rows of other objects, with a null WONUM.
        sql.append(" from SKDACTIVITY S left join WORKORDER W on S.OBJECTNAME = 'WORKORDER' and W.WORKORDERID = S.OBJECTID");
        // A row counts as deleted only when DELETED is 1.
        sql.append(" where S.SKDPROJECTID = ? and (S.DELETED is null or S.DELETED <> 1)");
        // Bind values follow the order of the placeholders: project, the where clause, the
        // filters, then offset and limit.
        List<Object> values = new ArrayList<Object>(Arrays.asList(params));
        if (where != null) {
            sql.append(" and ").append(where);
        }
        String order = "";
        if (spec != null) {
            if (spec.getWhere() != null) {
                // Kept in parentheses so an or inside it cannot widen the project test.
                sql.append(" and (").append(spec.getWhere()).append(")");
            }
            // A filter whose column is not in the table config, or whose operation has no SQL, is
            // left out without notice.
            for (Filter f : spec.getFilters()) {
                Column c = schedule.getTableConfig().getColumn(f.getColumn());
                String op = f.getOperation().sql;
                if (c != null && op != null) {
                    sql.append(" and S.").append(c.getName()).append(' ').append(op);
                    if (op.endsWith("?")) {
                        Filter.Operation o = f.getOperation();
                        // Only operations ending in a placeholder take a value. Example: Contains
                        // with PUMP binds %PUMP%, and StartsWith binds PUMP%.
                        values.add((o == Filter.Operation.Contains ? "%" : "") + f.getValue()
                                + (o == Filter.Operation.StartsWith || o == Filter.Operation.Contains ? "%" : ""));
                    }
                }
            }
            // A null sort list counts as none, and unknown columns are skipped.
            for (Sort s : spec.getSorts() == null ? Collections.<Sort>emptyList() : spec.getSorts()) {
                Column c = schedule.getTableConfig().getColumn(s.getColumn());
                if (c != null) {
                    order += "S." + c.getName() + (s.getOrder() == SortOrder.DESCENDING ? " desc, " : ", ");
                }
            }
        }
        if (!count) {
            // S.ID comes last so the order is total and pages do not overlap. Example: STATUS
            // descending gives "order by S.STATUS desc, S.ID".
            sql.append(" order by ").append(order).append("S.ID offset ? rows");
            values.add(offset);
            if (limit > 0) {
                sql.append(" fetch next ? rows only");
                values.add(limit);
            }
        }
        return rows(schedule, sql.toString(), values.toArray(), !count);
    }


    /** The rows of a query on the schedule user's connection: activities, or plain objects of the columns. */
    static JSONArray rows(Schedule schedule, String sql, Object[] params, boolean activities) throws MXException {
        JSONArray result = new JSONArray();
        try (PreparedStatement ps = DBManager.prepare(schedule.connection(), sql, params)) {
            ResultSet rs = ps.executeQuery();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                // The activity id is the row's ID with the model prefix; every column is copied
                // under its label.
                JSONObject o = activities ? new Activity(GanttModelUtil.ID_PREFIX + rs.getString("ID")) : new JSONObject();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    o.put(md.getColumnLabel(i), rs.getObject(i));
                }
                if (activities) {
                    // These keys are set after the columns, so they always hold the ID,
                    // OBJECTNAME, OBJECTID and STATUS values.
                    o.put("_idx", rs.getString("ID"));
                    o.put("_OBJECTNAME", o.get("OBJECTNAME"));
                    o.put("_OBJECTID", o.get("OBJECTID"));
                    o.put("_INTERNALSTATUS", o.get("STATUS"));
                }
                result.add(o);
            }
            return result;
        } catch (SQLException e) {
            // SQL errors leave as MXSystemException; the statement is closed either way.
            throw new MXSystemException("system", "sql", e);
        }
    }

}
