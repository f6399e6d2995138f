/*
 * Reads scheduling data for one project out of the database: the resources its work orders use,
 * the reservations those resources hold on activities, load totals, availability counts, shift
 * hours, reduced availability and zone capacity and load. Every query method works the same way.
 * It takes a connection for the user's connection key and builds SQL text in which SqlFormat puts
 * the bound values into the string. It logs the text, runs it, turns each row into a Resource,
 * Reservation or map entry, and logs the timing. It then closes the statement and commits.
 * Release, called from finally, frees the connection on every path, and an SQLException becomes an
 * MXApplicationException.
 */
package com.ibm.tivoli.maximo.skd.max.service;

import com.ibm.json.java.JSONArray;
import com.ibm.tivoli.maximo.skd.max.model.Activity;
import com.ibm.tivoli.maximo.skd.max.model.Reservation;
import com.ibm.tivoli.maximo.skd.max.model.ReservationBuilder;
import com.ibm.tivoli.maximo.skd.max.model.Resource;
import com.ibm.tivoli.maximo.skd.max.model.ResourceBuilder;
import com.ibm.tivoli.maximo.skd.max.model.Schedule;
import com.ibm.tivoli.maximo.skd.model.IMXReservation;
import com.ibm.tivoli.maximo.skd.model.IMXResource;
import com.ibm.tivoli.maximo.skd.service.SKDAppService;
import com.ibm.tivoli.maximo.skd.util.Log;
import com.ibm.tivoli.maximo.util.Range;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import psdi.app.common.DateUtility;
import psdi.mbo.MboRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

public class ResourceMaxManager implements IResourceManager {
        /**
         * Server handle behind every query: it supplies the DBManager, the database platform
         * number and the server date, and release frees connections through it.
         */
        private MXServer mxServer;
        /**
         * Scheduler service looked up by the name "SCHEDULER"; the only use shown is to supply the
         * SQL logger.
         */
        private SKDAppService scheduler;
        /**
         * Logger shared by all queries: statement text is written at info level, and the same
         * logger is passed to the timing log after each query.
         */
        private MXLogger sqlLogger;
        
