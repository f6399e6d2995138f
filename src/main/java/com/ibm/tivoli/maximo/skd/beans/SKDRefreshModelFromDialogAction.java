/*
 * Brings a Gantt-model activity edited in a dialog up to date and pushes the change to the client
 * tree grid as an "skd.refreshAssignment" event. The constructor runs init, which reads the
 * current tab type and loads the matching model. It also finds the selected activity by unique id
 * and sets the mini app target and whether changes are queued. Later calls read this state and
 * never reload it. Each refreshModel variant and addActivityToModel copies a property map onto an
 * activity, builds one JSON change row with ReplyBuilder and pushes it. Only refreshModel(Map)
 * also records the edit in the model's change store.
 */
package com.ibm.tivoli.maximo.skd.beans;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.miniapps.control.MiniAppControl;
import com.ibm.tivoli.maximo.miniapps.scheduler.GanttUtil;
import com.ibm.tivoli.maximo.miniapps.scheduler.ILogResourcesGanttModelToTreeGridSerializer;
import com.ibm.tivoli.maximo.miniapps.scheduler.MXSerializationHelper;
import com.ibm.tivoli.maximo.miniapps.treegrid.ReplyBuilder;
import com.ibm.tivoli.maximo.miniapps.treegrid.TGIBMJsonWriter;
import com.ibm.tivoli.maximo.skd.max.model.Activity;
import com.ibm.tivoli.maximo.skd.max.model.Schedule;
import com.ibm.tivoli.maximo.skd.max.service.IProjectManagerCallback;
import com.ibm.tivoli.maximo.skd.model.ActivityChange;
import com.ibm.tivoli.maximo.skd.model.GanttModelChanges;
import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;
import com.ibm.tivoli.maximo.skd.model.MXActivity;
import com.ibm.tivoli.maximo.skd.model.MXGanttModel;
import com.ibm.tivoli.maximo.skd.model.MXReservation;
import com.ibm.tivoli.maximo.skd.model.MXResource;
import com.ibm.tivoli.maximo.skd.service.SKDAppService;
import com.ibm.tivoli.maximo.skd.service.SKDAppServiceBeanRemote;
import com.ibm.tivoli.maximo.skd.service.SKDAppServiceRemote;
import com.ibm.tivoli.maximo.slroute.SLRouteServiceCache;
import com.ibm.tivoli.maximo.slroute.SLRouteServiceRemote;

import ilog.views.gantt.IlvActivity;
import ilog.views.gantt.IlvDuration;
import ilog.views.gantt.IlvGanttModel;
import ilog.views.gantt.IlvHierarchyNode;
import ilog.views.gantt.IlvTimeInterval;
import ilog.views.gantt.model.IlvAbstractGanttModel;
import ilog.views.gantt.model.IlvDefaultGanttModel;
import ilog.views.gantt.model.general.IlvGeneralActivity;

import java.io.IOException;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

import psdi.mbo.MboRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSession;
import psdi.util.MXSystemException;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.session.WebClientSession;

public class SKDRefreshModelFromDialogAction  {
	private AppInstance app ;
	private WebClientSession clientSession;
	private long uniqueId;
	/**
	 * Loaded once in init; the dispatch, gantt and default tabs yield an MXGanttModel, while other
	 * model types go through the Schedule branch of addModelChange.
	 */
	private IMXGanttModel model ;
	/**
	 * Stays null when init finds no matching node, in which case refreshModel(Map) does nothing.
	 */
	private IMXActivity selectedActivity;
	/**
	 * Client component that receives every pushed event, chosen in init from the tab type.
	 */
	private String miniAppID;
	/**
	 * Set true only in init's default (assignments/work) branch, so only there does addModelChange
	 * queue the change with the service bean.
	 */
	private boolean updateModel;
	private boolean isWorkOrderLevel;
	/**
	 * True only when init saw the "work" tab.
	 */
	private boolean isGAWorkViewTabSelected;
	

