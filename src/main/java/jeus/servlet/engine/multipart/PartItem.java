/*
 * Stores the content of one multipart part and serves it back. The storage stream is created on
 * the first getOutputStream call, and the content must be written through it before it is read.
 * Until that call the part reads as empty and its size is 0. DeferredOutputStream decides whether
 * the bytes stay in a memory buffer or go to a temporary file. getString, getInputStream, getSize,
 * write and delete ask it which of the two holds the data.
 */
package jeus.servlet.engine.multipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Part;

/**
 * A part of a multipart/form-data request. Its content is kept in memory up to the
 * file-size-threshold of the multipart configuration and in a temporary file of the
 * multipart repository beyond it.
 */
public class PartItem implements Part {
    /**
     * The name prefix and suffix for the temporary files that File.createTempFile makes in the
     * repository, or in java.io.tmpdir when there is no repository.
     */
    private static final String TEMP_FILE_PREFIX = "jeus_upload_";
    private static final String TEMP_FILE_SUFFIX = ".tmp";

    private final Multipart multipart;
    private final Map<String, List<String>> headers;
    private final String fieldName;
    private final String contentType;
    private final boolean isFormField;
    private final String fileName;

    private String characterEncoding;
    /**
     * Null until getOutputStream is first called; each reader treats null as empty content.
     */
    private DeferredOutputStream outputStream;

    public PartItem(Multipart multipart, Map<String, List<String>> headers, String fieldName, String contentType,
                    boolean isFormField, String fileName) {
        this.multipart = multipart;
        this.headers = headers;
        this.fieldName = fieldName;
        this.contentType = contentType;
        this.isFormField = isFormField;
        this.fileName = fileName;
    }

    /**
     * @return the charset parameter of the content type of the part, or null
     */
    public String getCharSet() {
        if (contentType == null) {
            return null;
        }
        return RequestItemIterator.getParameter(contentType, "charset");
    }

    /**
     * Sets the encoding of the content of the part, when it is a form field.
     */
    public void setCharacterEncoding(String characterEncoding) {
        this.characterEncoding = characterEncoding;
    }

    public String getCharacterEncoding() {
        return characterEncoding;
    }

    /**
     * @return the stream the content of the part is stored through
     */
    public OutputStream getOutputStream() throws IOException {
        if (outputStream == null) {
            // The threshold and repository are read from the multipart configuration only once,
            // when the stream is created.
            outputStream = new DeferredOutputStream(multipart.getFileSizeThreshold(), multipart.getRepository());
        }
        return outputStream;
    }

    /**
     * @return the content of the part as a string in the given encoding
     */
    public String getString(String encoding) throws UnsupportedEncodingException {
        final byte[] bytes = getBytes();
        if (encoding == null) {
            // With a null encoding the platform's default charset decodes the bytes.
            return new String(bytes);
        }
        return new String(bytes, encoding);
    }

