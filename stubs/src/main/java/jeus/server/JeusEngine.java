/* Stand-in for the JEUS server's engine contract (jeus.server.JeusEngine): what the server calls on each engine it
 * hosts (the web engine is jeus.servlet.engine.WebContainer). The server drives it in this order: validateEngine,
 * createEngine, startEngine; and at shutdown notifyServerShutdown, blockNewRequests, stopEngine, destroyEngine. */
package jeus.server;

import java.util.List;

public interface JeusEngine {
    void validateEngine() throws Exception;

    void createEngine(List<String> argList) throws Exception;

    void startEngine() throws Exception;

    void notifyServerShutdown();

    void blockNewRequests();

    long stopEngine(long timeoutMillis);

    void destroyEngine();
}
