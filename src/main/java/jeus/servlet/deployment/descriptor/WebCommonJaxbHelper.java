/*
 * Converts a parsed web descriptor's mixed list of JAXB elements into one WebCommonDescriptor.
 * configWebCommon walks the list once and dispatches on each element's runtime value type. Session
 * config, MIME mappings, welcome files, error pages, taglibs and login config are written straight
 * onto the descriptor by the private process helpers. Security roles, security constraints, and
 * resource and lifecycle references are gathered into local lists and set on the descriptor only
 * after the loop. Several element kinds, including data sources, JMS resources, cookie config,
 * tracking modes and http-method-omission, raise a DescriptorException unless
 * webAppDescriptor.isMoreThan_2_5() returns true.
 */
package jeus.servlet.deployment.descriptor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import jeus.servlet.deployment.ConfigConstants;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.xml.binding.j2ee.AdministeredObjectType;
import jeus.xml.binding.j2ee.AuthConstraintType;
import jeus.xml.binding.j2ee.AuthMethodType;
import jeus.xml.binding.j2ee.ConnectionFactoryResourceType;
import jeus.xml.binding.j2ee.CookieConfigType;
import jeus.xml.binding.j2ee.DataSourceType;
import jeus.xml.binding.j2ee.DescriptionType;
import jeus.xml.binding.j2ee.EjbLocalRefType;
import jeus.xml.binding.j2ee.EjbRefType;
import jeus.xml.binding.j2ee.EnvEntryType;
import jeus.xml.binding.j2ee.ErrorCodeType;
import jeus.xml.binding.j2ee.ErrorPageType;
import jeus.xml.binding.j2ee.FormLoginConfigType;
import jeus.xml.binding.j2ee.FullyQualifiedClassType;
import jeus.xml.binding.j2ee.JmsConnectionFactoryType;
import jeus.xml.binding.j2ee.JmsDestinationType;
import jeus.xml.binding.j2ee.LifecycleCallbackType;
import jeus.xml.binding.j2ee.LoginConfigType;
import jeus.xml.binding.j2ee.MailSessionType;
import jeus.xml.binding.j2ee.MessageDestinationRefType;
import jeus.xml.binding.j2ee.MimeMappingType;
import jeus.xml.binding.j2ee.MimeTypeType;
import jeus.xml.binding.j2ee.PathType;
import jeus.xml.binding.j2ee.PersistenceContextRefType;
import jeus.xml.binding.j2ee.PersistenceUnitRefType;
import jeus.xml.binding.j2ee.ResourceEnvRefType;
import jeus.xml.binding.j2ee.ResourceRefType;
import jeus.xml.binding.j2ee.RoleNameType;
import jeus.xml.binding.j2ee.SecurityConstraintType;
import jeus.xml.binding.j2ee.SecurityRoleType;
import jeus.xml.binding.j2ee.ServiceRefType;
import jeus.xml.binding.j2ee.SessionConfigType;
import jeus.xml.binding.j2ee.TaglibType;
import jeus.xml.binding.j2ee.TrackingModeType;
import jeus.xml.binding.j2ee.TransportGuaranteeType;
import jeus.xml.binding.j2ee.UrlPatternType;
import jeus.xml.binding.j2ee.UserDataConstraintType;
import jeus.xml.binding.j2ee.WarPathType;
import jeus.xml.binding.j2ee.WebResourceCollectionType;
import jeus.xml.binding.j2ee.WelcomeFileListType;

/**
 * Stateless holder of static conversion methods, so it can be called from any thread; the logger
 * is its only field.
 */
public class WebCommonJaxbHelper implements ConfigConstants {

    /**
     * Used only to report a lifecycle-callback element whose name is neither post-construct nor
     * pre-destroy, and only when that message level is enabled.
     */
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.deployment");

