/* Stand-in for the JEUS server's group communication context (jeus.scf.SCFContext). Clustering is not rebuilt in
 * this host: the group holds only this server, no other member ever joins, leaves or fails, so the membership
 * listeners are not kept. */
package jeus.scf;

import java.util.Collections;
import java.util.Set;

import jeus.scf.listener.MembershipListener;
import jeus.util.server.JeusEnvironment;

public class SCFContext {
    private volatile MemberInfo myInfo;

    public synchronized MemberInfo getMyInfo() {
        if (myInfo == null) {
            myInfo = new MemberInfo(JeusEnvironment.getCurrentServerName());
        }
        return myInfo;
    }

    public Set<MemberInfo> getCurrentAliveMembers() {
        return Collections.singleton(getMyInfo());
    }

    /**
     * Ignored here; JEUS calls it on membership changes.
     */
    public void registerListener(MembershipListener listener) {
    }

    public void deregisterListener(MembershipListener listener) {
    }
}