        /**
         * Constructor.
         * @param mxServer server used for database access
         */
        public ResourceMaxManager(MXServer mxServer) {
            // Keeps the given server for database work, but the scheduler lookup below goes
            // through the static MXServer.getMXServer().
            this.mxServer = mxServer;
            // Lookup errors are printed and not rethrown.
            try {
                scheduler = (SKDAppService)MXServer.getMXServer().lookup("SCHEDULER");
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (MXException e) {
                e.printStackTrace();
            }
            // Reads the logger from the looked-up scheduler, so the lookup must run first.
            sqlLogger = scheduler.getSqlLogger();
        }
        
    	/**
    	 * Returns collection of resources that are scheduled to work on a project based on 
         * schedule and range.
    	 * @param schedule schedule
    	 * @param range range of activities to be retrieved
    	 * @return a collection of resources
    	 * @throws RemoteException
    	 * @throws MXException
    	 */
        @Override
        public Collection<IMXResource> getResources(Schedule schedule, Range<Date> range) throws RemoteException, MXException {
            // Builds one subquery for the project's work-order numbers in the range and reuses it
            // in three UNION branches (crew types, rotating tools, crafts). Each row is then
            // turned into a Resource by ResourceBuilder.
            Log.debug("getResources(): Range: {}", range);
            JSONArray result = new JSONArray();
        
            MboRemote projectMbo = schedule.getProjectMbo();
            UserInfo userInfo = projectMbo.getUserInfo();
            DBManager dbManager = mxServer.getDBManager();
            Connection connection = dbManager.getConnection(userInfo.getConnectionKey());
            // The project's unique ID as a decimal string, bound below as text and reused as the
            // identifier in the timing log.
            String projectId = new Long(projectMbo.getUniqueIDValue()).toString();
            
            // Inner query: numbers of the work orders that are linked to non-deleted activities of
            // this project and whose start or end falls inside the range.
            SqlFormat woQuery = new SqlFormat(schedule.getCurrentUserInfo(), "");
            woQuery.appendStatement("SELECT WONUM FROM WORKORDER WO, ");
            woQuery.appendStatement("SKDACTIVITY A ");
            woQuery.appendStatement(" WHERE ");
            woQuery.appendStatement("WO.WORKORDERID = A.OBJECTID AND ");
            woQuery.appendStatement("A.OBJECTNAME = 'WORKORDER' AND ");
            // A NULL DELETED flag counts as not deleted, so only rows flagged 1 are left out.
            woQuery.appendStatement("(A.DELETED IS NULL OR ");
            woQuery.appendStatement("A.DELETED <> 1) AND ");
            woQuery.appendStatement("A.SKDPROJECTID = :1");
            // Placeholders :2 and :3 each appear twice, and SqlFormat fills them by number, so two
            // bindings cover all four uses.
            woQuery.appendStatement(" AND (A.STARTTIME BETWEEN :2 AND :3 OR A.ENDTIME BETWEEN :2 AND :3)");
            
            woQuery.setObject(1, "ALN", projectId);
            woQuery.setTimestamp(2, range.getStart());
            woQuery.setTimestamp(3, range.getEnd());
            
            // Formatted once with its values in place, then pasted into all three branches and
            // also handed to the builder for each row.
            String formattedWOQuery = woQuery.format();
            
            StringBuilder query = new StringBuilder();
            // All three branches return the same five columns (RESOURCEKEY, DESCRIPTION, SETID,
            // OBJECTNAME, OBJECTID) so that UNION can line them up. UNION also drops duplicate
            // rows.
            query.append("SELECT AT.AMCREWTYPE RESOURCEKEY, AT.DESCRIPTION, AT.ORGID SETID, 'AMCREWT' OBJECTNAME, AT.AMCREWTID OBJECTID ");
            query.append("FROM AMCREWT AT WHERE AT.AMCREWTYPE IN (SELECT AMCREWTYPE FROM ASSIGNMENT WHERE WONUM IN (");
            query.append(formattedWOQuery);
            query.append(")) ");
            query.append("UNION ");
            query.append("SELECT TI.ITEMNUM RESOURCEKEY, TI.DESCRIPTION, TI.ITEMSETID SETID, 'TOOLITEM' OBJECTNAME, TI.ITEMID OBJECTID ");
            // Only rotating tool items count, and only planned tool rows from the project's insert
            // organization.
            query.append("FROM TOOLITEM TI WHERE ti.rotating=1 and TI.ITEMNUM IN (SELECT ITEMNUM FROM WPTOOL WHERE ORGID = '");
            query.append(projectMbo.getInsertOrganization());
            query.append("' AND WONUM IN (");
            query.append(formattedWOQuery);
            query.append(")) ");
            query.append("UNION ");
            query.append("SELECT C.CRAFT RESOURCEKEY, C.DESCRIPTION, C.ORGID SETID, 'CRAFT' OBJECTNAME, C.CRAFTID OBJECTID ");
            query.append("FROM CRAFT C WHERE C.CRAFT IN (SELECT CRAFT FROM ASSIGNMENT WHERE WONUM IN (");
            query.append(formattedWOQuery);
            // Crafts are also limited to the project's insert organization; crew types have no
            // such filter.
            query.append("))  AND C.ORGID = '");
            query.append(projectMbo.getInsertOrganization());
            // ORDER BY sorts the whole union, so rows come out grouped by object name: AMCREWT,
            // then CRAFT, then TOOLITEM.
            query.append("' ORDER BY OBJECTNAME");
            
            PreparedStatement stmt = null;
            try {
                // A second SqlFormat pass over the assembled text with no new bindings; the values
                // are already inside it.
                String sql = new SqlFormat(schedule.getCurrentUserInfo(), query.toString()).format();
				if (sqlLogger.isInfoEnabled())
				{
					sqlLogger.info(sql);
				}
				
                // Prepared with no parameters, because every value is already part of the text.
                stmt = connection.prepareStatement(sql);
                
                // The timing starts before execution, so the logged time covers both the query and
                // building each Resource.
                long startTime = System.currentTimeMillis();

                ResultSet resultSet = stmt.executeQuery();
                
                ResourceBuilder resourceBuilder = new ResourceBuilder(mxServer);
                
                while (resultSet.next()) {
                    Resource resource;
                    
                    // The builder gets the project, the current row and the work-order subquery.
                    resource = resourceBuilder.build(projectMbo, resultSet, formattedWOQuery);
                
                    result.add(resource);
                }   
                
                long endTime = System.currentTimeMillis();
                long timeTaken = endTime - startTime;
                Log.debug("getResources() Query took {} ms", timeTaken);
                SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, projectId, timeTaken, sql);

                
                // The statement is closed and set to null here so that release, in finally, does
                // not close it a second time.
                resultSet.close();
                stmt.close();
                stmt = null;
                
                // Commits to end the read transaction on the borrowed connection before release
                // frees it.
                connection.commit();
            } catch (SQLException e) {
                // Every method wraps SQL failures with the same "scheduler" group and
                // "failedtoloadresource" key.
                throw new MXApplicationException("scheduler", "failedtoloadresource", e);
            } finally {
                release(stmt, userInfo);
            }
            
            return result;
        }
        
