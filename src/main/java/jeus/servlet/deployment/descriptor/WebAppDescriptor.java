/*
 * Models the deployment settings of a web application, either the main web.xml or one web
 * fragment, and combines several of them. Parsers fill an instance through the add and set
 * methods. Servlets, servlet and filter mappings, filter definitions, listeners and context params
 * are stored here. Welcome files, mime mappings, error pages, session settings and the JNDI
 * reference lists are kept in a WebCommonDescriptor that the delegating getters expose. On the
 * web.xml descriptor, validateWith rejects conflicting fragment declarations, mergeWith folds the
 * fragments in list order with web.xml entries taking precedence, and afterMergeValidate checks
 * the merged URL mappings. compareTo, equals and hashCode let fragments be ordered and matched by
 * their ordering descriptors and names.
 */
package jeus.servlet.deployment.descriptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.descriptor.JspPropertyGroupDescriptor;
import javax.servlet.descriptor.TaglibDescriptor;

import jeus.servlet.filter.FilterDef;
import jeus.servlet.filter.FilterMap;
import jeus.servlet.filter.util.URLPattern;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.message.JeusMessageBundles;
import jeus.xml.binding.j2ee.AdministeredObjectType;
import jeus.xml.binding.j2ee.ConnectionFactoryResourceType;
import jeus.xml.binding.j2ee.DataSourceType;
import jeus.xml.binding.j2ee.DispatcherType;
import jeus.xml.binding.j2ee.EjbLocalRefType;
import jeus.xml.binding.j2ee.EjbRefType;
import jeus.xml.binding.j2ee.EnvEntryType;
import jeus.xml.binding.j2ee.HandlerChainType;
import jeus.xml.binding.j2ee.HandlerType;
import jeus.xml.binding.j2ee.JavaIdentifierType;
import jeus.xml.binding.j2ee.JmsConnectionFactoryType;
import jeus.xml.binding.j2ee.JmsDestinationType;
import jeus.xml.binding.j2ee.LifecycleCallbackType;
import jeus.xml.binding.j2ee.MailSessionType;
import jeus.xml.binding.j2ee.MessageDestinationRefType;
import jeus.xml.binding.j2ee.ParamValueType;
import jeus.xml.binding.j2ee.PersistenceContextRefType;
import jeus.xml.binding.j2ee.PersistenceUnitRefType;
import jeus.xml.binding.j2ee.PortComponentRefType;
import jeus.xml.binding.j2ee.PropertyType;
import jeus.xml.binding.j2ee.ResourceEnvRefType;
import jeus.xml.binding.j2ee.ResourceRefType;
import jeus.xml.binding.j2ee.ServiceRefType;
import jeus.xml.binding.j2ee.WebAppType;
import jeus.xml.binding.j2ee.XsdQNameType;

/**
 * Comparable is used raw, so compareTo casts its argument and throws ClassCastException for
 * anything that is not a WebAppDescriptor. compareTo looks only at the ordering descriptors, and
 * equals and hashCode look only at name, so two descriptors with the same name compare equal
 * whatever servlets or filters they hold.
 */
public class WebAppDescriptor implements Serializable, Comparable {
	private static final long serialVersionUID = 7L;

	/**
	 * JAXB root element this descriptor was built from; this class only stores it and hands it
	 * back.
	 */
	private WebAppType webApp; // for DD

	private String displayName;

	/**
	 * Context param name to value. addContextParam refuses a second, different value for a name
	 * that is already present, so each name maps to exactly one value.
	 */
	private final Map<String, String> contextParams = new HashMap<String, String>();

	/**
	 * Keyed by servlet name. setServletDescriptor replaces an existing entry silently, while
	 * addServletDescriptor throws when the name is already present.
	 */
	private final Map<String, ServletDescriptor> servlets = new HashMap<String, ServletDescriptor>();

	/**
	 * Servlet name to its URL patterns in the order they were added; addServletMapping normalizes
	 * each pattern before storing it.
	 */
	private final Map<String, List<String>> servletMappings = new HashMap<String, List<String>>();

	/**
	 * Keyed by filter name. addFilterDef keeps the first definition stored for a name and silently
	 * ignores any later one.
	 */
	private final Map<String, FilterDef> filterDefs = new HashMap<String, FilterDef>();
	/**
	 * Filter mappings in declaration order. Duplicates are kept, so one filter can have several
	 * entries, and mergeWith appends fragment mappings to this list.
	 */
	private final List<FilterMap> filterMaps = new ArrayList<FilterMap>();

	/**
	 * Listeners in declaration order; mergeWith skips a fragment listener whose class is already
	 * present in this list.
	 */
	private final List<ListenerDescriptor> listeners = new ArrayList<ListenerDescriptor>();

	/**
	 * Language or full locale name to character encoding, filled by addLocaleEncodingMapping and
	 * read by getEncoding.
	 */
	private final Map<String, String> localeToCharEncodingCache = new HashMap<String, String>();

	/**
	 * Holds the settings that are shared in form with web fragments: welcome files, login config,
	 * mime mappings, error pages, session config and the JNDI reference lists. It is created with
	 * a back reference to this descriptor and can be swapped out through setWebCommonDescriptor.
	 */
	private WebCommonDescriptor webCommonDesc = new WebCommonDescriptor(this);
	/**
	 * Effective servlet spec version. The isWebApp and isMoreThan checks read this field together
	 * with effectiveMinorVersion, and createFilterMap changes how it treats filter URL patterns
	 * for version 2.3.
	 */
	private int effectiveMajorVersion;
	private int effectiveMinorVersion;

	private boolean metadataComplete;

	/**
	 * mergeWith clears this flag when any fragment is not distributable. The merged application
	 * therefore stays distributable only if web.xml and every fragment are.
	 */
	private boolean distributable;

	private boolean isFragment; // if this is a web-fragment, set this variable
								// true.

	private String name; // used for web-fragment-ordering

	/**
	 * validateWith puts this path into its error-page and taglib conflict messages, so that the
	 * message names both fragment jars that disagree.
	 */
	private String relativeJarPath; // for web-fragment, it is relative path in a
									// jar.

	// for web-fragment ordering
	private AbsoluteOrderingDescriptor absoluteOrderingDescriptor;
	/**
	 * Relative ordering of a fragment. compareTo reads its before and after names and its others
	 * flags, and validateWith skips every conflict check as soon as any fragment in the list has
	 * one.
	 */
	private OrderingDescriptor orderingDescriptor;

	/**
	 * Stays null until it is set, or until mergeWith creates one because a fragment brings JSP
	 * config. validateWith treats the taglib URIs listed here as web.xml declarations that
	 * override fragments.
	 */
	private JspConfigDescriptorImpl jspConfigDescriptor;

	private boolean denyUncoveredHttpMethods;

