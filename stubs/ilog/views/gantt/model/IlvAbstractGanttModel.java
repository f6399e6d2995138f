/* Stand-in for the host platform's Gantt library: a Gantt model that takes new activities. */
package ilog.views.gantt.model;

import ilog.views.gantt.IlvActivity;
import ilog.views.gantt.IlvGanttModel;

public abstract class IlvAbstractGanttModel implements IlvGanttModel {
    public abstract void addActivity(IlvActivity activity, IlvActivity parent);
}
