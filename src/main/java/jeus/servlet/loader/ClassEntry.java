/*
 * Tracks one class file on disk for a reloading class loader. modified() polls the file's
 * timestamp and advances the stored time, restoreModifiedTime() rolls it back one step so a change
 * is reported again, and makeClassDefinition() reads the file's bytes for JVM class redefinition.
 */
package jeus.servlet.loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.instrument.ClassDefinition;
import java.nio.ByteBuffer;

import jeus.servlet.logger.message.JeusMessage_WebContainer1;
import jeus.util.message.JeusMessageBundles;

public final class ClassEntry {
    private String className;

    private File classFile;

    private long lastModifiedTime;

    /**
     * Time before the last detected change; only one step is kept, so two detections in a row
     * overwrite the older value.
     */
    private long prevModifiedTime;

    ClassEntry(String className, File classFile) {
        this.className = className;
        this.classFile = classFile;
        lastModifiedTime = classFile.lastModified();
    }

    boolean modified() {
        if (classFile != null && classFile.exists()) {
            long newModifiedTime = classFile.lastModified();
            // Only a strictly newer time counts; a deleted file, or one whose timestamp moved
            // backwards, reports no change.
            if (newModifiedTime > lastModifiedTime) {
                prevModifiedTime = lastModifiedTime;
                lastModifiedTime = newModifiedTime;

                return true;
            }
        }

        return false;
    }

    public void restoreModifiedTime() {
        // With last=100, a change to 200 sets prev=100 and last=200; restoring puts last back to
        // 100, so the next poll reports the change again.
        lastModifiedTime = prevModifiedTime;
    }

    public String getClassName() {
        return className;
    }

    @Override
    public String toString() {
        return "ClassEntry:" + className;
    }

    public ClassDefinition makeClassDefinition(Class<?> clazz) throws IOException {
        int length = (int) classFile.length();
        // The buffer is sized from the file length cast to int, and a zero or negative length is
        // rejected.
        if (length <= 0) {
            throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer1._2450,
                    new Object[]{Integer.valueOf(length), classFile}));
        }
        ByteBuffer byteBuffer = ByteBuffer.allocate(length);

        FileInputStream fileInputStream = new FileInputStream(classFile);

        int nRead;
        try {
            for (int toRead = length; toRead > 0; toRead -= nRead) {
                nRead = fileInputStream.getChannel().read(byteBuffer);
                if (nRead == -1) {
                    break;
                }
            }

            return new ClassDefinition(clazz, byteBuffer.array());
        } finally {
            try {
                fileInputStream.close();
            } catch (IOException e) {
            }
        }
    }
}
