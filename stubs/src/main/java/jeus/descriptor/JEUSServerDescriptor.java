/* Stand-in for the JEUS server's server descriptor (jeus.descriptor.JEUSServerDescriptor): this server's part of
 * the configuration, the <server> element read by JEUSConfigurationRoot. */
package jeus.descriptor;

import jeus.xml.binding.jeusDD.ServerType;

public class JEUSServerDescriptor {
    private final ServerType serverType;

    JEUSServerDescriptor(ServerType serverType) {
        this.serverType = serverType;
    }

    public ServerType getServerType() {
        return serverType;
    }

    public String getServerName() {
        return serverType.getName();
    }

    /** @return the configured cloud WebtoB (CWDP) group id, null if none is configured */
    public String getCwdpGroupId() {
        return serverType.getCwdpGroupId();
    }
}
