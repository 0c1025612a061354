/*
 * Stand-in for the JEUS server's version information (jeus.util.JeusVersion). The product name is JEUS; the
 * version is the Implementation-Version of the jar this class was loaded from, when its manifest has one.
 */
package jeus.util;

/**
 * The server's product name and version, as shown in the {@code Server} response header and in
 * {@code ServletContext.getServerInfo()}.
 */
public final class JeusVersion {

    private static final String PRODUCT_NAME = "JEUS";

    private static final String VERSION;

    static {
        Package pkg = JeusVersion.class.getPackage();
        String implementationVersion = (pkg != null) ? pkg.getImplementationVersion() : null;
        VERSION = (implementationVersion != null) ? PRODUCT_NAME + "/" + implementationVersion : PRODUCT_NAME;
    }

    /**
     * Returns {@code JEUS/<version>}, or {@code JEUS} when the version is not known.
     */
    public static String getVersion() {
        return VERSION;
    }
}