	/**
	 * Row flags of the tree grid: they are still sent to the client in the change row but are
	 * never set as activity properties.
	 */
	List<String> treeGridProperties = Arrays.asList("Added" , "Parent" , "Deleted" , "Changed" , "Def" , "Visible");

	
	/**
	 * Any failure while loading the model or finding the activity surfaces here as an
	 * MXSystemException thrown by init.
	 */
	public SKDRefreshModelFromDialogAction(AppInstance app  , WebClientSession clientSession , long uniqueId, boolean isWorkOrderLevel) throws MXException{
		this.app = app;
		this.clientSession = clientSession;
		this.uniqueId = uniqueId;
		this.isWorkOrderLevel = isWorkOrderLevel;
		init();
	}
	
	/**
	 * Applies the map to the selected activity, records the edit through addModelChange and then
	 * pushes the row, so an exception while recording stops the client event.
	 */
	public void refreshModel(Map<String, Object> updateProperties) throws MXException{
		try {
		ReplyBuilder reply = new ReplyBuilder();
			if(selectedActivity == null){
				return;
			}else{
				JSONObject change = reply.addChange(GanttUtil.getID(selectedActivity.getID()));
				//Gantt relies on internal status fields.
				change.put("_OBJECTNAME", selectedActivity.getProperty("_OBJECTNAME"));
				change.put("STATUS", selectedActivity.getProperty("STATUS"));
				change.put("_INTERNALSTATUS", selectedActivity.getProperty("_INTERNALSTATUS"));
				
				//Set start time and end time.
				Date startTime = null;
				Date endTime = null;
				
				// Every entry, including startTime and endTime, is put in the change row; only
				// keys outside treeGridProperties and other than the two times become activity
				// properties.
				for ( Map.Entry<String, Object> entry  : updateProperties.entrySet()) {
					if(entry.getKey().equals("startTime")){
						startTime = (Date) entry.getValue();
					}else if(entry.getKey().equals("endTime")){
						endTime = (Date) entry.getValue();
					}else if(!treeGridProperties.contains(entry.getKey())){
						selectedActivity.setProperty(entry.getKey(), entry.getValue());
					}
					
					Object value = entry.getValue();
					// A Date becomes tree grid date form in the user's time zone and an
					// IlvDuration becomes a double, as derived by GanttUtil.IlvDurationToDouble;
					// other values pass through unchanged.
					if (entry.getValue() instanceof Date) {
						value = GanttUtil.toTreeGridDate((Date) value , clientSession.getTimeZone());
					}
					if (entry.getValue() instanceof IlvDuration) {
						value = GanttUtil.IlvDurationToDouble((IlvDuration) value, clientSession.getUserInfo());
					}
					change.put(entry.getKey() , value);
				}
				// The interval changes only when both times are given; a lone startTime reaches
				// the client but leaves the activity's interval as it was.
				if(startTime != null && endTime != null){
					selectedActivity.setTimeInterval(startTime, endTime);
				}
				
				//Add model change to skdAppServiceBean.
				addModelChange(model, selectedActivity, clientSession);
				
			
				MiniAppControl.pushClientEvent(clientSession, miniAppID,  "skd.refreshAssignment", reply.serialize());
			}
		}catch (Exception e) {
			e.printStackTrace();
			throw new MXSystemException("system" , "ioexception" , e);
		}
		
	}
	
