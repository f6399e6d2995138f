/*
 * Singleton listener on the work order add, update and delete events that keeps hierarchy data
 * consistent. eventAction runs during the save: it updates ancestor records when the parent really
 * changes or the row is added or deleted, and refreshes the work package hierarchy when the parent
 * is untouched; either path sets changeInHierarchy. postCommitEventAction then commits the
 * ancestor transactions queued on the work order set and clears the work order service's
 * parents-in-status-change list. If the flag is set and the work order has an inspection form, it
 * repoints inspection results across the top-level work order's subtree and may add a PARENTWO
 * result. init registers the listener; destroy unregisters it.
 */
package psdi.app.workorder;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.Vector;

import psdi.app.common.AncestorManager;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.server.event.EventListener;
import psdi.server.event.EventMessage;
import psdi.txn.MXTransaction;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class WorkOrderListener implements EventListener
{
  private static WorkOrderListener singleton = null;
  private static MXLogger logger = null;

  private static final String[] EVENTS =
  {
      "maximo.workorder.add", "maximo.workorder.update", "maximo.workorder.delete" };

  /**
   * Handles returned by the event topic tree, index-aligned with EVENTS so that destroy can
   * unregister each event.
   */
  private static int[] registrations =
    new int[EVENTS.length];

  boolean haveInspection = false;
  /**
   * Set by eventAction and checked by postCommitEventAction. Because there is one listener
   * instance, this value is shared across all events.
   */
  boolean changeInHierarchy = false;

  /**
   * Constructor that registers the listener for the work order events.
   */
  private WorkOrderListener()
    throws RemoteException, MXException
  {
    singleton = this;

    int numEvents = EVENTS.length;

    // Registers the listener for each entry of EVENTS and keeps each handle for destroy.
    for (int i = 0; i < numEvents; i++)
    {
      registrations[i] = MXServer.getEventTopicTree().register(EVENTS[i], this);
    }
  }

  /**
   * Accessor that returns the singleton for this class.
   */
  public static WorkOrderListener init()
    throws RemoteException, MXException
  {
    // Creates and registers the listener only on the first call; later calls return the same
    // instance.
    if (singleton == null)
    {
      singleton = new WorkOrderListener();
    }

    return singleton;
  }

  /**
   * Accessor that returns the logger for this class.
   */
  private static MXLogger getLogger()
  {
    if (logger == null)
    {
      logger = MXLoggerFactory.getLogger("maximo.application.WORKORDER");
    }

    return logger;
  }

  public boolean eventValidate(EventMessage em)
    throws MXException
  {
    return true;
  }

  public void preSaveEventAction(EventMessage em)
    throws MXException
  {
  }

  public void eventAction(EventMessage em)
    throws MXException
  {
    WO wo = (WO) em.getEventObject();
    try
    {
      // Compares the current and initial parent values as strings, so a parent that was modified
      // but set back to the same value does not count as a change.
      boolean parentchange = !wo.getMboValue("parent").getCurrentValue().asString().equals(wo.getInitialValue("parent").asString());
      if ((wo.getMboValue("PARENT").isModified() && parentchange) || (wo.toBeAdded()) || (wo.toBeDeleted()))
      {
        AncestorManager.updateAncestorRecords(wo);
        changeInHierarchy = true;
      }
      // When the parent is untouched, the work package hierarchy is refreshed instead. For
      // example, an update that only changes the status still sets changeInHierarchy.
      if (!wo.getMboValue("parent").isModified())
      {
        wo.refreshWorkPackHierarchy();
        changeInHierarchy = true;
      }
    }
    catch (RemoteException re)
    {
      // Remote failures are logged and swallowed, so the save is not aborted.
      logRemoteException(re);
    }
  }

  public void postCommitEventAction(EventMessage em)
    throws MXException
  {
    WO wo = (WO) em.getEventObject();
    boolean createParentInspection = false;
    String ParentResultStatus = null;
    boolean haveInspection = false;

    if (wo == null)
    {
      return;
    }
    try
    {
      // Commits the ancestor-record transactions queued on the work order set, one by one. On the
      // first failure, that transaction is rolled back, a non-application error is logged, and the
      // exception is rethrown; later transactions are left uncommitted.
      Vector v = ((WOSet) wo.getThisMboSet()).getUncommittedAncestorVector();

      if (v != null)
      {
        int size = v.size();

        MXTransaction uncommittedTrans = null;

        for (int i = 0; i < size; i++)
        {
          uncommittedTrans = (MXTransaction) v.elementAt(i);

          if (uncommittedTrans != null)
          {
            try
            {
              uncommittedTrans.commit();
            }
            catch (MXException e)
            {
              uncommittedTrans.rollback();

              MboSet thisWOSet = (MboSet) wo.getThisMboSet();
              if (thisWOSet.getMboLogger().isErrorEnabled() && !(e instanceof MXApplicationException))
              {
                thisWOSet.getMboLogger().error(e);
              }

              throw e;
            }
          }
        }
      }
      WOService workService = (WOService) ((AppService) wo.getMboServer()).getMXServer().lookup("WORKORDER");
      workService.clearParentsInChangeStatus();

      if (changeInHierarchy)
      {
        // Inspection handling runs only when the work order has an inspection form number.
        if (!wo.getString("INSPFORMNUM").isEmpty())
        {
          SqlFormat sqf1 = new SqlFormat("wonum=:1 and siteid=:2 and orgid=:3");
          sqf1.setObject(1, "WOANCESTOR", "WONUM", wo.getString("wonum"));
          sqf1.setObject(2, "WOANCESTOR", "SITEID", wo.getString("siteid"));
          sqf1.setObject(3, "WOANCESTOR", "ORGID", wo.getString("orgid"));

          MboSetRemote ancSet = MXServer.getMXServer().getMboSet("WOANCESTOR", wo.getUserInfo());
          ancSet.setWhere(sqf1.format());
          // Sorting by hierarchylevels in descending order puts the top-level ancestor at row 0.
          ancSet.setOrderBy("hierarchylevels desc");
          ancSet.reset();

          int qtdAnc = ancSet.count();
          String topLevelWO = null;
          for (int i = 0; i < qtdAnc; i++)
          {
            // On the first row only, this records the top-level work order and checks whether it
            // already has a PARENTWO inspection result. If it has none, one may be created after
            // the loop.
            if (i == 0)
            {

              topLevelWO = ancSet.getMbo(i).getString("ancestor");
              SqlFormat sqf2 = new SqlFormat("referenceobjectid=:1 and referenceobject='PARENTWO' and siteid=:2 and orgid=:3");
              sqf2.setObject(1, "INSPECTIONRESULT", "REFERENCEOBJECTID", topLevelWO);
              sqf2.setObject(2, "INSPECTIONRESULT", "SITEID", wo.getString("siteid"));
              sqf2.setObject(3, "INSPECTIONRESULT", "ORGID", wo.getString("orgid"));

              MboSetRemote parentWOInspResultSet = MXServer.getMXServer().getMboSet("INSPECTIONRESULT", wo.getUserInfo());
              parentWOInspResultSet.setWhere(sqf2.format());
              parentWOInspResultSet.reset();

              if (parentWOInspResultSet.isEmpty())
              {
                createParentInspection = true;
              }
              parentWOInspResultSet.close();
              parentWOInspResultSet.clear();
            }

            SqlFormat sqf4 = new SqlFormat("ancestor=:1 and  siteid=:3 and orgid=:4");
            sqf4.setObject(1, "WOANCESTOR", "ANCESTOR", topLevelWO);
            sqf4.setObject(3, "WOANCESTOR", "SITEID", wo.getString("siteid"));
            sqf4.setObject(4, "WOANCESTOR", "ORGID", wo.getString("orgid"));

            // Loads the WOANCESTOR rows whose ancestor is the top-level work order, which is its
            // whole subtree, and walks each row's inspection results.
            MboSetRemote ancSet2 = MXServer.getMXServer().getMboSet("WOANCESTOR", wo.getUserInfo());
            ancSet2.setWhere(sqf4.format());
            ancSet2.reset();

            int qtdAnc2 = ancSet2.count();

            for (int x = 0; x < qtdAnc2; x++)
            {
              MboRemote ancestor2 = ancSet2.getMbo(x);
              MboSetRemote resultSet = ancestor2.getMboSet("INSPECTIONRESULT");

              int qtdResult = resultSet.count();

              for (int r = 0; r < qtdResult; r++)
              {
                // Set as soon as any result exists in the subtree; together with
                // createParentInspection, it decides whether the PARENTWO result is added.
                haveInspection = true;
                String referenceObject = resultSet.getMbo(r).getString("REFERENCEOBJECT");
                String referenceObjectID = resultSet.getMbo(r).getString("REFERENCEOBJECTID");
                String resultStatus = resultSet.getMbo(r).getString("STATUS");
                // PARENTWO results that point at any work order other than the top-level one are
                // deleted. Results on a work order or activity are reparented to the top-level
                // work order.
                if (referenceObject.equalsIgnoreCase("PARENTWO") && !referenceObjectID.equalsIgnoreCase(topLevelWO))
                {
                  resultSet.getMbo(r).delete();
                }
                else if (referenceObject.equalsIgnoreCase("WORKORDER") || referenceObject.equalsIgnoreCase("WOACTIVITY"))
                {
                  resultSet.getMbo(r).setValue("PARENT", topLevelWO);
                  // Statuses are compared through the external value of each internal
                  // inspresultstatus for the work order's site and org. ParentResultStatus carries
                  // across all rows and ancestors. For example, results PENDING, INPROG, COMPLETED
                  // in that order end at COMPLETED; COMPLETED alone leaves it null; a later
                  // PENDING result resets it to PENDING.
                  if (resultStatus.equalsIgnoreCase(wo.getTranslator().toExternalDefaultValue("inspresultstatus", "PENDING", wo.getString("siteid"), wo.getString("orgid"))))
                  {
                    ParentResultStatus = wo.getTranslator().toExternalDefaultValue("inspresultstatus", "PENDING", wo.getString("siteid"), wo.getString("orgid"));
                  }
                  // ParentResultStatus is null until a PENDING result is found, so an INPROG
                  // result seen first leaves it null.
                  if (resultStatus.equalsIgnoreCase(wo.getTranslator().toExternalDefaultValue("inspresultstatus", "INPROG", wo.getString("siteid"), wo.getString("orgid")))
                      && wo.getTranslator().toExternalDefaultValue("inspresultstatus", "PENDING", wo.getString("siteid"), wo.getString("orgid")).equalsIgnoreCase(ParentResultStatus))
                  {
                    ParentResultStatus = wo.getTranslator().toExternalDefaultValue("inspresultstatus", "INPROG", wo.getString("siteid"), wo.getString("orgid"));
                  }
                  if (resultStatus.equalsIgnoreCase(wo.getTranslator().toExternalDefaultValue("inspresultstatus", "COMPLETED", wo.getString("siteid"), wo.getString("orgid")))
                     && wo.getTranslator().toExternalDefaultValue("inspresultstatus", "INPROG", wo.getString("siteid"), wo.getString("orgid")).equalsIgnoreCase(ParentResultStatus))
                  {
                    ParentResultStatus = wo.getTranslator().toExternalDefaultValue("inspresultstatus", "COMPLETED", wo.getString("siteid"), wo.getString("orgid"));
                  }

                }
              }
              // Each result set is saved per ancestor row, so its deletes and reparenting are
              // stored before the next row is read.
              resultSet.save();
              resultSet.close();
              resultSet.cleanup();
            }
            ancSet2.close();
          }
          ancSet.close();
          // A PARENTWO result is added for the top-level work order only when it had none and the
          // subtree holds at least one result. Its asset, location and due date come from this
          // work order, and its status is the ParentResultStatus derived above, which may be null.
          if (createParentInspection && haveInspection)
          {
            MboSetRemote parentWOInspResultSet2 = MXServer.getMXServer().getMboSet("INSPECTIONRESULT", wo.getUserInfo());
            Date currentDT = MXServer.getMXServer().getDate();

            MboRemote parentWOInspResult = parentWOInspResultSet2.add();
            parentWOInspResult.setValue("siteid", wo.getString("siteid"));
            parentWOInspResult.setValue("orgid", wo.getString("orgid"));
            parentWOInspResult.setValue("referenceobject", "PARENTWO");
            parentWOInspResult.setValue("referenceobjectid", topLevelWO);
            parentWOInspResult.setValue("asset", wo.getString("assetnum"));
            parentWOInspResult.setValue("location", wo.getString("location"));
            parentWOInspResult.setValue("createdby", wo.getUserName());
            parentWOInspResult.setValue("createdate", currentDT);
            parentWOInspResult.setValue("duedate", wo.getDate("targcompdate"));
            parentWOInspResult.setValue("status", ParentResultStatus);
            parentWOInspResultSet2.save();
            parentWOInspResultSet2.close();
            parentWOInspResultSet2.clear();
          }
        }
      }
    }
    catch (RemoteException e)
    {
      logRemoteException(e);
    }
  }

  /**
   * Wraps the RemoteException in a system REinREL application exception so that it is logged;
   * nothing is thrown.
   */
  private void logRemoteException(RemoteException re)
  {
    if (getLogger().isErrorEnabled())
    {
      MXException mxe = new MXApplicationException("system", "REinREL", re);

      getLogger().error(mxe);
    }
  }

  /**
   * Unregisters each event with its stored handle. A failed unregister is logged and the loop
   * carries on, and afterwards the singleton is cleared so that a later init registers the
   * listener again.
   */
  public static void destroy()
  {
    if (singleton != null)
    {
      int numEvents = registrations.length;

      for (int i = 0; i < numEvents; i++)
      {
        try
        {
          MXServer.getEventTopicTree().unregister(EVENTS[i], registrations[i]);
        }
        catch (MXException e)
        {
          MXException mxe = new MXApplicationException("system", "EventListenerDestroy");
          getLogger().error(mxe, e);
        }
      }

      singleton = null;
    }
  }
}
