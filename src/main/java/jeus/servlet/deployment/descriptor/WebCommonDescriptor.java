/*
 * Holds the settings read from a web application deployment descriptor, such as session timeout,
 * MIME mappings, welcome files, error pages, tag libraries, login and security settings, and
 * resource and lifecycle references. String-keyed entries go through the static trimming helper at
 * the bottom, and an entry is dropped when either part is null or blank. The resource and security
 * lists are plain bean properties whose setters replace the whole list. Getters hand back the live
 * collections, so changes made by a caller show up in this object. The owning WebAppDescriptor is
 * fixed at construction and is reachable from any part of the code that holds this descriptor.
 */
package jeus.servlet.deployment.descriptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

/**
 * Web Aplication Deployment Descriptor를 파싱했을 때 담을 저장컨테이너입니다.
 */
public class WebCommonDescriptor implements Serializable {
    /**
     * An explicit value keeps the serialized class identifier fixed, instead of one computed from
     * the class shape that would change whenever fields are added.
     */
    private static final long serialVersionUID = 7L;

    /**
     * Separates "timeout given as 0" from "no timeout given", because sessionTimeout alone reads 0
     * in both cases.
     */
    private boolean isSetSessionTimeout;
    private int sessionTimeout;
    private SessionCookieDescriptor sessionCookieDescriptor;
    /**
     * A set, so adding the same tracking mode twice keeps a single entry; values are stored
     * exactly as passed, without trimming.
     */
    private final Set<String> sessionTrackingModes = new HashSet<String>();
    /**
     * Keyed by extension, so a later mapping for the same extension replaces the earlier one.
     */
    private final Map<String, String> mimeMappings = new HashMap<String, String>();
    /**
     * A list rather than a set, so the welcome files stay in the order they were added and
     * repeated names are kept.
     */
    private final List<String> welcomeFileList = new ArrayList<String>();
    private final Map<String, String> errorPages = new HashMap<String, String>();
    private final Map<String, String> tagLibs = new HashMap<String, String>();
    /**
     * Stays null until setLoginConfig is called, so callers must handle a missing login
     * configuration.
     */
    private LoginConfig loginConfig;
    
    /**
     * Unlike the final maps above, these list fields can be swapped out wholesale through their
     * setters, including for null, which the getter then returns unchanged.
     */
    private List<SecurityRole> securityRoles = new ArrayList<SecurityRole>();
    private List<SecurityConstraint> securityConstraints = new ArrayList<SecurityConstraint>();
    
    private List<EnvEntryType> envEntryTypes = new ArrayList<EnvEntryType>();
    private List<EjbRefType> ejbRefTypes = new ArrayList<EjbRefType>();
    private List<EjbLocalRefType> ejbLocalRefTypes = new ArrayList<EjbLocalRefType>();
    private List<ServiceRefType> serviceRefTypes = new ArrayList<ServiceRefType>();
    private List<ResourceRefType> resourceRefTypes = new ArrayList<ResourceRefType>();
    private List<ResourceEnvRefType> resourceEnvRefTypes = new ArrayList<ResourceEnvRefType>();
    private List<MessageDestinationRefType> messageDestinationRefTypes = new ArrayList<MessageDestinationRefType>();
    private List<PersistenceContextRefType> persistenceContextRefTypes = new ArrayList<PersistenceContextRefType>();
    private List<PersistenceUnitRefType> persistenceUnitRefTypes = new ArrayList<PersistenceUnitRefType>();
    private List<LifecycleCallbackType> postConstructTypes = new ArrayList<LifecycleCallbackType>();
    private List<LifecycleCallbackType> preDestroyTypes = new ArrayList<LifecycleCallbackType>();
    private List<DataSourceType> dataSources = new ArrayList<DataSourceType>();
    private List<MailSessionType> mailSessionTypes = new ArrayList<MailSessionType>();
    private List<JmsConnectionFactoryType> jmsConnectionFactoryTypes = new ArrayList<JmsConnectionFactoryType>();
    private List<JmsDestinationType> jmsDestinationTypes = new ArrayList<JmsDestinationType>();
    private List<AdministeredObjectType> administeredObjectTypes = new ArrayList<AdministeredObjectType>();
    private List<ConnectionFactoryResourceType> connectionFactoryResourceTypes = new ArrayList<ConnectionFactoryResourceType>();

    /**
     * Back reference to the owning descriptor; it is final and never checked for null, so it stays
     * whatever the constructor received.
     */
    private final WebAppDescriptor webAppDescriptor;

    public WebCommonDescriptor(WebAppDescriptor webAppDescriptor) {
        this.webAppDescriptor = webAppDescriptor;
    }

