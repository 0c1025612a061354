/* Stand-in for the JEUS server's record of a dynamic configuration change (jeus.util.server.config.ConfigurationChange):
 * which part of the configuration changed, whether the running server applied it (activated) or it waits for a
 * restart (pending), and the changes below it. The values the observers hand over are for the domain
 * administration server, which is not rebuilt: only the status is kept. */
package jeus.util.server.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConfigurationChange {
    public enum Status {
        UNKNOWN, ACTIVATED, PENDING
    }

    private final String query;
    private Status status = Status.UNKNOWN;
    private final List<ConfigurationChange> childChanges = new ArrayList<ConfigurationChange>();

    public ConfigurationChange(String query) {
        this.query = query;
    }

    public void addChildChange(ConfigurationChange change) {
        childChanges.add(change);
    }

    /**
     * The change below this one for the given part of the configuration, null if there is none.
     */
    public ConfigurationChange getChildChange(String childQuery) {
        for (ConfigurationChange child : childChanges) {
            if (child.query == null ? childQuery == null : child.query.equals(childQuery)) {
                return child;
            }
        }
        return null;
    }

    public List<ConfigurationChange> getChildChanges() {
        return Collections.unmodifiableList(childChanges);
    }

    public void setActivated() {
        status = Status.ACTIVATED;
    }

    public void setActivated(Object oldValue, Object newValue, Object appliedValue) {
        status = Status.ACTIVATED;
    }

    public void setPending() {
        status = Status.PENDING;
    }

    public void setPending(Object oldValue, Object newValue, Object appliedValue) {
        status = Status.PENDING;
    }

    public String toString() {
        return query + "[" + status + "]";
    }
}
