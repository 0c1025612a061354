/*
 * Stand-in for the JEUS server's execution context (jeus.util.ExecutionContext): a per-thread stack of
 * key/value contexts that the containers push when a thread enters a component (a web module, an EJB) and pop
 * when it leaves, so that code running on the thread can find "where it is" (current module, naming
 * environment, request, ...). A context that holds a class loader under "jeus.contextloader" (a web module's
 * context loader) makes it the thread's context class loader while it is on the stack.
 */
package jeus.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One entry of the per-thread execution context stack.
 * <p>
 * Every thread has a base context at the bottom of its stack, so {@link #getExecutionContext()} never returns
 * {@code null}; {@link #push(ExecutionContext)} and {@link #pop()} add and remove contexts above it.
 * {@link #get(String)} looks only at this context; {@link #getFromContextStacks(String)} and
 * {@link #getValuesInContextStacks(String)} look through the whole stack of the current thread.
 */
public class ExecutionContext {

    private static final ThreadLocal<List<ExecutionContext>> STACKS = new ThreadLocal<List<ExecutionContext>>() {
        @Override
        protected List<ExecutionContext> initialValue() {
            List<ExecutionContext> stack = new ArrayList<ExecutionContext>();
            stack.add(new ExecutionContext());
            return stack;
        }
    };

    private static final String CONTEXT_LOADER_KEY = "jeus.contextloader";

    private final Map<String, Object> map;

    /* the thread's context class loader before this context switched it, restored when it is popped */
    private ClassLoader previousLoader;
    private boolean switchedLoader;

    /**
     * Creates an empty context.
     */
    public ExecutionContext() {
        this.map = new HashMap<String, Object>();
    }

    /**
     * Creates a context holding the given entries.
     *
     * @param map  the initial entries
     * @param copy true to hold a copy of the map, false to hold the given map itself
     */
    public ExecutionContext(Map<String, Object> map, boolean copy) {
        if (map == null) {
            this.map = new HashMap<String, Object>();
        } else if (copy) {
            this.map = new HashMap<String, Object>(map);
        } else {
            this.map = map;
        }
    }

    public Object get(String key) {
        return map.get(key);
    }

    public Object put(String key, Object value) {
        return map.put(key, value);
    }

    public boolean containsKey(String key) {
        return map.containsKey(key);
    }

    /**
     * Returns the context on top of the current thread's stack (the thread's base context if nothing was pushed).
     */
    public static ExecutionContext getExecutionContext() {
        List<ExecutionContext> stack = STACKS.get();
        return stack.get(stack.size() - 1);
    }

    /**
     * Pushes a context on the current thread's stack.
     */
    public static void push(ExecutionContext executionContext) {
        if (executionContext == null) {
            throw new NullPointerException("executionContext");
        }
        Object loader = executionContext.map.get(CONTEXT_LOADER_KEY);
        if (loader instanceof ClassLoader) {
            Thread thread = Thread.currentThread();
            executionContext.previousLoader = thread.getContextClassLoader();
            executionContext.switchedLoader = true;
            thread.setContextClassLoader((ClassLoader) loader);
        }
        STACKS.get().add(executionContext);
    }

    /**
     * Pops the context on top of the current thread's stack. The base context is never popped.
     *
     * @return the popped context, or {@code null} if only the base context is left
     */
    public static ExecutionContext pop() {
        List<ExecutionContext> stack = STACKS.get();
        if (stack.size() <= 1) {
            return null;
        }
        ExecutionContext popped = stack.remove(stack.size() - 1);
        if (popped.switchedLoader) {
            Thread.currentThread().setContextClassLoader(popped.previousLoader);
            popped.switchedLoader = false;
        }
        return popped;
    }

    /**
     * Looks for a key through the current thread's stack, from the top down.
     *
     * @return the first non-null value found, or {@code null}
     */
    public static Object getFromContextStacks(String key) {
        List<ExecutionContext> stack = STACKS.get();
        for (int i = stack.size() - 1; i >= 0; i--) {
            Object value = stack.get(i).map.get(key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the values of a key in every context of the current thread's stack that holds the key, from the
     * top down.
     */
    public static List<Object> getValuesInContextStacks(String key) {
        List<ExecutionContext> stack = STACKS.get();
        List<Object> values = new ArrayList<Object>();
        for (int i = stack.size() - 1; i >= 0; i--) {
            ExecutionContext context = stack.get(i);
            if (context.map.containsKey(key)) {
                values.add(context.map.get(key));
            }
        }
        return values;
    }

    @Override
    public String toString() {
        return "ExecutionContext" + map.keySet();
    }
}
