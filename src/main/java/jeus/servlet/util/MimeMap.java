/*
 * Keeps a per-instance table from file extensions to MIME types, seeded by the constructor from a
 * fixed default list. addContentType overwrites or adds entries, and getContentTypeFor takes the
 * extension of a name and looks it up. Both go through normalizeExtension, so keys are trimmed,
 * lose a leading '.', and are lower-cased, which makes matching case-insensitive. The table is a
 * ConcurrentHashMap, so additions and lookups need no extra locking.
 */
package jeus.servlet.util;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A context's file extension to MIME type mapping: the engine's defaults for common types, overridden and extended
 * by the application's {@code mime-mapping} entries. Extensions are matched without regard to case.
 */
public class MimeMap {

    /**
     * These keys are stored as written, so each must already be lower case and have no dot to be
     * found.
     */
    private static final String[][] DEFAULT_MAPPINGS = {
            {"txt", "text/plain"}, {"text", "text/plain"}, {"java", "text/plain"}, {"properties", "text/plain"},
            {"html", "text/html"}, {"htm", "text/html"}, {"shtml", "text/html"}, {"xhtml", "application/xhtml+xml"},
            {"css", "text/css"}, {"csv", "text/csv"}, {"xml", "application/xml"}, {"xsl", "application/xml"},
            {"xsd", "application/xml"}, {"dtd", "application/xml-dtd"}, {"rtf", "application/rtf"},
            {"js", "application/javascript"}, {"mjs", "application/javascript"}, {"json", "application/json"},
            {"wasm", "application/wasm"},
            {"gif", "image/gif"}, {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"jpe", "image/jpeg"},
            {"png", "image/png"}, {"bmp", "image/bmp"}, {"ico", "image/x-icon"}, {"svg", "image/svg+xml"},
            {"svgz", "image/svg+xml"}, {"tif", "image/tiff"}, {"tiff", "image/tiff"}, {"webp", "image/webp"},
            {"au", "audio/basic"}, {"snd", "audio/basic"}, {"mid", "audio/midi"}, {"midi", "audio/midi"},
            {"mp3", "audio/mpeg"}, {"wav", "audio/x-wav"}, {"ogg", "audio/ogg"}, {"oga", "audio/ogg"},
            {"mpeg", "video/mpeg"}, {"mpg", "video/mpeg"}, {"mp4", "video/mp4"}, {"mov", "video/quicktime"},
            {"qt", "video/quicktime"}, {"avi", "video/x-msvideo"}, {"webm", "video/webm"}, {"ogv", "video/ogg"},
            {"pdf", "application/pdf"}, {"ps", "application/postscript"}, {"eps", "application/postscript"},
            {"zip", "application/zip"}, {"gz", "application/gzip"}, {"tar", "application/x-tar"},
            {"jar", "application/java-archive"}, {"war", "application/java-archive"},
            {"ear", "application/java-archive"}, {"class", "application/java"}, {"ser", "application/java-serialized-object"},
            {"bin", "application/octet-stream"}, {"exe", "application/octet-stream"},
            {"doc", "application/msword"}, {"xls", "application/vnd.ms-excel"},
            {"ppt", "application/vnd.ms-powerpoint"},
            {"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
            {"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
            {"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
            {"odt", "application/vnd.oasis.opendocument.text"},
            {"ods", "application/vnd.oasis.opendocument.spreadsheet"},
            {"woff", "font/woff"}, {"woff2", "font/woff2"}, {"ttf", "font/ttf"}, {"otf", "font/otf"},
            {"swf", "application/x-shockwave-flash"}, {"jnlp", "application/x-java-jnlp-file"}
    };

    /**
     * ConcurrentHashMap rejects null keys and values with NullPointerException, which is why nulls
     * are dropped before any put.
     */
    private final Map<String, String> mappings = new ConcurrentHashMap<String, String>();

    public MimeMap() {
        for (String[] mapping : DEFAULT_MAPPINGS) {
            mappings.put(mapping[0], mapping[1]);
        }
    }

    /**
     * Maps an extension (with or without its leading '.') to a MIME type, replacing an earlier mapping.
     */
    public void addContentType(String extension, String contentType) {
        // A null extension or type is ignored; it never removes an existing mapping.
        if (extension == null || contentType == null) {
            return;
        }
        mappings.put(normalizeExtension(extension), contentType);
    }

    /**
     * Returns the MIME type of a file name (or path) from its extension, or {@code null} if it has none or it is
     * not mapped.
     */
    public String getContentTypeFor(String fileName) {
        if (fileName == null) {
            return null;
        }
        // The last '/' or '\' starts the file name, so a dot in a directory does not count:
        // "a.d/readme" has no extension, while "docs/Report.PDF" gives PDF, looked up as pdf.
        int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        int dot = fileName.lastIndexOf('.');
        // A name ending in '.' has no extension, but a leading dot counts: ".css" maps to
        // text/css.
        if (dot < 0 || dot < slash || dot == fileName.length() - 1) {
            return null;
        }
        return mappings.get(normalizeExtension(fileName.substring(dot + 1)));
    }

    /**
     * Trims, strips one leading '.', and lower-cases with Locale.ENGLISH so the default locale
     * cannot change letters: " .PNG " becomes "png".
     */
    private static String normalizeExtension(String extension) {
        String e = extension.trim();
        if (e.startsWith(".")) {
            e = e.substring(1);
        }
        return e.toLowerCase(Locale.ENGLISH);
    }
}
