/* Stand-in for the host platform's Gantt library: an activity with an id, a name, a time interval and properties. */
package ilog.views.gantt.model.general;

import ilog.views.gantt.IlvActivity;
import ilog.views.gantt.IlvTimeInterval;

import java.util.LinkedHashMap;
import java.util.Map;

public class IlvGeneralActivity implements IlvActivity {
    private final String id;
    private final String name;
    private IlvTimeInterval interval;
    protected final Map<String, Object> properties = new LinkedHashMap<>();

    public IlvGeneralActivity(String id, String name, IlvTimeInterval interval) {
        this.id = id;
        this.name = name;
        this.interval = interval;
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public IlvTimeInterval getTimeInterval() {
        return interval;
    }

    public void setTimeInterval(IlvTimeInterval interval) {
        // In the library a changed interval is reported to the activity's model's listeners; this
        // stub sends no event.
        this.interval = interval;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }
}