    private byte[] getBytes() {
        if (outputStream == null) {
            return new byte[0];
        }
        if (outputStream.isInMemory()) {
            // toByteArray returns a new copy of the buffer on each call.
            return outputStream.getData();
        }

        try {
            // Content held in the temporary file is read whole into memory; an IOException yields
            // an empty array, so an unreadable file looks like an empty part.
            return Files.readAllBytes(outputStream.getFile().toPath());
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /**
     * @return the file name given by the client, or null if the part is not a file
     */
    public String getFileName() {
        return fileName;
    }

    public boolean isFormField() {
        return isFormField;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if (outputStream == null) {
            return new ByteArrayInputStream(new byte[0]);
        }
        if (outputStream.isInMemory()) {
            return new ByteArrayInputStream(outputStream.getData());
        }
        // Each call opens a new FileInputStream, which the caller must close.
        return new FileInputStream(outputStream.getFile());
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public String getName() {
        return fieldName;
    }

    @Override
    public String getSubmittedFileName() {
        return fileName;
    }

    @Override
    public long getSize() {
        // byteCount includes the bytes that were later moved to the file, so the size is the same
        // in either storage mode.
        return outputStream == null ? 0 : outputStream.getByteCount();
    }

    /**
     * Writes the content of the part to a file. A relative file name is relative to the
     * location of the multipart configuration.
     */
    @Override
    public void write(String name) throws IOException {
        File target = new File(name);
        if (!target.isAbsolute()) {
            target = new File(multipart.getRepository(), name);
        }

        // A temporary file is renamed to the target when possible. moved() then records the
        // target, so a later delete() leaves it in place. If renameTo fails, the content is copied
        // instead and the temporary file stays where it was.
        if (outputStream != null && !outputStream.isInMemory()) {
            final File file = outputStream.getFile();
            if (file.renameTo(target)) {
                outputStream.moved(target);
                return;
            }
        }

        final InputStream in = getInputStream();
        Streams.copy(in, new FileOutputStream(target), true);
    }

    @Override
    public void delete() throws IOException {
        if (outputStream != null) {
            outputStream.delete();
        }
    }

    @Override
    public String getHeader(String name) {
        final List<String> values = headers.get(name);
        // Only the first value is returned; the lookup uses the map's own key matching for the
        // name.
        return (values == null || values.isEmpty()) ? null : values.get(0);
    }

    @Override
    public Collection<String> getHeaders(String name) {
        final List<String> values = headers.get(name);
        if (values == null) {
            return Collections.emptyList();
        }
        // A copy is returned, so callers cannot change the part's header lists.
        return new ArrayList<String>(values);
    }

    @Override
    public Collection<String> getHeaderNames() {
        return new ArrayList<String>(headers.keySet());
    }

    @Override
    public String toString() {
        return "PartItem[name=" + fieldName + ", fileName=" + fileName + ", size=" + getSize() + "]";
    }

    /**
     * Keeps the written bytes in memory until they exceed the threshold, and then in a
     * temporary file.
     */
    private static final class DeferredOutputStream extends OutputStream {
        /**
         * The number of bytes that may stay in memory; a write that would push the total past it
         * moves the content to a file.
         */
        private final int threshold;
        private final File repository;
        /**
         * Set to null once the content has moved to a file; isInMemory and getData rely on that
         * null.
         */
        private ByteArrayOutputStream memory = new ByteArrayOutputStream();
        private OutputStream fileOut;
        private File file;
        private long byteCount;
        /**
         * Set by moved() so that delete() does not remove a file that now belongs to the caller.
         */
        private boolean fileMoved;

        DeferredOutputStream(int threshold, File repository) {
            this.threshold = threshold;
            this.repository = repository;
        }

        private void switchToFileIfNeeded(int len) throws IOException {
            // The check runs before the write that would cross the threshold. Example: threshold
            // 10, 8 bytes held, a 3-byte write gives 8 + 3 = 11 > 10, so the 8 bytes are copied to
            // a new file and the 3 follow them there. A total of exactly 10 stays in memory. After
            // the switch memory is null, so the switch happens at most once.
            if (memory != null && byteCount + len > threshold) {
                File directory = repository;
                if (directory == null) {
                    directory = new File(System.getProperty("java.io.tmpdir"));
                }
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                file = File.createTempFile(TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX, directory);
                fileOut = new FileOutputStream(file);
                // The buffered bytes are written to the file before memory is dropped, so nothing
                // written earlier is lost.
                memory.writeTo(fileOut);
                memory = null;
            }
        }

        @Override
        public void write(int b) throws IOException {
            switchToFileIfNeeded(1);
            if (memory != null) {
                memory.write(b);
            } else {
                fileOut.write(b);
            }
            // The count is raised only after the write succeeds, so a failing write is not
            // counted.
            byteCount++;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            switchToFileIfNeeded(len);
            if (memory != null) {
                memory.write(b, off, len);
            } else {
                fileOut.write(b, off, len);
            }
            byteCount += len;
        }

        @Override
        public void flush() throws IOException {
            if (fileOut != null) {
                fileOut.flush();
            }
        }

        @Override
        public void close() throws IOException {
            if (fileOut != null) {
                fileOut.close();
            }
        }

        boolean isInMemory() {
            return memory != null;
        }

        byte[] getData() {
            // Returns null once the content lives in a file; callers check isInMemory first.
            return memory != null ? memory.toByteArray() : null;
        }

        File getFile() {
            return file;
        }

        long getByteCount() {
            return byteCount;
        }

        void moved(File target) {
            file = target;
            fileMoved = true;
        }

        void delete() throws IOException {
            close();
            // A file that cannot be deleted now is deleted when the JVM exits; a moved file is
            // never touched.
            if (file != null && !fileMoved && file.exists() && !file.delete()) {
                file.deleteOnExit();
            }
            // Resets to an empty in-memory state, so the stream can take new content and the
            // part's size reads 0.
            memory = new ByteArrayOutputStream();
            fileOut = null;
            file = null;
            byteCount = 0;
        }
    }
}
