/* Stand-in for the host platform's scheduler: an activity of a scheduler model, with properties. */
package com.ibm.tivoli.maximo.skd.model;

import ilog.views.gantt.IlvActivity;

import java.util.Collection;
import java.util.Date;

public interface IMXActivity extends IlvActivity {
    Object getProperty(String name);

    void setProperty(String name, Object value);

    String getString(String name);

    Collection<String> getPropertyNames();

    void setTimeInterval(Date start, Date end);
}
