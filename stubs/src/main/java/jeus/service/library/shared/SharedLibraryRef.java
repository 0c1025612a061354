/* Stand-in for the JEUS server's shared library service (jeus.service.library.shared): a module's reference to a
 * shared library of the server (a library-ref of jeus-web-dd.xml, or one the web engine adds itself). */
package jeus.service.library.shared;

import jeus.service.library.LibraryRef;
import jeus.xml.binding.jeusDD.LibraryRefType;

public class SharedLibraryRef extends LibraryRef {
    public SharedLibraryRef(String libraryName, String specificationVersion, String implementationVersion,
                            boolean exactSpecificationVersion, boolean exactImplementationVersion, boolean optional) {
        super(libraryName, specificationVersion, implementationVersion);
    }

    public SharedLibraryRef(LibraryRefType ref) {
        this(trim(ref.getLibraryName()), trim(ref.getSpecificationVersion()), trim(ref.getImplementationVersion()),
                false, false, false);
    }

    private static String trim(String s) {
        return s == null ? null : s.trim();
    }
}
