/* Stand-in for the JEUS server's shared library service (jeus.service.library.shared), which keeps the libraries the
 * domain configures for its applications. No shared libraries are configured in this host: every reference is a
 * library not found, and no library (such as Hibernate Validator) is added to an application's class path. */
package jeus.service.library.shared;

import java.security.PermissionCollection;
import java.util.List;

import jeus.deploy.archivist.AbstractArchive;
import jeus.service.library.ClassPathEntry;
import jeus.service.library.LibraryNotFoundException;
import jeus.service.library.LibraryRef;

public final class SharedLibraryManager {
    private static final SharedLibraryManager instance = new SharedLibraryManager();

    private SharedLibraryManager() {
    }

    public static SharedLibraryManager getInstance() {
        return instance;
    }

    /** Reads the library configuration again: there is none. */
    public void refresh() {
    }

    /**
     * The class path of the referenced library.
     *
     * @throws LibraryNotFoundException as the server has no shared libraries
     */
    public List<ClassPathEntry> getClassPathEntries(LibraryRef ref) throws LibraryNotFoundException {
        throw new LibraryNotFoundException("the shared library " + ref + " is not configured in this server");
    }

    /**
     * Adds the server's Hibernate Validator library to an application's class path: the server has none.
     */
    public void addHibernateValidatorToClassPathList(List<AbstractArchive> classPathArchives,
                                                     PermissionCollection permissions) {
    }
}
