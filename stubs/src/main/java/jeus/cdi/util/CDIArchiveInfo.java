/* Stand-in for the JEUS server's CDI integration (jeus.cdi.util): the bean archives of a CDI application and their
 * bean classes. This host has no CDI container: CDIScanner finds no CDI application, so no info is ever made; the
 * class keeps the shape its callers use. */
package jeus.cdi.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CDIArchiveInfo {
    private final Set<Class> beanClasses = new LinkedHashSet<Class>();

    public Set<Class> getBeanClasses() {
        return beanClasses;
    }

    /**
     * The bean classes that have not been read for annotations yet.
     */
    public List<Class> getClassesToBeProcessed(Collection<Class> beanClasses, Collection<Class> checkedClasses) {
        List<Class> result = new ArrayList<Class>();
        for (Class c : beanClasses) {
            if (!checkedClasses.contains(c)) {
                result.add(c);
            }
        }
        return result;
    }

    /**
     * Adds the bean classes of the EJB module embedded in a web module to the web module's.
     */
    public static void mergeEjbInAWarArchiveInfo(CDIArchiveInfo warInfo, CDIArchiveInfo ejbInfo) {
        if (warInfo != null && ejbInfo != null) {
            warInfo.beanClasses.addAll(ejbInfo.beanClasses);
        }
    }
}