	/**
	 * Works on the given activity instead of the selected one and records nothing in the model's
	 * change store. Keys named startTime or endTime get no special handling here and are set as
	 * plain properties.
	 */
	public void refreshModel(Map<String, Object> updateProperties, IMXActivity activity  ) throws MXException{
		try {
		ReplyBuilder reply = new ReplyBuilder();
		
			JSONObject change = reply.addChange(GanttUtil.getID(activity.getID()));
			//Gantt relies on internal status fields.
			change.put("_OBJECTNAME", activity.getProperty("_OBJECTNAME"));
			change.put("STATUS", activity.getProperty("STATUS"));
			change.put("_INTERNALSTATUS", activity.getProperty("_INTERNALSTATUS"));
			
			//workorder and assignment should have same _idx.  if _idx is not present , it will try to add a new row and duplicate work order appears in the tree grid
			//if _idx does not exist , activity.getID returns same value as _idx (for summary tasks)
			String idx = activity.getString("_idx") != null ? activity.getString("_idx") : activity.getID();
			change.put("_idx", idx);
				
			for ( Map.Entry<String, Object> entry  : updateProperties.entrySet()) {
				if(!treeGridProperties.contains(entry.getKey())){
					activity.setProperty(entry.getKey(), entry.getValue());
				}
				Object value = entry.getValue();
				if (entry.getValue() instanceof Date) {
					value = GanttUtil.toTreeGridDate((Date) value , clientSession.getTimeZone());
				}
				if (entry.getValue() instanceof IlvDuration) {
					value = GanttUtil.IlvDurationToDouble((IlvDuration) value, clientSession.getUserInfo());
				}
				// Leaving IlvTimeInterval or Map objects set
				// in change will trasform into string in ReplyBuilder
				// serialisation step. Map for instance can be NotificationDate/DueDate
				// which we don't want to change. And IlvTimeInterval is not needed at all in treegrid.
				if( !(entry.getValue() instanceof IlvTimeInterval)
						&& !(entry.getValue() instanceof Map)
				    ) {
					change.put(entry.getKey() , value);
				}
			}
			
			MiniAppControl.pushClientEvent(clientSession, miniAppID,  "skd.refreshAssignment", reply.serialize());
		}catch (Exception e) {
			e.printStackTrace();
			throw new MXSystemException("system" , "ioexception" , e);
		}
		
	}

	/**
	 * This is used in case of unassigned work.  Normally call refreshModel(updateProperties, activity)
	 * 
	 * @param updateProperties
	 * @param activity
	 * @param res
	 * @throws MXException
	 */
	public void addActivityToModel(Map<String, Object> updateProperties, IMXActivity activity  , MXResource res) throws MXException{
		try {
			// The activity is first added under the model root with a reservation on the resource,
			// so later lookups in this model find it.
			ReplyBuilder reply = new ReplyBuilder();

			//update model so a subsequent update of the model would find this object.
			((IlvAbstractGanttModel) model).addActivity((IlvActivity) activity, (IlvActivity) model.getRootNode());

			//add reservation
			((IlvDefaultGanttModel) model).addReservation(new MXReservation(res, (IlvActivity)activity));

			//this only applied to SKDAppService.getFutureModel
			ILogResourcesGanttModelToTreeGridSerializer serializer = new ILogResourcesGanttModelToTreeGridSerializer(new MXSerializationHelper(clientSession.getUserInfo()) , null);
			// The writer appends the serialized row for the new activity into reply.Changes(),
			// which the code below then edits.
			TGIBMJsonWriter jsonWriter = new TGIBMJsonWriter(reply.Changes());
			serializer.encodeRunActivity(jsonWriter, (MXGanttModel)model, res, (MXActivity) activity, null);

			// The first entry is taken as the activity's row; if the serializer wrote none, get(0)
			// throws and the call fails with an MXSystemException.
			JSONObject change = (JSONObject) reply.Changes().get(0);
			//Gantt relies on internal status fields.
			change.put("_OBJECTNAME", activity.getProperty("_OBJECTNAME"));
			change.put("STATUS", activity.getProperty("STATUS"));
			change.put("_INTERNALSTATUS", activity.getProperty("_INTERNALSTATUS"));

			//workorder and assignment should have same _idx.  if _idx is not present , it will try to add a new row and duplicate work order appears in the tree grid
			//if _idx does not exist , activity.getID returns same value as _idx (for summary tasks)
			String idx = activity.getString("_idx") != null ? activity.getString("_idx") : activity.getID();
			change.put("_idx", idx);

			for ( Map.Entry<String, Object> entry  : updateProperties.entrySet()) {
				if(!treeGridProperties.contains(entry.getKey())){
					activity.setProperty(entry.getKey(), entry.getValue());
				}
				Object value = entry.getValue();
				if (entry.getValue() instanceof Date) {
					value = GanttUtil.toTreeGridDate((Date) value , clientSession.getTimeZone());
				}
				if (entry.getValue() instanceof IlvDuration) {
					value = GanttUtil.IlvDurationToDouble((IlvDuration) value, clientSession.getUserInfo());
				}
				// Leaving IlvTimeInterval or Map objects set
				// in change will trasform into string in ReplyBuilder
				// serialisation step. Map for instance can be NotificationDate/DueDate
				// which we don't want to change. And IlvTimeInterval is not needed at all in treegrid.
				if( !(entry.getValue() instanceof IlvTimeInterval)
						&& !(entry.getValue() instanceof Map)
						) {
					change.put(entry.getKey() , value);
				}
			}

			MiniAppControl.pushClientEvent(clientSession, miniAppID,  "skd.refreshAssignment", reply.serialize());
		}catch (Exception e) {
			// The original exception is not attached to the rethrown one.
			throw new MXSystemException("system" , "ioexception");
		}

	}
	
