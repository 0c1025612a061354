/* Stand-in for the JEUS session manager (jeus.sessionmanager.session.monitor): the monitoring summary of a
 * session manager. */
package jeus.sessionmanager.session.monitor;

import java.io.Serializable;

public class SessionInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private int localSessionSize;

    public void setLocalSessionSize(int localSessionSize) {
        this.localSessionSize = localSessionSize;
    }

    @Override
    public String toString() {
        return "local sessions=" + localSessionSize;
    }
}
