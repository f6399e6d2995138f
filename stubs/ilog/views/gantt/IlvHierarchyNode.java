/* Stand-in for the host platform's Gantt library: a node of a Gantt model's tree. */
package ilog.views.gantt;

public interface IlvHierarchyNode {
}
