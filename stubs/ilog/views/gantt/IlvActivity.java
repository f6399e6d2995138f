/* Stand-in for the host platform's Gantt library: an activity with an id and a name. */
package ilog.views.gantt;

public interface IlvActivity extends IlvHierarchyNode {
    String getID();

    String getName();
}
