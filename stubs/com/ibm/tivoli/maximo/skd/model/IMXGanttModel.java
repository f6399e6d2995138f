/* Stand-in for the host platform's scheduler: a Gantt model that belongs to one project. */
package com.ibm.tivoli.maximo.skd.model;

import ilog.views.gantt.IlvGanttModel;

public interface IMXGanttModel extends IlvGanttModel {
    String getProjectId();
}
