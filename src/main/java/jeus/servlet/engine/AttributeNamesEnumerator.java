/*
 * Enumerates this scope's attribute names first, then the parent's, moving to the parent only once
 * the first enumeration is used up.
 */
package jeus.servlet.engine;

import java.util.Enumeration;

class AttributeNamesEnumerator implements Enumeration<String> {
    private final Enumeration<String> thisEnumeration;
    private final Enumeration<String> parentEnumeration;

    AttributeNamesEnumerator(Enumeration<String> thisEnumeration, Enumeration<String> parentEnumeration) {
        this.thisEnumeration = thisEnumeration;
        this.parentEnumeration = parentEnumeration;
    }

    public boolean hasMoreElements() {
        // Names are not de-duplicated: a name present in both enumerations is returned twice.
        return thisEnumeration.hasMoreElements() || parentEnumeration.hasMoreElements();
    }

    public String nextElement() {
        if (thisEnumeration.hasMoreElements())
            return thisEnumeration.nextElement();
        else
            return parentEnumeration.nextElement();
    }
}
