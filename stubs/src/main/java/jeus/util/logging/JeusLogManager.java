/* Stand-in for the JEUS server's log manager: java.util.logging's LogManager closes every handler from its own
   shutdown hook, which may run before the server's shutdown hook has logged the undeployment and the engine's stop.
   This one leaves the handlers open at JVM exit (console records are flushed as they are published). The server's
   start script selects it with -Djava.util.logging.manager=jeus.util.logging.JeusLogManager. */
package jeus.util.logging;

import java.util.logging.LogManager;

public class JeusLogManager extends LogManager {

    @Override
    public void reset() {
        if (Thread.currentThread().getClass().getName().startsWith(LogManager.class.getName())) {
            return;
        }
        super.reset();
    }
}