        /**
         * Returns collection of reservations made by the given resource on the activities of the schedule.
         * @param schedule schedule
         * @param resource resource whose reservations are retrieved
         * @return a collection of reservations
         * @throws RemoteException
         * @throws MXException
         */
        @Override
        public Collection<IMXReservation> getReservations(Schedule schedule, IMXResource resource) throws RemoteException, MXException {
    		// Loads the reservations of one resource. The query is filtered by project, by the
    		// optional visible range and by a column chosen from the resource's _OBJECTNAME. Each
    		// row becomes an Activity with resolved times, then a Reservation.
    		MboRemote projectMbo = schedule.getProjectMbo();
    		UserInfo userInfo = projectMbo.getUserInfo();
    		DBManager dbManager = mxServer.getDBManager();
    		Connection connection = dbManager.getConnection(userInfo.getConnectionKey());
    		String projectId = new Long(projectMbo.getUniqueIDValue()).toString();
    		
    		JSONArray result = new JSONArray();
    
    		// The visible range may be null, and then no time filter is added.
    		Range<Date> dateRange = schedule.getCurrentVisibleRange();
    		
    		// Matches the OBJECTNAME values that getResources puts in its union (AMCREWT, CRAFT,
    		// TOOLITEM).
    		String objectName = resource.getString("_OBJECTNAME");
    		
    		// Next placeholder number. It keeps the :n markers in step with the setX calls. For
    		// example, with a range the project is :1, the range is :2 and :3, and the resource
    		// code is :4; without a range the code is :2.
    		int bindPos = 1;
    		
    		SqlFormat query = new SqlFormat(schedule.getCurrentUserInfo(), "");
    
    		// Assignments are joined to planned labor and planned tools by WONUM. The left joins
    		// keep assignments with no such rows, and DISTINCT folds the repeats the two joins
    		// produce.
    		query.appendStatement("SELECT DISTINCT WL.QUANTITY, WL.LABORHRS, WT.HOURS, WT.ITEMQTY, ");
    		query.appendStatement("S.ID, S.STARTTIME, S.ENDTIME, S.DURATION, S.INTERRUPTIBLE, S.OBJECTNAME, WO.INTSHIFT ");
    		query.appendStatement("FROM ASSIGNMENT A LEFT JOIN WPLABOR WL ON A.WONUM = WL.WONUM ");
    		query.appendStatement("LEFT JOIN WPTOOL WT ON A.WONUM = WT.WONUM, WORKORDER WO, SKDACTIVITY S ");
    		query.appendStatement("WHERE ");
            query.appendStatement("A.WONUM = WO.WONUM AND A.ORGID = WO.ORGID AND A.SITEID = WO.SITEID AND ");
    		query.appendStatement("S.OBJECTNAME = 'WORKORDER' AND WO.WORKORDERID = S.OBJECTID AND ");
    		query.appendStatement("(S.DELETED IS NULL OR ");
    		query.appendStatement("S.DELETED <> 1) AND ");
    		query.appendStatement("S.SKDPROJECTID = :" + bindPos);
    		
    		// Binds position 1, then the post-increment moves bindPos to 2.
    		query.setObject(bindPos++, "ALN", projectId);
    
    		if (dateRange != null) {
    			// Takes two consecutive numbers for start and end; each is used twice in the OR
    			// below.
    			int startTimeIndex = bindPos;
    			bindPos ++;
    			int endTimeIndex = bindPos;
    			bindPos ++;
    
    			query.appendStatement(" and (s.starttime between :" + startTimeIndex + " and :" + endTimeIndex);
    			query.appendStatement(" or s.endtime between :" + startTimeIndex + " and :" + endTimeIndex + ")");
    
    			query.setTimestamp(startTimeIndex, dateRange.getStart());
    			query.setTimestamp(endTimeIndex, dateRange.getEnd());
    		}
    
    		// All three branches read the resource code from the resource's CRAFT property,
    		// whatever its type.
    		if (objectName.equals("AMCREWT")) {
    			query.appendStatement(" AND A.AMCREWTYPE = :" + bindPos);
    
    			query.setObject(bindPos ++, "ALN", resource.getString("CRAFT"));
    		} else if (objectName.equals("CRAFT")) {
    			// Labor rows are also required to carry the assignment's craft, which leaves out
    			// rows where the planned-labor join found nothing.
    			query.appendStatement(" AND A.CRAFT = WL.CRAFT");
                query.appendStatement(" AND A.CRAFT = :" + bindPos);
    
    			query.setObject(bindPos ++, "ALN", resource.getString("CRAFT"));
    		} else if (objectName.equals("TOOLITEM")) {
    			query.appendStatement(" AND WT.ITEMNUM = :" + bindPos);
    
    			query.setObject(bindPos ++, "ALN", resource.getString("CRAFT"));
    		}
    
    		Statement stmt = null;
    		try {
    			// Server date, read once before the loop, so every activity with no start time
    			// gets the same fallback.
    			Date currentTime = mxServer.getDate();
    			// A plain Statement is enough because format() puts every value into the SQL text.
    			stmt = connection.createStatement();
    			
    			String sql = query.format();
				if (sqlLogger.isInfoEnabled())
				{
					sqlLogger.info(sql);
				}
				
    			long startTime = System.currentTimeMillis();
    
    			ReservationBuilder reservationBuilder = new ReservationBuilder();
    			
    			ResultSet resultSet = stmt.executeQuery(sql);
    
    			while (resultSet.next()) {
    				String activityID = resultSet.getString("ID");
    				Date actStartTime = resultSet.getTimestamp("STARTTIME");
    				Date actEndTime = resultSet.getTimestamp("ENDTIME");
    				boolean interruptible = resultSet.getBoolean("INTERRUPTIBLE");
    				String actObjectName = resultSet.getString("OBJECTNAME");
    				String intShift = resultSet.getString("INTSHIFT");
    				double duration = resultSet.getDouble("DURATION");
    
    				// An activity with no start time is treated as starting now.
    				if (actStartTime == null) {
    					actStartTime = currentTime;
    				}
    
    				// With no end time, the end is the start plus DURATION in hours. For example,
    				// 2.5 gives 9000 seconds, so the end is 2.5 hours after the start. The int
    				// cast drops fractions of a second.
    				if (actEndTime == null) {
    					int durationInSeconds = (int) ((duration) * 60 * 60);
    
    					actEndTime = DateUtility.addSeconds(actStartTime, durationInSeconds);
    				}
    		
    				// A new Activity per row; its start, end and time interval all come from the
    				// same resolved times.
    				Activity activity = new Activity(activityID);
    				
    				activity.setObjectName(actObjectName);
    				activity.setProperty("INTSHIFT", intShift);
    				activity.setProperty("_INTERRUPTIBLE", interruptible);
    				activity.setStartTime(actStartTime);
    				activity.setEndTime(actEndTime);
    				activity.setTimeInterval(actStartTime, actEndTime);
    		
    				// The builder reads the remaining columns of the current row (quantities and
    				// hours) together with the resource and activity.
    				Reservation reservation = reservationBuilder.build(resource, activity, resultSet);
    				
                    result.add(reservation);
    			}
    
    			long endTime = System.currentTimeMillis();
    	        long timeTaken = endTime - startTime;
    	        // Logged against the resource's ID, because one call runs per resource.
    	        Log.debug("getReservations() Query for {} took {} ms", resource.getID(), timeTaken);
    	        SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, projectId, timeTaken, sql);
    
    			resultSet.close();
    			stmt.close();
    			stmt = null;
    
    			connection.commit();
    		} catch (SQLException e) {
    			throw new MXApplicationException("scheduler", "failedtoloadresource", e);
    		} finally {
    			release(stmt, userInfo);
    		}
    		
