/*
 * Stand-in for the JEUS server's operating system detection (jeus.util.OS).
 */
package jeus.util;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Facts about the operating system the server runs on.
 */
public final class OS {

    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);

    private static final boolean WINDOWS = OS_NAME.startsWith("windows");

    private static final boolean CASE_INSENSITIVE_FILE_SYSTEM = detectCaseInsensitiveFileSystem();

    public static boolean isWindows() {
        return WINDOWS;
    }

    /**
     * Whether file names differ only by case name the same file. Windows file systems are; elsewhere this is
     * found by creating a file in the temporary directory and looking it up under an upper-case name (macOS's
     * default file system is case-insensitive, most Unix file systems are not).
     */
    public static boolean hasCaseInsensitiveFileSystem() {
        return CASE_INSENSITIVE_FILE_SYSTEM;
    }

    private static boolean detectCaseInsensitiveFileSystem() {
        if (WINDOWS) {
            return true;
        }
        File probe = null;
        try {
            probe = File.createTempFile("jeus-case-probe-", ".tmp");
            File upper = new File(probe.getParentFile(), probe.getName().toUpperCase(Locale.ENGLISH));
            return upper.exists();
        } catch (IOException e) {
            return OS_NAME.startsWith("mac");
        } catch (SecurityException e) {
            return OS_NAME.startsWith("mac");
        } finally {
            if (probe != null) {
                probe.delete();
            }
        }
    }
}
