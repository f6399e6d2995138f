/* Stand-in for the host platform's scheduler: the activity changes of one project's model. */
package com.ibm.tivoli.maximo.skd.model;

import java.util.ArrayList;
import java.util.List;

public class GanttModelChanges {
    private String projectId;
    private final List<ActivityChange> activityChanges = new ArrayList<>();

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public void addActivityChange(ActivityChange change) {
        activityChanges.add(change);
    }

    public List<ActivityChange> getActivityChanges() {
        return activityChanges;
    }
}
