/* Stand-in for the JEUS security service (jeus.security.resource): the credential of a subject whose user was
 * authenticated by the system itself rather than by a password (Kerberos/SPNEGO): the security service
 * accepts such a subject on later logins without a password. */
package jeus.security.resource;

import java.io.Serializable;

import jeus.security.base.Subject;

public final class SystemPassword implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final SystemPassword INSTANCE = new SystemPassword();

    private SystemPassword() {
    }

    public static void setSystemPassword(Subject subject) {
        subject.getPrivateCredentials().add(INSTANCE);
    }

    public static boolean hasSystemPassword(Subject subject) {
        return subject.getPrivateCredentials().contains(INSTANCE);
    }

    private Object readResolve() {
        return INSTANCE;
    }

    @Override
    public String toString() {
        return "SystemPassword";
    }
}
