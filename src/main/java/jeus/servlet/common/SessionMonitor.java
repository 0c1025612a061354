/*
 * Scavenges expired sessions in every context of the snapshot, each under that context's own class
 * loader, on the session check period.
 */
package jeus.servlet.common;

import java.util.Collection;

import jeus.servlet.engine.Context;
import jeus.servlet.loader.WebAppContextSwitch;

public class SessionMonitor extends Monitor {

    /*============================================================
     * Methods
     *============================================================*/
    SessionMonitor() {
        super(SessionMonitor.class.getSimpleName(), true);
    }

    @Override
    protected void doJob(Collection<Context> contextListSnapshot) {
        // One timestamp is taken for the whole pass, so every context judges expiry against the
        // same moment.
        long timeStamp = System.currentTimeMillis();
        for (Context context : contextListSnapshot) {
            WebAppContextSwitch.preContextSwitch(context.getContextLoader());
            try {
                context.scavengeSessions(timeStamp);
            } finally {
                WebAppContextSwitch.postContextSwitch();
            }
        }
    }

}
