/* Stand-in for the host platform's scheduler: an activity of a scheduler Gantt model. */
package com.ibm.tivoli.maximo.skd.model;

import ilog.views.gantt.IlvTimeInterval;
import ilog.views.gantt.model.general.IlvGeneralActivity;

import java.util.Collection;
import java.util.Date;

public class MXActivity extends IlvGeneralActivity implements IMXActivity {
    public MXActivity(String id, String name, IlvTimeInterval interval) {
        super(id, name, interval);
    }

    @Override
    public String getString(String name) {
        Object value = getProperty(name);
        return value == null ? null : value.toString();
    }

    @Override
    public Collection<String> getPropertyNames() {
        return properties.keySet();
    }

    @Override
    public void setTimeInterval(Date start, Date end) {
        setTimeInterval(new IlvTimeInterval(start, end));
    }
}
