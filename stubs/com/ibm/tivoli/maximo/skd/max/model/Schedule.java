/* Stand-in for the host platform's scheduler: a project's schedule, whose activity tree is served by its paging manager. */
package com.ibm.tivoli.maximo.skd.max.model;

import com.ibm.json.java.JSONArray;
import com.ibm.tivoli.maximo.skd.max.service.ActivityMaxDataManager;
import com.ibm.tivoli.maximo.skd.max.service.ConstraintMaxDataManager;
import com.ibm.tivoli.maximo.skd.max.service.DataSpec;
import com.ibm.tivoli.maximo.skd.max.service.PagingManager;
import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;
import com.ibm.tivoli.maximo.util.Range;

import ilog.views.gantt.IlvActivity;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import psdi.mbo.MboRemote;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class Schedule implements IMXGanttModel {
    private final MboRemote projectMbo;
    private final UserInfo userInfo;
    private final String projectId;
    private final Activity root = new Activity("ROOT");
    private final Map<String, Activity> changed = new LinkedHashMap<String, Activity>();
    private final List<String> columns = new ArrayList<String>();
    private final TableConfig tableConfig;
    private final PagingManager pagingManager;
    private Range<Date> visibleRange;

    public Schedule(MboRemote projectMbo, UserInfo userInfo) throws RemoteException, MXException {
        this.projectMbo = projectMbo;
        this.userInfo = userInfo;
        this.projectId = String.valueOf(projectMbo.getUniqueIDValue());
        try (PreparedStatement ps = connection().prepareStatement("select * from SKDACTIVITY where 1 = 0")) {
            ResultSetMetaData md = ps.executeQuery().getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                columns.add(md.getColumnName(i));
            }
        } catch (SQLException e) {
            throw new MXSystemException("system", "sql", e);
        }
        tableConfig = new TableConfig(columns);
        pagingManager = new PagingManager(this, new ActivityMaxDataManager(), new ConstraintMaxDataManager(),
                new DataSpec("SKDACTIVITY", new ArrayList<Filter>(), null, null, 50));
    }

    /** The connection of the schedule's user. */
    public Connection connection() throws MXException {
        return MXServer.getMXServer().getDBManager().getConnection(userInfo.getConnectionKey());
    }

    public String getProjectId() {
        return projectId;
    }

    public IlvActivity getRootNode() {
        return root;
    }

    /** The root's children are the rows of every page; any other activity's are the rows below it. */
    @SuppressWarnings("unchecked")
    public Iterator<IMXActivity> childActivityIterator(IlvActivity parent) {
        if (parent == root) {
            return pagingManager.rootChildenActivityIterator();
        }
        JSONArray children = pagingManager.getChildren((Activity) parent, true);
        return children == null ? Collections.<IMXActivity>emptyIterator() : children.iterator();
    }

    public MboRemote getProjectMbo() {
        return projectMbo;
    }

    public UserInfo getCurrentUserInfo() {
        return userInfo;
    }

    public Range<Date> getCurrentVisibleRange() {
        return visibleRange;
    }

    public void setCurrentVisibleRange(Range<Date> range) {
        this.visibleRange = range;
    }

    public TableConfig getTableConfig() {
        return tableConfig;
    }

    public PagingManager getPagingManager() {
        return pagingManager;
    }

    /** Keeps the activity to save; a second change of the same activity is merged into the first. */
    public void mergeChangedActivity(Activity activity) {
        Activity kept = changed.putIfAbsent(activity.getId(), activity);
        if (kept != null && kept != activity) {
            kept.putAll(activity);
        }
    }

    /** Writes the properties that are columns of SKDACTIVITY (except ID) to the rows of the changed activities. */
    public void saveChangedActivities() throws MXException {
        Connection con = connection();
        try {
            for (Activity a : changed.values()) {
                StringBuilder sql = new StringBuilder();
                List<Object> params = new ArrayList<Object>();
                for (String c : columns) {
                    if (!c.equals("ID") && a.containsKey(c)) {
                        sql.append(sql.length() == 0 ? "update SKDACTIVITY set " : ", ").append(c).append(" = ?");
                        params.add(a.get(c));
                    }
                }
                if (params.isEmpty()) {
                    continue;
                }
                params.add(a.getString("_idx"));
                try (PreparedStatement ps = DBManager.prepare(con, sql.append(" where ID = ?").toString(), params.toArray())) {
                    ps.executeUpdate();
                }
            }
            con.commit();
            changed.clear();
        } catch (SQLException e) {
            throw new MXSystemException("system", "sql", e);
        }
    }
}
