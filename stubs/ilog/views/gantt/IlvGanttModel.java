/* Stand-in for the host platform's Gantt library: a tree of activities under a root node. */
package ilog.views.gantt;

import java.util.Iterator;

public interface IlvGanttModel {
    IlvActivity getRootNode();

    Iterator<? extends IlvActivity> childActivityIterator(IlvActivity parent);
}
