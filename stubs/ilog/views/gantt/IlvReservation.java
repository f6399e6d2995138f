/* Stand-in for the host platform's Gantt library: a resource reserved by an activity. */
package ilog.views.gantt;

public interface IlvReservation {
}
