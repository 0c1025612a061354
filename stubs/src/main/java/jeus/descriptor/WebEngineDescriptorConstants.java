/* Stand-in for the JEUS server's web engine configuration constants (jeus.descriptor.WebEngineDescriptorConstants):
 * the URL patterns blocked when <blocked-url-patterns> is not configured (path traversal in its encoded and decoded
 * forms). Patterns are compared in lower case; an encoded pattern starting with '%' is looked for in URIs with
 * percent escapes only. */
package jeus.descriptor;

public final class WebEngineDescriptorConstants {
    public static final String[] DEFAULT_BLOCKED_ENCODED_PATTERNS = {
            "%2e%2e/", "%2e%2e%2f", "%2e%2e%5c", "..%2f", "..%5c", "%252e", "%c0%ae", "%c0%af", "%c1%9c"
    };

    public static final String[] DEFAULT_BLOCKED_DECODED_PATTERNS = {
            "../", "..\\"
    };
}