	public IMXGanttModel getModel(){
		return this.model;
	}
	
	public IMXActivity getSelectedActivity(){
		return this.selectedActivity;
	}
	
	public boolean isGAWorkViewTabSelected() {
		return isGAWorkViewTabSelected;
	}
	
	private void init() throws MXException{
		
		// A null or unknown tab type falls through to the default branch, which targets the
		// assignments mini app.
		String tabType  = (String) app.getApplicationPage().get("currentapptabtype");
		
		try {
			final MboRemote projectMbo = app.getAppBean().getMbo();
			// Decimal text of the project record's unique id, used as the key to load or check the
			// model.
			String projectId =  new Long(projectMbo.getUniqueIDValue()).toString();
			
			if("dispatch".equals(tabType)){
				updateModel=false;
				miniAppID = "dispath_gantt";
				// The dispatch model is reused from the HTTP session under "_model" when it
				// belongs to this project.
				model = (MXGanttModel) clientSession.getHttpSession().getAttribute("_model");

				if(model!=null && projectId!=null) {
					boolean isSameProjectDataModel = false;
					try {
						// A parse failure leaves the flag false, so an unreadable id counts as a
						// different project and the cached model is dropped.
						isSameProjectDataModel = compareProjectID(projectId, model.getProjectId());
					} catch (ParseException e) {
						// parsing error -> we set 'isSameProjectDataModel' to false
					}
					// if we have a model stored in session but it does not belong to this project, we remove it
					// so that a new model can be created and retrieved further on
					if(!isSameProjectDataModel) {
						model = null;
						clientSession.getHttpSession().removeAttribute("_model");
					}
				}
				
				if(model == null){
					
					// With no usable cached model, the dispatch model comes from the SLROUTE
					// service, using the app's route cache.
					SLRouteServiceRemote slrService 	=	(SLRouteServiceRemote)psdi.server.MXServer.getMXServer().lookup("SLROUTE");
					//dispatch model 
					model = (MXGanttModel) slrService.getModel(projectMbo.getUserInfo(), projectId,true, getAppCache(projectId, clientSession));
				}
			
				// Dispatch rows are matched on WORKORDERID, whereas the other tabs match on
				// _OBJECTID.
				GanttUtil.FieldPredicate predicate = new GanttUtil.FieldPredicate("WORKORDERID", uniqueId );
				selectedActivity = (MXActivity) GanttUtil.find(predicate, model.getRootNode(), model);
			
			}
			else if(tabType != null && tabType.equals("gantt")){
				miniAppID = "schacm_workview_viewer_miniapp";
			    SKDAppService skdService =  (SKDAppService) MXServer.getMXServer().lookup("SCHEDULER");
			    model = (IMXGanttModel) skdService.getFutureModel(projectMbo.getUserInfo() , projectId).get();
			    
			    GanttUtil.FieldPredicate predicate = new GanttUtil.FieldPredicate("_OBJECTID", uniqueId );
				selectedActivity = (MXActivity) GanttUtil.find(predicate, model.getRootNode(), model);
				
			}else if(tabType != null && tabType.equals("ganttmax")){
				miniAppID = "schacm_workview_viewermax_miniapp";
			    SKDAppService skdService =  (SKDAppService) MXServer.getMXServer().lookup("SCHEDULER");
			    // The callback hands the scheduler the project record's user info, and null if
			    // that remote call fails.
			    model =  (IMXGanttModel) skdService.loadScheduleMax(projectId, new IProjectManagerCallback() {
					
					@Override
					public UserInfo getUserInfo() {

						try {
							return projectMbo.getUserInfo();
						} catch (RemoteException e) {
						}
						return null;
					}
				}).get();
			    
			    GanttUtil.FieldPredicate predicate = new GanttUtil.FieldPredicate("_OBJECTID", uniqueId );
				selectedActivity = GanttUtil.find(predicate, model.getRootNode(), model);
				
			}else{
				
				// Only this branch turns on queuing of changes in addModelChange.
				updateModel = true;
				
				if(tabType != null && tabType.equals("work")){
					isGAWorkViewTabSelected = true;
					miniAppID = "workview_viewer_miniapp";
				}
				else{
					miniAppID = "assignments_miniapp";
				}
				
			    SKDAppService skdService =  (SKDAppService) MXServer.getMXServer().lookup("SCHEDULER");
			    model = (IMXGanttModel) skdService.getFutureModel(projectMbo.getUserInfo() , projectId).get();
			    
			    GanttUtil.FieldPredicate predicate = new GanttUtil.FieldPredicate("_OBJECTID", uniqueId );
				MXActivity workOrderActivity = (MXActivity) GanttUtil.find(predicate, (IlvHierarchyNode)model.getRootNode(),  (IlvGanttModel) model);
				
				// At work-order level the match is used as is, even when it is null.
				if(isWorkOrderLevel){
					selectedActivity=workOrderActivity;
				}
				else if(workOrderActivity != null){
					
					// A matched assignment is used directly; for a work order, its subtree is
					// searched for a node whose _PARENTID is the work order's ID, and the node
					// GanttUtil.find returns is selected.
					if(workOrderActivity.getString("_OBJECTNAME").equals("ASSIGNMENT")){
						
						selectedActivity=workOrderActivity;
					}
					else{
						predicate=new GanttUtil.FieldPredicate("_PARENTID", workOrderActivity.getID());
						selectedActivity = (MXActivity) GanttUtil.find(predicate, workOrderActivity,  (IlvGanttModel) model);
					}
					
				}
			}
		} catch (Exception e) {
			// Every failure in init, whether remote, from a cast or from a lookup, is reported as
			// a system "remoteexception".
			throw new MXSystemException("system" , "remoteexception" , e);
		}
	}
	
