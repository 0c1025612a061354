/* Stand-in for the JEUS server's class loader leak prevention (jeus.service.archive): drops the references the JVM's
 * own caches keep to an application class loader that is being discarded, so that it can be collected. */
package jeus.service.archive;

import java.beans.Introspector;
import java.util.ResourceBundle;

public final class ClassLoaderLeakPreventer {
    public static void releaseApplicationClasses(ClassLoader loader) {
        if (loader == null) {
            return;
        }
        ResourceBundle.clearCache(loader);
        Introspector.flushCaches();
    }
}
