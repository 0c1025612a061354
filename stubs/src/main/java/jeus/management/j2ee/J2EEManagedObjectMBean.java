/* Stand-in for the JEUS server's management framework (jeus.management.j2ee): the management interface
 * common to the JEUS managed objects (JSR-77 J2EEManagedObject and StateManageable attributes). */
package jeus.management.j2ee;

public interface J2EEManagedObjectMBean {

    /** JSR-77 attribute objectName. */
    String getobjectName();

    /** JSR-77 attribute stateManageable. */
    boolean isstateManageable();

    /** JSR-77 attribute statisticsProvider. */
    boolean isstatisticsProvider();

    /** JSR-77 attribute eventProvider. */
    boolean iseventProvider();

    /** JSR-77 StateManageable attribute state: STARTING 0, RUNNING 1, STOPPING 2, STOPPED 3, FAILED 4. */
    int getstate();

    /** JSR-77 StateManageable attribute startTime (milliseconds), 0 before the first start. */
    long getstartTime();

    String getPermissionName();
}
