/* Stand-in for the JEUS server's group membership event (jeus.scf.event.Fail): the member it concerns. */
package jeus.scf.event;

import jeus.scf.MemberInfo;

public class Fail {
    private final MemberInfo concerned;

    public Fail(MemberInfo concerned) {
        this.concerned = concerned;
    }

    public MemberInfo getConcerned() {
        return concerned;
    }
}
