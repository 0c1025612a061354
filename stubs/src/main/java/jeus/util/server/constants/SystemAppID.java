/* Stand-in for the JEUS server's system application ids (jeus.util.server.constants.SystemAppID): the names under
 * which JEUS deploys its own applications. */
package jeus.util.server.constants;

public enum SystemAppID {
    WEBADMIN("webadmin");

    public final String id;

    SystemAppID(String id) {
        this.id = id;
    }
}
