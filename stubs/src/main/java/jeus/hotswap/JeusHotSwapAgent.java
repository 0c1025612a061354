/* Stand-in for the JEUS server's hot swap agent (jeus.hotswap.JeusHotSwapAgent): a java agent that keeps the JVM's
 * Instrumentation so that modified classes of web modules can be redefined in place. When the JVM is not started
 * with this class as its agent (-javaagent with Premain-Class/Agent-Class jeus.hotswap.JeusHotSwapAgent), there is
 * no instrumentation and the web engine reloads the module instead. */
package jeus.hotswap;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;

public final class JeusHotSwapAgent {
    private static volatile Instrumentation instrumentation;

    public static void premain(String args, Instrumentation inst) {
        instrumentation = inst;
    }

    public static void agentmain(String args, Instrumentation inst) {
        instrumentation = inst;
    }

    /** the JVM's instrumentation, null when the agent is not loaded */
    public static Instrumentation getJvmInstrumentation() {
        return instrumentation;
    }

    public static void redefineClass(ClassDefinition definition)
            throws ClassNotFoundException, UnmodifiableClassException {
        Instrumentation inst = instrumentation;
        if (inst == null) {
            throw new UnsupportedOperationException("the hot swap agent is not loaded");
        }
        inst.redefineClasses(definition);
    }

    public static void retransformClass(Class<?> clazz) throws UnmodifiableClassException {
        Instrumentation inst = instrumentation;
        if (inst == null) {
            throw new UnsupportedOperationException("the hot swap agent is not loaded");
        }
        inst.retransformClasses(clazz);
    }
}