    /**
     * Raises the flag along with storing the value, so that isSetSessionTimeout turns true even
     * when the timeout passed is 0 or negative.
     */
    public void setSessionTimeout(int timeout) {
        this.isSetSessionTimeout = true;
        this.sessionTimeout = timeout;
    }
    
    /**
     * Both parts are trimmed first; for example " html " and " text/html" store html to text/html,
     * while a blank or null part makes the call do nothing.
     */
    public void setMimeMapping(String extension, String mimeType) {
        extension = getNonEmptyString(extension);
        mimeType = getNonEmptyString(mimeType);
        if (extension != null && mimeType != null) {
            mimeMappings.put(extension, mimeType);
        }
    }

    /**
     * Returns the backing map itself, so a caller's put or remove changes this descriptor.
     */
    public Map<String, String> getMimeMappings() {
        return mimeMappings;
    }

    /**
     * A blank or null name is skipped; " index.jsp " is stored as index.jsp at the end of the
     * list.
     */
    public void addWelcomeFileList(String welcomeFile) {
        welcomeFile = getNonEmptyString(welcomeFile);
        if (welcomeFile != null) {
            welcomeFileList.add(welcomeFile);
        }
    }

    /**
     * The key is stored as given after trimming, and a repeated key overwrites the earlier page,
     * so the last call for a key wins.
     */
    public void addErrorPage(String key, String errorPage) {
        key = getNonEmptyString(key);
        errorPage = getNonEmptyString(errorPage);
        if (key != null && errorPage != null) {
            errorPages.put(key, errorPage);
        }
    }

    /**
     * Same rule as the other maps: trimmed uri and location must both be non-empty, and a repeated
     * uri replaces the earlier location.
     */
    public void addTaglib(String uri, String location) {
        uri = getNonEmptyString(uri);
        location = getNonEmptyString(location);
        if (uri != null && location != null) {
            tagLibs.put(uri, location);
        }
    }

    public List<String> getWelcomeFileList() {
        return welcomeFileList;
    }

    public Map<String, String> getErrorPages() {
        return errorPages;
    }

    public Map<String, String> getTagLibs() {
        return tagLibs;
    }

    public LoginConfig getLoginConfig() {
        return loginConfig;
    }

    public void setLoginConfig(LoginConfig loginConfig) {
        this.loginConfig = loginConfig;
    }

    public List<EjbLocalRefType> getEjbLocalRefTypes() {
        return ejbLocalRefTypes;
    }

    /**
     * Replaces the list reference rather than copying its elements, so later changes to the
     * caller's list are seen here.
     */
    public void setEjbLocalRefTypes(List<EjbLocalRefType> ejbLocalRefTypes) {
        this.ejbLocalRefTypes = ejbLocalRefTypes;
    }

    public List<EjbRefType> getEjbRefTypes() {
        return ejbRefTypes;
    }

    public void setEjbRefTypes(List<EjbRefType> ejbRefTypes) {
        this.ejbRefTypes = ejbRefTypes;
    }

    public List<EnvEntryType> getEnvEntryTypes() {
        return envEntryTypes;
    }

    public void setEnvEntryTypes(List<EnvEntryType> envEntryTypes) {
        this.envEntryTypes = envEntryTypes;
    }

    public List<MessageDestinationRefType> getMessageDestinationRefTypes() {
        return messageDestinationRefTypes;
    }

    public void setMessageDestinationRefTypes(List<MessageDestinationRefType> messageDestinationRefTypes) {
        this.messageDestinationRefTypes = messageDestinationRefTypes;
    }

    public List<ResourceEnvRefType> getResourceEnvRefTypes() {
        return resourceEnvRefTypes;
    }

    public void setResourceEnvRefTypes(List<ResourceEnvRefType> resourceEnvRefTypes) {
        this.resourceEnvRefTypes = resourceEnvRefTypes;
    }

    public List<ResourceRefType> getResourceRefTypes() {
        return resourceRefTypes;
    }

    public void setResourceRefTypes(List<ResourceRefType> resourceRefTypes) {
        this.resourceRefTypes = resourceRefTypes;
    }

    public List<ServiceRefType> getServiceRefTypes() {
        return serviceRefTypes;
    }

    public void setServiceRefTypes(List<ServiceRefType> serviceRefTypes) {
        this.serviceRefTypes = serviceRefTypes;
    }

    public List<PersistenceContextRefType> getPersistenceContextRefTypes() {
        return persistenceContextRefTypes;
    }

    public void setPersistenceContextRefTypes(List<PersistenceContextRefType> persistenceContextRefTypes) {
        this.persistenceContextRefTypes = persistenceContextRefTypes;
    }

