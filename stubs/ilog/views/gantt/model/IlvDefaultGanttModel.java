/* Stand-in for the host platform's Gantt library: a Gantt model keeping its activity tree and reservations in memory. */
package ilog.views.gantt.model;

import ilog.views.gantt.IlvActivity;
import ilog.views.gantt.IlvReservation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IlvDefaultGanttModel extends IlvAbstractGanttModel {
    private IlvActivity root;
    private final Map<IlvActivity, List<IlvActivity>> children = new HashMap<>();
    private final List<IlvReservation> reservations = new ArrayList<>();

    public void setRootActivity(IlvActivity root) {
        this.root = root;
    }

    @Override
    public IlvActivity getRootNode() {
        return root;
    }

    @Override
    public void addActivity(IlvActivity activity, IlvActivity parent) {
        // The library model notifies its listeners of each inserted activity; this stub keeps no
        // listeners and sends no event.
        children.computeIfAbsent(parent, p -> new ArrayList<>()).add(activity);
    }

    @Override
    public Iterator<IlvActivity> childActivityIterator(IlvActivity parent) {
        return children.getOrDefault(parent, new ArrayList<>()).iterator();
    }

    public void addReservation(IlvReservation reservation) {
        reservations.add(reservation);
    }

    public List<IlvReservation> getReservations() {
        return reservations;
    }
}
