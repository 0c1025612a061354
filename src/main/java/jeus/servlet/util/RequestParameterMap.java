/*
 * Holds request parameters as name-to-value-array entries in insertion order, with an optional
 * limit on how many values may be added. put appends one value to a name's array, and combine
 * merges another map into this one. Both check the limit first, and when it would be exceeded they
 * log and throw NotAllowedPostRequestException. Depending on the method, readers get copies, live
 * views or shallow copies of the stored arrays.
 */
package jeus.servlet.util;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.ErrorMsgManager;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

public class RequestParameterMap implements Serializable{
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.engine");

    private final LinkedHashMap<String, String[]> params;
    /**
     * Zero or negative means no limit, so the default of -1 leaves put and combine unchecked.
     */
    private int maxParameterCount = -1;
    /**
     * Counts values added through put, not distinct names; size() gives the name count. Example:
     * put("a","1") then put("a","2") makes this 2 while size() is 1.
     */
    private int parameterCount = 0;

    public RequestParameterMap() {
        this.params = new LinkedHashMap<>();
    }

    /**
     * Starts the value count at 0 whatever the original holds, and shares the original's value
     * arrays.
     */
    public RequestParameterMap(Map<String, String[]> original) {
        this.params = new LinkedHashMap<String, String[]>(original);
    }

    public void put(String name, String value) {
        // The check runs before adding, so with a limit of 3 the fourth put throws and nothing is
        // stored.
        if (maxParameterCount > 0 && parameterCount >= maxParameterCount) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3812_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3812_LEVEL, JeusMessage_WebContainer2._3812,
                        new Object[]{maxParameterCount});
            }
            throw new NotAllowedPostRequestException( ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer2._3812, maxParameterCount));
        }

        String[] list = params.get(name);
        if (list == null) {
            list = new String[1];
            list[0] = value;
            params.put(name, list);
        } else {
            // The array grows by one slot per value, copying the old entries each time, so a
            // name's values keep their arrival order.
            String[] newList = Arrays.copyOf(list, list.length + 1);
            newList[list.length] = value;
            params.put(name, newList);
        }
        parameterCount++;
    }

    public String getFirstValue(String name) {
        if(params.containsKey(name)) {
            return params.get(name)[0];
        } else {
            return null;
        }
    }

    /**
     * Returns a copy so callers cannot alter the stored array, or null when the name is absent.
     */
    public String[] getValues(String name) {
        if(params.containsKey(name)) {
            String[] list = params.get(name);
            return Arrays.copyOf(list, list.length);
        } else {
            return null;
        }
    }

    /**
     * Live view backed by the map.
     */
    public Set<String> keySet() {
        return params.keySet();
    }

    /**
     * New map with the same entries; the value arrays are shared, not copied.
     */
    public Map<String, String[]> clonedMap() {
        return new LinkedHashMap<>(params);
    }

    /**
     * Read-only view that reflects later changes; the arrays inside it are the stored ones.
     */
    public Map<String, String[]> unmodifiableMap() {
        return Collections.unmodifiableMap(this.params);
    }

    public int size() {
        return this.params.size();
    }

    public void combine(RequestParameterMap otherMap) {
        // An empty other map changes nothing and skips the limit check.
        if(otherMap.size() == 0) {
            return;
        }

        // The limit is compared with the sum of both value counts: 3 + 2 against a limit of 4
        // throws before anything is merged.
        if (maxParameterCount > 0 && (parameterCount + otherMap.getParameterCount() > maxParameterCount)) {
            if(logger.isLoggable(JeusMessage_WebContainer2._3815_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3815_LEVEL, JeusMessage_WebContainer2._3815,
                        parameterCount + otherMap.getParameterCount(), maxParameterCount);
            }
            throw new NotAllowedPostRequestException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3815,
                    new Object[]{parameterCount + otherMap.getParameterCount(), maxParameterCount}));
        }

        // For a name already present, this map's values come first. Example: a=[1] merged with
        // a=[2], b=[3] gives a=[1,2], b=[3].
        if(params.isEmpty()) {
            this.params.putAll(otherMap.params);
        } else {
            String[] thisValue, otherValue, combinedValue;

            for(String name : otherMap.keySet()) {
                thisValue = params.get(name);
                otherValue = otherMap.params.get(name);
                if(thisValue == null) {
                    combinedValue = otherValue;
                } else { // thisValue is not null
                    combinedValue = new String[thisValue.length + otherValue.length];

                    System.arraycopy(thisValue, 0, combinedValue, 0, thisValue.length);
                    System.arraycopy(otherValue, 0, combinedValue, thisValue.length, otherValue.length);
                }
                this.params.put(name, combinedValue);
                parameterCount++;
            }
        }
    }

    public void setMaxParameterCount(int maxParameterCount) {
        this.maxParameterCount = maxParameterCount;
    }

    public int getMaxParameterCount() {
        return maxParameterCount;
    }

    public int getParameterCount() {
        return parameterCount;
    }

    /**
     * Removes all of the mappings from this map.
     */
    public void clear() {
        // Resetting the count lets the limit apply afresh, while maxParameterCount is kept.
        params.clear();
        parameterCount = 0;
    }
}
