/* Stand-in for the JEUS server's naming environment (jeus.container.namingenv): the module's JEUS descriptor mappings
 * of its environment references to the server's JNDI names. The JNDI server is not rebuilt in this host: nothing is
 * looked up with the mappings, so they are not kept. */
package jeus.container.namingenv;

import java.util.List;

import jeus.xml.binding.jeusDD.EnvType;
import jeus.xml.binding.jeusDD.JeusWebservicesClientDdType;
import jeus.xml.binding.jeusDD.JndiRefType;

public class JndiEnvironmentMappingGroup {
    public void setSimpleEnvMapping(List<EnvType> mapping) {
    }

    public void setEjbRefMapping(JndiRefType mapping) {
    }

    public void setResRefMapping(JndiRefType mapping) {
    }

    public void setResEnvMapping(JndiRefType mapping) {
    }

    public void setMessageDistinationRefMapping(JndiRefType mapping) {
    }

    public void setServiceRefMapping(JeusWebservicesClientDdType mapping) {
    }
}
