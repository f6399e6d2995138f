/* Stand-in for the host platform's Gantt library: a duration in milliseconds. */
package ilog.views.gantt;

public class IlvDuration {
    private final long millis;

    public IlvDuration(long millis) {
        this.millis = millis;
    }

    public long getMillis() {
        return millis;
    }
}
