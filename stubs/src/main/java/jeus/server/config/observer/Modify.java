/* Stand-in for the JEUS server's configuration modification record (jeus.server.config.observer.Modify): the old
 * and the new value of one changed configuration element. */
package jeus.server.config.observer;

public class Modify {
    private final Object oldValue;
    private final Object newValue;

    public Modify(Object oldValue, Object newValue) {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public String toString() {
        return oldValue + " -> " + newValue;
    }
}
