/* Stand-in for the JEUS server's deployment framework (jeus.deploy): the states of a deployed application.
 * INSTALLED: known, not distributed; DISTRIBUTED: distributed (its context exists) but not started, so requests get
 * "service unavailable"; RUNNING: started and serving; RETIRING: an old version that still serves its sessions while
 * the new version runs (graceful redeployment); FAILED: a step failed. */
package jeus.deploy.deployer.state;

public enum ApplicationState {
    INSTALLED, DISTRIBUTED, RUNNING, RETIRING, FAILED;

    /** Whether requests may be served by an application in this state. */
    public static boolean isServiceProvidable(ApplicationState state) {
        return state == RUNNING || state == RETIRING;
    }

    /** Whether the application exists but is stopped: its requests get "service unavailable". */
    public static boolean isServiceUnavailable(ApplicationState state) {
        return state == DISTRIBUTED;
    }
}
