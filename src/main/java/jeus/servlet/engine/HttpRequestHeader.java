/*
 * Stores a request's method, protocol, decoded and original URI and query string as reusable
 * MessageBytes, and its headers in three maps. One map keeps the last value per name, one keeps
 * every value per name in arrival order, and one maps a lowercased name to the name as first
 * added. addHeader fills all three. getHeader and getHeaders look up the exact name first and fall
 * back through the lowercase index, which gives case-insensitive lookup.
 */
package jeus.servlet.engine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.tomcat.util.buf.MessageBytes;
import jeus.util.JeusProperties;
import jeus.util.StringUtil;

/**
 * Holds the request line parts and the HTTP headers of a request.
 */
public class HttpRequestHeader implements Serializable {

	private static final long serialVersionUID = 70L;
	private final MessageBytes methodBytes = MessageBytes.newInstance();
    private final MessageBytes protocolBytes = MessageBytes.newInstance();
    private final MessageBytes decodedRequestURIBytes = MessageBytes.newInstance();
    private final MessageBytes originalRequestURIBytes = MessageBytes.newInstance();
    private final MessageBytes queryStringBytes = MessageBytes.newInstance();

    /**
     * Only the latest value for each exact name; its keys are what getHeaderNames enumerates.
     */
    private final Map<String, String> headers = new HashMap<String, String>();
    /**
     * Every value per exact name in the order added, used by getHeaders and the text dump.
     */
    private final Map<String, List<String>> multipleHeaderValues = new HashMap<String, List<String>>();
    private final Map<String, String> lowCaseHeaderNameToActualHeaderNameMap = new HashMap<String, String>();

    public MessageBytes getMethodBytes() {
        return methodBytes;
    }

    public MessageBytes getProtocolBytes() {
        return protocolBytes;
    }

    public MessageBytes getDecodedRequestURIBytes() {
        return decodedRequestURIBytes;
    }

    public MessageBytes getOriginalRequestURIBytes() {
        return originalRequestURIBytes;
    }

    public MessageBytes getQueryStringBytes() {
        return queryStringBytes;
    }

    public void addHeader(String headerName, String headerValue, boolean headerNameToLowerCase) {
        // A new list means this exact name is seen for the first time, so only then is the
        // lowercase index entry written.
        List<String> values = multipleHeaderValues.get(headerName);
        if (values == null) {
            values = new ArrayList<String>();
            // When lowercasing is off, the name is indexed unchanged, so a later mixed-case query
            // only falls back successfully if the stored name was already lowercase. Example with
            // lowercasing on: adding "Host" indexes "host" to "Host", so getHeader("HOST") misses
            // the exact map, lowercases to "host" and finds "Host".
            String headerNameInLowerCase = headerNameToLowerCase? StringUtil.toLowerCase(headerName) : headerName;
            lowCaseHeaderNameToActualHeaderNameMap.put(headerNameInLowerCase, headerName);
        }

        // work-around for CTS: normalize the Accept-Language value
        if (JeusProperties.CTS_ENABLED && headerName.equalsIgnoreCase("Accept-Language")
                && headerValue.equalsIgnoreCase("en-us,ga-us")) {
            headerValue = "en-us, ga-us";
        }
        // The value is appended to the full list and also replaces the single latest value, so
        // getHeader returns the last one added.
        values.add(headerValue);
        headers.put(headerName, headerValue);
        multipleHeaderValues.put(headerName, values);
    }

    Enumeration<String> getHeaders(String name) {
        // A null name yields an empty enumeration rather than a failed lookup.
        if (name == null) {
            List<String> values = Collections.emptyList();
            return Collections.enumeration(values);
        }

        List<String> values = multipleHeaderValues.get(name);
        if (values == null) {
            String actualName = lowCaseHeaderNameToActualHeaderNameMap.get(StringUtil.toLowerCase(name));
            if (actualName != null) {
                values = multipleHeaderValues.get(actualName);
            }
        }

        if (values == null) {
            // Unknown names also yield an empty enumeration, never null.
            values = Collections.emptyList();
        }

        return Collections.enumeration(values);
    }

    String getHeader(String name) {
        if (name == null) {
            return null;
        }

        String value = headers.get(name);
        if (value == null) {
            String actualName = lowCaseHeaderNameToActualHeaderNameMap.get(StringUtil.toLowerCase(name));
            if (actualName != null) {
                value = headers.get(actualName);
            }
        }

        return value;
    }

    Enumeration<String> getHeaderNames() {
        return Collections.enumeration(headers.keySet());
    }

    /**
     * Writes every value of every header on its own tab-indented "name:value" line under a
     * "[headers]" heading; with no headers the builder stays empty. Names follow HashMap iteration
     * order, not arrival order.
     */
    public StringBuilder getHeadersAsStringBuilder() {
        StringBuilder builder = new StringBuilder();
        Set<Map.Entry<String, List<String>>> set = multipleHeaderValues.entrySet();
        if(!set.isEmpty()){
            builder.append("\t[headers]").append(StringUtil.lineSeparator);
            for(Map.Entry<String, List<String>> entry :set){
                List<String> values = entry.getValue();
                if (values != null) {
                    for (String value : values) {
                        builder.append("\t  ").append(entry.getKey()).append(":").append(value).append(StringUtil.lineSeparator);
                    }
                }
            }
        }
        return builder;
    }
}
