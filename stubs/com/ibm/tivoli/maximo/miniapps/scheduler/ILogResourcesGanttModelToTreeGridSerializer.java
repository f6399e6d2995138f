/* Stand-in for the host platform's scheduler mini app: writes a resources Gantt model as tree-grid rows. */
package com.ibm.tivoli.maximo.miniapps.scheduler;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.miniapps.treegrid.TGIBMJsonWriter;
import com.ibm.tivoli.maximo.skd.model.MXActivity;
import com.ibm.tivoli.maximo.skd.model.MXGanttModel;
import com.ibm.tivoli.maximo.skd.model.MXResource;

import ilog.views.gantt.IlvTimeInterval;

public class ILogResourcesGanttModelToTreeGridSerializer {
    private final MXSerializationHelper helper;

    /** The second argument (options) is not used by the stand-in. */
    public ILogResourcesGanttModelToTreeGridSerializer(MXSerializationHelper helper, Object options) {
        this.helper = helper;
    }

    /** Writes one added row: the activity run by the resource, under the resource's row. The last argument is not used by the stand-in. */
    public void encodeRunActivity(TGIBMJsonWriter writer, MXGanttModel model, MXResource resource, MXActivity activity, Object options) {
        JSONObject row = writer.newRow();
        row.put("id", GanttUtil.getID(activity.getID()));
        row.put("Added", 1);
        row.put("Parent", resource.getID());
        row.put("NAME", activity.getName());
        IlvTimeInterval interval = activity.getTimeInterval();
        if (interval != null) {
            row.put("STARTTIME", helper.toTreeGridDate(interval.getStart()));
            row.put("ENDTIME", helper.toTreeGridDate(interval.getEnd()));
        }
    }
}
