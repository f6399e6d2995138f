/* Stand-in for the host platform's scheduler: a changed activity (a detached copy) and the live activity it updates. */
package com.ibm.tivoli.maximo.skd.model;

import ilog.views.gantt.model.general.IlvGeneralActivity;

public class ActivityChange {
    private IlvGeneralActivity activity;
    private MXActivity activityRef;

    public IlvGeneralActivity getActivity() {
        return activity;
    }

    public void setActivity(IlvGeneralActivity activity) {
        this.activity = activity;
    }

    public MXActivity getActivityRef() {
        return activityRef;
    }

    public void setActivityRef(MXActivity activityRef) {
        this.activityRef = activityRef;
    }
}
