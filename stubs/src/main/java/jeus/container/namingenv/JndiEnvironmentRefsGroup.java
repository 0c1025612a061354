/* Stand-in for the JEUS server's naming environment (jeus.container.namingenv): the environment references of a
 * module's standard descriptor, grouped by kind. */
package jeus.container.namingenv;

import java.util.List;

import jeus.xml.binding.j2ee.AdministeredObjectType;
import jeus.xml.binding.j2ee.ConnectionFactoryResourceType;
import jeus.xml.binding.j2ee.DataSourceType;
import jeus.xml.binding.j2ee.EjbLocalRefType;
import jeus.xml.binding.j2ee.EjbRefType;
import jeus.xml.binding.j2ee.EnvEntryType;
import jeus.xml.binding.j2ee.JmsConnectionFactoryType;
import jeus.xml.binding.j2ee.JmsDestinationType;
import jeus.xml.binding.j2ee.LifecycleCallbackType;
import jeus.xml.binding.j2ee.MailSessionType;
import jeus.xml.binding.j2ee.MessageDestinationRefType;
import jeus.xml.binding.j2ee.PersistenceContextRefType;
import jeus.xml.binding.j2ee.PersistenceUnitRefType;
import jeus.xml.binding.j2ee.ResourceEnvRefType;
import jeus.xml.binding.j2ee.ResourceRefType;
import jeus.xml.binding.j2ee.ServiceRefType;

public class JndiEnvironmentRefsGroup {
    public List<EnvEntryType> simpleEnvEntryList;
    public List<EjbRefType> ejbRefList;
    public List<EjbLocalRefType> ejbLocalRefList;
    public List<ServiceRefType> serviceRefList;
    public List<ResourceRefType> resourceRefList;
    public List<ResourceEnvRefType> resourceEnvRefList;
    public List<MessageDestinationRefType> messageDestinationRefList;
    public List<PersistenceContextRefType> persistenceContextRefList;
    public List<PersistenceUnitRefType> persistenceUnitRefList;
    public List<LifecycleCallbackType> postConstructList;
    public List<LifecycleCallbackType> preDestroyList;
    public List<DataSourceType> dataSourceList;
    public List<MailSessionType> mailSessionList;
    public List<JmsConnectionFactoryType> jmsConnectionFactoryList;
    public List<JmsDestinationType> jmsDestinationList;
    public List<ConnectionFactoryResourceType> connectionFactoryList;
    public List<AdministeredObjectType> administeredObjectList;
}
