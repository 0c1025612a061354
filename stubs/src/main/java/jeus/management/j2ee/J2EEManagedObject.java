/* Stand-in for the JEUS server's management framework (jeus.management.j2ee): a managed object with the
 * JSR-77 state (starting, running, stopped, failed). */
package jeus.management.j2ee;

import javax.management.ObjectName;

public abstract class J2EEManagedObject extends J2EEManagedObjectSupport implements J2EEManagedObjectMBean {

    public static final int STARTING = 0;
    public static final int RUNNING = 1;
    public static final int STOPPED = 3;
    public static final int FAILED = 4;

    private volatile int state = STOPPED;
    private volatile long startTime;

    protected J2EEManagedObject() {
    }

    protected J2EEManagedObject(ObjectName parentObjectName) {
        super(parentObjectName);
    }

    public String getobjectName() {
        ObjectName name = getObjectName();
        return name == null ? null : name.getCanonicalName();
    }

    public boolean isstateManageable() {
        return true;
    }

    public boolean isstatisticsProvider() {
        return false;
    }

    public boolean iseventProvider() {
        return false;
    }

    public int getstate() {
        return state;
    }

    public long getstartTime() {
        return startTime;
    }

    protected void setState(int state) {
        this.state = state;
    }

    /**
     * Moves this object to the running state.
     */
    public void start() throws Exception {
        if (state == RUNNING) {
            return;
        }
        state = STARTING;
        try {
            doStart();
            startTime = System.currentTimeMillis();
            state = RUNNING;
        } catch (Exception e) {
            state = FAILED;
            throw e;
        }
    }

    /**
     * Starts this object, then every registered managed object below it.
     */
    public void startRecursive() throws Exception {
        start();
        for (J2EEManagedObjectSupport child : getChildren(getObjectName())) {
            if (child instanceof J2EEManagedObject) {
                ((J2EEManagedObject) child).startRecursive();
            }
        }
    }

    /** Work of a subclass when started. */
    protected void doStart() throws Exception {
    }

    @Override
    public void destroyMBean() {
        state = STOPPED;
        super.destroyMBean();
    }
}
