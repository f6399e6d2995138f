/* Stand-in for the host platform: a user's scheduler service bean; it keeps the model changes it is given. */
package com.ibm.tivoli.maximo.skd.service;

import com.ibm.tivoli.maximo.skd.model.GanttModelChanges;

import java.util.ArrayList;
import java.util.List;

public class SKDAppServiceBean implements SKDAppServiceBeanRemote {
    private final List<GanttModelChanges> modelChanges = new ArrayList<>();

    @Override
    public void addModelChanges(GanttModelChanges changes) {
        modelChanges.add(changes);
    }

    public List<GanttModelChanges> getModelChanges() {
        return modelChanges;
    }
}