	/**
	 * MXGanttModel edits become an ActivityChange that is sent to the service bean only when
	 * updateModel is true. Other models are cast to Schedule, which merges and saves the activity
	 * at once.
	 */
	private void addModelChange(IMXGanttModel model , IMXActivity currentActivity , WebClientSession session) throws RemoteException, Exception{
		
		if(model instanceof MXGanttModel){
			SKDAppServiceBeanRemote serviceBean = getSKDAppServiceBean(session);
			// getSKDAppServiceBean returns null when the scheduler lookup fails, and that case
			// ends here.
			if(serviceBean == null)
				throw new ServletException("Reference to SKDAppServiceBean is not available.");
			String currentProjectId = model.getProjectId();

	    	final ActivityChange activityChange = new ActivityChange();
	    	
	    	// Field to set
	        final IlvGeneralActivity activity = new IlvGeneralActivity(currentActivity.getID(), currentActivity.getName(), ((MXActivity) currentActivity).getTimeInterval());
	        
	        Iterator propNameIterator = currentActivity.getPropertyNames().iterator();
	        while (propNameIterator.hasNext()) {
	        	String propName = (String) propNameIterator.next();
	        	Object propValue = currentActivity.getProperty(propName);
	        	activity.setProperty(propName, propValue);
	        }
	        activityChange.setActivity(activity);

	        // Sets the reference to the activity to update.
	        activityChange.setActivityRef((MXActivity)currentActivity);
	        if (updateModel) {
	        	
		        final GanttModelChanges modelChanges = new GanttModelChanges();
		        // The project id tells the service bean which project's model the queued change
		        // belongs to.
		        modelChanges.setProjectId(currentProjectId);
		        modelChanges.addActivityChange(activityChange);
		        serviceBean.addModelChanges(modelChanges);
	        }
		}else{
			
			Schedule schedule= (Schedule) model;
			schedule.mergeChangedActivity((Activity) currentActivity);
			schedule.saveChangedActivities();
		}
	}
	