    /**
     * Every item of descriptionAndDisplayNameAndIcon must be a JAXBElement, or the cast below
     * throws ClassCastException. Values that match no branch are skipped without notice. Each
     * collected list keeps document order. For example, two security-role elements and one
     * env-entry give roles of size 2 and envEntryTypes of size 1, and every other list is set
     * empty rather than null.
     */
    public static WebCommonDescriptor configWebCommon(List descriptionAndDisplayNameAndIcon, WebAppDescriptor webAppDescriptor) throws DescriptorException {
        WebCommonDescriptor webcommon = new WebCommonDescriptor(webAppDescriptor);

        // These lists are filled during the loop and handed to webcommon only afterwards, so each
        // setter runs once, and a kind that never appears still gets an empty list.
        List<SecurityRole> roles = new ArrayList<SecurityRole>();
        List<SecurityConstraint> constraints = new ArrayList<SecurityConstraint>();
        List<EnvEntryType> envEntryTypes = new ArrayList<EnvEntryType>();
        List<EjbRefType> ejbRefTypes = new ArrayList<EjbRefType>();
        List<EjbLocalRefType> ejbLocalRefTypes = new ArrayList<EjbLocalRefType>();
        List<ServiceRefType> serviceRefTypes = new ArrayList<ServiceRefType>();
        List<ResourceRefType> resourceRefTypes = new ArrayList<ResourceRefType>();
        List<ResourceEnvRefType> resourceEnvRefTypes = new ArrayList<ResourceEnvRefType>();
        List<MessageDestinationRefType> messageDestinationRefTypes = new ArrayList<MessageDestinationRefType>();
        List<PersistenceContextRefType> persistenceContextRefTypes = new ArrayList<PersistenceContextRefType>();
        List<PersistenceUnitRefType> persistenceUnitRefTypes = new ArrayList<PersistenceUnitRefType>();
        List<LifecycleCallbackType> postConstructTypes = new ArrayList<LifecycleCallbackType>();
        List<LifecycleCallbackType> preDestroyTypes = new ArrayList<LifecycleCallbackType>();
        List<DataSourceType> dataSources = new ArrayList<DataSourceType>();
        List<MailSessionType> mailSessionTypes = new ArrayList<MailSessionType>();
        List<JmsConnectionFactoryType> jmsConnectionFactoryTypes = new ArrayList<JmsConnectionFactoryType>();
        List<JmsDestinationType> jmsDestinationTypes = new ArrayList<JmsDestinationType>();
        List<ConnectionFactoryResourceType> connectionFactoryResourceTypes = new ArrayList<ConnectionFactoryResourceType>();
        List<AdministeredObjectType> administeredObjectTypes = new ArrayList<AdministeredObjectType>();

        for (Iterator iterator = descriptionAndDisplayNameAndIcon.iterator(); iterator.hasNext();) {
            // The cast assumes every entry is a JAXBElement; the element's name is needed later to
            // tell lifecycle callbacks apart.
            JAXBElement element = (JAXBElement)iterator.next();
            Object value = null;
            value = element.getValue();
            // The chain takes the first matching branch, so the order of these tests matters only
            // if a value is an instance of more than one of the listed types.
            if (value instanceof SessionConfigType) {
                // Helpers of this kind write onto webcommon at once, so their effects stay on the
                // object even if a later element throws.
                processSessionConfig((SessionConfigType) value, webcommon);
            } else if (value instanceof MimeMappingType) {
                processMimeMappings((MimeMappingType) value, webcommon);
            } else if (value instanceof WelcomeFileListType) {
                processWelcomeFiles((WelcomeFileListType) value, webcommon);
            } else if (value instanceof ErrorPageType) {
                processErrorPages((ErrorPageType) value, webcommon);
            } else if (value instanceof TaglibType) {
                processTagLibConfigs((TaglibType) value, webcommon);
            } else if (value instanceof SecurityRoleType) {
                // Each security-role element becomes its own SecurityRole; duplicate role names
                // are not merged here.
                roles.add(processSecurityRoles((SecurityRoleType) value));
            } else if (value instanceof SecurityConstraintType) {
                // webAppDescriptor is passed along so the helper can apply the version check on
                // http-method-omission.
                constraints.add(processSecurityConstraints((SecurityConstraintType) value, webAppDescriptor));
            } else if (value instanceof LoginConfigType) {
                processLoginConfig((LoginConfigType) value, webcommon);
            } else if (value instanceof EnvEntryType) {
                // Reference and resource elements are kept as the raw JAXB objects, with no
                // conversion in this class.
                envEntryTypes.add((EnvEntryType) value);
            } else if (value instanceof EjbRefType) {
                ejbRefTypes.add((EjbRefType) value);
            } else if (value instanceof EjbLocalRefType) {
                ejbLocalRefTypes.add((EjbLocalRefType) value);
            } else if (value instanceof ResourceRefType) {
                resourceRefTypes.add((ResourceRefType) value);
            } else if (value instanceof ResourceEnvRefType) {
                resourceEnvRefTypes.add((ResourceEnvRefType) value);
            } else if (value instanceof MessageDestinationRefType) {
                messageDestinationRefTypes.add((MessageDestinationRefType) value);
            } else if (value instanceof ServiceRefType) {
                serviceRefTypes.add((ServiceRefType) value);
            } else if (value instanceof PersistenceContextRefType) {
                persistenceContextRefTypes.add((PersistenceContextRefType) value);
            } else if (value instanceof PersistenceUnitRefType) {
                persistenceUnitRefTypes.add((PersistenceUnitRefType) value);
            } else if (value instanceof LifecycleCallbackType) {
                // post-construct and pre-destroy share one type; the element name tells them apart
                QName qname = element.getName();
                // A callback whose element name is null is dropped without any log message.
                if (qname != null) {
                    if ("post-construct".equals(qname.getLocalPart())) {
                        postConstructTypes.add((LifecycleCallbackType) value);
                    } else if ("pre-destroy".equals(qname.getLocalPart())) {
                        preDestroyTypes.add((LifecycleCallbackType) value);
                    } else {
                        // Any other local name is only logged, not rejected, and that callback is
                        // left out of both lists.
                        if (logger.isLoggable(JeusMessage_WebContainer0._1203_LEVEL)) {
                            logger.log(JeusMessage_WebContainer0._1203_LEVEL, JeusMessage_WebContainer0._1203, qname);
                        }
                    }
                }
            } else if (value instanceof DataSourceType) {
                // Each version-gated branch throws message 3254 with the element's tag and message
                // 3249 as arguments. The throw happens before the add, so nothing from the failing
                // element reaches a list.
                if (!webAppDescriptor.isMoreThan_2_5()) {
                    throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3254, new Object[]{"<data-source>", JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3249)}));
                }
                dataSources.add((DataSourceType) value);
            } else if (value instanceof MailSessionType) {
                // Same gate as for data sources, applied to mail sessions.
                if (!webAppDescriptor.isMoreThan_2_5()) {
                    throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3254, new Object[]{"<mail-session>", JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3249)}));
                }
                mailSessionTypes.add((MailSessionType) value);
            } else if (value instanceof JmsConnectionFactoryType) {
                // Same gate, applied to JMS connection factories.
                if (!webAppDescriptor.isMoreThan_2_5()) {
                    throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3254, new Object[]{"<jms-connection-factory>", JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3249)}));
                }
                jmsConnectionFactoryTypes.add((JmsConnectionFactoryType) value);
            } else if (value instanceof JmsDestinationType) {
                // Same gate, applied to JMS destinations.
                if (!webAppDescriptor.isMoreThan_2_5()) {
                    throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3254, new Object[]{"<jms-destination>", JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3249)}));
                }
                jmsDestinationTypes.add((JmsDestinationType) value);
            } else if (value instanceof ConnectionFactoryResourceType) {
                // Same gate, applied to connection-factory resources.
                if (!webAppDescriptor.isMoreThan_2_5()) {
                    throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3254, new Object[]{"<connection-factory-resource>", JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3249)}));
                }
                connectionFactoryResourceTypes.add((ConnectionFactoryResourceType) value);
            } else if (value instanceof AdministeredObjectType) {
                // Same gate, applied to administered objects.
                if (!webAppDescriptor.isMoreThan_2_5()) {
                    throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3254, new Object[]{"<administered-object>", JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3249)}));
                }
                administeredObjectTypes.add((AdministeredObjectType) value);
            }
        }

        // These setters run only if the loop ends without an exception; a throw leaves webcommon
        // with whatever the direct-write helpers had already applied.
        webcommon.setSecurityRoles(roles);
        webcommon.setSecurityConstraints(constraints);
        webcommon.setEnvEntryTypes(envEntryTypes);
        webcommon.setEjbRefTypes(ejbRefTypes);
        webcommon.setEjbLocalRefTypes(ejbLocalRefTypes);
        webcommon.setServiceRefTypes(serviceRefTypes);
        webcommon.setResourceRefTypes(resourceRefTypes);
        webcommon.setResourceEnvRefTypes(resourceEnvRefTypes);
        webcommon.setMessageDestinationRefTypes(messageDestinationRefTypes);
        webcommon.setPersistenceContextRefTypes(persistenceContextRefTypes);
        webcommon.setPersistenceUnitRefTypes(persistenceUnitRefTypes);
        webcommon.setPostConstructTypes(postConstructTypes);
        webcommon.setPreDestroyTypes(preDestroyTypes);
        webcommon.setDataSources(dataSources);
        webcommon.setMailSessionTypes(mailSessionTypes);
        webcommon.setJmsConnectionFactoryTypes(jmsConnectionFactoryTypes);
        webcommon.setJmsDestinationTypes(jmsDestinationTypes);
        webcommon.setConnectionFactoryResourceTypes(connectionFactoryResourceTypes);
        webcommon.setAdministeredObjectTypes(administeredObjectTypes);

        // The returned descriptor combines the direct writes made during the loop with the lists
        // set just above.
        return webcommon;
    }

    /**
     * The session timeout is copied whatever the descriptor version, while cookie config and
     * tracking modes are gated. Because the timeout is written first, a descriptor that fails a
     * later gate has already had its timeout set on webcommon when the exception propagates.
     */
    private static void processSessionConfig(SessionConfigType config, WebCommonDescriptor webcommon) throws DescriptorException {
        // The timeout value is narrowed to int with intValue() before it is stored.
        if (config.isSetSessionTimeout())
            webcommon.setSessionTimeout(config.getSessionTimeout().getValue().intValue());

        WebAppDescriptor webAppDescriptor = webcommon.getWebAppDescriptor();
        if (config.isSetCookieConfig()) {
            // The gate is tested before anything of the cookie config is read, so a failing
            // descriptor leaves no cookie settings on webcommon.
            if (!webAppDescriptor.isMoreThan_2_5()) {
                throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3254, new Object[]{"<cookie-config>", JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3249)}));
            }

            CookieConfigType cookieConfigType = config.getCookieConfig();

            // A fresh SessionCookieDescriptor is built, and only the sub-elements marked as set
            // are copied onto it; the rest keep whatever SessionCookieDescriptor holds by default.
            SessionCookieDescriptor cookieDescriptor = new SessionCookieDescriptor();

            if (cookieConfigType.isSetName()) {
                cookieDescriptor.setCookieName(cookieConfigType.getName().getValue());
            }

            if (cookieConfigType.isSetDomain()) {
                cookieDescriptor.setDomain(cookieConfigType.getDomain().getValue());
            }

            if (cookieConfigType.isSetPath()) {
                cookieDescriptor.setPath(cookieConfigType.getPath().getValue());
            }

            if (cookieConfigType.isSetComment()) {
                cookieDescriptor.setComment(cookieConfigType.getComment().getValue());
            }

            if (cookieConfigType.isSetHttpOnly()) {
                cookieDescriptor.setHttpOnly(cookieConfigType.getHttpOnly().isValue());
            }

            if (cookieConfigType.isSetSecure()) {
                cookieDescriptor.setSecure(cookieConfigType.getSecure().isValue());
            }

            // The max-age value is narrowed with intValue() in the same way as the session
            // timeout.
            if (cookieConfigType.isSetMaxAge()) {
                cookieDescriptor.setMaxAge(cookieConfigType.getMaxAge().getValue().intValue());
            }

            // The cookie descriptor is attached even when none of its sub-elements were set.
            webcommon.setSessionCookieDescriptor(cookieDescriptor);
        }

        // The version gate is tested only when tracking modes are present, so a descriptor without
        // them passes whatever its version.
        if (config.isSetTrackingMode()) {
            if (!webAppDescriptor.isMoreThan_2_5()) {
                throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3254, new Object[]{"<tracking-mode>", JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3249)}));
            }

            List<TrackingModeType> trackingModeTypes = config.getTrackingMode();
            // Each mode is added one at a time in document order; repeated modes are passed to
            // addSessionTrackingMode as given.
            for (TrackingModeType trackingModeType : trackingModeTypes) {
                webcommon.addSessionTrackingMode(trackingModeType.getValue());
            }
        }
    }

    /**
     * A missing role-name element gives a SecurityRole with a null name. Of any description
     * elements, only the first is kept; for example, descriptions "a" then "b" give "a".
     * getDescription() is used directly without a null check, so it must return a list.
     */
    @SuppressWarnings("unchecked")
    private static SecurityRole processSecurityRoles(SecurityRoleType config) {
        String roleName = null, description = null;
        RoleNameType roleNameElement = config.getRoleName();
        if (roleNameElement != null) {
            roleName = roleNameElement.getValue();
        }

        List<jeus.xml.binding.j2ee.DescriptionType> descriptionElement = config.getDescription();

        if (descriptionElement.size() > 0) {
            description = descriptionElement.get(0).getValue();
        }

        return new SecurityRole(description, roleName);
    }

    /**
     * Builds one SecurityConstraint from three parts: its web resource collections, an optional
     * auth constraint and an optional user-data constraint. An absent auth-constraint leaves the
     * field null, while one present with no role names gives an AuthConstraint whose roleNames is
     * null, so the two cases stay distinguishable. It throws at the first collection that uses
     * http-method-omission under a version that fails the gate, and the resources built so far are
     * discarded.
     */
    @SuppressWarnings("unchecked")
    private static SecurityConstraint processSecurityConstraints(SecurityConstraintType config, WebAppDescriptor webAppDescriptor) throws DescriptorException {
        String resName, acDescription, udcDescription, transpotGuarantee;
        List<WebResourceCollectionType> collectionList;
        List<UrlPatternType> urlPatternList;
        List<String> httpMethodList;
        List<RoleNameType> roleNameList;
        List<DescriptionType> descriptionList;
        int collectionCount, urlPatternCount, httpMethodCount, roleNameCount;

        // With no collections this list stays empty, and the empty list is still set on the
        // constraint.
        List<WEBResource> webResources = new ArrayList<WEBResource>();
        collectionList = config.getWebResourceCollection();
        collectionCount = collectionList.size();

        if (collectionCount > 0) {
            for (int i = 0; i < collectionCount; i++) {
                WebResourceCollectionType collection = collectionList.get(i);

                // These are reset for each collection so values from the previous iteration cannot
                // leak into this resource.
                resName = null;
                // The pattern and method arrays stay null, not zero-length, when their lists are
                // empty.
                String[] urlPatterns = null;
                String[] httpMethods = null;
                jeus.xml.binding.j2ee.String resNameTree = collection.getWebResourceName();
                if (resNameTree != null) {
                    resName = resNameTree.getValue();
                }

                urlPatternList = collection.getUrlPattern();
                urlPatternCount = urlPatternList.size();

                if (urlPatternCount > 0) {
                    // The array is sized to the list and filled by index, so a null entry leaves a
                    // null slot at the same position. For example, patterns "/a", null, "/b" give
                    // an array of length 3 whose middle slot is null.
                    urlPatterns = new String[urlPatternCount];
                    for (int k = 0; k < urlPatternCount; k++) {
                        UrlPatternType urlPattern = urlPatternList.get(k);
                        if (urlPattern != null) {
                            urlPatterns[k] = urlPattern.getValue();
                        }
                    }
                }

                httpMethodList = collection.getHttpMethod();
                httpMethodCount = httpMethodList.size();
                if (httpMethodCount > 0) {
                    httpMethods = new String[httpMethodCount];
                    // Method names are copied by index in the same way, so positions line up with
                    // the source list.
                    for (int k = 0; k < httpMethodCount; k++) {
                        String httpMethod = httpMethodList.get(k);
                        if (httpMethod != null) {
                            httpMethods[k] = httpMethod;
                        }
                    }
                }

                // The check is made per collection, after its patterns and methods have been read
                // but before its WEBResource is added.
                if (collection.isSetHttpMethodOmission() && !webAppDescriptor.isMoreThan_2_5()) {
                    throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3254, new Object[]{"<http-method-omission>", JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3249)}));
                }

                WEBResource resource = new WEBResource();
                resource.setResourceName(resName);
                resource.setURLPatterns(urlPatterns);
                resource.setHttpMethods(httpMethods);
                webResources.add(resource);
            }
        }

        AuthConstraint authConstraint = null;
        String[] roleNames;
        AuthConstraintType authConstTree = config.getAuthConstraint();

        // With no auth-constraint element, authConstraint stays null on the result.
        if (authConstTree != null) {
            roleNames = null;
            acDescription = null;

            roleNameList = authConstTree.getRoleName();
            roleNameCount = roleNameList.size();
            if (roleNameCount > 0) {
                roleNames = new String[roleNameCount];
                for (int i = 0; i < roleNameCount; i++) {
                    RoleNameType roleNameTree = roleNameList.get(i);
                    if (roleNameTree != null) {
                        roleNames[i] = roleNameTree.getValue();
                    }
                }
            }

            // descriptionList is reused for the user-data description below; only the first entry
            // is taken in each case.
            descriptionList = authConstTree.getDescription();

            if (descriptionList.size() > 0) {
                acDescription = descriptionList.get(0).getValue();
            }

            authConstraint = new AuthConstraint();
            authConstraint.setRoleNames(roleNames);
            authConstraint.setDescription(acDescription);
        }

        UserDataConstraint userDataConstraint = null;
        UserDataConstraintType userDataConstTree = config.getUserDataConstraint();
        // With no user-data-constraint element, userDataConstraint stays null; a present element
        // with no transport guarantee gives a null guarantee instead.
        if (userDataConstTree != null) {
            transpotGuarantee = null;
            udcDescription = null;

            TransportGuaranteeType transpotGuaranteeTree = userDataConstTree.getTransportGuarantee();
            if (transpotGuaranteeTree != null) {
                transpotGuarantee = transpotGuaranteeTree.getValue();
            }

            // As with the auth constraint, getDescription() must return a list, since size() is
            // called on it directly.
            descriptionList = userDataConstTree.getDescription();

            if (descriptionList.size() > 0) {
                udcDescription = descriptionList.get(0).getValue();
            }

            userDataConstraint = new UserDataConstraint();
            userDataConstraint.setTransGuarantee(transpotGuarantee);
            userDataConstraint.setDescription(udcDescription);
        }

        SecurityConstraint constraint = new SecurityConstraint();
        constraint.setWEBResourceCollection(webResources);
        constraint.setAuthConstraint(authConstraint);
        constraint.setUserDataConstraint(userDataConstraint);

        return constraint;
    }

    /**
     * A LoginConfig is always created and set, even when every child element is absent. In that
     * case its auth method and realm stay unset, and no FormLoginConfig is attached.
     */
    private static void processLoginConfig(LoginConfigType config, WebCommonDescriptor webcommon) {

        LoginConfig loginConfig = new LoginConfig();
        AuthMethodType authMethodTree = config.getAuthMethod();

        if (authMethodTree != null) {
            loginConfig.setAuthMethod(authMethodTree.getValue());
        }

        jeus.xml.binding.j2ee.String realmNameTree = config.getRealmName();
        if (realmNameTree != null) {
            loginConfig.setRealmName(realmNameTree.getValue());
        }

        FormLoginConfigType formLoginConfigTree = config.getFormLoginConfig();
        // The form login config is attached only when the element exists; inside it, a missing
        // login or error page is left unset.
        if (formLoginConfigTree != null) {
            WarPathType formLoginPageTree, formErrorPageTree;
            FormLoginConfig formLoginConfig = new FormLoginConfig();

            formLoginPageTree = formLoginConfigTree.getFormLoginPage();
            if (formLoginPageTree != null) {
                formLoginConfig.setLoginPage(formLoginPageTree.getValue());
            }

            formErrorPageTree = formLoginConfigTree.getFormErrorPage();
            if (formErrorPageTree != null) {
                formLoginConfig.setErrorPage(formErrorPageTree.getValue());
            }

            loginConfig.setFormLoginConfig(formLoginConfig);
        }

        // If several login-config elements appear, each call passes a new LoginConfig to
        // setLoginConfig in document order.
        webcommon.setLoginConfig(loginConfig);
    }

    /**
     * A mapping is recorded only when both extension and MIME type are present; if either is
     * missing, the entry is dropped without an error.
     */
    private static void processMimeMappings(MimeMappingType config, WebCommonDescriptor webcommon) {
        String extension, type;
        jeus.xml.binding.j2ee.String mimeExtension;
        MimeTypeType mimeType;
        extension = null;
        type = null;

        mimeExtension = config.getExtension();
        if (mimeExtension != null) {
            extension = mimeExtension.getValue();
        }

        mimeType = config.getMimeType();
        if (mimeType != null) {
            type = mimeType.getValue();
        }

        if (extension != null && type != null) {
            webcommon.setMimeMapping(extension, type);
        }
    }

    /**
     * Welcome files are appended in document order, and several welcome-file-list elements all add
     * to the same webcommon.
     */
    private static void processWelcomeFiles(WelcomeFileListType config, WebCommonDescriptor webcommon) {

        List<String> welcomeFiles = config.getWelcomeFile();
        for (String welcomeFile : welcomeFiles) {
            webcommon.addWelcomeFileList(welcomeFile);
        }
    }

    /**
     * An error code takes precedence over exception-type; the exception type is read only when no
     * error code is present. The code is turned into a string, so an error code of 404 is stored
     * under the key "404". The page is registered only when both a key and a location are found.
     */
    private static void processErrorPages(ErrorPageType config, WebCommonDescriptor webcommon) {

        jeus.xml.binding.j2ee.ErrorCodeType errorCode;
        jeus.xml.binding.j2ee.FullyQualifiedClassType exceptionType;
        jeus.xml.binding.j2ee.WarPathType locationNode;
        String error, location;
        error = null;
        location = null;

        errorCode = config.getErrorCode();
        if (errorCode != null) {
            // errorCode.getValue() is used without a null check, so a present error-code element
            // must carry a value.
            error = errorCode.getValue().toString();
        } else {
            exceptionType = config.getExceptionType();
            if (exceptionType != null) {
                error = exceptionType.getValue();
            }
        }

        locationNode = config.getLocation();
        if (locationNode != null) {
            location = locationNode.getValue();
        }

        if (error != null && location != null) {
            webcommon.addErrorPage(error, location);
        }
    }

    /**
     * Unlike the MIME and error-page helpers, this adds the taglib even when the uri or the
     * location is null, passing null straight to addTaglib.
     */
    private static void processTagLibConfigs(TaglibType config, WebCommonDescriptor webcommon) {

        jeus.xml.binding.j2ee.String uriNode;
        jeus.xml.binding.j2ee.PathType locationNode;
        String uri, location;
        uri = null;
        location = null;

        uriNode = config.getTaglibUri();
        if (uriNode != null) {
            uri = uriNode.getValue();
        }

        locationNode = config.getTaglibLocation();
        if (locationNode != null) {
            location = locationNode.getValue();
        }

        webcommon.addTaglib(uri, location);
    }
}
