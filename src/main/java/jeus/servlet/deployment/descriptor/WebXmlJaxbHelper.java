/*
 * Turns a JAXB-bound web.xml or web-fragment tree (WebAppType) into a WebAppDescriptor.
 * configureWeb first records the effective version and metadata-complete flag, then has
 * configureCommonElements walk the mixed element list. That walk dispatches each wrapped value by
 * its type to a process* helper, which adds servlets, filters, mappings, listeners, JSP config and
 * similar entries to the shared descriptor. A second pass stores absolute ordering and
 * deny-uncovered-http-methods, WebCommonJaxbHelper builds the common part, and setWebApp stores
 * the tree and validates it. Elements that the descriptor's version does not allow raise
 * DescriptorException.
 */
package jeus.servlet.deployment.descriptor;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.MultipartConfigElement;
import javax.xml.bind.JAXBElement;

import jeus.management.j2ee.servlet.RegistrationType;
import jeus.servlet.deployment.ConfigConstants;
import jeus.servlet.filter.FilterDef;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.property.PropertyUtil;
import jeus.servlet.property.WebProperties;
import jeus.util.JeusProperties;
import jeus.util.message.JeusMessageBundles;
import jeus.xml.binding.BindingHelper;
import jeus.xml.binding.j2ee.AbsoluteOrderingType;
import jeus.xml.binding.j2ee.DescriptionType;
import jeus.xml.binding.j2ee.DispatcherType;
import jeus.xml.binding.j2ee.DisplayNameType;
import jeus.xml.binding.j2ee.EmptyType;
import jeus.xml.binding.j2ee.FilterMappingType;
import jeus.xml.binding.j2ee.FilterNameType;
import jeus.xml.binding.j2ee.FilterType;
import jeus.xml.binding.j2ee.FullyQualifiedClassType;
import jeus.xml.binding.j2ee.JavaIdentifierType;
import jeus.xml.binding.j2ee.JspConfigType;
import jeus.xml.binding.j2ee.JspFileType;
import jeus.xml.binding.j2ee.JspPropertyGroupType;
import jeus.xml.binding.j2ee.ListenerType;
import jeus.xml.binding.j2ee.LocaleEncodingMappingListType;
import jeus.xml.binding.j2ee.LocaleEncodingMappingType;
import jeus.xml.binding.j2ee.LoginConfigType;
import jeus.xml.binding.j2ee.MultipartConfigType;
import jeus.xml.binding.j2ee.OrderingOthersType;
import jeus.xml.binding.j2ee.ParamValueType;
import jeus.xml.binding.j2ee.PathType;
import jeus.xml.binding.j2ee.RoleNameType;
import jeus.xml.binding.j2ee.RunAsType;
import jeus.xml.binding.j2ee.SecurityRoleRefType;
import jeus.xml.binding.j2ee.ServletMappingType;
import jeus.xml.binding.j2ee.ServletNameType;
import jeus.xml.binding.j2ee.ServletType;
import jeus.xml.binding.j2ee.SessionConfigType;
import jeus.xml.binding.j2ee.TaglibType;
import jeus.xml.binding.j2ee.TrueFalseType;
import jeus.xml.binding.j2ee.UrlPatternType;
import jeus.xml.binding.j2ee.WebAppType;
import jeus.xml.binding.j2ee.XsdStringType;

public class WebXmlJaxbHelper implements ConfigConstants {

    /**
     * Convenience overload that fills a fresh, empty descriptor and returns it.
     */
    public static WebAppDescriptor configureWeb(final WebAppType webApp) throws DescriptorException {
        final WebAppDescriptor webAppDesc = new WebAppDescriptor();
        return configureWeb(webApp, webAppDesc);

    }

