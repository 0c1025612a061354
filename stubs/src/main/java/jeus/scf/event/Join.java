/* Stand-in for the JEUS server's group membership event (jeus.scf.event.Join): the member it concerns. */
package jeus.scf.event;

import jeus.scf.MemberInfo;

public class Join {
    private final MemberInfo concerned;

    public Join(MemberInfo concerned) {
        this.concerned = concerned;
    }

    public MemberInfo getConcerned() {
        return concerned;
    }
}
