/* Stand-in for the JEUS server's library service (jeus.service.library): a module's reference to a library, by name
 * and versions. */
package jeus.service.library;

public abstract class LibraryRef {
    private final String libraryName;
    private final String specificationVersion;
    private final String implementationVersion;

    protected LibraryRef(String libraryName, String specificationVersion, String implementationVersion) {
        this.libraryName = libraryName;
        this.specificationVersion = specificationVersion;
        this.implementationVersion = implementationVersion;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(libraryName);
        if (specificationVersion != null) {
            sb.append(" spec=").append(specificationVersion);
        }
        if (implementationVersion != null) {
            sb.append(" impl=").append(implementationVersion);
        }
        return sb.toString();
    }
}