    public List<PersistenceUnitRefType> getPersistenceUnitRefTypes() {
        return persistenceUnitRefTypes;
    }

    public void setPersistenceUnitRefTypes(List<PersistenceUnitRefType> persistenceUnitRefTypes) {
        this.persistenceUnitRefTypes = persistenceUnitRefTypes;
    }

    public List<LifecycleCallbackType> getPostConstructTypes() {
        return postConstructTypes;
    }

    public void setPostConstructTypes(List<LifecycleCallbackType> postConstructTypes) {
        this.postConstructTypes = postConstructTypes;
    }

    public List<LifecycleCallbackType> getPreDestroyTypes() {
        return preDestroyTypes;
    }

    public void setPreDestroyTypes(List<LifecycleCallbackType> preDestroyTypes) {
        this.preDestroyTypes = preDestroyTypes;
    }

    public List<DataSourceType> getDataSources() {
        return dataSources;
    }

    public void setDataSources(List<DataSourceType> dataSources) {
        this.dataSources = dataSources;
    }

    public List<MailSessionType> getMailSessionTypes() {
        return mailSessionTypes;
    }

    public void setMailSessionTypes(List<MailSessionType> mailSessionTypes) {
        this.mailSessionTypes = mailSessionTypes;
    }

    public List<JmsConnectionFactoryType> getJmsConnectionFactoryTypes() {
        return jmsConnectionFactoryTypes;
    }

    public void setJmsConnectionFactoryTypes(List<JmsConnectionFactoryType> jmsConnectionFactoryTypes) {
        this.jmsConnectionFactoryTypes = jmsConnectionFactoryTypes;
    }

    public List<JmsDestinationType> getJmsDestinationTypes() {
        return jmsDestinationTypes;
    }

    public void setJmsDestinationTypes(List<JmsDestinationType> jmsDestinationTypes) {
        this.jmsDestinationTypes = jmsDestinationTypes;
    }

    public List<AdministeredObjectType> getAdministeredObjectTypes() {
        return administeredObjectTypes;
    }

    public void setAdministeredObjectTypes(List<AdministeredObjectType> administeredObjectTypes) {
        this.administeredObjectTypes = administeredObjectTypes;
    }

    public List<ConnectionFactoryResourceType> getConnectionFactoryResourceTypes() {
        return connectionFactoryResourceTypes;
    }

    public void setConnectionFactoryResourceTypes(List<ConnectionFactoryResourceType> connectionFactoryResourceTypes) {
        this.connectionFactoryResourceTypes = connectionFactoryResourceTypes;
    }

    public void setSecurityRoles(List<SecurityRole> securityRoles) {
        this.securityRoles = securityRoles;
    }

    public List<SecurityRole> getSecurityRoles() {
        return securityRoles;
    }

    public void setSecurityConstraints(List<SecurityConstraint> securityConstraints) {
        this.securityConstraints = securityConstraints;
    }

    public List<SecurityConstraint> getSecurityConstraints() {
        return securityConstraints;
    }

    /**
     * Read this before getSessionTimeout to tell an explicit value apart from the default 0.
     */
    public boolean isSetSessionTimeout() {
        return isSetSessionTimeout;
    }

    public int getSessionTimeout() {
        return sessionTimeout;
    }

    /**
     * Stays null until set, and getSessionCookieDescriptor returns null until then.
     */
    public void setSessionCookieDescriptor(SessionCookieDescriptor sessionCookieDescriptor) {
        this.sessionCookieDescriptor = sessionCookieDescriptor;
    }

    public SessionCookieDescriptor getSessionCookieDescriptor() {
        return sessionCookieDescriptor;
    }

    /**
     * Unlike the other adders, the value is neither trimmed nor null-checked, so " URL" and "URL"
     * count as two different modes.
     */
    public void addSessionTrackingMode(String value) {
        sessionTrackingModes.add(value);
    }

    /**
     * Returns the live set; callers that add to it bypass addSessionTrackingMode.
     */
    public Set<String> getSessionTrackingModes() {
        return sessionTrackingModes;
    }

    public WebAppDescriptor getWebAppDescriptor() {
        return webAppDescriptor;
    }
    
    /**
     * 매개변수 input에 대해서 trim한 문자열을 반환합니다.
     * input이 null이거나 빈 문자열이면 null을 반환합니다.
     *
     */
    public static String getNonEmptyString(String input) {
        // Trims before testing emptiness, so a value of only whitespace such as "   " ends up as
        // null, not as an empty string.
        if (input != null) {
            String output = input.trim();
            if (!output.isEmpty()) return output;
        }

        // Reached both for null input and for input that trims to nothing; callers use the null
        // result as their signal to skip the entry.
        return null;
    }
}
