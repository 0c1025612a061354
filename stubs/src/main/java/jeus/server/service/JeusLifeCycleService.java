/* Stand-in for the JEUS server's life-cycle service contract (jeus.server.service.JeusLifeCycleService): a service
 * that the server starts at boot and stops at shutdown. */
package jeus.server.service;

import jeus.util.JeusException;

public interface JeusLifeCycleService {
    void startService() throws JeusException;

    void stopService() throws JeusException;

    boolean isStartOnBoot();

    void setStartOnBoot(boolean startOnBoot);

    String getServiceName();
}
