/* Stand-in for the host platform's scheduler: the Gantt model of one project. */
package com.ibm.tivoli.maximo.skd.model;

import ilog.views.gantt.model.IlvDefaultGanttModel;

public class MXGanttModel extends IlvDefaultGanttModel implements IMXGanttModel {
    private final String projectId;

    public MXGanttModel(String projectId) {
        this.projectId = projectId;
        setRootActivity(new MXActivity("ROOT", projectId, null));
    }

    @Override
    public String getProjectId() {
        return projectId;
    }
}
