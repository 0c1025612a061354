/* Stand-in for the JEUS server's hot swap agent (jeus.hotswap.JeusHotSwapAgent): the java agent that keeps the JVM's
 * Instrumentation so that modified classes of web modules can be redefined in place. This server runs without the
 * agent: there is no instrumentation, and the web engine reloads a module whose classes changed instead. */
package jeus.hotswap;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;

public final class JeusHotSwapAgent {

    /** the JVM's instrumentation: none, the agent is not loaded */
    public static Instrumentation getJvmInstrumentation() {
        return null;
    }

    public static void redefineClass(ClassDefinition definition)
            throws ClassNotFoundException, UnmodifiableClassException {
        throw new UnsupportedOperationException("the hot swap agent is not loaded");
    }

    public static void retransformClass(Class<?> clazz) throws UnmodifiableClassException {
        throw new UnsupportedOperationException("the hot swap agent is not loaded");
    }
}
