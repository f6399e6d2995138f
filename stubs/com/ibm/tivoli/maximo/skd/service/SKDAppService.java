/* Stand-in for the host platform: the scheduler service (SCHEDULER), giving the Gantt models and schedules of projects. */
package com.ibm.tivoli.maximo.skd.service;

import com.ibm.tivoli.maximo.skd.max.model.Schedule;
import com.ibm.tivoli.maximo.skd.max.service.IProjectManagerCallback;
import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;
import com.ibm.tivoli.maximo.skd.model.MXActivity;
import com.ibm.tivoli.maximo.skd.model.MXGanttModel;

import ilog.views.gantt.IlvTimeInterval;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class SKDAppService extends AppService implements SKDAppServiceRemote {
    private final MXLogger sqlLogger = MXLoggerFactory.getLogger("sql.SCHEDULER");
    private final Map<String, MXGanttModel> futureModels = new ConcurrentHashMap<>();

    public SKDAppService(MXServer server) throws RemoteException {
        super(server);
    }

    public MXLogger getSqlLogger() {
        return sqlLogger;
    }

    public static void logDebugStatementForTime(MXLogger logger, UserInfo userInfo, Connection connection, String id, long timeTaken, String sql) {
        if (logger != null && logger.isDebugEnabled()) {
            logger.debug("user " + (userInfo == null ? "" : userInfo.getUserName()) + ", " + id + ", " + timeTaken + " ms: " + sql);
        }
    }

    /** The project's model, read once and then kept, so that its later changes are seen by every caller. */
    public Future<IMXGanttModel> getFutureModel(UserInfo userInfo, String projectId) throws MXException {
        MXGanttModel model = futureModels.get(projectId);
        if (model == null) {
            model = loadModel(getMXServer(), projectId);
            futureModels.put(projectId, model);
        }
        return CompletableFuture.completedFuture(model);
    }

    /** The schedule of the project (SKDPROJECT row) for the callback's user. */
    public Future<Schedule> loadScheduleMax(String projectId, IProjectManagerCallback callback) throws MXException, RemoteException {
        UserInfo userInfo = callback.getUserInfo();
        MboSetRemote projects = getMXServer().getMboSet("SKDPROJECT", userInfo);
        SqlFormat where = new SqlFormat(userInfo, "skdprojectid = :1");
        where.setLong(1, Long.parseLong(projectId));
        projects.setWhere(where.format());
        return CompletableFuture.completedFuture(new Schedule(projects.getMbo(0), userInfo));
    }

    @Override
    public SKDAppServiceBeanRemote getSKDAppServiceBean(UserInfo userInfo) {
        return new SKDAppServiceBean();
    }

    /**
     * Builds a project's model from its SKDACTIVITY rows not marked DELETED (activity name: object name and id): each column
     * is a property, plus _OBJECTNAME, _OBJECTID, _PARENTID (the parent row's activity id), _idx (the row's ID,
     * also the activity id), _INTERNALSTATUS (STATUS) and WORKORDERID (OBJECTID of the row or of its nearest WORKORDER ancestor).
     * A row sits under its PARENTID row, else under the root.
     */
    public static MXGanttModel loadModel(MXServer server, String projectId) throws MXException {
        MXGanttModel model = new MXGanttModel(projectId);
        Map<String, MXActivity> activities = new LinkedHashMap<>();
        Connection con = server.getDBManager().getConnection(server.getDBManager().getSystemConnectionKey());
        try (PreparedStatement ps = DBManager.prepare(con, "select * from SKDACTIVITY where SKDPROJECTID = ? and (DELETED is null or DELETED <> 1) order by ID", Long.parseLong(projectId))) {
            ResultSet rs = ps.executeQuery();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                MXActivity a = new MXActivity(rs.getString("ID"), rs.getString("OBJECTNAME") + " " + rs.getString("OBJECTID"), new IlvTimeInterval(rs.getTimestamp("STARTTIME"), rs.getTimestamp("ENDTIME")));
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    a.setProperty(md.getColumnLabel(i).toUpperCase(), rs.getObject(i));
                }
                a.setProperty("_OBJECTNAME", a.getProperty("OBJECTNAME"));
                a.setProperty("_OBJECTID", a.getProperty("OBJECTID"));
                a.setProperty("_PARENTID", rs.getString("PARENTID"));
                a.setProperty("_idx", a.getID());
                a.setProperty("_INTERNALSTATUS", a.getProperty("STATUS"));
                activities.put(a.getID(), a);
            }
        } catch (SQLException e) {
            throw new MXSystemException("system", "sql", e);
        }
        for (MXActivity a : activities.values()) {
            MXActivity parent = activities.get(a.getString("_PARENTID"));
            model.addActivity(a, parent == null ? model.getRootNode() : parent);
            MXActivity wo = a;
            while (wo != null && !"WORKORDER".equals(wo.getString("OBJECTNAME"))) {
                wo = activities.get(wo.getString("_PARENTID"));
            }
            a.setProperty("WORKORDERID", wo == null ? null : wo.getProperty("OBJECTID"));
        }
        return model;
    }
}