	/**
	 * Until the parser sets the version read from the document, a new descriptor behaves as 3.1.
	 * With that version isMoreThan_2_5 and isMoreThan_3_0 return true and isWebApp_2_3 returns
	 * false, so filter URL patterns get no leading slash added.
	 */
	public WebAppDescriptor() {
		/* default effective version is 3.1 */
		setEffectiveMajorVersion(3);
		setEffectiveMinorVersion(1);
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * A null name or a null value is ignored without error. Repeating the same name with the same
	 * value is allowed; only a different value for an existing name throws. Example: ("a","1")
	 * followed by ("a","1") keeps "1", while ("a","2") then throws and the map still holds "1".
	 * mergeWith catches this exception to keep the value it already has.
	 */
	public void addContextParam(String paramName, String paramValue) throws DescriptorException {
		if (paramName != null && paramValue != null) {
			String prev = contextParams.get(paramName);
			// equals is called on the stored value, so the comparison is case sensitive; "True"
			// and "true" count as a conflict.
			if (prev != null && !prev.equals(paramValue)) {
				throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3072, new Object[]{paramName}));
			}
			contextParams.put(paramName, paramValue);
		}
	}

	/**
	 * Unlike addServletDescriptor, this replaces any descriptor with the same name and raises no
	 * error. mergeWith uses it to register servlets that only a fragment declares.
	 */
	public void setServletDescriptor(ServletDescriptor servletDesc) {
		servlets.put(servletDesc.getServletName(), servletDesc);
	}

	/**
	 * The first definition wins. A later call with a name that is already present is ignored
	 * without error, and mergeWith relies on this so that web.xml filter definitions are never
	 * replaced by fragment ones.
	 */
	public void addFilterDef(String filterName, FilterDef filterDef) {
		if (!filterDefs.containsKey(filterName)) {
			filterDefs.put(filterName, filterDef);
		}
	}
	
	public FilterDef getFilterDef(String filterName){
		return filterDefs.get(filterName);
	}
	
	/**
	 * Returns the field itself, so any change a caller makes shows up in this descriptor.
	 * validateFilterDefinitions and mergeWith read the fragments' definitions through this getter.
	 */
	public Map<String, FilterDef> getFilterDefs(){
		return filterDefs;
	}

	/**
	 * Takes dispatcher types from the XML binding and passes each one to FilterMap as the string
	 * from getValue(). A null filter name or a null mapping skips the call silently, and a null
	 * dispatcher list leaves the map with no dispatcher types added here.
	 */
	public void addFilterMapping(String filterName, String mapping, boolean isUrlPattern,
								 List<DispatcherType> dispatcherTypes) {
		if (filterName != null && mapping != null) {
			FilterMap filterMap = createFilterMap(filterName, mapping, isUrlPattern);

			// An empty list adds no dispatcher types, which has the same effect here as passing
			// null.
			if (dispatcherTypes != null) {
				for (DispatcherType dispatchType : dispatcherTypes)
					filterMap.addDispatcherType(dispatchType.getValue()); // jeus
																			// dtd
																			// element.
			}

			filterMaps.add(filterMap);
		}
	}

	/**
	 * Same flow as the other overload, but it takes javax.servlet.DispatcherType values and passes
	 * each one to FilterMap unchanged.
	 */
	public void addFilterMapping(String filterName, String mapping, boolean isUrlPattern,
								 javax.servlet.DispatcherType[] dispatcherTypes) {
		if (filterName != null && mapping != null) {
			FilterMap filterMap = createFilterMap(filterName, mapping, isUrlPattern);

			if (dispatcherTypes != null) {
				for (int i = 0; i < dispatcherTypes.length; i++)
					filterMap.addDispatcherType(dispatcherTypes[i]); // spec.
																		// defined
																		// variable
			}

			filterMaps.add(filterMap);
		}
	}

	/**
	 * Builds a FilterMap aimed either at a URL pattern or at a servlet name. Only URL patterns are
	 * checked: an invalid one throws the unchecked IllegalArgumentException instead of
	 * DescriptorException, so callers that catch only DescriptorException will not see it. A
	 * servlet-name mapping is stored exactly as given.
	 */
	private FilterMap createFilterMap(String filterName, String mapping, boolean isUrlPattern) {
		FilterMap filterMap = new FilterMap();
		filterMap.setFilterName(filterName);

		// For a 2.3 application a pattern without a leading slash gets one: "foo" becomes "/foo".
		// In any other version "foo" is left as it is and then has to pass URLPattern.isValid on
		// its own.
		if (isUrlPattern) {
			if (isWebApp_2_3() == true) {
				if (!mapping.startsWith("/") && !mapping.startsWith("*.")) {
					mapping = "/" + mapping;
				}
			}

			// servlet's URL pattern check
			if (!URLPattern.isValid(mapping)) {
				// The message carries the pattern after normalization, so for a 2.3 application it
				// shows the leading slash that was added.
				throw new IllegalArgumentException(JeusMessageBundles.getMessage(
						JeusMessage_WebContainer0._1210, new Object[]{mapping}));
			}

			filterMap.setURLPattern(mapping);
		} else
			filterMap.setServletName(mapping);

		return filterMap;
	}

	/**
	 * Returns the list itself, in declaration order; mergeWith appends fragment mappings to it
	 * after its merge loop.
	 */
	public List<FilterMap> getFilterMappings(){
		return filterMaps;
	}
	
	/**
	 * The new descriptor is stored before the duplicate check runs, so when the exception is
	 * thrown the map already holds desc under that name. The message names the servlet that was
	 * there before.
	 */
	public void addServletDescriptor(String servletName, ServletDescriptor desc) throws DescriptorException {
		ServletDescriptor prevDesc = servlets.put(servletName, desc);
		if (prevDesc != null)
			throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3053, new Object[]{prevDesc.getServletName()}));
	}

	/**
	 * Trims the pattern and adds a leading slash to anything that starts with neither "*." nor
	 * "/". Example: " foo/bar " becomes "/foo/bar", while "*.jsp" and "/x" stay as they are. A
	 * null pattern throws NullPointerException at trim.
	 */
	public void addServletMapping(String servletName, String urlPattern) {
		urlPattern = urlPattern.trim();
		// The length test keeps an empty pattern empty after trimming, so "" is stored as "" and
		// does not become "/".
		if (!urlPattern.startsWith("*.") && !urlPattern.startsWith("/") && urlPattern.length() != 0) {
			urlPattern = "/" + urlPattern;
		}

		// The list for a servlet is created on first use. A pattern that is already listed is
		// appended again; afterMergeValidate later rejects such a repeat.
		List<String> urlPatterns = servletMappings.get(servletName);
		if (urlPatterns == null) {
			urlPatterns = new ArrayList<String>();
			servletMappings.put(servletName, urlPatterns);
		}

		urlPatterns.add(urlPattern);
	}

	public void addListenerDescriptor(ListenerDescriptor desc) {
		listeners.add(desc);
	}

	/**
	 * Replaces the common descriptor as a whole. The delegating getters and every later merge step
	 * then read and write the new object.
	 */
	public void setWebCommonDescriptor(WebCommonDescriptor desc) {
		webCommonDesc = desc;
	}

	/**
	 * Delegates to the common descriptor; mergeWith uses this to append each fragment's welcome
	 * files.
	 */
	public void addWelcomeFileList(String welcomeFile) {
		webCommonDesc.addWelcomeFileList(welcomeFile);
	}

	/**
	 * Returns the field itself. validateWith and mergeWith read both the fragments' params and
	 * this descriptor's own params through it.
	 */
	public Map<String, String> getContextParamDescriptors() {
		return contextParams;
	}

	public Map<String, ServletDescriptor> getServletDescriptors() {
		return servlets;
	}

	public ServletDescriptor getServletDescriptor(String servletName) {
		return servlets.get(servletName);
	}

	/**
	 * Returns the field itself. mergeWith adds fragment mappings to it only for servlet names that
	 * are not present here yet.
	 */
	public Map<String, List<String>> getServletMappings() {
		return servletMappings;
	}

	public List<ListenerDescriptor> getListenerDescriptors() {
		return listeners;
	}

	public WebCommonDescriptor getWebCommonDescriptor() {
		return webCommonDesc;
	}

	/**
	 * Delegates to the common descriptor, so the result reflects any welcome files that mergeWith
	 * has appended.
	 */
	public List<String> getWelcomeFileList() {
		return webCommonDesc.getWelcomeFileList();
	}

	public LoginConfig getLoginConfig() {
		return webCommonDesc.getLoginConfig();
	}

	/**
	 * True only for exactly version 2.3; createFilterMap uses it to decide whether to add a
	 * missing leading slash to a filter URL pattern.
	 */
	public boolean isWebApp_2_3() {
		if (effectiveMajorVersion == 2 && effectiveMinorVersion == 3) {
			return true;
		}
		return false;
	}

	public boolean isWebApp_2_4() {
		if (effectiveMajorVersion == 2 && effectiveMinorVersion == 4) {
			return true;
		}
		return false;
	}

	public void setEffectiveMajorVersion(int effectiveMajorVersion) {
		this.effectiveMajorVersion = effectiveMajorVersion;
	}

	public int getEffectiveMajorVersion() {
		return effectiveMajorVersion;
	}

	public void setEffectiveMinorVersion(int effectiveMinorVersion) {
		this.effectiveMinorVersion = effectiveMinorVersion;
	}

	public int getEffectiveMinorVersion() {
		return effectiveMinorVersion;
	}

	/**
	 * True for 2.5 and for any major version above 2. Example: 2.5 and 3.0 give true, while 2.4
	 * gives false.
	 */
	public boolean isMoreThan_2_4() {
		if ((effectiveMajorVersion == 2 && effectiveMinorVersion == 5) || effectiveMajorVersion > 2) {
			return true;
		}
		return false;
	}

	/**
	 * Only the major version is checked. Example: 2.5 gives false and 3.0 gives true.
	 */
	public boolean isMoreThan_2_5() {
		if (effectiveMajorVersion > 2) {
			return true;
		}
		return false;
	}

	/**
	 * 
	 * @return true if the major version is 3 or more and the minor version is above 0; 3.0 is not included.
	 */
	public boolean isMoreThan_3_0() {
		// Example: the default 3.1 gives true, while 3.0 gives false because its minor version is
		// 0.
		if (effectiveMajorVersion >= 3 && effectiveMinorVersion > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Called on the web.xml descriptor before mergeWith; it throws DescriptorException at the
	 * first conflict it cannot resolve. A key that web.xml also declares resolves a conflict,
	 * because the web.xml value wins when the descriptors are merged. Each check records the first
	 * fragment's value for a key and compares later fragments against that value, so the order of
	 * the list decides which fragment counts as the first declarer. The checks run in this order:
	 * mime mappings, context params, session timeout, session cookie, servlets, filters, error
	 * pages, taglibs, and then each kind of JNDI reference.
	 */
	public void validateWith(List<WebAppDescriptor> webFragmentDescriptorList) throws DescriptorException {
		// If web.xml has an absolute ordering, or any fragment declares a relative ordering, the
		// method returns before running any conflict check.
		if(this.absoluteOrderingDescriptor != null){
			return;
		}

		// A single fragment with a relative ordering is enough to skip every check for the whole
		// list.
		for(WebAppDescriptor webFragmentDesc : webFragmentDescriptorList){
			if(webFragmentDesc.getOrderingDescriptor()!= null){
				return;
			}

		}
		// mimeMapping check
		Map<String, String> gatheredParams = new HashMap<String, String>();
		// Mime mappings: the first fragment that maps an extension fixes its type. A later
		// fragment that maps the same extension to a different type throws unless web.xml maps
		// that extension too. The same value from several fragments is accepted.
		for(WebAppDescriptor webFragmentDesc : webFragmentDescriptorList){
			for(Map.Entry<String, String> entry : webFragmentDesc.getWebCommonDescriptor().getMimeMappings().entrySet()){
				String name = entry.getKey();
				String value = entry.getValue();
				if(gatheredParams.containsKey(name)){
					if(!value.equals(gatheredParams.get(name))) {
						// A conflict is forgiven only when web.xml maps the extension; its value
						// does not have to match either fragment.
						boolean conflictResolved = getWebCommonDescriptor().getMimeMappings().containsKey(name);
						if(!conflictResolved){
							throw new DescriptorException(JeusMessageBundles.getMessage(
									JeusMessage_WebContainer2._3008, new Object[]{name}));
						}
					}
				} else {
					gatheredParams.put(name, value);
				}
			}
		}

		// context-param check : the value of same param name must be same.
		gatheredParams.clear();
		// Context params follow the same rule as mime mappings, reusing the cleared map. A
		// conflict is resolved when web.xml declares the param name, whatever value it gives.
		for(WebAppDescriptor webFragmentDesc : webFragmentDescriptorList){
			Map<String, String> contextParamDescriptors = webFragmentDesc.getContextParamDescriptors();
			for(Map.Entry<String, String> entry : contextParamDescriptors.entrySet()){
				String name = entry.getKey();
				String value = entry.getValue();
				if(gatheredParams.containsKey(name)){
					if(!value.equals(gatheredParams.get(name))) {
						boolean conflictResolved = false;
						// Checks whether web.xml declares the name by scanning its entries; the
						// effect is the same as a containsKey lookup.
						for(Map.Entry<String, String> webXmlDescEntry : getContextParamDescriptors().entrySet()){
							if(webXmlDescEntry.getKey().equals(name)){
								conflictResolved = true;
								break;
							}
						}

						if(!conflictResolved){
							throw new DescriptorException(JeusMessageBundles.getMessage(
									JeusMessage_WebContainer2._3010, new Object[]{name}));
						}
					}
				} else {
					gatheredParams.put(name, value);
				}
			}
		}

		// check session-timeout
		if(!webCommonDesc.isSetSessionTimeout()){
			// Only runs when web.xml leaves the session timeout unset. Every fragment that sets
			// one must use the same number: 30, 30 and 60 throw, while a timeout from a single
			// fragment is never compared with anything.
			List<Integer> sessionTimeouts = new ArrayList<Integer>();
			for(WebAppDescriptor webFragmentDesc : webFragmentDescriptorList){
				if(webFragmentDesc.getWebCommonDescriptor().isSetSessionTimeout()){
					sessionTimeouts.add(webFragmentDesc.getWebCommonDescriptor().getSessionTimeout());
				}
			}

			// With zero or one timeout there is nothing to compare. Otherwise each value,
			// including the first one itself, is compared with the first.
			if(sessionTimeouts.size() > 1){
				int one = sessionTimeouts.get(0);
				for(int another : sessionTimeouts){
					if(another != one){
						throw new DescriptorException(JeusMessageBundles.getMessage(
								JeusMessage_WebContainer2._3017));
					}
				}
			}
		}


		// check session-cookie
		if(webCommonDesc.getSessionCookieDescriptor() == null){
			// Same rule for session cookie config when web.xml has none. Each later candidate is
			// compared with the first using SessionCookieDescriptor.equals.
			List<SessionCookieDescriptor> conflictCandidates = new ArrayList<SessionCookieDescriptor>();
			for(WebAppDescriptor webFragmentDesc : webFragmentDescriptorList){
				if(webFragmentDesc.getWebCommonDescriptor().getSessionCookieDescriptor() != null){
					conflictCandidates.add(webFragmentDesc.getWebCommonDescriptor().getSessionCookieDescriptor());
				}
			}

			if(conflictCandidates.size() > 1){
				SessionCookieDescriptor one = conflictCandidates.get(0);
				// The loop starts at 1 because the first candidate is the reference that every
				// other candidate is compared with.
				for(int i=1;i<conflictCandidates.size();i++){
					SessionCookieDescriptor another = conflictCandidates.get(i);
					if(!one.equals(another)){
						throw new DescriptorException(JeusMessageBundles.getMessage(
								JeusMessage_WebContainer2._3029));
					}
				}
			}
		}



		// check servlet definition
		validateServletDefinitions(webFragmentDescriptorList);

		// check filter definition
		validateFilterDefinitions(webFragmentDescriptorList);

		// check error page
		Map<String , ConflictCandidate<String>> errorPageConflictCheckMap = new HashMap<String, ConflictCandidate<String>>();

		// Error pages are keyed by the common descriptor's error page key. The first fragment that
		// declares a key is recorded in a ConflictCandidate, so that the error message can name
		// both jars. A different location from a later fragment is accepted only when web.xml
		// defines that key.
		for(WebAppDescriptor webFragmentDesc : webFragmentDescriptorList){
			Map<String, String> errorPages = webFragmentDesc.getWebCommonDescriptor().getErrorPages();
			for(Map.Entry<String, String> entry: errorPages.entrySet()){
				ConflictCandidate<String> conflictCandidate = errorPageConflictCheckMap.get(entry.getKey());
				if(conflictCandidate != null) {

					/* if the values are equal or web.xml defines the error page, just continue without exception. */
					if(conflictCandidate.value == null && entry.getValue() == null){
						// Two null locations count as equal. A null location from the first
						// fragment against a non-null one from a later fragment is a conflict,
						// unless web.xml defines the key.
						continue;
					}

					if(conflictCandidate.value != null && conflictCandidate.value.equals(entry.getValue())){
						continue;
					}

					// web.xml's own page for this key will win at merge time, so whatever the
					// fragments declare does not matter.
					if(getWebCommonDescriptor().getErrorPages().containsKey(entry.getKey())) {
						continue;
					}

					throw new DescriptorException(
							JeusMessageBundles.getMessage(
									JeusMessage_WebContainer2._3069,
									new Object[]{entry.getKey(),
									conflictCandidate.setter.getRelativeJarPath(),
									webFragmentDesc.getRelativeJarPath()})
					);
				} else {
					// Records the value from the first fragment together with that fragment, so
					// later fragments are compared with it and the message can report its jar
					// path.
					errorPageConflictCheckMap.put(entry.getKey(), new ConflictCandidate<String>(entry.getValue(), webFragmentDesc));
				}
			}
		}

		// check taglib descriptor
		Map<String, ConflictCandidate<TaglibDescriptor>> taglibDescriptorConflictCheckMap = new HashMap<String, ConflictCandidate<TaglibDescriptor>>();
		// Taglib URIs that web.xml declares in its JSP config. Fragment taglibs with any of these
		// URIs skip the check entirely.
		Set<String> taglibUrisByWebXml = new HashSet<String>();
		if(jspConfigDescriptor!= null){
			for(TaglibDescriptor descriptor : jspConfigDescriptor.getTaglibs()){
				taglibUrisByWebXml.add(descriptor.getTaglibURI());
			}
		}

		for(WebAppDescriptor webFragmentDesc : webFragmentDescriptorList){
			if(webFragmentDesc.getJspConfigDescriptor() != null){
				for(TaglibDescriptor descriptor: webFragmentDesc.getJspConfigDescriptor().getTaglibs()){
					// A URI declared by web.xml never conflicts, since the web.xml declaration is
					// the one that applies.
					if(taglibUrisByWebXml.contains(descriptor.getTaglibURI())){
						continue;
					}

					ConflictCandidate<TaglibDescriptor> taglibDescriptor = taglibDescriptorConflictCheckMap.get(descriptor.getTaglibURI());
					if(taglibDescriptor == null){
						taglibDescriptorConflictCheckMap.put(descriptor.getTaglibURI(), new ConflictCandidate<TaglibDescriptor>(descriptor, webFragmentDesc));
					} else {
						// If the first fragment's taglib for a URI has no location, no later
						// declaration of that URI is checked. Otherwise any later location that
						// differs, including a null one, throws and names both jars.
						String taglibLocation = taglibDescriptor.value.getTaglibLocation();
						if(taglibLocation == null){
							// do nothing
						} else {
							if(!taglibLocation.equals(descriptor.getTaglibLocation())){
								throw new DescriptorException(
										JeusMessageBundles.getMessage(
												JeusMessage_WebContainer2._3009,
												new Object[]{descriptor.getTaglibURI(),
												taglibDescriptor.setter.getRelativeJarPath(),
												webFragmentDesc.getRelativeJarPath()})
								);
							}
						}
					}
				}
			}
		}

		// check envEntryConflict
		validateEnvEntryConflict(webFragmentDescriptorList);
		validateEjbRefConflict(webFragmentDescriptorList);
		validateEjbLocalRefConflict(webFragmentDescriptorList);
		validateServiceRefConflict(webFragmentDescriptorList);
		validateResourceRefConflict(webFragmentDescriptorList);
		validateResourceEnvRefConflict(webFragmentDescriptorList);
		validateMessageDestinationRefConflict(webFragmentDescriptorList);
		validatePersistenceContextRefConflict(webFragmentDescriptorList);
		validatePersistenceUnitRefConflict(webFragmentDescriptorList);
		validateDataSourceConflict(webFragmentDescriptorList);
	}

	/**
	 * if valid, it does nothing. or it throws {@link DescriptorException}
	 * @throws DescriptorException
	 */
	private void validateServletDefinitions(List<WebAppDescriptor> webFragmentDescriptorList) throws DescriptorException {
		// Sorts every fragment servlet by name into two groups: names also declared in web.xml,
		// and names only fragments declare. Each group is then passed to
		// ServletDescriptor.validateWith, with the flag true for the web.xml group and false for
		// the fragment-only group.
		Map<String, List<ServletDescriptor>> webXmlDefinitions = new HashMap<String, List<ServletDescriptor>>();
		Map<String, List<ServletDescriptor>> fragmentOnlyDefinitions = new HashMap<String, List<ServletDescriptor>>();

		for(WebAppDescriptor webFragmentDesc : webFragmentDescriptorList){
			Map<String, ServletDescriptor> servletDescriptors = webFragmentDesc.getServletDescriptors();
			for(ServletDescriptor servletDescOfFragment : servletDescriptors.values()){
				// The test uses this descriptor's servlets map, so a name counts as declared in
				// web.xml only if it is already registered when this method runs.
				if(servlets.containsKey(servletDescOfFragment.getServletName())){
					// overriding mode.
					List<ServletDescriptor> descriptors = webXmlDefinitions.get(servletDescOfFragment.getServletName());
					if(descriptors == null){
						descriptors = new ArrayList<ServletDescriptor>();
						webXmlDefinitions.put(servletDescOfFragment.getServletName(), descriptors);
					}

					descriptors.add(servletDescOfFragment);
				} else {
					List<ServletDescriptor> descriptors = fragmentOnlyDefinitions.get(servletDescOfFragment.getServletName());
					if(descriptors == null){
						descriptors = new ArrayList<ServletDescriptor>();
						fragmentOnlyDefinitions.put(servletDescOfFragment.getServletName(), descriptors);
					}

					descriptors.add(servletDescOfFragment);
				}
			}
		}

		// check
		for(Map.Entry<String, List<ServletDescriptor>> entry : webXmlDefinitions.entrySet()){
			// Never null, because the name was found in servlets while the two groups were being
			// built. The web.xml descriptor is given every fragment declaration of its name.
			ServletDescriptor webXmlServletDescriptor = servlets.get(entry.getKey());
			webXmlServletDescriptor.validateWith(entry.getValue(), true);
		}

		// A fragment-only servlet declared once has nothing to conflict with. With two or more
		// declarations the first one checks the whole list, itself included, with the flag false.
		for(List<ServletDescriptor> conflictCandidates : fragmentOnlyDefinitions.values()){
			if(conflictCandidates.size() > 1){
				ServletDescriptor baseCandidate = conflictCandidates.get(0);
				baseCandidate.validateWith(conflictCandidates, false);
			}
		}
	}


	/**
	 * if valid, it does nothing. or it throws {@link DescriptorException}
	 * @throws DescriptorException
	 */
	private void validateFilterDefinitions(List<WebAppDescriptor> webFragmentDescriptorList) throws DescriptorException {
		// Same two-group split as validateServletDefinitions, applied to filter definitions and to
		// FilterDef.validateWith.
		Map<String, List<FilterDef>> webXmlDefinitions = new HashMap<String, List<FilterDef>>();
		Map<String, List<FilterDef>> fragmentOnlyDefinitions = new HashMap<String,List<FilterDef>>();

		for(WebAppDescriptor webFragmentDesc : webFragmentDescriptorList){
			Map<String, FilterDef> defMap = webFragmentDesc.getFilterDefs();
			for(FilterDef filterDefOfFragment : defMap.values()){
				// A name counts as declared in web.xml when this descriptor's filterDefs map holds
				// it.
				if(filterDefs.containsKey(filterDefOfFragment.getFilterName())){
					// overriding mode.
					List<FilterDef> definitions = webXmlDefinitions.get(filterDefOfFragment.getFilterName());
					if(definitions == null){
						definitions = new ArrayList<FilterDef>();
						webXmlDefinitions.put(filterDefOfFragment.getFilterName(), definitions);
					}

					definitions.add(filterDefOfFragment);
				} else {
					List<FilterDef> definitions = fragmentOnlyDefinitions.get(filterDefOfFragment.getFilterName());
					if(definitions == null){
						definitions = new ArrayList<FilterDef>();
						fragmentOnlyDefinitions.put(filterDefOfFragment.getFilterName(), definitions);
					}

					definitions.add(filterDefOfFragment);
				}
			}
		}
		for(Map.Entry<String, List<FilterDef>> entry : webXmlDefinitions.entrySet()){
			FilterDef webXmlFilter = filterDefs.get(entry.getKey());
			// Never null, because the name was found in filterDefs while the groups were being
			// built.
			webXmlFilter.validateWith(entry.getValue(), true);
		}

		// Only filters declared by two or more fragments and absent from web.xml are compared, the
		// first declaration checking the whole list.
		for(List<FilterDef> conflictCandidates : fragmentOnlyDefinitions.values()){
			if(conflictCandidates.size() > 1){
				FilterDef baseCandidate = conflictCandidates.get(0);
				baseCandidate.validateWith(conflictCandidates, false);
			}
		}
	}

	public void setDenyUncoveredHttpMethods(boolean denyUncoveredHttpMethods) {
		this.denyUncoveredHttpMethods = denyUncoveredHttpMethods;
	}

	public boolean isDenyUncoveredHttpMethods() {
		return denyUncoveredHttpMethods;
	}



	/**
	 * Pairs a recorded value with the descriptor that first declared it, so a conflict message can
	 * report the relative jar paths of both sides.
	 */
	private static class ConflictCandidate<V>{
		ConflictCandidate(V value, WebAppDescriptor setter){
			this.value = value;
			this.setter = setter;
		}

		V value;
		WebAppDescriptor setter;
	}

	/**
	 * Follows the same two phases as every validate*Conflict method. First, fragment entries are
	 * grouped by name, skipping names that web.xml declares. Then each later entry of a group is
	 * compared with the first. Here the env-entry type must match, and the value, the lookup name
	 * and the mapped name must each be either unset in both entries or set and equal in both.
	 * Example: two fragments that declare "max" with values 10 and 20 throw, but if web.xml also
	 * declares "max", neither fragment is checked.
	 */
	private void validateEnvEntryConflict(List<WebAppDescriptor> webFragmentDescriptorList) throws DescriptorException{
		Map<String, List<EnvEntryType>> conflictCandidates = new HashMap<String, List<EnvEntryType>>();
		for(WebAppDescriptor webFragmentDesc : webFragmentDescriptorList){
			for(EnvEntryType envEntryType : webFragmentDesc.getEnvEntryTypes()){
				String entryName = envEntryType.getEnvEntryName().getValue();

				// Whether web.xml overrides the name is found by scanning its list, so every
				// fragment entry costs one pass over web.xml's entries.
				boolean isOverrided = false;
				for(EnvEntryType entryTypeOfWebXml : getEnvEntryTypes()){
					if(entryTypeOfWebXml.getEnvEntryName().getValue().equals(entryName)){
						isOverrided = true;
						break;
					}
				}

				if(isOverrided){
					// skip
					continue;
				}


				if(conflictCandidates.containsKey(entryName)){
					List<EnvEntryType> list = conflictCandidates.get(entryName);
					list.add(envEntryType);
				} else {
					List<EnvEntryType> list = new ArrayList<EnvEntryType>();
					list.add(envEntryType);
					conflictCandidates.put(entryName, list);
				}
			}
		}

		for(Map.Entry<String, List<EnvEntryType>> entry : conflictCandidates.entrySet()){
			List<EnvEntryType> envEntryTypes = entry.getValue();
			// A name declared by only one fragment, possibly more than once in that fragment, is
			// compared only when its list holds two or more entries.
			if(envEntryTypes.size() > 1){
				EnvEntryType one = envEntryTypes.get(0);

				// The checks form an else-if chain, so the first field that differs decides and
				// the fields after it are not looked at. The error names only the entry, not the
				// field.
				for(int i = 1; i < envEntryTypes.size(); i++){
					EnvEntryType another = envEntryTypes.get(i);
					boolean error = false;
					if(! one.getEnvEntryType().getValue().equals(another.getEnvEntryType().getValue())){ // type
						error = true;
					} else if(one.isSetEnvEntryValue() != another.isSetEnvEntryValue()){ // setValue
						error = true;
					} else if(one.isSetEnvEntryValue() && (! one.getEnvEntryValue().getValue().equals(another.getEnvEntryValue().getValue()))){ // value
						error = true;
					} else if(one.isSetLookupName() != another.isSetLookupName()){ // setLookup
						error = true;
					} else if(one.isSetLookupName() && (! one.getLookupName().getValue().equals(another.getLookupName().getValue()))) { // lookup
						error = true;
					} else if(one.isSetMappedName() != another.isSetMappedName()){ // setMapped
						error = true;
					} else if(one.isSetMappedName() && (! one.getMappedName().getValue().equals(another.getMappedName().getValue()))){ // mapped
						error = true;
					}

					if(error){
						throw new DescriptorException(JeusMessageBundles.getMessage(
								JeusMessage_WebContainer2._3020, new Object[]{entry.getKey()}));
					}
				}
			}
		}
	}

	/**
	 * Same two phases as validateEnvEntryConflict. The fields compared, in order, are ejb-ref
	 * type, home, remote, ejb-link, lookup name and mapped name. For each one, whether it is set
	 * must match, and when it is set the values must be equal.
	 */
	private void validateEjbRefConflict(List<WebAppDescriptor> webFragmentDescriptorList) throws DescriptorException{
		Map<String, List<EjbRefType>> conflictCandidates = new HashMap<String, List<EjbRefType>>();
		for(WebAppDescriptor webFragmentDesc : webFragmentDescriptorList){
			for(EjbRefType ejbRefType : webFragmentDesc.getEjbRefTypes()){
				String refName = ejbRefType.getEjbRefName().getValue();

				boolean isOverrided = false;
				for(EjbRefType refTypeOfWebXml : getEjbRefTypes()){
					if(refTypeOfWebXml.getEjbRefName().getValue().equals(refName)){
						isOverrided = true;
						break;
					}
				}

				if(isOverrided){
					// skip
					continue;
				}


				if(conflictCandidates.containsKey(refName)){
					List<EjbRefType> list = conflictCandidates.get(refName);
					list.add(ejbRefType);
				} else {
					List<EjbRefType> list = new ArrayList<EjbRefType>();
					list.add(ejbRefType);
					conflictCandidates.put(refName, list);
				}
			}
		}

		for(Map.Entry<String, List<EjbRefType>> entry : conflictCandidates.entrySet()){
			List<EjbRefType> ejbRefTypes = entry.getValue();
			if(ejbRefTypes.size() > 1){
				EjbRefType one = ejbRefTypes.get(0);

				for(int i = 1; i < ejbRefTypes.size(); i++){
					EjbRefType another = ejbRefTypes.get(i);
					boolean error = false;
					if(one.isSetEjbRefType() != another.isSetEjbRefType()){ // setType
						error = true;
					} else if(one.isSetEjbRefType() && (! one.getEjbRefType().getValue().equals(another.getEjbRefType().getValue()))){ // type
						error = true;
					} else if(one.isSetHome() != another.isSetHome()){ // setHome
						error = true;
					} else if(one.isSetHome() && (! one.getHome().getValue().equals(another.getHome().getValue()))) { // home
						error = true;
					} else if(one.isSetRemote() != another.isSetRemote()){ // setRemote
						error = true;
					} else if(one.isSetRemote() && (! one.getRemote().getValue().equals(another.getRemote().getValue()))){ // remote
						error = true;
					} else if(one.isSetEjbLink() != another.isSetEjbLink()){
						error = true; // setEjbLink
					} else if(one.isSetEjbLink() && (! one.getEjbLink().getValue().equals(another.getEjbLink().getValue()))){ // ejbLink
						error = true;
					} else if(one.isSetLookupName() != another.isSetLookupName()){ // setLookup
						error = true;
					} else if(one.isSetLookupName() && (! one.getLookupName().getValue().equals(another.getLookupName().getValue())) ){ // lookup
						error = true;
					} else if(one.isSetMappedName() != another.isSetMappedName()){ // setMapped
						error = true;
					} else if(one.isSetMappedName() && (! one.getMappedName().getValue().equals(another.getMappedName().getValue()))) { // mapped
						error = true;
					}


					if(error){
						throw new DescriptorException(JeusMessageBundles.getMessage(
								JeusMessage_WebContainer2._3021, new Object[]{entry.getKey()}));
					}
				}
			}
		}
	}

	/**
	 * Unlike the other reference checks, the entries are wrapped in EjbLocalRefDescriptor and
	 * compared with its equals, so which fields count is decided by that class.
	 */
	private void validateEjbLocalRefConflict(List<WebAppDescriptor> webFragmentDescriptorList) throws DescriptorException{
		Map<String, List<EjbLocalRefType>> conflictCandidates = new HashMap<String, List<EjbLocalRefType>>();
		for(WebAppDescriptor webFragmentDesc : webFragmentDescriptorList){
			for(EjbLocalRefType ejbLocalRefType : webFragmentDesc.getEjbLocalRefTypes()){
				String refName = ejbLocalRefType.getEjbRefName().getValue();

				boolean isOverrided = false;
				for(EjbLocalRefType refTypeOfWebXml : getEjbLocalRefTypes()){
					if(refTypeOfWebXml.getEjbRefName().getValue().equals(refName)){
						isOverrided = true;
						break;
					}
				}

				if(isOverrided){
					// skip
					continue;
				}


				if(conflictCandidates.containsKey(refName)){
					List<EjbLocalRefType> list = conflictCandidates.get(refName);
					list.add(ejbLocalRefType);
				} else {
					List<EjbLocalRefType> list = new ArrayList<EjbLocalRefType>();
					list.add(ejbLocalRefType);
					conflictCandidates.put(refName, list);
				}
			}
		}

		for(Map.Entry<String, List<EjbLocalRefType>> entry : conflictCandidates.entrySet()){
			List<EjbLocalRefType> ejbLocalRefTypes = entry.getValue();
			if(ejbLocalRefTypes.size() > 1){
				// A new wrapper is built around the first entry, and then one around each later
				// entry in turn, for every comparison.
				EjbLocalRefDescriptor one = new EjbLocalRefDescriptor(ejbLocalRefTypes.get(0));

				for(int i = 1; i < ejbLocalRefTypes.size(); i++){
					EjbLocalRefDescriptor another = new EjbLocalRefDescriptor(ejbLocalRefTypes.get(i));
					if(! one.equals(another)){
						throw new DescriptorException(JeusMessageBundles.getMessage(
								JeusMessage_WebContainer2._3022, new Object[]{entry.getKey()}));
					}
				}
			}
		}
	}


	/**
	 * Same two phases. The fields compared, in order, are res-type, sharing scope, res-auth,
	 * lookup name and mapped name; whether each is set must match, and when set the values must be
	 * equal.
	 */
	private void validateResourceRefConflict(List<WebAppDescriptor> webFragmentDescriptorList) throws DescriptorException{
		Map<String, List<ResourceRefType>> conflictCandidates = new HashMap<String, List<ResourceRefType>>();
		for(WebAppDescriptor webFragmentDesc : webFragmentDescriptorList){
			for(ResourceRefType resourceRefType : webFragmentDesc.getResourceRefTypes()){
				String refName = resourceRefType.getResRefName().getValue();

				boolean isOverrided = false;
				for(ResourceRefType refTypeOfWebXml : getResourceRefTypes()){
					if(refTypeOfWebXml.getResRefName().getValue().equals(refName)){
						isOverrided = true;
						break;
					}
				}

				if(isOverrided){
					// skip
					continue;
				}


				if(conflictCandidates.containsKey(refName)){
					List<ResourceRefType> list = conflictCandidates.get(refName);
					list.add(resourceRefType);
				} else {
					List<ResourceRefType> list = new ArrayList<ResourceRefType>();
					list.add(resourceRefType);
					conflictCandidates.put(refName, list);
				}
			}
		}

		for(Map.Entry<String, List<ResourceRefType>> entry : conflictCandidates.entrySet()){
			List<ResourceRefType> resourceRefTypes = entry.getValue();
			if(resourceRefTypes.size() > 1){
				ResourceRefType one = resourceRefTypes.get(0);

				for(int i = 1; i < resourceRefTypes.size(); i++){
					ResourceRefType another = resourceRefTypes.get(i);
					boolean error = false;
					if(one.isSetResType() != another.isSetResType()){ // setType
						error = true;
					} else if(one.isSetResType() && ( ! one.getResType().getValue().equals(another.getResType().getValue()))){ // type
						error = true;
					} else if(one.isSetResSharingScope() != another.isSetResSharingScope()){ // setSharingScope
						error = true;
					} else if(one.isSetResSharingScope() && (! one.getResSharingScope().getValue().equals(another.getResSharingScope().getValue()))) { // sharingScope
						error = true;
					} else if(one.isSetResAuth() != another.isSetResAuth()){ // setResAuth
						error = true;
					} else if(one.isSetResAuth() && ( ! one.getResAuth().getValue().equals(another.getResAuth().getValue()))){ // resAuth
						error = true;
					} else if(one.isSetLookupName() != another.isSetLookupName()){ // setLookup
						error = true;
					} else if(one.isSetLookupName() && (! one.getLookupName().getValue().equals(another.getLookupName().getValue())) ){ // lookup
						error = true;
					} else if(one.isSetMappedName() != another.isSetMappedName()){ // setMapped
						error = true;
					} else if(one.isSetMappedName() && ( !one.getMappedName().getValue().equals(another.getMappedName().getValue()))) { // mapped
						error = true;
					}

					if(error){
						throw new DescriptorException(JeusMessageBundles.getMessage(
								JeusMessage_WebContainer2._3023, new Object[]{entry.getKey()}));
					}
				}
			}
		}
	}

	/**
	 * Same two phases. The fields compared are the resource-env-ref type, the lookup name and the
	 * mapped name, each for presence and then for value.
	 */
	private void validateResourceEnvRefConflict(List<WebAppDescriptor> webFragmentDescriptorList) throws DescriptorException{
		Map<String, List<ResourceEnvRefType>> conflictCandidates = new HashMap<String, List<ResourceEnvRefType>>();
		for(WebAppDescriptor webFragmentDesc : webFragmentDescriptorList){
			for(ResourceEnvRefType resourceRefType : webFragmentDesc.getResourceEnvRefTypes()){
				String refName = resourceRefType.getResourceEnvRefName().getValue();

				boolean isOverrided = false;
				for(ResourceEnvRefType refTypeOfWebXml : getResourceEnvRefTypes()){
					if(refTypeOfWebXml.getResourceEnvRefName().getValue().equals(refName)){
						isOverrided = true;
						break;
					}
				}

				if(isOverrided){
					// skip
					continue;
				}


				if(conflictCandidates.containsKey(refName)){
					List<ResourceEnvRefType> list = conflictCandidates.get(refName);
					list.add(resourceRefType);
				} else {
					List<ResourceEnvRefType> list = new ArrayList<ResourceEnvRefType>();
					list.add(resourceRefType);
					conflictCandidates.put(refName, list);
				}
			}
		}

		for(Map.Entry<String, List<ResourceEnvRefType>> entry : conflictCandidates.entrySet()){
			List<ResourceEnvRefType> envRefTypes = entry.getValue();
			if(envRefTypes.size() > 1){
				ResourceEnvRefType one = envRefTypes.get(0);

				for(int i = 1; i < envRefTypes.size(); i++){
					ResourceEnvRefType another = envRefTypes.get(i);
					boolean error = false;
					if(one.isSetResourceEnvRefType() != another.isSetResourceEnvRefType()){ // setType
						error = true;
					} else if(one.isSetResourceEnvRefType() && (! one.getResourceEnvRefType().getValue().equals(another.getResourceEnvRefType().getValue()))){ // type
						error = true;
					} else if(one.isSetLookupName() != another.isSetLookupName()){ // setLookup
						error = true;
					} else if(one.isSetLookupName() && ( !one.getLookupName().getValue().equals(another.getLookupName().getValue()))){ // lookup
						error = true;
					} else if(one.isSetMappedName() != another.isSetMappedName()){ // setMapped
						error = true;
					} else if(one.isSetMappedName() && (! one.getMappedName().getValue().equals(another.getMappedName().getValue())) ){ // mapped
						error = true;
					}

					if(error){
						throw new DescriptorException(JeusMessageBundles.getMessage(
								JeusMessage_WebContainer2._3024, new Object[]{entry.getKey()}));
					}
				}
			}
		}
	}

	/**
	 * Same two phases. The fields compared, in order, are destination type, usage, link, lookup
	 * name and mapped name, each for presence and then for value.
	 */
	private void validateMessageDestinationRefConflict(List<WebAppDescriptor> webFragmentDescriptorList) throws DescriptorException{
		Map<String, List<MessageDestinationRefType>> conflictCandidates = new HashMap<String, List<MessageDestinationRefType>>();
		for(WebAppDescriptor webFragmentDesc : webFragmentDescriptorList){
			for(MessageDestinationRefType refType : webFragmentDesc.getMessageDestinationRefTypes()){
				String refName = refType.getMessageDestinationRefName().getValue();

				boolean isOverrided = false;
				for(MessageDestinationRefType refTypeOfWebXml : getMessageDestinationRefTypes()){
					if(refTypeOfWebXml.getMessageDestinationRefName().getValue().equals(refName)){
						isOverrided = true;
						break;
					}
				}

				if(isOverrided){
					// skip
					continue;
				}


				if(conflictCandidates.containsKey(refName)){
					List<MessageDestinationRefType> list = conflictCandidates.get(refName);
					list.add(refType);
				} else {
					List<MessageDestinationRefType> list = new ArrayList<MessageDestinationRefType>();
					list.add(refType);
					conflictCandidates.put(refName, list);
				}
			}
		}

		for(Map.Entry<String, List<MessageDestinationRefType>> entry : conflictCandidates.entrySet()){
			List<MessageDestinationRefType> envRefTypes = entry.getValue();
			if(envRefTypes.size() > 1){
				MessageDestinationRefType one = envRefTypes.get(0);

				for(int i = 1; i < envRefTypes.size(); i++){
					MessageDestinationRefType another = envRefTypes.get(i);
					boolean error = false;
					if(one.isSetMessageDestinationType() != another.isSetMessageDestinationType()){ // setType
						error = true;
					} else if(one.isSetMessageDestinationType() && (! one.getMessageDestinationType().getValue().equals(another.getMessageDestinationType().getValue()))) { // type
						error = true;
					} else if(one.isSetMessageDestinationUsage() != another.isSetMessageDestinationUsage()) { // setUsage
						error = true;
					} else if(one.isSetMessageDestinationUsage() && (! one.getMessageDestinationUsage().getValue().equals(another.getMessageDestinationUsage().getValue()))) { // usage
						error = true;
					} else if(one.isSetMessageDestinationLink() != another.isSetMessageDestinationLink()) { // setLink
						error = true;
					} else if(one.isSetMessageDestinationLink() && (! one.getMessageDestinationLink().getValue().equals(another.getMessageDestinationLink().getValue()))) { // link
						error = true;
					} else if(one.isSetLookupName() != another.isSetLookupName()){ // setLookup
						error = true;
					} else if(one.isSetLookupName() && (! one.getLookupName().getValue().equals(another.getLookupName().getValue()))) { // lookup
						error = true;
					} else if(one.isSetMappedName() != another.isSetMappedName()){ // setMapped
						error = true;
					} else if(one.isSetMappedName() && (! one.getMappedName().getValue().equals(another.getMappedName().getValue())) ){ // mapped
						error = true;
					}

					if(error){
						throw new DescriptorException(JeusMessageBundles.getMessage(
								JeusMessage_WebContainer2._3025, new Object[]{entry.getKey()}));
					}
				}
			}
		}
	}

	/**
	 * Same two phases. Unit name, context type and mapped name are compared for presence and
	 * value, and after them the persistence properties are compared as a set of name and value
	 * pairs.
	 */
	private void validatePersistenceContextRefConflict(List<WebAppDescriptor> webFragmentDescriptorList) throws DescriptorException{
		Map<String, List<PersistenceContextRefType>> conflictCandidates = new HashMap<String, List<PersistenceContextRefType>>();
		for(WebAppDescriptor webFragmentDesc : webFragmentDescriptorList){
			for(PersistenceContextRefType refType : webFragmentDesc.getPersistenceContextRefTypes()){
				String refName = refType.getPersistenceContextRefName().getValue();

				boolean isOverrided = false;
				for(PersistenceContextRefType refTypeOfWebXml : getPersistenceContextRefTypes()){
					if(refTypeOfWebXml.getPersistenceContextRefName().getValue().equals(refName)){
						isOverrided = true;
						break;
					}
				}

				if(isOverrided){
					// skip
					continue;
				}


				if(conflictCandidates.containsKey(refName)){
					List<PersistenceContextRefType> list = conflictCandidates.get(refName);
					list.add(refType);
				} else {
					List<PersistenceContextRefType> list = new ArrayList<PersistenceContextRefType>();
					list.add(refType);
					conflictCandidates.put(refName, list);
				}
			}
		}

		for(Map.Entry<String, List<PersistenceContextRefType>> entry : conflictCandidates.entrySet()){
			List<PersistenceContextRefType> envRefTypes = entry.getValue();
			if(envRefTypes.size() > 1){
				PersistenceContextRefType one = envRefTypes.get(0);

				for(int i = 1; i < envRefTypes.size(); i++){
					PersistenceContextRefType another = envRefTypes.get(i);
					boolean error = false;
					if(one.isSetPersistenceUnitName() != another.isSetPersistenceUnitName()){ // setUnitName
						error = true;
					} else if(one.isSetPersistenceUnitName() && ( !one.getPersistenceUnitName().getValue().equals(another.getPersistenceUnitName().getValue()))){ // unitName
						error = true;
					} else if(one.isSetPersistenceContextType() != another.isSetPersistenceContextType()){ // setcontextType
						error = true;
					} else if(one.isSetPersistenceContextType() && ( !one.getPersistenceContextType().getValue().equals(another.getPersistenceContextType().getValue()))){ // contextType
						error = true;
					} else if(one.isSetMappedName() != another.isSetMappedName()){ // setMapped
						error = true;
					} else if(one.isSetMappedName() && (! one.getMappedName().getValue().equals(another.getMappedName().getValue()))){ // mapped
						error = true;
					} else if(one.isSetPersistenceProperty() != another.isSetPersistenceProperty()){ // set persistence property
						// One entry having properties while the other has none is a conflict,
						// whatever values the properties carry.
						error = true;
					} else if(one.isSetPersistenceProperty()){
						// compare property
						List<PropertyType> oneProperties = one.getPersistenceProperty();
						List<PropertyType> anotherProperties = another.getPersistenceProperty();
						// The property lists must have the same size, and each property of the
						// first entry must find a property with the same name and value in the
						// other. Order does not matter: [a=1,b=2] matches [b=2,a=1], but not
						// [a=1,c=2] or [a=1,b=3].
						if(oneProperties.size() == anotherProperties.size()){
							searchSameName:
							for(PropertyType onePropertyType : oneProperties){
								boolean isSameNameFound = false;
								for(PropertyType anotherPropertyType : anotherProperties){
									if(onePropertyType.getName().equals(anotherPropertyType.getName())){
										isSameNameFound = true;
										if(!onePropertyType.getValue().getValue().equals(anotherPropertyType.getValue().getValue())){
											error = true;
											break searchSameName;
										}
									}
								}
								if(!isSameNameFound){
									error = true;
									break searchSameName;
								}
							}
						} else {
							error = true;
						}
					}

					if(error){
						throw new DescriptorException(JeusMessageBundles.getMessage(
								JeusMessage_WebContainer2._3026, new Object[]{entry.getKey()}));
					}
				}
			}
		}
	}

	/**
	 * Same two phases, comparing only the persistence unit name and the mapped name, each for
	 * presence and then for value.
	 */
	private void validatePersistenceUnitRefConflict(List<WebAppDescriptor> webFragmentDescriptorList) throws DescriptorException{
		Map<String, List<PersistenceUnitRefType>> conflictCandidates = new HashMap<String, List<PersistenceUnitRefType>>();
		for(WebAppDescriptor webFragmentDesc : webFragmentDescriptorList){
			for(PersistenceUnitRefType refType : webFragmentDesc.getPersistenceUnitRefTypes()){
				String refName = refType.getPersistenceUnitRefName().getValue();

				boolean isOverrided = false;
				for(PersistenceUnitRefType refTypeOfWebXml : getPersistenceUnitRefTypes()){
					if(refTypeOfWebXml.getPersistenceUnitRefName().getValue().equals(refName)){
						isOverrided = true;
						break;
					}
				}

				if(isOverrided){
					// skip
					continue;
				}


				if(conflictCandidates.containsKey(refName)){
					List<PersistenceUnitRefType> list = conflictCandidates.get(refName);
					list.add(refType);
				} else {
					List<PersistenceUnitRefType> list = new ArrayList<PersistenceUnitRefType>();
					list.add(refType);
					conflictCandidates.put(refName, list);
				}
			}
		}

		for(Map.Entry<String, List<PersistenceUnitRefType>> entry : conflictCandidates.entrySet()){
			List<PersistenceUnitRefType> envRefTypes = entry.getValue();
			if(envRefTypes.size() > 1){
				PersistenceUnitRefType one = envRefTypes.get(0);

				for(int i = 1; i < envRefTypes.size(); i++){
					PersistenceUnitRefType another = envRefTypes.get(i);
					boolean error = false;
					if(one.isSetPersistenceUnitName() != another.isSetPersistenceUnitName()){ // setUnitName
						error = true;
					} else if(one.isSetPersistenceUnitName() && (! one.getPersistenceUnitName().getValue().equals(another.getPersistenceUnitName().getValue()))){ // unitName
						error = true;
					} else if(one.isSetMappedName() != another.isSetMappedName()){ // setMapped
						error = true;
					} else if(one.isSetMappedName() && (! one.getMappedName().getValue().equals(another.getMappedName().getValue())) ){ // mapped
						error = true;
					}

					if(error){
						throw new DescriptorException(JeusMessageBundles.getMessage(
								JeusMessage_WebContainer2._3027, new Object[]{entry.getKey()}));
					}
				}
			}
		}
	}

	/**
	 * Same two phases for data sources, keyed by name. The connection fields, credentials, login
	 * timeout, transactional flag, isolation level and pool sizes are each compared for presence
	 * and then for value. Transactional is compared as a boolean and isolation level by its
	 * value() string, and the properties are compared with the same size, name and value rule as
	 * persistence properties. The first field that differs throws, naming the data source.
	 */
	private void validateDataSourceConflict(List<WebAppDescriptor> webFragmentDescriptorList) throws DescriptorException{
		Map<String, List<DataSourceType>> conflictCandidates = new HashMap<String, List<DataSourceType>>();
		for(WebAppDescriptor webFragmentDesc : webFragmentDescriptorList){
			for(DataSourceType refType : webFragmentDesc.getDataSources()){
				String refName = refType.getName().getValue();

				boolean isOverrided = false;
				for(DataSourceType dataSourceTypeOfWebXml : getDataSources()){
					if(dataSourceTypeOfWebXml.getName().getValue().equals(refName)){
						isOverrided = true;
						break;
					}
				}

				if(isOverrided){
					// skip
					continue;
				}

				if(conflictCandidates.containsKey(refName)){
					List<DataSourceType> list = conflictCandidates.get(refName);
					list.add(refType);
				} else {
					List<DataSourceType> list = new ArrayList<DataSourceType>();
					list.add(refType);
					conflictCandidates.put(refName, list);
				}
			}
		}

		for(Map.Entry<String, List<DataSourceType>> entry : conflictCandidates.entrySet()){
			List<DataSourceType> dataSourceTypes = entry.getValue();
			if(dataSourceTypes.size() > 1){
				DataSourceType one = dataSourceTypes.get(0);

				for(int i = 1; i < dataSourceTypes.size(); i++){
					DataSourceType another = dataSourceTypes.get(i);
					boolean error = false;
					// A branch runs only when every earlier field matched, so the order of the
					// chain decides which field stops the comparison.
					if(one.isSetClassName() != another.isSetClassName()){ //setClassName
						error = true;
					} else if(one.isSetClassName() && (! one.getClassName().getValue().equals(another.getClassName().getValue()))){ // className
						error = true;
					} else if(one.isSetServerName() != another.isSetServerName()){ // setServerName
						error = true;
					} else if(one.isSetServerName() && (! one.getServerName().getValue().equals(another.getServerName().getValue()))){ // serverName
						error = true;
					} else if(one.isSetPortNumber() != another.isSetPortNumber()){ // setPortNumber
						error = true;
					} else if(one.isSetPortNumber() && (! one.getPortNumber().getValue().equals(another.getPortNumber().getValue()))){ // portNumber
						error = true;
					} else if(one.isSetPortNumber() != another.isSetPortNumber()) { // setPortNumber
						error = true;
					} else if(one.isSetPortNumber() && (! one.getPortNumber().getValue().equals(another.getPortNumber().getValue()))) { // portNumber
						error = true;
					} else if(one.isSetDatabaseName() != another.isSetDatabaseName()) { // setDatabaseName
						error = true;
					} else if(one.isSetDatabaseName() && (! one.getDatabaseName().getValue().equals(another.getDatabaseName().getValue())) ) { // databaseName
						error = true;
					} else if(one.isSetUrl() != another.isSetUrl()) { // setUrl
						error = true;
					} else if(one.isSetUrl() && (! one.getUrl().getValue().equals(another.getUrl().getValue()))) { // url
						error = true;
					} else if(one.isSetUser() != another.isSetUser()){ // setUser
						error = true;
					} else if(one.isSetUser() && (! one.getUser().getValue().equals(another.getUser().getValue()))){ // user
						error = true;
					} else if(one.isSetPassword() != another.isSetPassword()){ // setPassword
						error = true;
					} else if(one.isSetPassword() && (! one.getPassword().getValue().equals(another.getPassword().getValue()))){ // password
						error = true;
					} else if(one.isSetLoginTimeout() != another.isSetLoginTimeout()){ // setLoginTimeout
						error = true;
					} else if(one.isSetLoginTimeout() && (! one.getLoginTimeout().getValue().equals(another.getLoginTimeout().getValue()))) { // loginTimeout
						error = true;
					} else if(one.isSetTransactional() != another.isSetTransactional()) { // setTransactional
						error = true;
					} else if(one.isSetTransactional() && (one.getTransactional().isValue() != another.getTransactional().isValue()) ) { // transactional
						error = true;
					} else if(one.isSetIsolationLevel() != another.isSetIsolationLevel()){ // setIsolationLevel
						error = true;
					} else if(one.isSetIsolationLevel() && (! one.getIsolationLevel().value().equals(another.getIsolationLevel().value()))){ // isolationLevel
						error = true;
					} else if(one.isSetInitialPoolSize() != another.isSetInitialPoolSize()) {
						error = true;
					} else if(one.isSetInitialPoolSize() && (! one.getInitialPoolSize().getValue().equals(another.getInitialPoolSize().getValue()))) {
						error = true;
					} else if(one.isSetMaxPoolSize() != another.isSetMaxPoolSize()) {
						error = true;
					} else if(one.isSetMaxPoolSize() && (! one.getMaxPoolSize().getValue().equals(another.getMaxPoolSize().getValue()))) {
						error = true;
					} else if(one.isSetMinPoolSize() != another.isSetMinPoolSize()) {
						error = true;
					} else if(one.isSetMinPoolSize() && (! one.getMinPoolSize().getValue().equals(another.getMinPoolSize().getValue()))) {
						error = true;
					} else if(one.isSetMaxIdleTime() != another.isSetMaxIdleTime()) {
						error = true;
					} else if(one.isSetMaxIdleTime() && (! one.getMaxIdleTime().getValue().equals(another.getMaxIdleTime().getValue()))) {
						error = true;
					} else if(one.isSetMaxStatements() != another.isSetMaxStatements()) {
						error = true;
					} else if(one.isSetMaxStatements() && (! one.getMaxStatements().getValue().equals(another.getMaxStatements().getValue()))) {
						error = true;
					}else if(one.isSetProperty() != another.isSetProperty()){ // set property
						error = true;
					} else if(one.isSetProperty()){
						// compare property
						List<PropertyType> oneProperties = one.getProperty();
						List<PropertyType> anotherProperties = another.getProperty();
						// Same property rule as persistence properties: same count, and each name
						// must be found in the other list with an equal value, in any order.
						if(oneProperties.size() == anotherProperties.size()){
							searchSameName:
							for(PropertyType onePropertyType : oneProperties){
								boolean isSameNameFound = false;
								for(PropertyType anotherPropertyType : anotherProperties){
									if(onePropertyType.getName().equals(anotherPropertyType.getName())){
										isSameNameFound = true;
										if(!onePropertyType.getValue().getValue().equals(anotherPropertyType.getValue().getValue())){
											error = true;
											break searchSameName;
										}
									}
								}
								if(!isSameNameFound){
									error = true;
									break searchSameName;
								}
							}
						} else {
							error = true;
						}
					}

					if(error){
						throw new DescriptorException(JeusMessageBundles.getMessage(
								JeusMessage_WebContainer2._3028, new Object[]{entry.getKey()}));
					}
				}
			}
		}
	}

	/**
	 * Same two phases for service refs. Simple fields are checked first in an else-if chain: wsdl
	 * file, service ref type, QName, service interface, jaxrpc mapping file, mapped name and
	 * lookup name. After that, handler chains, direct handlers and port component refs are
	 * compared in turn, and each of these three groups runs only while no error has been found.
	 */
	private void validateServiceRefConflict(List<WebAppDescriptor> webFragmentDescriptorList) throws DescriptorException{
		Map<String, List<ServiceRefType>> conflictCandidates = new HashMap<String, List<ServiceRefType>>();
		for(WebAppDescriptor webFragmentDesc : webFragmentDescriptorList){
			for(ServiceRefType refType : webFragmentDesc.getServiceRefTypes()){
				String refName = refType.getServiceRefName().getValue();

				boolean isOverrided = false;
				for(ServiceRefType serviceRefTypeOfWebXml : getServiceRefTypes()){
					if(serviceRefTypeOfWebXml.getServiceRefName().getValue().equals(refName)){
						isOverrided = true;
						break;
					}
				}

				if(isOverrided){
					// skip
					continue;
				}


				if(conflictCandidates.containsKey(refName)){
					List<ServiceRefType> list = conflictCandidates.get(refName);
					list.add(refType);
				} else {
					List<ServiceRefType> list = new ArrayList<ServiceRefType>();
					list.add(refType);
					conflictCandidates.put(refName, list);
				}
			}
		}

		for(Map.Entry<String, List<ServiceRefType>> entry : conflictCandidates.entrySet()){
			List<ServiceRefType> serviceRefTypes = entry.getValue();
			if(serviceRefTypes.size() > 1){
				ServiceRefType one = serviceRefTypes.get(0);

				for(int i = 1; i < serviceRefTypes.size(); i++){
					ServiceRefType another = serviceRefTypes.get(i);
					boolean error = false;
					// Whether each field is set must match; for a field that is set in both, the
					// values must be equal.
					if(one.isSetWsdlFile() != another.isSetWsdlFile()) { // setWsdlFile
						error = true;
					} else if(one.isSetWsdlFile() && (! one.getWsdlFile().getValue().equals(another.getWsdlFile().getValue()))) { // wsdlFile
						error = true;
					} else if(one.isSetServiceRefType() != another.isSetServiceRefType()) { // setRefType
						error = true;
					} else if(one.isSetServiceRefType() && (! one.getServiceRefType().getValue().equals(another.getServiceRefType().getValue()))) { // refType
						error = true;
					} else if(one.isSetServiceQname() != another.isSetServiceQname()){ // setQname
						error = true;
					} else if(one.isSetServiceQname() && (! one.getServiceQname().getValue().equals(another.getServiceQname().getValue()))) { // qname
						error = true;
					} else if(one.isSetServiceInterface() && (! one.getServiceInterface().getValue().equals(another.getServiceInterface().getValue()))) { // serviceInterface
						error = true;
					} else if(one.isSetJaxrpcMappingFile() != another.isSetJaxrpcMappingFile()) { // setJaxrpcMappingFile
						error = true;
					} else if(one.isSetJaxrpcMappingFile() && (! one.getJaxrpcMappingFile().getValue().equals(another.getJaxrpcMappingFile().getValue()))) { // jaxrpcMappingFile
						error = true;
					} else if(one.isSetMappedName() != another.isSetMappedName()){ // setMapped
						error = true;
					} else if(one.isSetMappedName() && (! one.getMappedName().getValue().equals(another.getMappedName().getValue())) ) { // mapped
						error = true;
					} else if(one.isSetLookupName() != another.isSetLookupName()){ // setLookup
						error = true;
					} else if(one.isSetLookupName() && (! one.getLookupName().getValue().equals(another.getLookupName().getValue()))){ // lookup
						error = true;
					} else if(one.isSetHandlerChains() != another.isSetHandlerChains()){ // setHandlerChains
						error = true;
					} else if(one.isSetHandlerChains()){
						// Both refs must agree on whether their handler chains hold any chain.
						// Chain attributes are compared next, and the chains' handler lists go
						// through compareHandlerType.
						if(one.getHandlerChains().isSetHandlerChain() != another.getHandlerChains().isSetHandlerChain()){
							error = true;
						} else {
							// The loops stop at the first chain of the first ref that produced an
							// error.
							List<HandlerChainType> oneTypes = one.getHandlerChains().getHandlerChain();
							List<HandlerChainType> anotherTypes = another.getHandlerChains().getHandlerChain();
							for(HandlerChainType oneType : oneTypes){
								for(HandlerChainType anotherType : anotherTypes){
									if(oneType.isSetPortNamePattern() != anotherType.isSetPortNamePattern()){
										error = true;
										continue;
									}

									if(oneType.isSetPortNamePattern() && (! oneType.getPortNamePattern().equals(anotherType.getPortNamePattern()))){
										error = true;
										continue;
									}

									if(oneType.isSetProtocolBindings() != anotherType.isSetProtocolBindings()){
										error = true;
										continue;
									}

									if(oneType.isSetProtocolBindings() && (! oneType.getProtocolBindings().equals(anotherType.getProtocolBindings()))){
										error = true;
										continue;
									}

									if(oneType.isSetServiceNamePattern() != anotherType.isSetServiceNamePattern()){
										error = true;
										continue;
									}

									if(oneType.isSetServiceNamePattern() && (! oneType.getServiceNamePattern().equals(anotherType.getServiceNamePattern()))){
										error = true;
										continue;
									}

									if(oneType.isSetHandler() != anotherType.isSetHandler()){
										error = true;
										continue;
									}

									if(oneType.isSetHandler()){
										List<HandlerType> oneHandler = oneType.getHandler();
										List<HandlerType> anotherHandler = anotherType.getHandler();
										if(! compareHandlerType(oneHandler, anotherHandler)){
											error = true;
										}
									}
								}

								if(error){
									break;
								}
							}
						}
					}

					// Handlers declared directly on the service ref must be present in both or in
					// neither. When present, the lists are compared position by position through
					// compareHandlerType.
					if(! error){
						if(one.isSetHandler() != another.isSetHandler()){
							error = true;
						} else if(one.isSetHandler()){
							List<HandlerType> oneHandler = one.getHandler();
							List<HandlerType> anotherHandler = another.getHandler();
							if(! compareHandlerType(oneHandler, anotherHandler)){
								error = true;
							}
						}
					}

					if(! error){
						// Port component refs must be present in both or in neither, and equal in
						// count, before their individual attributes are compared.
						if(one.isSetPortComponentRef() != another.isSetPortComponentRef()){
							error = true;
						} else if(one.isSetPortComponentRef()) {
							List<PortComponentRefType> oneRefs = one.getPortComponentRef();
							List<PortComponentRefType> anotherRefs = another.getPortComponentRef();
							// A difference in count alone is enough to reject the pair, before any
							// attribute is looked at.
							if(oneRefs.size() != anotherRefs.size()){
								error = true;
							} else {
								for(PortComponentRefType oneRef : oneRefs){
									for(PortComponentRefType anotherRef : anotherRefs){
										if(oneRef.isSetServiceEndpointInterface() != anotherRef.isSetServiceEndpointInterface()){
											error = true;
											continue;
										}

										if(oneRef.isSetServiceEndpointInterface() && (! oneRef.getServiceEndpointInterface().getValue().equals(anotherRef.getServiceEndpointInterface().getValue()))){
											error = true;
											continue;
										}

										if(oneRef.isSetRespectBinding() != anotherRef.isSetRespectBinding()){
											continue;
										}

										if(oneRef.isSetRespectBinding() && ((oneRef.getRespectBinding().getEnabled().isValue()) != anotherRef.getRespectBinding().getEnabled().isValue())){
											error = true;
											continue;
										}

										if(oneRef.isSetPortComponentLink() != anotherRef.isSetPortComponentLink()){
											continue;
										}

										if(oneRef.isSetPortComponentLink() && (! oneRef.getPortComponentLink().getValue().equals(anotherRef.getPortComponentLink().getValue()))){
											error = true;
											continue;
										}

										if(oneRef.isSetEnableMtom() != anotherRef.isSetEnableMtom()){
											error = true;
											continue;
										}

										if(oneRef.isSetEnableMtom() && (((oneRef.getEnableMtom()).isValue()) != (anotherRef.getEnableMtom()).isValue() )){
											error = true;
											continue;
										}

										if(oneRef.isSetMtomThreshold() != anotherRef.isSetMtomThreshold()){
											error = true;
											continue;
										}

										if(oneRef.isSetMtomThreshold() && (! oneRef.getMtomThreshold().getValue().equals(anotherRef.getMtomThreshold().getValue()))){
											error = true;
											continue;
										}

										if(oneRef.isSetAddressing() != anotherRef.isSetAddressing()){
											error = true;
											continue;
										}

										if(oneRef.isSetAddressing() &&
												((oneRef.getAddressing().getEnabled().isValue()) != (anotherRef.getAddressing().getEnabled().isValue())
												|| (oneRef.getAddressing().getRequired().isValue()) != (anotherRef.getAddressing().getRequired().isValue())
												|| (! ((oneRef.getAddressing().getResponses().getValue()).equals(anotherRef.getAddressing().getResponses().getValue()))))){
											error = true;
										}
									}

									if(error){
										break;
									}
								}
							}
						}
					}

					if(error){
						throw new DescriptorException(JeusMessageBundles.getMessage(
								JeusMessage_WebContainer2._3079, new Object[]{entry.getKey()}));
					}
				}
			}
		}
	}

	/**
	 * Compares two handler lists position by position, so the same handlers in a different order
	 * do not match. The sizes must be equal. Then, at each index, the handler name and class must
	 * be equal, and the SOAP header, port name and init param lists must be unset in both or set
	 * with equal sizes and matching values. Returns false at the first index that differs; two
	 * empty lists return true.
	 */
	private boolean compareHandlerType(List<HandlerType> one, List<HandlerType> another){
		if(one.size() != another.size()){
			return false;
		}

		// Handlers at the same index are compared in stages: name and class first, then SOAP
		// headers, port names and init params. Each stage runs only while compare is still true.
		for(int i = 0; i < one.size(); i++){
				HandlerType oneType = one.get(i);
				HandlerType anotherType = another.get(i);
				boolean compare = true;
				if(! (oneType.getHandlerName().getValue().equals(anotherType.getHandlerName().getValue())) ){ // handlerName
					compare = false;
				}else if(! (oneType.getHandlerClass().getValue().equals(anotherType.getHandlerClass().getValue())) ){ // handlerClass
					compare = false;
				}else if(oneType.isSetSoapHeader() != anotherType.isSetSoapHeader()){ // setSoapHeader
					compare = false;
				} else if(oneType.isSetSoapHeader()){
					List<XsdQNameType> oneQNameTypes = oneType.getSoapHeader();
					List<XsdQNameType> anotherQNameTypes = anotherType.getSoapHeader();
					// SOAP header lists of different sizes fail at once, without their contents
					// being compared.
					if(oneQNameTypes.size() == anotherQNameTypes.size()){
						for(XsdQNameType oneQNameType : oneQNameTypes){
							for(XsdQNameType anotherQNameType : anotherQNameTypes){
								if(! (oneQNameType.getValue().equals(anotherQNameType.getValue()))){
									compare = false;
								}
							}

							if(! compare){
								break;
							}
						}
					} else {
						compare = false;
					}
				}

				// Port names are compared only after name, class and headers have matched.
				if(compare){
					if(oneType.isSetPortName() != anotherType.isSetPortName()){
						compare = false;
					} else if(oneType.isSetPortName()){
						List<jeus.xml.binding.j2ee.String> onePortNames = oneType.getPortName();
						List<jeus.xml.binding.j2ee.String> anotherPortNames = anotherType.getPortName();
						if(onePortNames.size() != anotherPortNames.size()){
							compare = false;
						} else {
							for(jeus.xml.binding.j2ee.String onePortName : onePortNames){
								for(jeus.xml.binding.j2ee.String anotherPortName : anotherPortNames){
									if(! onePortName.getValue().equals(anotherPortName.getValue())){
										compare = false;
									}

									if(! compare){
										break;
									}
								}
							}
						}
					}
				}


				// Init params are compared last. Both the param name and the param value have to
				// agree.
				if(compare){
					if(oneType.isSetInitParam() != anotherType.isSetInitParam()){
						compare = false;
					} else if(oneType.isSetInitParam()){
						List<ParamValueType> onePortNames = oneType.getInitParam();
						List<ParamValueType> anotherPortNames = anotherType.getInitParam();
						if(onePortNames.size() == anotherPortNames.size()){
							for(ParamValueType onePortName : onePortNames){
								for(ParamValueType anotherPortName : anotherPortNames){
									if(! onePortName.getParamName().getValue().equals(anotherPortName.getParamName().getValue())){
										compare = false;
										continue;
									}

									if(! onePortName.getParamValue().getValue().equals(anotherPortName.getParamValue().getValue())){
										compare = false;
									}
								}

								if(! compare){
									break;
								}
							}
						} else {
							compare = false;
						}
					}
				}

				// Returns as soon as one position differs; the positions after it are not
				// examined.
				if(! compare){
					return false;
				}
		}
		return true;
	}

	/**
	 * Folds each fragment into this web.xml descriptor, in the order of the list. web.xml keeps
	 * its own values everywhere, except for the servlet and filter flags that a fragment
	 * explicitly sets. Servlet and filter mappings are collected across all fragments first and
	 * applied after the loop, only for names that web.xml does not map at all. Conflicting context
	 * params are dropped quietly, so this method never throws DescriptorException itself.
	 * validateWith is the step that reports conflicts.
	 */
	public void mergeWith(List<WebAppDescriptor> webFragmentDescriptorList){
		// Collects servlet and filter mappings from every fragment, so they can be filtered
		// against web.xml's mappings after all fragments have been processed.
		Map<String, List<String>> mergedServletMappings = new HashMap<String, List<String>>();
		List<FilterMap> mergedFilterMappings = new ArrayList<FilterMap>();

		for(WebAppDescriptor webFragmentDesc: webFragmentDescriptorList){
			// merge servlet definition
			Map<String, ServletDescriptor> servletDescriptors = webFragmentDesc.getServletDescriptors();
			// First pass: a servlet that only fragments declare is registered with the fragment's
			// own descriptor object. A servlet that is already registered keeps its init params
			// and gains only the param names it lacks.
			for(ServletDescriptor descOfFragment : servletDescriptors.values()){
				if(getServletDescriptor(descOfFragment.getServletName()) == null){
					setServletDescriptor(descOfFragment);
				} else {
					// The registered descriptor may come from web.xml or from an earlier fragment
					// in the list, so the first declarer's init param values win.
					ServletDescriptor targetDescriptor = getServletDescriptor(descOfFragment.getServletName());

					// init params
					mergeMapsButDontOverride(targetDescriptor.getInitParamMap(), descOfFragment.getInitParamMap());
				}
			}
			// Second pass: for every fragment servlet, the flags the fragment set explicitly
			// (enabled, async supported, load on startup) and a non-null run-as or multipart
			// config are copied onto the registered descriptor. These override web.xml's values,
			// and a later fragment overrides an earlier one.
			for(ServletDescriptor descOfFragment : servletDescriptors.values()){
				// Never null, because the first pass registered every fragment servlet name that
				// was not already present.
				ServletDescriptor servletDescriptor = servlets.get(descOfFragment.getServletName());
				// enabled
				if(descOfFragment.isEnabledSetBy()){
					servletDescriptor.setEnabled(descOfFragment.isEnabled());
				}

				// async-supported
				if(descOfFragment.isAsyncSupportedSetBy()){
					servletDescriptor.setAsyncSupported(descOfFragment.isAsyncSupported());
				}

				// load on start up
				if(descOfFragment.isLoadOnStartUpSetBy()){
					// The setter takes a string, so the int is converted first: 1 becomes "1".
					servletDescriptor.setLoadOnStartUp(Integer.toString(descOfFragment.getLoadOnStartUp()));
				}

				// run as
				if(descOfFragment.getRunAs() != null){
					servletDescriptor.setRunAs(descOfFragment.getRunAs());
				}

				// multi part config
				if(descOfFragment.getMultipartConfigDescriptor() != null){
					servletDescriptor.setMultipartConfig(descOfFragment.getMultipartConfigDescriptor());
				}
			}

			// merge servlet mapping
			Map<String, List<String>> mappings = webFragmentDesc.getServletMappings();
			// Patterns from all fragments are gathered per servlet name, appending each later
			// fragment's list to the one already held for that name, in list order.
			for(Map.Entry<String , List<String>> entry : mappings.entrySet()){
				String servletName = entry.getKey();
				List<String> mapping = entry.getValue();
				if(mergedServletMappings.containsKey(servletName)){
					List<String> urlPatterns = mergedServletMappings.get(servletName);
					urlPatterns.addAll(mapping);
				} else {
					// The first fragment's list for a name is stored itself, so later fragments'
					// patterns for that name are added to that same list.
					mergedServletMappings.put(servletName, mapping);
				}
			}

			// merge filter definition
			Map<String, FilterDef> filterDefs = webFragmentDesc.getFilterDefs();
			// Filters follow the same first pass as servlets: new names are registered, and
			// existing filters gain only init param names they lack.
			for(FilterDef filterDefOfFragment : filterDefs.values()){
				if(getFilterDef(filterDefOfFragment.getFilterName()) == null){
					addFilterDef(filterDefOfFragment.getFilterName(), filterDefOfFragment);
				} else {
					FilterDef targetFilterDef = getFilterDef(filterDefOfFragment.getFilterName());

					// init params
					mergeMapsButDontOverride(targetFilterDef.getInitParamMap(), filterDefOfFragment.getInitParamMap());
				}
			}
			// Only the async-supported flag is copied from a fragment, and only when the fragment
			// set it explicitly; it overrides web.xml's value.
			for(FilterDef filterDefOfFragment : filterDefs.values()){
				if(filterDefOfFragment.isAsyncSupportedSetBy()){
					FilterDef filterDef = this.filterDefs.get(filterDefOfFragment.getFilterName());
					filterDef.setAsyncSupported(filterDefOfFragment.isAsyncSupported());
				}
			}

			// merge fileter mapping
			List<FilterMap> filterMaps = webFragmentDesc.getFilterMappings();
			// Every fragment filter mapping is gathered in order. Which of them are kept is
			// decided after the loop, against web.xml's mapped filter names.
			for(FilterMap filterMap : filterMaps){
				mergedFilterMappings.add(filterMap);
			}

			// merge listener definition
			List<ListenerDescriptor> listenerDescriptors = webFragmentDesc.getListenerDescriptors();
			// Listeners are de-duplicated by class name. A fragment listener whose class web.xml
			// or an earlier fragment already lists is dropped, and each check scans the whole
			// current list.
			for(ListenerDescriptor desc : listenerDescriptors){
				boolean exist = false;
				for(ListenerDescriptor existListenerDesc : listeners){
					if(existListenerDesc.getListenerClass().equals(desc.getListenerClass())){
						exist = true;
						break;
					}
				}

				if(!exist){
					listeners.add(desc);
				}
			}

			// welcome file list
			List<String> otherList = webFragmentDesc.getWelcomeFileList();
			// Fragment welcome files are appended after the ones already present; whether
			// duplicates are kept depends on WebCommonDescriptor.
			for(String welcomeFile : otherList){
				addWelcomeFileList(welcomeFile);
			}

			// mime mapping
			mergeMapsButDontOverride(getWebCommonDescriptor().getMimeMappings(), webFragmentDesc.getWebCommonDescriptor().getMimeMappings());

			// context params
			Map<String, String> contextParamDescriptors = webFragmentDesc.getContextParamDescriptors();
			// Fragment context params are added unless web.xml or an earlier fragment already
			// holds the name. The exception for a different value is caught, and the value already
			// stored is kept.
			for(Map.Entry<String, String> entry : contextParamDescriptors.entrySet()){
				try {
					addContextParam(entry.getKey(), entry.getValue());
				} catch (DescriptorException e) {
					// a conflicting value is ignored
					continue;
				}
			}

			// session config
			if((! webCommonDesc.isSetSessionTimeout() ) && webFragmentDesc.getWebCommonDescriptor().isSetSessionTimeout()){
				// The first fragment in the list that sets a timeout supplies it when web.xml
				// leaves it unset. Later fragments then find it set and change nothing.
				webCommonDesc.setSessionTimeout(webFragmentDesc.getWebCommonDescriptor().getSessionTimeout());
			}

			// The same first-wins rule applies to the session cookie config.
			if((webCommonDesc.getSessionCookieDescriptor() == null) && (webFragmentDesc.getWebCommonDescriptor().getSessionCookieDescriptor() != null)){
				webCommonDesc.setSessionCookieDescriptor(webFragmentDesc.getWebCommonDescriptor().getSessionCookieDescriptor());
			}

			// Starts from whatever web.xml set. One fragment that is not distributable makes the
			// merged application non-distributable, and nothing in the merge sets the flag back to
			// true.
			if(!webFragmentDesc.isDistributable()){
				setDistributable(false);
			}

			// error pages
			Map<String, String> errorPagesOfWebXml = getWebCommonDescriptor().getErrorPages();
			// Fragment error pages are added only for keys that are not yet present, so web.xml
			// and earlier fragments take precedence.
			Map<String, String> errorPagesOfFragment = webFragmentDesc.getWebCommonDescriptor().getErrorPages();
			mergeMapsButDontOverride(errorPagesOfWebXml, errorPagesOfFragment);

			// jsp config descriptor
			JspConfigDescriptorImpl jspConfigDescriptor = webFragmentDesc.getJspConfigDescriptor();
			// The JSP config is created on demand, so a web.xml without jsp-config still receives
			// fragment taglibs and property groups. These are appended without any check for
			// duplicates.
			if(jspConfigDescriptor != null) {
				if(getJspConfigDescriptor() == null) {
					setJspConfigDescriptor(new JspConfigDescriptorImpl());
				}

				// taglibs
				for(TaglibDescriptor descriptor : jspConfigDescriptor.getTaglibs()){
					// Appends to the JSP config that was just ensured to exist; no taglib URI is
					// compared here, because validateWith handles taglib conflicts.
					getJspConfigDescriptor().addTaglibDescriptor(descriptor);
				}

				// jsp property groups
				for(JspPropertyGroupDescriptor descriptor : jspConfigDescriptor.getJspPropertyGroups()){
					getJspConfigDescriptor().addJspPropertyGroupDescriptor(descriptor);
				}
			}


			// n.mergeEnvEntry
			for(EnvEntryType envEntryTypeOfFragment : webFragmentDesc.getEnvEntryTypes()){
				// JNDI references follow one pattern for every kind below. A fragment entry whose
				// name is missing from the list is appended. For a name that is already present,
				// only the fragment entry's injection targets are added to the existing entry. The
				// list grows as the loop runs, so an earlier fragment's entry counts as present
				// for later fragments.
				EnvEntryType envEntryType = null;
				for(EnvEntryType envEntryTypeOfWebXml : getEnvEntryTypes()){
					if(envEntryTypeOfWebXml.getEnvEntryName().getValue().equals(envEntryTypeOfFragment.getEnvEntryName().getValue())){
						envEntryType = envEntryTypeOfWebXml;
						break;
					}
				}
				if(envEntryType == null){
					getEnvEntryTypes().add(envEntryTypeOfFragment);
				} else {
					// The existing entry keeps its own values and only gains the fragment's
					// injection targets, so injection declared in several places all points at one
					// reference.
					envEntryType.getInjectionTarget().addAll(envEntryTypeOfFragment.getInjectionTarget());
				}
			}

			//n.mergeEjbRef
			for(EjbRefType refTypeOfFragment : webFragmentDesc.getEjbRefTypes()){
				EjbRefType refType = null;
				for(EjbRefType refTypeOfWebXml : getEjbRefTypes()){
					if(refTypeOfWebXml.getEjbRefName().getValue().equals(refTypeOfFragment.getEjbRefName().getValue())){
						refType = refTypeOfWebXml;
						break;
					}
				}
				if(refType == null){
					getEjbRefTypes().add(refTypeOfFragment);
				} else {
					refType.getInjectionTarget().addAll(refTypeOfFragment.getInjectionTarget());
				}
			}

			// n.mergeEjbLocalRef
			for(EjbLocalRefType refTypeOfFragment : webFragmentDesc.getEjbLocalRefTypes()){
				EjbLocalRefType refType = null;
				for(EjbLocalRefType refTypeOfWebXml : getEjbLocalRefTypes()){
					if(refTypeOfWebXml.getEjbRefName().getValue().equals(refTypeOfFragment.getEjbRefName().getValue())){
						refType = refTypeOfWebXml;
						break;
					}
				}
				if(refType == null){
					getEjbLocalRefTypes().add(refTypeOfFragment);
				} else {
					refType.getInjectionTarget().addAll(refTypeOfFragment.getInjectionTarget());
				}
			}

			// n.mergeServiceRef
			for(ServiceRefType refTypeOfFragment : webFragmentDesc.getServiceRefTypes()){
				ServiceRefType refType = null;
				for(ServiceRefType refTypeOfWebXml : getServiceRefTypes()){
					if(refTypeOfWebXml.getServiceRefName().getValue().equals(refTypeOfFragment.getServiceRefName().getValue())){
						refType = refTypeOfWebXml;
						break;
					}
				}
				if(refType == null){
					getServiceRefTypes().add(refTypeOfFragment);
				} else {
					refType.getInjectionTarget().addAll(refTypeOfFragment.getInjectionTarget());
				}
			}

			// n.mergeResourceRef
			for(ResourceRefType refTypeOfFragment : webFragmentDesc.getResourceRefTypes()){
				ResourceRefType refType = null;
				for(ResourceRefType refTypeOfWebXml : getResourceRefTypes()){
					if(refTypeOfWebXml.getResRefName().getValue().equals(refTypeOfFragment.getResRefName().getValue())){
						refType = refTypeOfWebXml;
						break;
					}
				}
				if(refType == null){
					getResourceRefTypes().add(refTypeOfFragment);
				} else {
					refType.getInjectionTarget().addAll(refTypeOfFragment.getInjectionTarget());
				}
			}

			// n.mergeResourceEnvRef
			for(ResourceEnvRefType refTypeOfFragment : webFragmentDesc.getResourceEnvRefTypes()){
				ResourceEnvRefType refType = null;
				for(ResourceEnvRefType refTypeOfWebXml : getResourceEnvRefTypes()){
					if(refTypeOfWebXml.getResourceEnvRefName().getValue().equals(refTypeOfFragment.getResourceEnvRefName().getValue())){
						refType = refTypeOfWebXml;
						break;
					}
				}
				if(refType == null){
					getResourceEnvRefTypes().add(refTypeOfFragment);
				} else {
					refType.getInjectionTarget().addAll(refTypeOfFragment.getInjectionTarget());
				}
			}

			// n.mergeMessageDestinationRef
			for(MessageDestinationRefType refTypeOfFragment : webFragmentDesc.getMessageDestinationRefTypes()){
				MessageDestinationRefType refType = null;
				for(MessageDestinationRefType refTypeOfWebXml : getMessageDestinationRefTypes()){
					if(refTypeOfWebXml.getMessageDestinationRefName().getValue().equals(refTypeOfFragment.getMessageDestinationRefName().getValue())){
						refType = refTypeOfWebXml;
						break;
					}
				}
				if(refType == null){
					getMessageDestinationRefTypes().add(refTypeOfFragment);
				} else {
					refType.getInjectionTarget().addAll(refTypeOfFragment.getInjectionTarget());
				}
			}

			// n.mergePersistenceContextRef
			for(PersistenceContextRefType refTypeOfFragment : webFragmentDesc.getPersistenceContextRefTypes()){
				PersistenceContextRefType refType = null;
				for(PersistenceContextRefType refTypeOfWebXml : getPersistenceContextRefTypes()){
					if(refTypeOfWebXml.getPersistenceContextRefName().getValue().equals(refTypeOfFragment.getPersistenceContextRefName().getValue())){
						refType = refTypeOfWebXml;
						break;
					}
				}
				if(refType == null){
					getPersistenceContextRefTypes().add(refTypeOfFragment);
				} else {
					refType.getInjectionTarget().addAll(refTypeOfFragment.getInjectionTarget());
				}
			}

			// n.mergePersistenceUnitRef
			for(PersistenceUnitRefType refTypeOfFragment : webFragmentDesc.getPersistenceUnitRefTypes()){
				PersistenceUnitRefType refType = null;
				for(PersistenceUnitRefType refTypeOfWebXml : getPersistenceUnitRefTypes()){
					if(refTypeOfWebXml.getPersistenceUnitRefName().getValue().equals(refTypeOfFragment.getPersistenceUnitRefName().getValue())){
						refType = refTypeOfWebXml;
						break;
					}
				}
				if(refType == null){
					getPersistenceUnitRefTypes().add(refTypeOfFragment);
				} else {
					refType.getInjectionTarget().addAll(refTypeOfFragment.getInjectionTarget());
				}
			}

			// n.mergeDataSources
			for(DataSourceType dataSourceTypeOfFragment : webFragmentDesc.getDataSources()){
				// Data sources are matched by name. A fragment data source whose name is already
				// present is dropped entirely, since nothing from it is copied into the existing
				// one.
				boolean isExist = false;
				for(DataSourceType dataSourceTypeOfWebXml : getDataSources()){
					if(dataSourceTypeOfWebXml.getName().getValue().equals(dataSourceTypeOfFragment.getName().getValue())){
						isExist = true;
						break;
					}
				}

				// Appended to the common descriptor's list, so later fragments see it as present.
				if(!isExist){
					getDataSources().add(dataSourceTypeOfFragment);
				}
			}
		}

		// merge servlet mappings
		for(Map.Entry<String, List<String>> entry : mergedServletMappings.entrySet()){
			// The gathered mappings are applied only for servlet names that web.xml maps none of.
			// Example: web.xml maps "S" to "/a" and a fragment maps "S" to "/b", so "S" keeps only
			// "/a".
			if(!servletMappings.containsKey(entry.getKey())){
				servletMappings.put(entry.getKey(), entry.getValue());
			}
		}

		// merge filtermappings
		Set<String> filterMappingsOfWebXml = new HashSet<String>();
		// Names of filters that web.xml maps. Any fragment mapping for one of these names is
		// dropped, even when it uses a different pattern or dispatcher.
		for(FilterMap existFilterMap : filterMaps){
			filterMappingsOfWebXml.add(existFilterMap.getFilterName());
		}

		// merge filter mappings
		for(FilterMap filterMapOfFragment : mergedFilterMappings){
			// Fragment mappings for the other filters are appended in gathered order, after
			// web.xml's mappings.
			if(!filterMappingsOfWebXml.contains(filterMapOfFragment.getFilterName())){
				filterMaps.add(filterMapOfFragment);
			}
		}

		// merge lifecycle call back.
		if(getPostConstructTypes().isEmpty()){
			// Post-construct callbacks are taken from fragments only when web.xml declares none.
			// In that case every fragment's callbacks are appended, in list order.
			for(WebAppDescriptor webFragmentDesc: webFragmentDescriptorList){
				getPostConstructTypes().addAll(webFragmentDesc.getPostConstructTypes());
			}
		}

		if(getPreDestoryTypes().isEmpty()){
			// Pre-destroy callbacks follow the same rule: they come from fragments only when
			// web.xml declares none.
			for(WebAppDescriptor webFragmentDesc: webFragmentDescriptorList){
				getPreDestoryTypes().addAll(webFragmentDesc.getPreDestoryTypes());
			}
		}

		// merge session tracking mode
		if(! webCommonDesc.getSessionTrackingModes().isEmpty()){
			for(WebAppDescriptor webFragmentDesc: webFragmentDescriptorList){
				webCommonDesc.getSessionTrackingModes().addAll(webFragmentDesc.getWebCommonDescriptor().getSessionTrackingModes());
			}
		}
	}

	/**
	 * Adds only the entries whose key targetMap lacks, changing targetMap in place. Keys that are
	 * already present, including ones merged from earlier fragments, keep their values.
	 */
	private void mergeMapsButDontOverride(Map<String, String> targetMap, Map<String, String> toBeMergedMap){
			for(Map.Entry<String, String> entry : toBeMergedMap.entrySet()){
				if(!targetMap.containsKey(entry.getKey())){
					targetMap.put(entry.getKey(), entry.getValue());
				}
			}
	}

	public void afterMergeValidate() throws DescriptorException{
		// Runs after mergeWith and checks that each URL pattern is mapped to only one servlet,
		// using a map from pattern to servlet name.
		Map<String, String> urlPatternServletMap = new HashMap<String, String>();
		for(Map.Entry<String, List<String>> entry : servletMappings.entrySet()){
			String servletName = entry.getKey();
			for(String urlPattern : entry.getValue()){
				// put returns the servlet that held the pattern before. Example: S1 and S2 both
				// map "/a", so the second put returns the first servlet's name and the exception
				// names "/a" and both servlets. The same pattern listed twice under one servlet
				// also throws, because put then returns that servlet's own name.
				String multipleMappedServlet = urlPatternServletMap.put(urlPattern, servletName);
				if(multipleMappedServlet != null){
					throw new DescriptorException(
							JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3080, new Object[]{urlPattern, servletName + ", " + multipleMappedServlet})
					);
				}
			}
		}
	}

	public void addLocaleEncodingMapping(String locale, String encoding) {
		localeToCharEncodingCache.put(locale, encoding);
	}

	public String getEncoding(String languageName, String localeFullName) {
		// Looks up the language name first and falls back to the full locale name. Example: with
		// only "ja_JP" registered, getEncoding("ja","ja_JP") returns that entry; with both "ja"
		// and "ja_JP" registered, the "ja" entry wins. Returns null when neither name is mapped.
		String encoding = localeToCharEncodingCache.get(languageName);

		if (encoding == null)
			encoding = localeToCharEncodingCache.get(localeFullName);

		return encoding;
	}

	public WebAppType getWebApp() {
		return webApp;
	}

	public void setWebApp(WebAppType jaxbElem) {
		this.webApp = jaxbElem;
	}

	/**
	 * These getters return the common descriptor's lists themselves; mergeWith appends fragment
	 * entries to them and adds injection targets to their elements.
	 */
	public List<EjbLocalRefType> getEjbLocalRefTypes() {
		return webCommonDesc.getEjbLocalRefTypes();
	}

	public List<EjbRefType> getEjbRefTypes() {
		return webCommonDesc.getEjbRefTypes();
	}

	public List<EnvEntryType> getEnvEntryTypes() {
		return webCommonDesc.getEnvEntryTypes();
	}

	public List<MessageDestinationRefType> getMessageDestinationRefTypes() {
		return webCommonDesc.getMessageDestinationRefTypes();
	}

	public List<ResourceEnvRefType> getResourceEnvRefTypes() {
		return webCommonDesc.getResourceEnvRefTypes();
	}

	public List<ResourceRefType> getResourceRefTypes() {
		return webCommonDesc.getResourceRefTypes();
	}

	public List<ServiceRefType> getServiceRefTypes() {
		return webCommonDesc.getServiceRefTypes();
	}

	public List<PersistenceContextRefType> getPersistenceContextRefTypes() {
		return webCommonDesc.getPersistenceContextRefTypes();
	}

	public List<PersistenceUnitRefType> getPersistenceUnitRefTypes() {
		return webCommonDesc.getPersistenceUnitRefTypes();
	}

	/**
	 * The lifecycle callback lists are appended to by mergeWith only when they start out empty.
	 */
	public List<LifecycleCallbackType> getPostConstructTypes() {
		return webCommonDesc.getPostConstructTypes();
	}

	public List<LifecycleCallbackType> getPreDestoryTypes() {
		return webCommonDesc.getPreDestroyTypes();
	}

	/**
	 * mergeWith appends fragment data sources to this list by name, and validateDataSourceConflict
	 * reads it to find names that web.xml declares.
	 */
	public List<DataSourceType> getDataSources() {
		return webCommonDesc.getDataSources();
	}

	public List<MailSessionType> getMailSessions() {
		return webCommonDesc.getMailSessionTypes();
	}

	public List<JmsConnectionFactoryType> getJmsConnectionFactoryTypes() {
		return webCommonDesc.getJmsConnectionFactoryTypes();
	}

	public List<JmsDestinationType> getJmsDestinationTypes() {
		return webCommonDesc.getJmsDestinationTypes();
	}

	public List<AdministeredObjectType> getAdministeredObjectTypes() {
		return webCommonDesc.getAdministeredObjectTypes();
	}

	public List<ConnectionFactoryResourceType> getConnectionFactoryResourceTypes() {
		return webCommonDesc.getConnectionFactoryResourceTypes();
	}

	public boolean isMetadataComplete() {
		return metadataComplete;
	}

	public void setMetadataComplete(boolean metadataComplete) {
		this.metadataComplete = metadataComplete;
	}

	public boolean isFragment() {
		return isFragment;
	}

	public void setFragment(boolean isFragment) {
		this.isFragment = isFragment;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public OrderingDescriptor getOrderingDescriptor() {
		return orderingDescriptor;
	}

	public void setOrderingDescriptor(OrderingDescriptor orderingDescriptor) {
		this.orderingDescriptor = orderingDescriptor;
	}

	public void setAbsoluteOrderingDescriptor(
			AbsoluteOrderingDescriptor absoluteOrderingDescriptor) {
		this.absoluteOrderingDescriptor = absoluteOrderingDescriptor;
	}

	public AbsoluteOrderingDescriptor getAbsoluteOrderingDescriptor() {
		return this.absoluteOrderingDescriptor;
	}

	@Override
	public boolean equals(Object o) {
		// Only name is compared after the class check, so the servlets, filters and every other
		// setting are ignored.
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		WebAppDescriptor that = (WebAppDescriptor) o;

		// Two descriptors that both have a null name are equal; a null name and a non-null one are
		// not.
		if (name != null ? !name.equals(that.name) : that.name != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// With a null name this falls back to Object's identity hash.
		return name != null ? name.hashCode() : super.hashCode();
	}

	@Override
	public int compareTo(Object obj) {
		// Resolution order: explicit names in this descriptor's ordering come first, then explicit
		// names in the other's, then this descriptor's others flags, then the other's, and 0 when
		// none apply. Example: this descriptor lists "B" among its after names and the other is
		// named "B", so the result is 1 and this descriptor sorts after the other.
		WebAppDescriptor other = (WebAppDescriptor)obj;

		// An after name matching the other's name gives 1, and a before name gives -1. The after
		// list is scanned first, so it wins if the other's name appears in both lists.
		if(orderingDescriptor != null){
			if(orderingDescriptor.getAfterNamesList() != null){
				for(JavaIdentifierType name : orderingDescriptor.getAfterNamesList()){
					if(name.getValue().equals(other.getName()))
						return 1;
				}
			}

			if(orderingDescriptor.getBeforeNamesList() != null){
				for(JavaIdentifierType name : orderingDescriptor.getBeforeNamesList()){
					if(name.getValue().equals(other.getName()))
						return -1;
				}
			}
		}

		// Mirror of the check above: if the other lists this descriptor's name among its after
		// names, this descriptor sorts first (-1); among its before names, it sorts after (1).
		if(other.getOrderingDescriptor() != null){
			if(other.getOrderingDescriptor().getAfterNamesList() != null){
				for(JavaIdentifierType name : other.getOrderingDescriptor().getAfterNamesList()){
					if(name.getValue().equals(getName()))
						return -1;
				}
			}

			if(other.getOrderingDescriptor().getBeforeNamesList() != null){
				for(JavaIdentifierType name : other.getOrderingDescriptor().getBeforeNamesList()){
					if(name.getValue().equals(getName()))
						return 1;
				}
			}
		}

		// Others flags count only after no explicit name matched. Both after others, or both
		// before others, give 0; otherwise after others gives 1 and before others gives -1.
		if(orderingDescriptor != null){
			if(orderingDescriptor.isAfterOthers()){
				if(other.getOrderingDescriptor() != null && other.getOrderingDescriptor().isAfterOthers()){
					return 0;
				}
				return 1;
			} else if(orderingDescriptor.isBeforeOthers()){
				if(other.getOrderingDescriptor() != null && other.getOrderingDescriptor().isBeforeOthers()){
					return 0;
				}

				return  -1;
			}
		}

		// When this descriptor has no others flag, the other's flag decides: after others places
		// this descriptor first (-1), and before others places it after (1).
		if(other.getOrderingDescriptor() != null){
			if(other.getOrderingDescriptor().isAfterOthers())
				return -1;

			if(other.getOrderingDescriptor().isBeforeOthers())
				return 1;
		}

		// No ordering information links the two descriptors, so they count as equal in rank.
		return 0;
	}

	/**
	 * Path of the fragment inside its jar; conflict messages in validateWith report it for both of
	 * the fragments involved.
	 */
	public String getRelativeJarPath() {
		return relativeJarPath;
	}

	public void setRelativeJarPath(String relativeJarPath) {
		this.relativeJarPath = relativeJarPath;
	}

	public void setDistributable(boolean distributable) {
		this.distributable = distributable;
	}

	public boolean isDistributable() {
		return distributable;
	}

	public JspConfigDescriptorImpl getJspConfigDescriptor() {
		return jspConfigDescriptor;
	}

	public void setJspConfigDescriptor(
			JspConfigDescriptorImpl jspConfigDescriptor) {
		this.jspConfigDescriptor = jspConfigDescriptor;
	}

	@Override
	public String toString() {
		// Only the name, the relative jar path and the fragment flag are printed; servlets,
		// filters and the other settings are left out.
		final StringBuilder sb = new StringBuilder();
		sb.append("WebAppDescriptor");
		sb.append("{name='").append(name).append('\'');
		sb.append(", relativeJarPath='").append(relativeJarPath).append('\'');
		sb.append(", isFragment=").append(isFragment);
		sb.append('}');
		return sb.toString();
	}
}