    /**
     * The metadata-complete flag is true only when the attribute is present and true; an absent
     * attribute counts as false, and versions up to 2.4 override it later.
     */
    @SuppressWarnings("unchecked")
    public static WebAppDescriptor configureWeb(final WebAppType webApp, final WebAppDescriptor webAppDescriptor) throws DescriptorException {
        //Skip isMetadataComplete value for 24.
        final boolean metadaComplete = webApp.isSetMetadataComplete() && webApp.isMetadataComplete();

        // The version is recorded before any element is processed, so the version checks made
        // while the elements are read run after it has been set.
        setVersionAndMetadaComplete(webAppDescriptor, webApp.getVersion(), metadaComplete);

        // A single list holds every top-level child element in document order, each wrapped in a
        // JAXBElement, so the loops below unwrap and dispatch on the value's runtime type.
        final List listFromJaxb = webApp.getDescriptionAndDisplayNameAndIcon();
        configureCommonElements(listFromJaxb, webAppDescriptor);

        // A second pass over the same list handles the two elements that configureCommonElements
        // does not store. By now any absolute-ordering has already passed that method's version
        // check.
        for (int i = 0; i < listFromJaxb.size(); i++) {
            final JAXBElement jaxbElement = (JAXBElement) listFromJaxb.get(i);
            final Object o = jaxbElement.getValue();

            if (o instanceof AbsoluteOrderingType) {
                processAbsoluteOrderings((AbsoluteOrderingType) o, webAppDescriptor);
            } else if (o instanceof EmptyType) {
                // Several empty marker elements share EmptyType, so only the element's local name
                // tells them apart; other empty elements are ignored here.
                String localPart = jaxbElement.getName().getLocalPart();
                if ("deny-uncovered-http-methods".equals(localPart)) {
                    // deny-uncovered-http-methods is accepted only when the descriptor reports a
                    // version above 3.0; otherwise the whole configuration fails.
                    if (!webAppDescriptor.isMoreThan_3_0()) {
                        throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3254, new Object[]{
                                "<deny-uncovered-http-methods>", JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3250, new Object[]{"3.1"})}));
                    }
                    webAppDescriptor.setDenyUncoveredHttpMethods(true);
                }
            }
        }

        // The common part is built from the same element list and the partly filled descriptor,
        // then attached to that descriptor.
        final WebCommonDescriptor webCommonDesc = WebCommonJaxbHelper.configWebCommon(listFromJaxb, webAppDescriptor);
        webAppDescriptor.setWebCommonDescriptor(webCommonDesc);

        // Runs last because validate inspects the servlet mappings collected by the passes above.
        setWebApp(webApp, webAppDescriptor);

        return webAppDescriptor;
    }

    /**
     * Dispatches each element by value type and fills the descriptor in document order, so
     * mappings and parameters are added in the order they appear. Values of any type not listed
     * are skipped. The method is public and takes only a list and a descriptor, so callers can
     * feed it any element list of this shape.
     */
    public static void configureCommonElements(final List listFromJaxb, final WebAppDescriptor webAppDescriptor) throws DescriptorException {

        for (int i = 0; i < listFromJaxb.size(); i++) {
            final JAXBElement jaxbElement = (JAXBElement) listFromJaxb.get(i);
            final Object o = jaxbElement.getValue();

            if (o instanceof ParamValueType) {
                processContextParameters((ParamValueType) o, webAppDescriptor);
            } else if (o instanceof ServletType) {
                processServlets((ServletType) o, webAppDescriptor);
            } else if (o instanceof ServletMappingType) {
                processServletMappings((ServletMappingType) o, webAppDescriptor);
            } else if (o instanceof FilterType) {
                processFilters((FilterType) o, webAppDescriptor);
            } else if (o instanceof FilterMappingType) {
                processFilterMappings((FilterMappingType) o, webAppDescriptor);
            } else if (o instanceof ListenerType) {
                processListeners((ListenerType) o, webAppDescriptor);
            } else if (o instanceof DisplayNameType) {
                // Each display-name overwrites the previous one, so the last one wins here until
                // setServletContextName24 resets it.
                final DisplayNameType name = (DisplayNameType) o;
                webAppDescriptor.setDisplayName(name.getValue());
            } else if (o instanceof EmptyType) {
                String localPart = jaxbElement.getName().getLocalPart();
                // Of the empty marker elements, only distributable is handled in this pass; it
                // just switches the flag on.
                if ("distributable".equals(localPart)) {
                    webAppDescriptor.setDistributable(true);
                }
            } else if (o instanceof JspConfigType) {
                processJspConfig((JspConfigType) o, webAppDescriptor);
            } else if (o instanceof LocaleEncodingMappingListType) {
                processLocaleEncodingMappingList((LocaleEncodingMappingListType) o, webAppDescriptor);
            } else if (o instanceof JavaIdentifierType) {
                // name and module-name are only checked against the version here; their values are
                // not stored by this method.
                String localPart = jaxbElement.getName().getLocalPart();
                if ("name".equals(localPart)) {
                    if (!webAppDescriptor.isMoreThan_2_5()) {
                        throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3254, new Object[]{
                                "<name>", JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3249)}));
                    }

                } else if ("module-name".equals(localPart)) {
                    if (!webAppDescriptor.isMoreThan_2_5()) {
                        throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3254, new Object[]{
                                "<module-name>", JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3249)}));
                    }
                }
            } else if (o instanceof AbsoluteOrderingType) {
                // Only the version gate lives here; the ordering itself is stored by the second
                // loop in configureWeb.
                if (!webAppDescriptor.isMoreThan_2_5()) {
                    throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3254, new Object[]{
                            "<absolute-ordering>", JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3249)}));
                }

            } else if (o instanceof TaglibType) {
                // A taglib directly under the root is accepted only for a 2.3 descriptor. The JSP
                // config descriptor is created lazily, so several such entries collect in one
                // shared instance.
                if (!webAppDescriptor.isWebApp_2_3()) {
                    throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3254, new Object[]{
                            "<taglib>", JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3247)}));
                }
                JspConfigDescriptorImpl jspConfigDescriptor = webAppDescriptor.getJspConfigDescriptor();
                if (jspConfigDescriptor == null) {
                    jspConfigDescriptor = new JspConfigDescriptorImpl();
                    webAppDescriptor.setJspConfigDescriptor(jspConfigDescriptor);
                }
                TaglibType taglibType = (TaglibType) o;
                // URI and location are trimmed, so whitespace around them in the XML does not end
                // up in the stored taglib entry.
                String uri = taglibType.getTaglibUri().getValue().trim();
                String location = taglibType.getTaglibLocation().getValue().trim();
                jspConfigDescriptor.addTaglibDescriptor(new TaglibDescriptorImpl(uri, location));
            }
        }
    }

    /**
     * Stores the raw tree on the descriptor, then refreshes the display name and runs the
     * structural checks. Any DescriptorException from validate propagates out of configureWeb.
     */
    private static void setWebApp(WebAppType webApp, WebAppDescriptor webDesc) throws DescriptorException {
        webDesc.setWebApp(webApp);
        setServletContextName24(webApp.getDescriptionAndDisplayNameAndIcon(), webDesc);
        validate(webApp.getDescriptionAndDisplayNameAndIcon(), webDesc);
    }

    /**
     * Splits the version at the first dot. For example, "3.1" gives major 3 and minor 1, so the
     * caller's flag is kept, while "2.4" gives 2 and 4 and forces metadata-complete to true. A
     * null version or one without a dot leaves the descriptor untouched. Both parts must parse as
     * plain integers, or Integer.parseInt throws NumberFormatException.
     */
    public static void setVersionAndMetadaComplete(final WebAppDescriptor webAppDescriptor, final String version, final boolean metadataComplete) {
        if (version == null) {
            return;
        }

        int idx = version.indexOf('.');
        if (idx >= 0) {
            String major = version.substring(0, idx);
            String minor = version.substring(idx + 1);
            webAppDescriptor.setEffectiveMajorVersion(Integer.parseInt(major));
            webAppDescriptor.setEffectiveMinorVersion(Integer.parseInt(minor));

            // Descriptors of version 2.4 or lower are always treated as metadata-complete.
            if (webAppDescriptor.getEffectiveMajorVersion() == 2 && webAppDescriptor.getEffectiveMinorVersion() <= 4) {
                webAppDescriptor.setMetadataComplete(true);
            } else {
                webAppDescriptor.setMetadataComplete(metadataComplete);
            }
        }
    }

    /**
     * Resets the display name from the DisplayNameType entry that BindingHelper.getSubFirstElement
     * selects from the list. If the list yields none, the display name set earlier is left as it
     * is.
     */
    @SuppressWarnings("unchecked")
    public static void setServletContextName24(final List listFromJaxb, final WebAppDescriptor webDesc) {
        Object _obj = BindingHelper.getSubFirstElement(listFromJaxb, DisplayNameType.class);
        if (_obj != null) {
            DisplayNameType _display = (DisplayNameType) _obj;
            webDesc.setDisplayName(_display.getValue());
        }
    }

    /**
     * Rejects a descriptor with more than one login-config, session-config or jsp-config element,
     * each with its own message. It also rejects any mapped servlet URL pattern that contains a
     * newline.
     */
    @SuppressWarnings("unchecked")
    public static void validate(final List listFromJaxb, final WebAppDescriptor _webDesc) throws DescriptorException {
        List _loginConfig = BindingHelper.getSubList(listFromJaxb, LoginConfigType.class);

        if (_loginConfig != null && _loginConfig.size() > 1) {
            throw new DescriptorException(JeusMessage_WebContainer2._3703);
        }

        List _sessConfig = BindingHelper.getSubList(listFromJaxb, SessionConfigType.class);

        if (_sessConfig != null && _sessConfig.size() > 1) {
            throw new DescriptorException(JeusMessage_WebContainer2._3708);
        }

        List _jspConfig = BindingHelper.getSubList(listFromJaxb, JspConfigType.class);

        if (_jspConfig != null && _jspConfig.size() > 1) {
            throw new DescriptorException(JeusMessage_WebContainer2._3715);
        }

        // The element-count checks need only the list; the mapping check needs a descriptor, so a
        // null descriptor ends validation after the counts.
        if (_webDesc == null) {
            return;
        }

        // Walks every URL pattern of every servlet name. A single pattern such as "/a\n/b" fails
        // the whole descriptor.
        Map<String, List<String>> servletMap = _webDesc.getServletMappings();

        if (servletMap != null) {
            for (List<String> _urlPatterns : servletMap.values()) {
                for (String _url : _urlPatterns) {
                    if (_url != null && _url.contains("\n")) {
                        throw new DescriptorException(JeusMessage_WebContainer2._3709);
                    }
                }
            }
        }
    }

    /**
     * Adds one context parameter as it is, with no trimming, unlike servlet and filter init
     * parameters.
     */
    private static void processContextParameters(final ParamValueType contextParam, final WebAppDescriptor webAppDesc) throws DescriptorException {

        final jeus.xml.binding.j2ee.String paramName = contextParam.getParamName();
        String name = paramName.getValue();

        final XsdStringType paramValue = contextParam.getParamValue();
        String value = paramValue.getValue();

        webAppDesc.addContextParam(name, value);
    }

    private static void processServletMappings(final ServletMappingType config,
                                               final WebAppDescriptor webAppDesc) throws DescriptorException {
        // Stays null when servlet-name is absent, and that null is passed on with each pattern.
        String servletName = null;

        final ServletNameType servletNameNode = config.getServletName();
        if (servletNameNode != null) {
            servletName = servletNameNode.getValue();
        }

        WebProperties containerProperties = PropertyUtil.getContainerProperties();

        List urlPatternList = config.getUrlPattern();

        // The pre-2.5 single-pattern rule is enforced only when the container property enables it.
        // With the property on, two url-pattern elements in a 2.4 descriptor throw; with it off,
        // both are added.
        if (containerProperties.VALIDATE_WEB_XML_2_5_CHANGES.value) {

            if (!webAppDesc.isMoreThan_2_4() && urlPatternList.size() > 1) {
                //before 2.5, <url-pattern> may occur only once.
                throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3254, new Object[]{
                        "<url-pattern>", JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3246)}));
            }
        }

        // Each pattern becomes its own addServletMapping call under the same servlet name, so one
        // mapping element with three patterns yields three entries.
        for (Iterator iter2 = urlPatternList.iterator(); iter2.hasNext(); ) {
            final Object item2 = iter2.next();
            final UrlPatternType urlPatternType = (UrlPatternType) item2;
            final String urlPattern = urlPatternType.getValue();

            webAppDesc.addServletMapping(servletName, urlPattern);
        }
    }

    /**
     * Builds one ServletDescriptor from a servlet element, checking the version for each element
     * that newer versions introduced, and registers it under its name.
     */
    private static void processServlets(final ServletType servlet, final WebAppDescriptor webAppDescriptor) throws DescriptorException {
        final ServletDescriptor servletDesc = new ServletDescriptor(webAppDescriptor);

        final ServletNameType servletNameType = servlet.getServletName();
        final String servletName = servletNameType.getValue();
        servletDesc.setServletName(servletName);

        final FullyQualifiedClassType servletClassType = servlet.getServletClass();
        // servlet-class takes precedence: when it is present, jsp-file is not read at all.
        if (servletClassType != null) {
            servletDesc.setServletClass(servletClassType.getValue());
        } else {
            final JspFileType jspFileType = servlet.getJspFile();
            /* jsp-file is optional for versions above 3.0 and in CTS mode. */
            if (jspFileType == null && !webAppDescriptor.isMoreThan_3_0() && !JeusProperties.CTS_ENABLED) {
                throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3253));
            }

            if (jspFileType != null) {
                servletDesc.setJSPFile(jspFileType.getValue());
            }
        }

        final String loadOnStartup = servlet.getLoadOnStartup();
        if (loadOnStartup != null) {
            // load-on-startup is passed on as the raw string from the XML.
            servletDesc.setLoadOnStartUp(loadOnStartup);
        }

        // Init parameters are added in document order, with the value trimmed and null as the
        // third argument.
        for (final ParamValueType initParam : servlet.getInitParam()) {
            final String[] nameValue = getParamNameAndValue(initParam);
            servletDesc.addInitParam(nameValue[0], nameValue[1].trim(), null);
        }

        // enabled and async-supported are accepted only above version 2.5, and only when the
        // element is present.
        if (servlet.isSetEnabled()) {
            if (!webAppDescriptor.isMoreThan_2_5()) {
                throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3254, new Object[]{
                        "<enabled>", JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3249)}));
            }
            servletDesc.setEnabled(servlet.getEnabled().isValue());
        }

        final TrueFalseType asyncSupported = servlet.getAsyncSupported();
        if (asyncSupported != null) {
            if (!webAppDescriptor.isMoreThan_2_5()) {
                throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3254, new Object[]{
                        "<async-supported>", JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3249)}));
            }
            servletDesc.setAsyncSupported(asyncSupported.isValue());
        }

        final RunAsType _runAsnode = servlet.getRunAs();
        if (_runAsnode != null) {
            final RoleNameType _role_name = _runAsnode.getRoleName();
            servletDesc.setRunAs(_role_name.getValue());
        }

        // Builds a role-reference array sized to the number of entries. A missing role-name or
        // role-link stays null, and only the first description is kept. With no entries, no array
        // is set on the servlet.
        final List securityRoleRefs = servlet.getSecurityRoleRef();
        final int size = securityRoleRefs.size();
        if (size > 0) {
            final SecurityRoleReference[] roleRefs = new SecurityRoleReference[size];
            for (int i = 0; i < size; i++) {
                final SecurityRoleRefType roleRefTree = (SecurityRoleRefType) securityRoleRefs.get(i);
                String roleName = null;
                RoleNameType element = roleRefTree.getRoleName();
                if (element != null) {
                    roleName = element.getValue();
                }

                String roleLink = null;
                element = roleRefTree.getRoleLink();
                if (element != null) {
                    roleLink = element.getValue();
                }

                String roleDescription = null;
                final List descs = roleRefTree.getDescription();
                if (descs.size() > 0) {
                    roleDescription = ((DescriptionType) descs.get(0)).getValue();
                }

                roleRefs[i] = new SecurityRoleReference();
                roleRefs[i].setRoleName(roleName);
                roleRefs[i].setRoleLink(roleLink);
                roleRefs[i].setDescription(roleDescription);
            }

            servletDesc.setSecurityRoleRefs(roleRefs);
        }

        // multipart-config is gated like the other elements that newer versions introduced.
        if (servlet.isSetMultipartConfig()) {
            if (!webAppDescriptor.isMoreThan_2_5()) {
                throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3254, new Object[]{
                        "<multipart-config>", JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3249)}));
            }
            MultipartConfigType multipartConfigType = servlet.getMultipartConfig();

            //in jaxb, if integer has no value, than it must not set in input, or pass 0 if converts it to primitive from jaxb.
            servletDesc.setMultipartConfig(
                    new MultipartConfigElement(
                            multipartConfigType.isSetLocation() ? multipartConfigType.getLocation().getValue() : null,
                            multipartConfigType.isSetMaxFileSize() ? multipartConfigType.getMaxFileSize().longValue() : -1L,
                            multipartConfigType.isSetMaxRequestSize() ? multipartConfigType.getMaxRequestSize().longValue() : -1L,
                            multipartConfigType.isSetFileSizeThreshold() ? multipartConfigType.getFileSizeThreshold().intValue() : 0));

        }

        // The registration type records whether the servlet came from a fragment or from the main
        // web.xml.
        if (webAppDescriptor.isFragment()) {
            servletDesc.setRegistrationType(RegistrationType.WEB_FRAGMENT_XML);
        } else {
            servletDesc.setRegistrationType(RegistrationType.WEB_XML);
        }

        // The servlet is registered under the name read above.
        webAppDescriptor.addServletDescriptor(servletName, servletDesc);
    }

    /**
     * Either entry is null when its node is absent; only a non-null value is trimmed.
     */
    private static String[] getParamNameAndValue(final ParamValueType paramValueType) {
        // Returns a two-element array of name and trimmed value.
        String paramName = null;
        String paramValue = null;

        final jeus.xml.binding.j2ee.String nameNode = paramValueType.getParamName();
        if (nameNode != null) {
            paramName = nameNode.getValue();
        }

        final XsdStringType valueNode = paramValueType.getParamValue();
        if (valueNode != null) {
            paramValue = valueNode.getValue();
        }
        return new String[]{paramName, (paramValue != null) ? paramValue.trim() : null};
    }

    /**
     * Builds a FilterDef and registers it under its trimmed name. Unlike servlets, the filter name
     * is trimmed before use.
     */
    private static void processFilters(final FilterType config, final WebAppDescriptor webAppDescriptor) throws DescriptorException {

        final FilterDef filterDef = new FilterDef();

        final FilterNameType filterNameType = config.getFilterName();
        String filterName = filterNameType.getValue().trim();
        filterDef.setFilterName(filterName);

        final FullyQualifiedClassType classType = config.getFilterClass();
        filterDef.setClassName(classType.getValue());

        final TrueFalseType asyncSupported = config.getAsyncSupported();
        if (asyncSupported != null) {
            if (!webAppDescriptor.isMoreThan_2_5()) {
                throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3254, new Object[]{
                        "<async-supported>", JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3249)}));
            }
            filterDef.setAsyncSupported(asyncSupported.isValue());
        }

        final List<ParamValueType> initParams = config.getInitParam();
        // When a parameter name repeats, the first one wins. For example, two init-params named
        // "a" with values "1" and "2" keep "1".
        for (ParamValueType initParam : initParams) {
            String[] nameValue = getParamNameAndValue(initParam);
            if (!filterDef.getParameterMap().containsKey(nameValue[0])) {
                filterDef.addInitParameter(nameValue[0], nameValue[1]);
            }
        }

        // A filter from a fragment is marked both through its registration type and through the
        // web-fragment flag.
        if (webAppDescriptor.isFragment()) {
            filterDef.setRegistrationType(RegistrationType.WEB_FRAGMENT_XML);
            filterDef.setIsSetByWebFragment(webAppDescriptor.isFragment());
        } else {
            filterDef.setRegistrationType(RegistrationType.WEB_XML);
        }

        webAppDescriptor.addFilterDef(filterName, filterDef);
    }

    /**
     * Adds one filter mapping entry per url-pattern or servlet-name child, sharing the element's
     * dispatcher list.
     */
    private static void processFilterMappings(final FilterMappingType filterMappingType,
                                              final WebAppDescriptor webAppDesc) throws DescriptorException {
        String filterName = null;
        String mappingName = null;
        boolean isUrl = false;

        final FilterNameType filterNameNode = filterMappingType.getFilterName();
        if (filterNameNode != null) {
            filterName = filterNameNode.getValue();
            // A mapping that names "CDI Conversation Filter" first has a matching filter
            // definition, with that name and the Weld ConversationFilter class, built through
            // processFilters. The mapping therefore has a filter to point at even without a filter
            // element. Each such mapping element repeats this step.
            if(filterName.equals("CDI Conversation Filter")) {
                FilterType cdiConversationalFilterType = new FilterType();
                FilterNameType filterNameType = new FilterNameType();
                filterNameType.setValue("CDI Conversation Filter");
                cdiConversationalFilterType.setFilterName(filterNameType);
                FullyQualifiedClassType classType = new FullyQualifiedClassType();
                classType.setValue("org.jboss.weld.servlet.ConversationFilter");
                cdiConversationalFilterType.setFilterClass(classType);
                WebXmlJaxbHelper.processFilters(cdiConversationalFilterType, webAppDesc);
            }
        }

        // The same dispatcher list goes with every entry produced from this mapping element.
        final List<DispatcherType> dispatchers = filterMappingType.getDispatcher();

        WebProperties containerProperties = PropertyUtil.getContainerProperties();

        List urlPatternOrServletName = filterMappingType.getUrlPatternOrServletName();

        // Same container-property gate as servlet mappings: before 2.5, only one target per
        // filter-mapping element is allowed.
        if (containerProperties.VALIDATE_WEB_XML_2_5_CHANGES.value) {
            if (!webAppDesc.isMoreThan_2_4() && urlPatternOrServletName.size() > 1) {
                //before 2.5, <url-pattern> or <servlet-name> may occur only once.
                throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3254, new Object[]{
                        "<url-pattern> or <servlet-name>", JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3246)}));
            }
        }

        //call once per each url-pattern or servlet-name element.
        for (final Iterator iter2 = urlPatternOrServletName.iterator(); iter2.hasNext(); ) {

            // The isUrl flag tells the descriptor which kind of target it gets, and children of
            // any other type are skipped. For example, url-pattern "/a" then servlet-name "S" give
            // (F, "/a", true) and then (F, "S", false).
            final Object item2 = iter2.next();
            if (item2 instanceof ServletNameType) {
                isUrl = false;
                final ServletNameType servletNameType = (ServletNameType) item2;
                mappingName = servletNameType.getValue();
                webAppDesc.addFilterMapping(filterName, mappingName, isUrl, dispatchers);
            }
            if (item2 instanceof UrlPatternType) {
                isUrl = true;
                final UrlPatternType urlPatternType = (UrlPatternType) item2;
                mappingName = urlPatternType.getValue();
                webAppDesc.addFilterMapping(filterName, mappingName, isUrl, dispatchers);
            }
        }
    }

    /**
     * A listener element without a class is skipped without error. Otherwise it is added with a
     * registration type that follows the fragment flag.
     */
    private static void processListeners(final ListenerType config, final WebAppDescriptor webAppDesc) {

        final FullyQualifiedClassType node = config.getListenerClass();
        if (node != null) {
            final ListenerDescriptor listenerDesc = new ListenerDescriptor();

            final String listenerClass = node.getValue();
            listenerDesc.setListenerClass(listenerClass);

            if (webAppDesc.isFragment()) {
                listenerDesc.setRegistrationType(RegistrationType.WEB_FRAGMENT_XML);
            } else {
                listenerDesc.setRegistrationType(RegistrationType.WEB_XML);
            }

            webAppDesc.addListenerDescriptor(listenerDesc);
        }
    }

    /**
     * Keeps named entries in their order and records only whether an others element appears, not
     * where it is. For example, [A, others, B] gives names A and B with hasOthers set to true.
     */
    private static void processAbsoluteOrderings(final AbsoluteOrderingType config, final WebAppDescriptor webAppDesc) {
        final AbsoluteOrderingDescriptor absoluteOrderingDesc = new AbsoluteOrderingDescriptor();
        final List nameOrOthers = config.getNameOrOthers();
        final int size = nameOrOthers.size();

        for (int i = 0; i < size; i++) {

            final Object entry = nameOrOthers.get(i);
            if (entry instanceof OrderingOthersType) {
                absoluteOrderingDesc.setHasOthers(true);
            } else if (entry instanceof JavaIdentifierType) {
                absoluteOrderingDesc.addName(((JavaIdentifierType) entry).getValue());
            }
        }

        webAppDesc.setAbsoluteOrderingDescriptor(absoluteOrderingDesc);
    }

    /**
     * Always starts a new JSP config descriptor, which replaces the descriptor's current one once
     * taglibs or property groups are present. With neither, nothing is set.
     */
    private static void processJspConfig(final JspConfigType jspConfigType, final WebAppDescriptor webAppDescriptor) {
        JspConfigDescriptorImpl jspConfigDescriptor = new JspConfigDescriptorImpl();
        if (jspConfigType.isSetTaglib()) {
            for (TaglibType taglibType : jspConfigType.getTaglib()) {
                String uri = taglibType.getTaglibUri().getValue().trim();
                String location = taglibType.getTaglibLocation().getValue().trim();
                jspConfigDescriptor.addTaglibDescriptor(new TaglibDescriptorImpl(uri, location));
            }
            webAppDescriptor.setJspConfigDescriptor(jspConfigDescriptor);
        }

        // Each property group copies only the settings present in the XML. Boolean settings are
        // stored as the strings "true" or "false", and unset ones keep the group's defaults.
        if (jspConfigType.isSetJspPropertyGroup()) {
            for (JspPropertyGroupType i : jspConfigType.getJspPropertyGroup()) {
                JspPropertyGroupDescriptorImpl propertyGroupDescriptor = new JspPropertyGroupDescriptorImpl();

                if (i.isSetBuffer()) {
                    propertyGroupDescriptor.setBuffer(i.getBuffer().getValue());
                }

                if (i.isSetDefaultContentType()) {
                    propertyGroupDescriptor.setDefaultContentType(i.getDefaultContentType().getValue());
                }

                if (i.isSetDeferredSyntaxAllowedAsLiteral()) {
                    propertyGroupDescriptor.setDeferredSyntaxAllowedAsLiteral(Boolean.toString(i.getDeferredSyntaxAllowedAsLiteral().isValue()));
                }

                if (i.isSetElIgnored()) {
                    propertyGroupDescriptor.setElIgnored(Boolean.toString(i.getElIgnored().isValue()));
                }

                if (i.isSetErrorOnUndeclaredNamespace()) {
                    propertyGroupDescriptor.setErrorOnUndeclaredNamespace(Boolean.toString(i.getErrorOnUndeclaredNamespace().isValue()));
                }

                // Coda and prelude paths are added in document order, so the order given in the
                // XML is kept.
                if (i.isSetIncludeCoda()) {
                    for (PathType includeCoda : i.getIncludeCoda()) {
                        propertyGroupDescriptor.addIncludeCoda(includeCoda.getValue());
                    }
                }

                if (i.isSetIncludePrelude()) {
                    for (PathType includePrelude : i.getIncludePrelude()) {
                        propertyGroupDescriptor.addIncludePrelude(includePrelude.getValue());
                    }
                }

                if (i.isSetIsXml()) {
                    propertyGroupDescriptor.setXml(Boolean.toString(i.getIsXml().isValue()));
                }

                if (i.isSetPageEncoding()) {
                    propertyGroupDescriptor.setPageEncoding(i.getPageEncoding().getValue());
                }

                if (i.isSetScriptingInvalid()) {
                    propertyGroupDescriptor.setScriptingInvalid(Boolean.toString(i.getScriptingInvalid().isValue()));
                }

                if (i.isSetTrimDirectiveWhitespaces()) {
                    propertyGroupDescriptor.setTrimDirectiveWhitespaces(Boolean.toString(i.getTrimDirectiveWhitespaces().isValue()));
                }

                // A group can match several URL patterns; each is added to the group separately.
                if (i.isSetUrlPattern()) {
                    for (UrlPatternType urlPattern : i.getUrlPattern()) {
                        propertyGroupDescriptor.addUrlPattern(urlPattern.getValue());
                    }
                }
                jspConfigDescriptor.addJspPropertyGroupDescriptor(propertyGroupDescriptor);
            }
            // Setting the same instance again is harmless when taglibs already set it; it also
            // covers the case with property groups only.
            webAppDescriptor.setJspConfigDescriptor(jspConfigDescriptor);
        }
    }

    /**
     * Adds each locale-to-encoding pair to the descriptor in document order.
     */
    private static void processLocaleEncodingMappingList(LocaleEncodingMappingListType mappingListType, WebAppDescriptor webAppDescriptor) {
        for (LocaleEncodingMappingType localeEncodingMapping : mappingListType.getLocaleEncodingMapping()) {
            webAppDescriptor.addLocaleEncodingMapping(localeEncodingMapping.getLocale(), localeEncodingMapping.getEncoding());
        }
    }
}
