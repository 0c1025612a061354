/* Stand-in for the JEUS server's group membership listener (jeus.scf.listener.MembershipListener). */
package jeus.scf.listener;

import jeus.scf.event.Fail;
import jeus.scf.event.Join;
import jeus.scf.event.Leave;

public interface MembershipListener {
    void memberJoined(Join event);

    void memberLeft(Leave event);

    void memberFailed(Fail event);
}
