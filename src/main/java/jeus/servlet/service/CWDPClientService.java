/*
 * Lifecycle service that, when a managed server starts with CWDP enabled, publishes the server's
 * CWDP group ID as an attribute of its own member info in the domain group context. A single eager
 * instance is shared, and stopping does nothing.
 */
package jeus.servlet.service;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSServerDescriptor;
import jeus.scf.MemberInfo;
import jeus.scf.SCFContext;
import jeus.server.service.JeusLifeCycleService;
import jeus.server.service.internal.JEUSGroupManagementService;
import jeus.util.JeusException;
import jeus.util.properties.JeusServerProperties;
import jeus.util.server.JeusEnvironment;
import jeus.util.server.ServerContext;

/**
 * Service that sets the CWDP group Id in {@link MemberInfo}.
 */
public class CWDPClientService implements JeusLifeCycleService {
    /**
     * Created eagerly when the class loads; getInstance always returns this same object.
     */
    private static final CWDPClientService instance = new CWDPClientService();

    public static CWDPClientService getInstance() {
        return instance;
    }

    public static final String CWDP_GROUP_ID_KEY = "jeus.servlet.service.cwdp.group-id-key";

    @Override
    public void startService() throws JeusException {
        ServerContext serverContext = JeusEnvironment.currentServerContext();
        // Admin servers, and servers where CWDP is disabled, publish nothing.
        if(serverContext.isAdminServer() || !JeusServerProperties.ENABLE_CWDP) {
            return;
        }

        // The member info of this server is the record the attribute is attached to, under
        // CWDP_GROUP_ID_KEY.
        SCFContext scfContext = JEUSGroupManagementService.getDomainSCFContext();
        MemberInfo memberInfo = scfContext.getMyInfo();

        JEUSConfigurationRoot configurationRoot = JEUSConfigurationRoot.getInstance();
        JEUSServerDescriptor serverDescriptor = configurationRoot.getServerDescriptor();
        // The group ID comes from the server descriptor of the current configuration root.
        memberInfo.setAttribute(CWDP_GROUP_ID_KEY, serverDescriptor.getCwdpGroupId());
    }

    @Override
    public void stopService() throws JeusException {

    }

    @Override
    public boolean isStartOnBoot() {
        // Always starts on boot; setStartOnBoot ignores its argument.
        return true;
    }

    @Override
    public void setStartOnBoot(boolean startOnBoot) {

    }

    @Override
    public String getServiceName() {
        return CWDPClientService.class.getSimpleName();
    }

}
