/* Stand-in for the JEUS session manager (jeus.sessionmanager.util): keeps objects in serialized form across
 * the reload of a web application (its context attributes) and reads them back with the classes of the
 * reloaded application. */
package jeus.sessionmanager.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import jeus.servlet.loader.ContextLoader;
import jeus.sessionmanager.servlet.spi.session.WebSession;

public class SerializedObjectTable {

    private static final Logger logger = Logger.getLogger("jeus.session");

    private final boolean skipNotSerializable;
    private final Map<String, byte[]> table = new LinkedHashMap<String, byte[]>();

    private SerializedObjectTable(boolean skipNotSerializable) {
        this.skipNotSerializable = skipNotSerializable;
    }

    /**
     * @param skipNotSerializable whether the objects that cannot be serialized are left out (else serializing
     *                            them fails)
     */
    public static SerializedObjectTable getSerializedObjectTable(boolean skipNotSerializable) {
        return new SerializedObjectTable(skipNotSerializable);
    }

    /**
     * Keeps the serialized form of the given objects.
     *
     * @return the names of the objects kept
     * @throws IllegalStateException if an object cannot be serialized and they are not skipped
     */
    public synchronized List<String> serialize(Map<String, Object> objects) {
        List<String> names = new ArrayList<String>();
        for (Map.Entry<String, Object> entry : objects.entrySet()) {
            try {
                table.put(entry.getKey(), WebSession.serialize(entry.getValue()));
                names.add(entry.getKey());
            } catch (IOException e) {
                if (!skipNotSerializable) {
                    throw new IllegalStateException("cannot serialize " + entry.getKey(), e);
                }
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "not kept across reload: " + entry.getKey(), e);
                }
            }
        }
        return names;
    }

    /**
     * Reads the kept objects back into the given map through the given class loader, and forgets them.
     */
    public synchronized void deserialize(ConcurrentHashMap<String, Object> objects, ContextLoader loader) {
        for (Map.Entry<String, byte[]> entry : table.entrySet()) {
            try {
                objects.put(entry.getKey(), WebSession.deserialize(entry.getValue(), loader));
            } catch (Exception e) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.log(Level.WARNING, "cannot read back " + entry.getKey() + " after reload", e);
                }
            }
        }
        table.clear();
    }
}
