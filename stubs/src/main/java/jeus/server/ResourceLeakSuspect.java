/* Stand-in for the JEUS server's marker of threads whose resources (DataSource connections) the server watches for
 * leaks (jeus.server.ResourceLeakSuspect). */
package jeus.server;

public interface ResourceLeakSuspect {
}
