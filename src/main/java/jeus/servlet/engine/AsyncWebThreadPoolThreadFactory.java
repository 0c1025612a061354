/*
 * Creates pool threads with the constructor's daemon flag, normal priority, a fixed context class
 * loader, and names of the form prefix-N, where N grows by one on each call.
 */
package jeus.servlet.engine;

import java.security.AccessController;
import java.security.PrivilegedAction;

public class AsyncWebThreadPoolThreadFactory extends WebThreadPoolThreadFactory {
	
	private final ClassLoader contextLoader;
	
	public AsyncWebThreadPoolThreadFactory(String namePrefix, boolean isDaemon, boolean hasDedicatedWork, ClassLoader contextLoader) {
		super(namePrefix, isDaemon, hasDedicatedWork);
		this.contextLoader = contextLoader;
	}
	
	public Thread newThread(final Runnable r) {
		// Creation runs inside doPrivileged, so a security manager checks this class's permissions
		// instead of the caller's.
		return AccessController.doPrivileged(
			new PrivilegedAction<Thread>() {
				public Thread run() {
					final Thread t = createThread(r, namePrefix + "-" + threadNumber.getAndIncrement());
					t.setDaemon(isDaemon);
					if (t.getPriority() != Thread.NORM_PRIORITY)
						t.setPriority(Thread.NORM_PRIORITY);
					t.setContextClassLoader(contextLoader);
					return t;
				}
			}
		);
	}
}
