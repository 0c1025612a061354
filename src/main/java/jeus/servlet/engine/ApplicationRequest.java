package jeus.servlet.engine;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;

/**
 * <code>ApplicationRequest</code> wraps a servlet request
 * and keeps the special dispatch attributes separately from the wrapped request.
 */
class ApplicationRequest extends ServletRequestWrapper {
    //not contain not-special attribute
    private final Map<String, Object> specialAttributes = new HashMap<>(5);
    /**
     * Dispatcher type and path are held only here and never written to the wrapped request.
     */
    private DispatcherType dispatcherType;
    private Object requestDispatcherPath;

    /**
     * <code>Construct a wrap request and set the servlet request to wrap</code>
     */
    public ApplicationRequest(ServletRequest request) {
        super(request);
        // Called again so that dispatcherType and requestDispatcherPath are initialised from the
        // wrapped request.
        setRequest(request);
    }

    /**
     * <code>Return the dispatcher values and special attributes held here, otherwise the wrapped request's attribute</code>
     */
    @Override
    public Object getAttribute(String name) {
        // The name must not be null; equals is called on it.
        if (name.equals("jeus.servlet.filter.DISPATCHER_TYPE")) {
            return dispatcherType;
        } else if (name.equals("jeus.servlet.filter.DISPATCHER_REQUEST_PATH")) {
            if (requestDispatcherPath == null) {
                return null;
            } else {
                // Whatever object was stored, it is returned as a String.
                return requestDispatcherPath.toString();
            }
        } else if (DispatchAttributes.isSpecial(name)) {
            Object attr = specialAttributes.get(name);
            // During an include, a special attribute not set here and not among the include
            // attribute names falls through to the wrapped request.
            if (attr == null &&
                    !DispatchAttributes.includeAttributeNames.contains(name) &&
                    getDispatcherType() == DispatcherType.INCLUDE) {
                return getRequest().getAttribute(name);
            }
            return attr;
        } else {
            return getRequest().getAttribute(name);
        }
    }

    @Override
    public Enumeration<String> getAttributeNames() {
        return new AttributeNamesEnumerator(
                Collections.enumeration(specialAttributes.keySet()), getRequest().getAttributeNames());
    }

    /**
     * <code>Remove the attribute unless it is a special attribute</code>
     */
    @Override
    public void removeAttribute(String name) {
        // Special attributes cannot be removed through this wrapper.
        if (!DispatchAttributes.isSpecial(name)) {
            getRequest().removeAttribute(name);
        }
    }

    /**
     * <code>Set the attribute; special attributes are kept here instead of the wrapped request</code>
     */
    @Override
    public void setAttribute(String name, Object value) {
        if (name.equals("jeus.servlet.filter.DISPATCHER_TYPE")) {
            dispatcherType = (DispatcherType) value;
        } else if (name.equals("jeus.servlet.filter.DISPATCHER_REQUEST_PATH")) {
            requestDispatcherPath = value;
        } else if (DispatchAttributes.isSpecial(name)) {
            // A null value leaves any existing special attribute in place.
            if (value == null) {
                return;
            }
            specialAttributes.put(name, value);
        } else {
            getRequest().setAttribute(name, value);
        }
    }

    @Override
    public void setRequest(final ServletRequest httpRequest) {
        super.setRequest(httpRequest);
        // Refreshed on every setRequest, so these values follow the newly wrapped request.
        dispatcherType = httpRequest.getDispatcherType();
        requestDispatcherPath = httpRequest.getAttribute("jeus.servlet.filter.DISPATCHER_REQUEST_PATH");
    }
}
