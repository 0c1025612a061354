/* Stand-in for the JEUS server's group membership event (jeus.scf.event.Leave): the member it concerns. */
package jeus.scf.event;

import jeus.scf.MemberInfo;

public class Leave {
    private final MemberInfo concerned;

    public Leave(MemberInfo concerned) {
        this.concerned = concerned;
    }

    public MemberInfo getConcerned() {
        return concerned;
    }
}
