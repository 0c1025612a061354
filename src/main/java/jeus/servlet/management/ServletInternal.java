package jeus.servlet.management;

import java.util.Hashtable;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

import jeus.management.j2ee.J2EEManagedObject;
import jeus.management.j2ee.servlet.ServletInfo;
import jeus.management.j2ee.servlet.ServletMoMBean;
import jeus.management.j2ee.statistics.TimeStatisticHolder;
import jeus.servlet.engine.ServletWrapper;

/**
 * The managed object of a servlet of a web module: its monitoring data, the time its service calls take, and
 * its suspension.
 */
public class ServletInternal extends J2EEManagedObject implements ServletMoMBean {

    /**
     * The value is used as the J2EE type key when the servlet's name is built in createMBean.
     */
    public static final String J2EE_TYPE = "Servlet";

    /**
     * Ancestor keys carried into the name of a servlet: its web module (and the version's packaged time),
     * application and server.
     */
    public static final Hashtable<String, String> parentKeyMap = new Hashtable<String, String>();

    static {
        parentKeyMap.put("WebModule", "WebModule");
        parentKeyMap.put("packagedTime", "packagedTime");
        parentKeyMap.put("J2EEApplication", "J2EEApplication");
        parentKeyMap.put("J2EEServer", "J2EEServer");
    }

    /**
     * Servlet info, suspension and resumption all go to this wrapper; this object keeps no state
     * of its own for them.
     */
    private final ServletWrapper servletWrapper;

    /** The time of the servlet's service calls, filled in by the servlet wrapper. */
    private final TimeStatisticHolder serviceTime =
            new TimeStatisticHolder("ServiceTime", "ms", "time of the service calls of the servlet");

    private ServletInternal(ObjectName parent, ServletWrapper servletWrapper) {
        super(parent);
        this.servletWrapper = servletWrapper;
    }

    public static ServletInternal createMBean(String servletName, ObjectName parent, ServletWrapper servletWrapper)
            throws InstanceAlreadyExistsException {
        // The state becomes RUNNING only after registration succeeds, so a duplicate name throws
        // and no object is returned.
        ServletInternal mo = new ServletInternal(parent, servletWrapper);
        mo.createMBean(servletName, J2EE_TYPE, parent, parentKeyMap, null);
        mo.setState(RUNNING);
        return mo;
    }

    /**
     * The statistic of the time the servlet's service calls take (of all threads).
     */
    public TimeStatisticHolder getALL_THREAD_COUNT() {
        // This is the same holder the count, average and max getters read, so all four report one
        // set of figures.
        return serviceTime;
    }

    @Override
    public boolean isstatisticsProvider() {
        return true;
    }

    public ServletInfo getServletInfo() {
        return servletWrapper.getServletInfo();
    }

    public long getServiceCount() {
        return serviceTime.getCount();
    }

    public long getAverageServiceTime() {
        return serviceTime.getAverageTime();
    }

    public long getMaxServiceTime() {
        return serviceTime.getMaxTime();
    }

    public boolean suspend() {
        return servletWrapper.execSuspend();
    }

    public boolean resume() {
        return servletWrapper.execResume();
    }
}
