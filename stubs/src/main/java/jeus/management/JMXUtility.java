/* Stand-in for the JEUS server's management framework (jeus.management): helpers that build and query
 * the JEUS MBean names in an MBean server. Every JEUS MBean lives in the "JEUS" domain and is named after
 * JSR-77: j2eeType=<type>,name=<name>, plus one key per ancestor (<ancestor j2eeType>=<ancestor name>),
 * plus jeusType=<type> for the JEUS services. */
package jeus.management;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public final class JMXUtility {

    public static final String DOMAIN = "JEUS";

    public static final String J2EE_TYPE = "j2eeType";
    public static final String NAME = "name";
    public static final String JEUS_TYPE = "jeusType";

    public static final String J2EE_SERVER = "J2EEServer";
    public static final String WEB_ENGINE = "WebEngine";
    public static final String WEB_MODULE = "WebModule";

    /**
     * Turns an arbitrary string into a value usable as an unquoted ObjectName key value: the characters that
     * the ObjectName syntax reserves (',', '=', ':', '"', '*', '?' and line breaks) become '_'.
     */
    public static String toMbeanName(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            switch (c) {
                case ',':
                case '=':
                case ':':
                case '"':
                case '*':
                case '?':
                case '\n':
                case '\r':
                    sb.append('_');
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Builds a pattern in the JEUS domain from the given key properties (",*" appended).
     */
    public static ObjectName makePattern(Map<String, String> table) throws MalformedObjectNameException {
        StringBuilder sb = new StringBuilder(DOMAIN).append(':');
        for (Map.Entry<String, String> entry : table.entrySet()) {
            sb.append(entry.getKey()).append('=').append(toMbeanName(entry.getValue())).append(',');
        }
        sb.append('*');
        return new ObjectName(sb.toString());
    }

    /**
     * Returns the name of the one MBean whose name holds all the given key properties.
     *
     * @throws JeusManagementException if no such MBean is registered or the connection fails
     */
    public static ObjectName queryObjectNameWithTable(MBeanServerConnection connection, Hashtable<String, String> table)
            throws JeusManagementException {
        Set<ObjectName> names;
        try {
            names = connection.queryNames(makePattern(table), null);
        } catch (MalformedObjectNameException e) {
            throw new JeusManagementException(e.getMessage(), e);
        } catch (IOException e) {
            throw new JeusManagementException(e.getMessage(), e);
        }
        if (names == null || names.isEmpty()) {
            throw new JeusManagementException("no MBean is registered for " + table);
        }
        return names.iterator().next();
    }

    /**
     * Returns the name of the web engine MBean of the given server.
     */
    public static ObjectName queryWebEngine(MBeanServerConnection connection, String serverName)
            throws JeusManagementException {
        Hashtable<String, String> table = new Hashtable<String, String>();
        table.put(J2EE_TYPE, WEB_ENGINE);
        table.put(J2EE_SERVER, serverName);
        return queryObjectNameWithTable(connection, table);
    }

    /**
     * Returns the names of all web module MBeans registered in the given MBean server.
     */
    public static ObjectName[] queryWebModules(MBeanServerConnection connection) throws IOException {
        Hashtable<String, String> table = new Hashtable<String, String>();
        table.put(J2EE_TYPE, WEB_MODULE);
        Set<ObjectName> names;
        try {
            names = connection.queryNames(makePattern(table), null);
        } catch (MalformedObjectNameException e) {
            throw new IOException(e);
        }
        return names.toArray(new ObjectName[names.size()]);
    }
}
