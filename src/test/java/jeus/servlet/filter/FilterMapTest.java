package jeus.servlet.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.junit.Test;

/** Which requests a filter mapping applies to: its URL pattern, its servlet name and its dispatcher types. */
public class FilterMapTest {

    @Test
    public void urlPatternForms() {
        // An exact pattern matches only the same path. A trailing slash, a longer name or a parent
        // path do not match.
        assertMatches("/a/b", 1, "/a/b", "/a/b/", "/a/bc", "/a");
        assertMatches("/*", 2, "/", "/x/y.jsp");
        assertMatches("/a/*", 3, "/a", "/a/", "/a/b/c", "/ab", "/b/a");
        // An extension pattern looks only at the last segment: "/a/b.c/d.jsp" matches and
        // "/a.jsp/x" does not. The extension must be exactly "jsp".
        assertMatches("*.jsp", 2, "/x.jsp", "/a/b.c/d.jsp", "/x.jspx", "/a.jsp/x", "/x.", "/xjsp");
    }

    /** The first {@code matching} paths match the pattern, the others do not. */
    private static void assertMatches(String pattern, int matching, String... paths) {
        FilterMap map = new FilterMap();
        map.setURLPattern(pattern);
        for (int i = 0; i < paths.length; i++) {
            assertEquals(pattern + " against " + paths[i], i < matching, map.matchesURL(paths[i]));
        }
    }

    @Test
    public void servletNamesAndDispatcherTypes() {
        FilterMap byName = new FilterMap();
        byName.setServletName("hello");
        assertTrue(byName.matchesServletName("hello"));
        assertFalse(byName.matchesServletName("other") || byName.matchesURL("/hello"));
        // "*" matches every servlet name.
        byName.setServletName("*");
        assertTrue(byName.matchesServletName("other"));

        // without dispatcher types a mapping applies to requests only
        assertTrue(byName.matchesDispatcherType(DispatcherType.REQUEST));
        assertFalse(byName.matchesDispatcherType(DispatcherType.FORWARD));
        // A dispatcher type given as a string is trimmed and accepted in any case. Once types are
        // added, REQUEST applies only if it is among them.
        byName.addDispatcherType(" forward ");
        byName.addDispatcherType(DispatcherType.ERROR);
        assertEquals(EnumSet.of(DispatcherType.FORWARD, DispatcherType.ERROR), byName.getDispatcherTypes());
        assertFalse(byName.matchesDispatcherType(DispatcherType.REQUEST));
        try {
            byName.addDispatcherType("REDIRECT");
            fail("an unknown dispatcher type was accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