    		return result;
        }
        
        /**
    	 * Not supported; always returns null.
         * @param id resource ID
         * @return null
    	 */
        @Override
        public IMXResource getResourceForId(String id) {
        	return null;
        }
        
    	/**
    	 * Returns all task reservations/activities for a project.
    	 * @param projectId project id
    	 * @param userInfo userInfo
    	 * @return a collection of reservations
    	 * @throws RemoteException
    	 * @throws MXException
    	 */
        @Override
        public Collection<IMXReservation> getAllReservations(Long projectId, UserInfo userInfo) throws RemoteException, MXException {
            // Sums planned load per resource code for the whole project, with no date filter, into
            // one Reservation per group.
            DBManager dbManager = mxServer.getDBManager();
            Connection connection = dbManager.getConnection(userInfo.getConnectionKey());
            JSONArray result = new JSONArray();
            StringBuilder query = new StringBuilder();
            // The inner query computes each row's load as QUANTITY times LABORHRS and HOURS times
            // ITEMQTY. The outer query adds these up per craft, crew type, org, tool and item set.
            // For example, grouped lines of 2 × 3 h and 1 × 4 h give 10.
            query.append("SELECT DISTINCT CRAFT, AMCREWTYPE, ORGID, ITEMNUM, ITEMSETID, SUM(LABORLOADHRS) LABORLOADHRS, ");
            query.append("SUM(TOOLLOADHRS) TOOLLOADHRS FROM (");
            // The inner DISTINCT drops identical rows, including those repeated by the two left
            // joins, before they are summed.
            query.append("SELECT DISTINCT WL.CRAFT, WL.AMCREWTYPE, WL.ORGID, WT.ITEMNUM, WT.ITEMSETID, (WL.QUANTITY * WL.LABORHRS) LABORLOADHRS, ");
            query.append("(WT.HOURS * WT.ITEMQTY) TOOLLOADHRS ");
            query.append("FROM ASSIGNMENT A LEFT JOIN WPLABOR WL ON A.WONUM = WL.WONUM ");
            query.append("LEFT JOIN WPTOOL WT ON A.WONUM = WT.WONUM, WORKORDER WO, SKDACTIVITY S ");
            query.append("WHERE A.WONUM = WO.WONUM AND A.ORGID = WO.ORGID AND A.SITEID = WO.SITEID AND ");
            query.append("S.OBJECTNAME = 'WORKORDER' AND WO.WORKORDERID = S.OBJECTID AND (S.DELETED IS NULL OR S.DELETED <> 1) AND ");
            query.append("S.SKDPROJECTID = :1) GROUP BY CRAFT, AMCREWTYPE, ITEMNUM, ORGID, ITEMSETID");
            
            Statement stmt = null;
            try {
                stmt = connection.createStatement();
                // SqlFormat is built without user info here; only the project ID is bound.
                SqlFormat sqf = new SqlFormat(query.toString());
                sqf.setLong(1, projectId);
                String sql = sqf.format();
				if (sqlLogger.isInfoEnabled())
				{
					sqlLogger.info(sql);
				}
				
				long startTime = System.currentTimeMillis();

                ResultSet resultSet = stmt.executeQuery(sql);

                while (resultSet.next()) {
                    // Added to the result first and filled in afterwards; the array holds this
                    // same object.
                    Reservation reserv = new Reservation();
                    result.add(reserv);
                    
                    String craft = resultSet.getString("CRAFT");
                    String crewType = resultSet.getString("AMCREWTYPE");
                    String tool = resultSet.getString("ITEMNUM");
                    String orgId = resultSet.getString("ORGID");
                    String itemSetId = resultSet.getString("ITEMSETID");
                    // JDBC getDouble gives 0 for SQL NULL, so a group with no labor or tool lines
                    // carries 0.0 hours.
                    Double laborLoadHours = resultSet.getDouble("LABORLOADHRS");
                    Double toolLoadhours = resultSet.getDouble("TOOLLOADHRS");

                    // A NULL code leaves its property unset, while ORGID and ITEMSETID are set
                    // even when NULL.
                    if (craft != null) {
                        reserv.setProperty("CRAFT", craft);
                    }
                    
                    if (crewType != null) {
                        reserv.setProperty("AMCREWTYPE", crewType);
                    }
                    
                    if (tool != null) {
                        reserv.setProperty("ITEMNUM", tool);
                    }
                    
                    reserv.setProperty("ORGID", orgId);
                    reserv.setProperty("ITEMSETID", itemSetId);
                    reserv.setProperty("loadLaborHrs", laborLoadHours);
                    reserv.setProperty("loadToolHrs", toolLoadhours);
                }

                long endTime = System.currentTimeMillis();
    	        long timeTaken = endTime - startTime;
    	        Log.debug("geAlltReservations() Query for {} took {} ms", projectId, timeTaken);
    	        SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, projectId.toString(), timeTaken, sql);

                resultSet.close();
                stmt.close();
                stmt = null;
                
                connection.commit();
                
            } catch (SQLException e) {
                throw new MXApplicationException("scheduler", "failedtoloadresource", e);
            } finally {
                release(stmt, userInfo);
            }
            
            return result;
        }
        
        /**
         * Returns the number of available resources for each of the given resource codes.
    	 * @param resources set of resource codes
    	 * @param userInfo 
    	 * @param resourceType 0 for labor, 1 for crew, 2 for tool
    	 * @return a collection of resources with their availability
    	 * @throws RemoteException
    	 * @throws MXException
         */
        @Override
        public Collection<IMXResource> getResourcesAvailability(Set<String> resources, UserInfo userInfo, int resourceType) throws RemoteException, MXException {
            // Returns before any connection is taken. This also keeps deleteCharAt below off an
            // empty builder.
            if (resources.isEmpty()) {
                return new JSONArray();
            }
            DBManager dbManager = mxServer.getDBManager();
            Connection connection = dbManager.getConnection(userInfo.getConnectionKey());
            JSONArray result = new JSONArray();
            StringBuilder inClause = new StringBuilder();
            
            // Builds a quoted list of codes. For example, ELEC and O'NEIL give 'ELEC','O''NEIL',
            // after the last comma is removed.
            for (String resource: resources) {
                inClause.append("'");
                // quotes doubled so the code stays a single SQL literal
                inClause.append(resource == null ? null : resource.replace("'", "''"));
                inClause.append("',");
            }
            
            // Removes the trailing comma from the last code; an empty set of codes returns early above.
            inClause = inClause.deleteCharAt(inClause.length() - 1);
            StringBuilder query = new StringBuilder();
            
            /**
             *  case LABOR
             */
            if (resourceType == 0) {
                // Counts distinct labor codes per craft, for labor whose status is a synonym of
                // ACTIVE and whose person has a PERSONCAL row.
                query.append("select c.craft craft, count(distinct(b.laborcode)) avail ");
                query.append("from personcal a , laborcraftrate b, craft c, labor l ");
                query.append("where c.craft = b.craft and l.personid = a.personid and l.laborcode = b.laborcode ");
                query.append("and b.laborcode in (select laborcode from labor where laborcode = b.laborcode ");
                query.append("and status in (select value from synonymdomain where domainid='LABORSTATUS' and maxvalue = 'ACTIVE')) ");
                query.append("and c.craft in (" + inClause.toString() + ") group by c.craft");
            /**
             *  case CREW
             */
            } else if (resourceType == 1) {
                // Counts distinct crews per crew type among crews whose status is a synonym of
                // ACTIVE.
                query.append("select b.amcrewtype craft, count(distinct(b.amcrew)) avail ");
                query.append("from amcrew b, amcrewt c ");
                query.append("where c.amcrewtype = b.amcrewtype ");
                query.append("and b.amcrew in (select amcrew from amcrew where amcrewtype = b.amcrewtype ");
                query.append("and status in (select value from synonymdomain where domainid = 'CREWSTATUS' and maxvalue = 'ACTIVE')) ");
                query.append("and c.amcrewtype in (" + inClause.toString() + ") group by b.amcrewtype");
                
            /**
             *  case TOOL
             */
            } else if (resourceType ==2) {
                // Counts assets per tool item among assets whose status is a synonym of OPERATING;
                // assets are not made distinct.
                query.append("select t.itemnum craft, count(a.assetnum) avail ");
                query.append("from asset a, toolitem t ");
                query.append("where t.itemnum = a.itemnum and t.itemsetid = a.itemsetid ");
                query.append("and a.status in (select value from synonymdomain where domainid='LOCASSETSTATUS' and maxvalue='OPERATING') ");
                query.append("and t.itemnum in (" + inClause.toString() + ") group by t.itemnum");
            }
            
            // Only resource types 0, 1 and 2 append query text.
            Statement stmt = null;
            try {
                stmt = connection.createStatement();
                SqlFormat sqf = new SqlFormat(query.toString());
                String sql = sqf.format();

				if (sqlLogger.isInfoEnabled())
				{
					sqlLogger.info(sql);
				}
				
				long startTime = System.currentTimeMillis();

                ResultSet resultSet = stmt.executeQuery(sql);
                
                while (resultSet.next()) {
                    Resource resource = new Resource();
                    result.add(resource);
                    // All three queries name their code column craft, so one reader serves every
                    // type; the count is stored under AVAILHRS as a double.
                    String craft = resultSet.getString("CRAFT");
                    Double avail = resultSet.getDouble("AVAIL");
                    resource.setProperty("CRAFT", craft);
                    resource.setProperty("AVAILHRS", avail);
                }
                
                
                long endTime = System.currentTimeMillis();
    	        long timeTaken = endTime - startTime;
    	        // The quoted code list serves as the identifier in both timing logs.
    	        Log.debug("geAlltReservations() Query for {} took {} ms", inClause.toString(), timeTaken);
    	        SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, inClause.toString(), timeTaken, sql);

                
                resultSet.close();
                stmt.close();
                stmt = null;
                
                connection.commit();
            } catch (SQLException e) {
                throw new MXApplicationException("scheduler", "failedtoloadresource", e);
            } finally {
                release(stmt, userInfo);
            }
                
            return result;
        }

    	/**
    	 * Returns the total work hours of the project calendar shifts between the
         * project's start and end dates.
    	 * @param projectId project id
    	 * @param userInfo 
    	 * @return the total work hours of the period
    	 * @throws RemoteException
    	 * @throws MXException
    	 */
        @Override
        public Double getTotalWorkHours(Long projectId, UserInfo userInfo) throws RemoteException, MXException {
            // Adds up the work hours of the project calendar's work periods whose shift is one of
            // the project's shifts and that lie within the project's start and end.
            DBManager dbManager = mxServer.getDBManager();
            Connection connection = dbManager.getConnection(userInfo.getConnectionKey());
            // The platform number picks the SQL dialect used to join each period's date with its
            // shift start and end times.
            int dbType = mxServer.getDBPlatform();
            
            // Fallback for any other platform: compares only the work date, not the shift times.
            String betweenClause = "wp.workdate >= sp.startdateacm and wp.workdate <= sp.enddateacm";

            // DB2
            if (dbType == 3) {
                betweenClause = "timestamp(wp.workdate, wp.starttime) >= sp.startdateacm and timestamp(wp.workdate, wp.endtime) <= sp.enddateacm";
            // Oracle
            } else if (dbType == 1){
                // Joins the date and the time as yyyy-mm-dd hh24:mi:ss text and parses it back
                // into a date for the comparison.
                betweenClause = "to_date(to_char(wp.workdate,'yyyy-mm-dd') || ' ' || to_char(wp.starttime,'hh24:mi:ss'),'yyyy-mm-dd hh24:mi:ss') >= ";
                betweenClause += "sp.startdateacm and ";
                betweenClause += "to_date(to_char(wp.workdate,'yyyy-mm-dd') || ' ' || to_char(wp.endtime,'hh24:mi:ss'),'yyyy-mm-dd hh24:mi:ss') <= ";
                betweenClause += "sp.enddateacm";
            // SQL Server
            } else if (dbType == 2) {
                // Adds the minutes since midnight of the start time to the work date at midnight.
                // For example, 07:30 gives 450 minutes, so the result is the work date at 07:30.
                // Seconds are dropped.
                betweenClause = "dateadd(minute,datediff(minute,convert(date,wp.starttime),wp.starttime),";
                betweenClause += "convert(datetime,convert(date,wp.workdate))) >= sp.startdateacm and ";
                betweenClause += "dateadd(minute,datediff(minute,convert(date,wp.endtime),wp.endtime),";
                betweenClause += "convert(datetime,convert(date,wp.workdate))) <= sp.enddateacm";
            }
            
            StringBuilder query = new StringBuilder();
            query.append("select sum(workhours) from workperiod wp, skdproject sp, skdprojectshifts s ");
            // Shifts are matched to the project by name and org, and periods to the project
            // calendar by CALNUM.
            query.append("where wp.calnum = sp.calnum and sp.name = s.name and sp.orgid = s.orgid ");
            query.append("and wp.shiftnum = s.shiftnum and ");
            query.append(betweenClause);
            query.append(" and sp.skdprojectid = :1");
            Statement stmt = null;
            try {
                // Stays 0.0 if no row comes back; a SUM over no rows is NULL, which getDouble also
                // reads as 0.
                Double totalWorkHours = 0.0;
                stmt = connection.createStatement();
                SqlFormat sqf = new SqlFormat(query.toString());
                sqf.setLong(1, projectId);
                String sql = sqf.format();
				if (sqlLogger.isInfoEnabled())
				{
					sqlLogger.info(sql);
				}
				
				long startTime = System.currentTimeMillis();

                ResultSet resultSet = stmt.executeQuery(sql);
                
                // The aggregate without GROUP BY yields a single row, so only the first is read.
                if (resultSet.next()) {
                   totalWorkHours = resultSet.getDouble(1);
                }
                
                long endTime = System.currentTimeMillis();
    	        long timeTaken = endTime - startTime;
    	        Log.debug("getTotalWorkHours() Query for {} took {} ms", projectId, timeTaken);
    	        SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, projectId.toString(), timeTaken, sql);

                
                resultSet.close();
                stmt.close();
                stmt = null;
                
                connection.commit();
                return totalWorkHours;
            } catch (SQLException e) {
                throw new MXApplicationException("scheduler", "failedtoloadresource", e);
            } finally {
                release(stmt, userInfo);
            }
        }
        
        /**
         * Returns the total hours labors cannot work for a specific reason code type
         * between the project's start and end dates.
         * @param projectId proj id
         * @param type reason code type
         * @param userInfo
         * @return a map that has as a key the craft code and as value, the amount of the total 
         * reduced hours
         * @throws RemoteException
         * @throws MXException
        */
        @Override
        public Map<String, Double> getModifiedAvailabilityHours(Long projectId, String type, UserInfo userInfo) throws RemoteException, MXException {
            // Adds up the modified-availability hours per craft for the given reason type within
            // the project's dates. The crafts are the default crafts of active labor planned on
            // the project's work orders.
            DBManager dbManager = mxServer.getDBManager();
            Connection connection = dbManager.getConnection(userInfo.getConnectionKey());
            Map<String, Double> modAvailMap = new HashMap<String, Double>();
            int dbType = mxServer.getDBPlatform();
            
            // Same per-platform date-and-time comparison as getTotalWorkHours, here on the
            // MODAVAIL row m and the project p.
            String betweenClause = "m.workdate >= p.startdateacm and m.workdate <= p.enddateacm";

            // DB2
            if (dbType == 3) {
                betweenClause = "timestamp(m.workdate, m.starttime) >= p.startdateacm and timestamp(m.workdate, m.endtime) <= p.enddateacm";
            // Oracle
            } else if (dbType == 1){
                betweenClause = "to_date(to_char(m.workdate,'yyyy-mm-dd') || ' ' || to_char(m.starttime,'hh24:mi:ss'),'yyyy-mm-dd hh24:mi:ss') >= ";
                betweenClause += "p.startdateacm and ";
                betweenClause += "to_date(to_char(m.workdate,'yyyy-mm-dd') || ' ' || to_char(m.endtime,'hh24:mi:ss'),'yyyy-mm-dd hh24:mi:ss') <= ";
                betweenClause += "p.enddateacm";
            // SQL Server
            } else if (dbType == 2) {
                betweenClause = "dateadd(minute,datediff(minute,convert(date,m.starttime),m.starttime),";
                betweenClause += "convert(datetime,convert(date,m.workdate))) >= p.startdateacm and ";
                betweenClause += "dateadd(minute,datediff(minute,convert(date,m.endtime),m.endtime),";
                betweenClause += "convert(datetime,convert(date,m.workdate))) <= p.enddateacm";
            }
            
            StringBuilder query = new StringBuilder();
            query.append("select sum(m.workhours), b.craft ");
            query.append("from modavail m, laborcraftrate b, labor l, skdproject p ");
            // Only crafts that appear in planned labor of work orders linked to this project's
            // activities are counted.
            query.append("where m.personid = l.personid and b.craft in (select wl.craft from wplabor wl, workorder wo, skdactivity a ");
            query.append("where wl.wonum = wo.wonum and wo.orgid = wl.orgid and a.skdprojectid = p.skdprojectid and wo.workorderid = a.objectid ");
            query.append("and a.objectname = 'WORKORDER') and p.skdprojectid = :1 and ");
            query.append(betweenClause);
            // Only each labor's default craft counts, so a person's hours go to one craft.
            query.append(" and b.laborcode = l.laborcode and b.defaultcraft = 1 and l.status in ");
            query.append("(select value from synonymdomain where domainid='LABORSTATUS' and maxvalue = 'ACTIVE') ");
            // A reason code counts when its synonym's MAXVALUE equals the type bound at :2.
            query.append("and m.reasoncode in (select value from synonymdomain where domainid='RSNCODE' and maxvalue = :2) ");
            query.append("group by b.craft");
            
            Statement stmt = null;
            try {
                stmt = connection.createStatement();
                SqlFormat sqf = new SqlFormat(query.toString());
                sqf.setLong(1, projectId);
                sqf.setObject(2, "UPPER", type);
                String sql = sqf.format();
				if (sqlLogger.isInfoEnabled())
				{
					sqlLogger.info(sql);
				}
				
				long startTime = System.currentTimeMillis();

                ResultSet resultSet = stmt.executeQuery(sql);
                
                while (resultSet.next()) {
                    Double workHours = resultSet.getDouble(1);
                    String craft = resultSet.getString(2);
                    
                    // Keys are unique because the query groups by craft; NULL sums become 0.0
                    // through getDouble.
                    modAvailMap.put(craft, workHours);
                }
                
                long endTime = System.currentTimeMillis();
    	        long timeTaken = endTime - startTime;
    	        Log.debug("getModifiedAvailabilityHours() Query for {} took {} ms", projectId, timeTaken);
    	        SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, projectId.toString(), timeTaken, sql);

                resultSet.close();
                stmt.close();
                stmt = null;
                
                connection.commit();
                return modAvailMap;
                
            } catch (SQLException e) {
                throw new MXApplicationException("scheduler", "failedtoloadresource", e);
            } finally {
                release(stmt, userInfo);
            }
        }
        
        /**
         * Returns the capacity of the zones planned for the project's work orders.
         * @param projectId project id
         * @param userInfo 
         * @return a collection of zones with their capacity
         * @throws RemoteException
         * @throws MXException
         */
    	@Override
    	public Collection<IMXResource> getZoneAvailability(Long projectId, UserInfo userInfo) throws RemoteException, MXException {
    		// Lists each distinct zone and capacity pair planned for the project's work orders as
    		// a Resource.
    		DBManager dbManager = mxServer.getDBManager();
    		Connection connection = dbManager.getConnection(userInfo.getConnectionKey());
    		JSONArray result = new JSONArray();
    		StringBuilder query = new StringBuilder();
    
    		query.append("select distinct z.zone, z.capacity from plusawoplanzone wop, plusazone z, workorder wo, skdactivity a ");
    		query.append("where wop.zone = z.zone and ");
    		// A plan-zone row applies when it names the whole work order (WOTASK NULL) or the task
    		// matching the work order's task ID.
    		query.append("((wop.wonum = wo.wonum and wop.wotask is null) or (wop.wonum = wo.wonum and wop.wotask = wo.taskid)) and ");
    		query.append("wo.workorderid = a.objectid and a.objectname = 'WORKORDER' and a.skdprojectid = :1");
    		
    		Statement stmt = null;
    		try {
    			stmt = connection.createStatement();
    			SqlFormat sqf = new SqlFormat(query.toString());
    			sqf.setLong(1, projectId);
    			String sql = sqf.format();
				if (sqlLogger.isInfoEnabled())
				{
					sqlLogger.info(sql);
				}
				
				long startTime = System.currentTimeMillis();

    			ResultSet resultSet = stmt.executeQuery(sql);
    
    			while (resultSet.next()) {
    				Resource resource = new Resource();
    
    				result.add(resource);
    
    				String zone = resultSet.getString("ZONE");
    				Double avail = resultSet.getDouble("CAPACITY");
    
    				resource.setProperty("ZONE", zone);
    				// Capacity goes under AVAILHRS, the same key getResourcesAvailability uses for
    				// its counts.
    				resource.setProperty("AVAILHRS", avail);
    			}
    
    			long endTime = System.currentTimeMillis();
    	        long timeTaken = endTime - startTime;
    	        Log.debug("getTotalWorkHours() Query for {} took {} ms", projectId, timeTaken);
    	        SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, projectId.toString(), timeTaken, sql);

    			resultSet.close();
    			stmt.close();
    			stmt = null;
    
    			connection.commit();
    		} catch (SQLException e) {
    			throw new MXApplicationException("scheduler", "failedtoloadresource", e);
    		} finally {
    			release(stmt, userInfo);
    		}
    		
    		return result;
    	}
        
        /**
         * Returns the labor load per zone for the work orders of a project.
         * @param projectId project id
         * @param userInfo userInfo
         * @return a collection of reservations
         * @throws RemoteException
         * @throws MXException
         */
        public Collection<IMXReservation> getAllZoneReservations(Long projectId, UserInfo userInfo) throws RemoteException, MXException {
            // Sums planned labor load (QUANTITY times LABORHRS) per zone, model and item set over
            // the project's non-deleted work-order activities, returning one Reservation per
            // group.
            DBManager dbManager = mxServer.getDBManager();
            Connection connection = dbManager.getConnection(userInfo.getConnectionKey());
            JSONArray result = new JSONArray();
            StringBuilder query = new StringBuilder();
            
            // The inner DISTINCT drops identical load rows before the outer SUM, as in
            // getAllReservations.
            query.append("select distinct zone, model, itemsetid, sum(laborloadhrs) laborloadhrs from (");
            query.append("select distinct wop.zone, z.model, z.itemsetid, (wl.quantity * wl.laborhrs) laborloadhrs ");
            query.append("from assignment a left join wplabor wl on a.wonum = wl.wonum, workorder wo, ");
            query.append("plusawoplanzone wop, plusazone z, skdactivity s ");
            query.append("where a.wonum = wo.wonum and a.orgid = wo.orgid and a.siteid = wo.siteid and wop.zone = z.zone and ");
            query.append("s.objectname = 'WORKORDER' and wo.workorderid = s.objectid and (s.deleted is null or s.deleted <> 1) and ");
            query.append("((wop.wonum = wo.wonum and wop.wotask is null) or (wop.wonum = wo.wonum and wop.wotask = wo.taskid)) and ");
            query.append("s.skdprojectid = :1) group by zone, model, itemsetid");
            
            Statement stmt = null;
            try {
                stmt = connection.createStatement();
                SqlFormat sqf = new SqlFormat(query.toString());
                sqf.setLong(1, projectId);
                String sql = sqf.format();
				if (sqlLogger.isInfoEnabled())
				{
					sqlLogger.info(sql);
				}
				
				long startTime = System.currentTimeMillis();

                ResultSet resultSet = stmt.executeQuery(sql);

                while (resultSet.next()) {
                    Reservation reserv = new Reservation();
                    result.add(reserv);
                    
                    String zone = resultSet.getString("ZONE");
                    Double laborHours = resultSet.getDouble("LABORLOADHRS");
                    String model = resultSet.getString("MODEL");
                    String itemSetId = resultSet.getString("ITEMSETID");

                    reserv.setProperty("ZONE", zone);
                    reserv.setProperty("MODEL", model);
                    reserv.setProperty("ITEMSETID", itemSetId);
                    // Stored under loadLaborHrs, the same key getAllReservations uses; a NULL sum
                    // becomes 0.0.
                    reserv.setProperty("loadLaborHrs", laborHours);
                }
                
                long endTime = System.currentTimeMillis();
    	        long timeTaken = endTime - startTime;
    	        Log.debug("geAlltReservations() Query for {} took {} ms", projectId, timeTaken);
    	        SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, projectId.toString(), timeTaken, sql);

                resultSet.close();
                stmt.close();
                stmt = null;
                
                connection.commit();
                
            } catch (SQLException e) {
                throw new MXApplicationException("scheduler", "failedtoloadresource", e);
            } finally {
                release(stmt, userInfo);
            }
            
            return result;
        }

        /**
         * Closes the statement when it is still open and frees the connection of the user.
         */
        private void release(Statement stmt, UserInfo userInfo) {
            // A statement is still non-null here only when an error came before the normal close,
            // because every method nulls it after closing.
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    // A failed close is only logged, so the connection below is still freed.
                    Log.error("Failed to close a statement", e);
                }
            }
            // Frees by the same connection key each method used to get its connection, so every
            // call must pass that method's UserInfo.
            mxServer.getDBManager().freeConnection(userInfo.getConnectionKey());
        }
}
