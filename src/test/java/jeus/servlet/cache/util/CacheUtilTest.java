/*
 * Checks CacheUtil.parseTimeout: blanks are trimmed, a bare number means seconds, units such as h,
 * min, s, days and w add up, an overflowing sum is capped at Integer.MAX_VALUE, and any other text
 * throws CacheException.
 */
package jeus.servlet.cache.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import jeus.servlet.cache.base.CacheException;
import org.junit.Test;

/** The timeout format of the JSP cache tag. */
public class CacheUtilTest {

    @Test
    public void timeoutsAreSecondsOrDurationsWithUnits() throws Exception {
        assertEquals(90, CacheUtil.parseTimeout(" 90 "));
        assertEquals(-1, CacheUtil.parseTimeout("-1"));
        // 1h is 3600 and 30min is 1800, which make 5400; plus 5 seconds.
        assertEquals(5400 + 5, CacheUtil.parseTimeout("1h 30min 5s"));
        assertEquals(2 * 86400 + 604800, CacheUtil.parseTimeout("2 days 1w"));
        assertEquals(Integer.MAX_VALUE, CacheUtil.parseTimeout("99999999 weeks"));
    }

    @Test
    public void otherTimeoutsAreRejected() {
        for (String timeout : new String[] {"", "5 fortnights", "1h and 2m", "h"}) {
            try {
                CacheUtil.parseTimeout(timeout);
                fail(timeout);
            } catch (CacheException expected) {
            }
        }
    }
}
