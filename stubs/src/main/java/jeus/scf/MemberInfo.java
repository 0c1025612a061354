/* Stand-in for the JEUS server's group member information (jeus.scf.MemberInfo): a server of the domain group and
 * the attributes the services publish about it. */
package jeus.scf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MemberInfo {
    private final String name;
    private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

    public MemberInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    public void setAttribute(String key, Object value) {
        if (value == null) {
            attributes.remove(key);
        } else {
            attributes.put(key, value);
        }
    }

    public String toString() {
        return name;
    }
}
