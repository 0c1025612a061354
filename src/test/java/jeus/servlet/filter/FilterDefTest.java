package jeus.servlet.filter;

import static org.junit.Assert.fail;

import java.util.Arrays;

import jeus.servlet.deployment.descriptor.DescriptorException;
import org.junit.Test;

/**
 * A filter declared in several web fragments: elements that web.xml does not declare must agree between the
 * fragments; web.xml's declaration settles a conflict.
 */
public class FilterDefTest {

    @Test
    public void conflictsBetweenWebFragments() throws Exception {
        // The reference declaration: class x.F, parameter p = 1, async supported.
        FilterDef a = filter("x.F", "p", "1", true);
        // fragments that agree, or conflicts that web.xml settles
        a.validateWith(Arrays.asList(a, filter("x.F", "p", "1", true)), false);
        // When validating web.xml, its own declaration of p and of async settles the fragments'
        // disagreement on both.
        filter("x.F", "p", "0", false).validateWith(Arrays.asList(a, filter("x.F", "p", "2", false)), true);

        // The fragments disagree on the class name, which web.xml does not declare.
        conflict(a, Arrays.asList(a, filter("x.G", "p", "1", true)), false);
        conflict(a, Arrays.asList(a, filter("x.F", "p", "2", true)), false);
        conflict(a, Arrays.asList(a, filter("x.F", "p", "1", false)), false);
        // This web.xml declares parameter q and no async support, so the fragments' disagreements
        // on p and on async still conflict.
        FilterDef webXml = filter("x.F", "q", "0", null);
        conflict(webXml, Arrays.asList(a, filter("x.F", "p", "2", true)), true);
        conflict(webXml, Arrays.asList(a, filter("x.F", "p", "1", false)), true);
    }

    private static void conflict(FilterDef def, java.util.List<FilterDef> candidates, boolean isWebXml) {
        try {
            def.validateWith(candidates, isWebXml);
            fail("conflict not found among " + candidates);
        } catch (DescriptorException expected) {
        }
    }

    private static FilterDef filter(String className, String param, String value, Boolean asyncSupported) {
        FilterDef def = new FilterDef();
        def.setFilterName("f");
        def.setClassName(className);
        def.addInitParameter(param, value);
        if (asyncSupported != null) {
            def.setAsyncSupported(asyncSupported);
        }
        return def;
    }
}
