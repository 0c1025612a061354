/* Stand-in for the JEUS server's naming environment (jeus.container.namingenv): the module's JEUS descriptor mappings
 * of its environment references to the server's JNDI names. The JNDI server is not rebuilt in this host: the
 * mappings are kept for the environment context, nothing is looked up with them. */
package jeus.container.namingenv;

import java.util.List;

import jeus.xml.binding.jeusDD.EnvType;
import jeus.xml.binding.jeusDD.JeusWebservicesClientDdType;
import jeus.xml.binding.jeusDD.JndiRefType;

public class JndiEnvironmentMappingGroup {
    private List<EnvType> simpleEnvMapping;
    private JndiRefType ejbRefMapping;
    private JndiRefType resRefMapping;
    private JndiRefType resEnvMapping;
    private JndiRefType messageDestinationRefMapping;
    private JeusWebservicesClientDdType serviceRefMapping;

    public void setSimpleEnvMapping(List<EnvType> mapping) {
        this.simpleEnvMapping = mapping;
    }

    public List<EnvType> getSimpleEnvMapping() {
        return simpleEnvMapping;
    }

    public void setEjbRefMapping(JndiRefType mapping) {
        this.ejbRefMapping = mapping;
    }

    public JndiRefType getEjbRefMapping() {
        return ejbRefMapping;
    }

    public void setResRefMapping(JndiRefType mapping) {
        this.resRefMapping = mapping;
    }

    public JndiRefType getResRefMapping() {
        return resRefMapping;
    }

    public void setResEnvMapping(JndiRefType mapping) {
        this.resEnvMapping = mapping;
    }

    public JndiRefType getResEnvMapping() {
        return resEnvMapping;
    }

    public void setMessageDistinationRefMapping(JndiRefType mapping) {
        this.messageDestinationRefMapping = mapping;
    }

    public JndiRefType getMessageDestinationRefMapping() {
        return messageDestinationRefMapping;
    }

    public void setServiceRefMapping(JeusWebservicesClientDdType mapping) {
        this.serviceRefMapping = mapping;
    }

    public JeusWebservicesClientDdType getServiceRefMapping() {
        return serviceRefMapping;
    }
}
