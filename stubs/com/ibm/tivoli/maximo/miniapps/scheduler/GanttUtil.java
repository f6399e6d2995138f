/* Stand-in for the host platform's scheduler mini app: Gantt model helpers. */
package com.ibm.tivoli.maximo.miniapps.scheduler;

import com.ibm.tivoli.maximo.skd.model.IMXActivity;

import ilog.views.gantt.IlvActivity;
import ilog.views.gantt.IlvDuration;
import ilog.views.gantt.IlvGanttModel;
import ilog.views.gantt.IlvHierarchyNode;

import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import psdi.security.UserInfo;

public class GanttUtil {
    /** Matches an activity whose property, as text, equals the value as text. */
    public static class FieldPredicate {
        private final String field;
        private final String value;

        public FieldPredicate(String field, Object value) {
            this.field = field;
            this.value = String.valueOf(value);
        }

        public boolean matches(IlvActivity activity) {
            if (!(activity instanceof IMXActivity)) {
                return false;
            }
            Object property = ((IMXActivity) activity).getProperty(field);
            return property != null && value.equals(property.toString());
        }
    }

    /** Walks the tree below the node, depth first, for the first activity that matches; null when none. */
    public static IMXActivity find(FieldPredicate predicate, IlvHierarchyNode node, IlvGanttModel model) {
        Iterator<? extends IlvActivity> children = model.childActivityIterator((IlvActivity) node);
        while (children.hasNext()) {
            IlvActivity child = children.next();
            if (predicate.matches(child)) {
                return (IMXActivity) child;
            }
            IMXActivity found = find(predicate, child, model);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The tree-grid row id of an activity id (the same text). */
    public static String getID(String activityId) {
        return activityId;
    }

    /** Tree-grid dates are the wall-clock time of the zone, counted in milliseconds as if it were UTC. */
    public static Long toTreeGridDate(Date date, TimeZone timeZone) {
        return date.getTime() + timeZone.getOffset(date.getTime());
    }

    /** A duration in hours. */
    public static Double IlvDurationToDouble(IlvDuration duration, UserInfo userInfo) {
        return duration.getMillis() / 3600000.0;
    }
}
