package com.ibm.tivoli.maximo.skd.max.service;

import com.ibm.json.java.JSONArray;
import com.ibm.tivoli.maximo.skd.max.model.Schedule;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Reads the WOTASKRELATION rows (task relations) of a schedule's work orders, from the spec's
 * offset and at most its page size, and keeps what it has read.
 */
public class ConstraintMaxDataManager {

    /**
     * Grows with each load; only a load with replace set empties it.
     */
    private JSONArray constraints = new JSONArray();


    /** The rows of every work order of the project's activities not deleted; when replace is set they replace the rows kept. */
    public JSONArray loadDataObjects(Schedule schedule, DataSpec spec, long offset, boolean replace) throws RemoteException, MXException {
        if (replace) {
            constraints = new JSONArray();
        }
        // The work orders come from a subquery placed in the in list and bound to the project id.
        return load(schedule, "select W.WONUM from SKDACTIVITY S, WORKORDER W where S.SKDPROJECTID = ? "
                + "and (S.DELETED is null or S.DELETED <> 1) and S.OBJECTNAME = 'WORKORDER' and W.WORKORDERID = S.OBJECTID", spec, offset, Long.valueOf(schedule.getProjectId()));
    }


    /** The rows of the work orders of the given activities, added to the rows kept. */
    public JSONArray loadDataObjects(Schedule schedule, JSONArray activities, MboRemote projectMbo, DataSpec spec, long offset)
            throws RemoteException, MXException {
        List<Object> wonums = new ArrayList<Object>();
        for (Object a : activities) {
            // Activities of other objects have a null WONUM, which matches no relation.
            wonums.add(((Map<?, ?>) a).get("WONUM"));
        }
        // No query is run when there are no activities, and the kept rows stay as they are.
        if (wonums.isEmpty()) {
            return new JSONArray();
        }
        return load(schedule, String.join(", ", Collections.nCopies(wonums.size(), "?")), spec, offset, wonums.toArray());
    }


    /**
     * Returns the kept list itself, not a copy.
     */
    public JSONArray getConstraints() {
        return constraints;
    }


    /**
     * wonums is SQL text whose placeholders are filled by params; the offset and page size bind
     * last. Rows are ordered by WONUM, then TASKID, and a page read twice is kept twice.
     */
    private JSONArray load(Schedule schedule, String wonums, DataSpec spec, long offset, Object... params) throws MXException {
        List<Object> values = new ArrayList<Object>(java.util.Arrays.asList(params));
        values.add(offset);
        values.add(spec.getPageSize());
        JSONArray rows = ActivityMaxDataManager.rows(schedule, "select * from WOTASKRELATION where WONUM in (" + wonums
                + ") order by WONUM, TASKID offset ? rows fetch next ? rows only", values.toArray(), false);
        constraints.addAll(rows);
        return rows;
    }

}
