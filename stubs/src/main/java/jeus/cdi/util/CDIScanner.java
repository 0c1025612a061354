/* Stand-in for the JEUS server's CDI integration (jeus.cdi.util): finds whether a module is a CDI application. This
 * host has no CDI container, so no module is a CDI application: the scans answer null ("not a CDI application"). */
package jeus.cdi.util;

import jeus.deploy.archivist.AbstractArchive;

public final class CDIScanner {
    public static CDIArchiveInfo scanWar(AbstractArchive warArchive, ClassLoader loader, String moduleName) {
        return null;
    }

    public static CDIArchiveInfo createEmptyCDIArchiveInfo(AbstractArchive warArchive, ClassLoader loader,
                                                           String moduleName) {
        return null;
    }
}