	/**
	 * Uses the app's "FWM_APP_CACHE" when present; otherwise it makes a new cache for the project,
	 * which is not stored back.
	 */
	private static SLRouteServiceCache getAppCache( String projectId, WebClientSession clientSession) {
		
		SLRouteServiceCache appCache = (SLRouteServiceCache) clientSession.getCurrentApp().get("FWM_APP_CACHE");
		if(appCache == null){
			appCache = new SLRouteServiceCache( projectId);
		}
		return appCache ;
	}
	
	/**
	 * The bean is cached in the HTTP session under its class name, so the scheduler lookup runs
	 * once per session.
	 */
	private SKDAppServiceBeanRemote getSKDAppServiceBean(WebClientSession wcs) throws MXException, IOException {
		HttpSession session = wcs.getHttpSession();
		Object obj = session.getAttribute("com.ibm.tivoli.maximo.skd.service.SKDAppServiceBean");
		if (obj != null)
			return (SKDAppServiceBeanRemote) obj;

		MXSession mxSession = (MXSession) session.getAttribute("MXSession");
		if (mxSession == null) {
			// Without an MXSession there is no user to look the service up for, so this fails
			// instead of returning null.
			throw new IOException("Missing MXSession. Session is likely Expired.");
		}
		try {
			SKDAppServiceRemote skdAppServiceRemote 			= (SKDAppServiceRemote) mxSession.lookup("SCHEDULER");
			SKDAppServiceBeanRemote skdAppServiceBeanRemote 	= skdAppServiceRemote.getSKDAppServiceBean(mxSession.getUserInfo());
			session.setAttribute("com.ibm.tivoli.maximo.skd.service.SKDAppServiceBean", skdAppServiceBeanRemote);
			return skdAppServiceBeanRemote;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
    } 
	
	/**
	 * Both ids are parsed with the default-locale NumberFormat, so in an English locale "1,234"
	 * and "1234" both give 1234 and count as equal. Text with no leading digits throws
	 * ParseException.
	 */
	private boolean compareProjectID(String projectId, String modelProjectId) throws ParseException {
		NumberFormat numberFormat 			= NumberFormat.getInstance();
		long projectIdAsLong 				= numberFormat.parse(projectId).longValue();
		long modelProjectIdAsLong 			= numberFormat.parse(modelProjectId).longValue();
		return (projectIdAsLong == modelProjectIdAsLong) ? true : false;
	}
}
