/*
 * Describes one servlet declaration and checks it against other declarations of the same servlet.
 * Some setters normalize their input: the class name is trimmed, a leading slash is added to the
 * JSP path, and load-on-startup is parsed. For load-on-startup, enabled and async support, the
 * setters also record that a value was declared. validateWith runs private checks over a list of
 * candidate declarations, and each check throws DescriptorException when two candidates give one
 * attribute different values. When the isWebXml argument is true, attributes this descriptor
 * already declares are left out of the checks.
 */
package jeus.servlet.deployment.descriptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.MultipartConfigElement;

import jeus.management.j2ee.servlet.RegistrationType;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.message.JeusMessageBundles;

public class ServletDescriptor extends Descriptor implements Serializable {
    private static final long serialVersionUID = 7L;
    private RegistrationType registrationType = RegistrationType.CONTAINER;
    private String servletName;
    private String servletClass;
    private String jspFile;
    /**
     * Keyed by parameter name. addInitParam keeps the first value given for a name, and
     * initParamDescs holds entries only for names that came with a description.
     */
    private Map<String, String> initParamMap = new HashMap<String, String>();
    private Map<String, String> initParamDescs = new HashMap<String, String>();
    /**
     * Reads -1 both when never set and when the given string was not an integer.
     * isLoadOnStartUpSet separates the never-set case from any explicit call.
     */
    private int loadOnStartUp = -1;
    private boolean isLoadOnStartUpSet;
    private SecurityRoleReference[] securityRoleRefs;
    private String runAs;
    /**
     * The Set and SetBy flags record an explicit setter call. This lets a default (false for
     * async, true for enabled) be told apart from a declared value during validation.
     */
    private boolean isAsyncSupportedSet;
    private boolean asyncSupported;
    private MultipartConfigElement multipartConfigDescriptor;
    private boolean isEnabledSetBy;
    private boolean enabled = true;
    /**
     * Only the WebAppDescriptor constructor fills this; a descriptor built from a name alone keeps
     * null here. validateLoadOnStartup reads this field from every candidate that declares
     * load-on-startup.
     */
    private WebAppDescriptor webAppDesc;

    public ServletDescriptor(WebAppDescriptor webAppDesc) {
        this.webAppDesc = webAppDesc;
    }

    public ServletDescriptor(String paramServletName) {
        setServletName(paramServletName);
    }

    public void setServletName(String paramServletName) {
        servletName = paramServletName;
    }

    public String getServletName() {
        return servletName;
    }

    /**
     * Stores an empty string for null, so getServletClass returns null only before this setter is
     * first called. Otherwise surrounding whitespace is removed: " a.B " becomes "a.B".
     */
    public void setServletClass(String paramServletClass) {
        if (paramServletClass != null) {
            servletClass = paramServletClass.trim();
        } else {
            servletClass = "";
        }
    }

    public String getServletClass() {
        return servletClass;
    }

    /**
     * Prefixes a slash to non-empty relative paths, so "index.jsp" becomes "/index.jsp". Null,
     * empty and already absolute values are stored unchanged.
     */
    public void setJSPFile(String paramJSPFile) {
        if (paramJSPFile != null && paramJSPFile.length() > 0 && !paramJSPFile.startsWith("/")) {
            paramJSPFile = "/" + paramJSPFile;
        }
        jspFile = paramJSPFile;
    }

    public String getJSPFile() {
        return jspFile;
    }

    /**
     * Ignores a null name, a null value, and any name already present, so the first declaration
     * wins. Adding ("a","1") then ("a","2") leaves "1", and the second call's description is
     * dropped as well.
     */
    public void addInitParam(String name, String value, String desc) {
        if (name != null && value != null && !initParamMap.containsKey(name)) {
            initParamMap.put(name, value);
            if (desc != null) {
                initParamDescs.put(name, desc);
            }
        }
    }

    /**
     * Returns the live map, which validateInitParam reads for every candidate.
     */
    public Map<String, String> getInitParamMap() {
        return initParamMap;
    }

    public String getInitParamValue(String key) {
        return initParamMap.get(key);
    }

    public Map<String, String> getInitParamDescriptionMap() {
        return initParamDescs;
    }

    /**
     * A null argument changes nothing. Any other string marks load-on-startup as declared even if
     * parsing fails: "5" gives 5, while "abc" gives -1 with the flag still true.
     */
    public void setLoadOnStartUp(String paramLoadOnStartUp) {
        if (paramLoadOnStartUp != null) {
            isLoadOnStartUpSet = true;
            try {
                loadOnStartUp = Integer.parseInt(paramLoadOnStartUp);
            } catch (NumberFormatException nfe) {
                loadOnStartUp = -1;
            }
        }
    }

    public int getLoadOnStartUp() {
        return loadOnStartUp;
    }

    public boolean isLoadOnStartUpSetBy() {
        return isLoadOnStartUpSet;
    }

    public void setSecurityRoleRefs(SecurityRoleReference[] paramReferences) {
        securityRoleRefs = paramReferences;
    }

    public SecurityRoleReference[] getSecurityRoleRefs() {
        return securityRoleRefs;
    }

    /**
     * Can return null for a descriptor built from a WebAppDescriptor before setServletName is
     * called.
     */
    @Override
    public String toString() {
        return getServletName();
    }

    public boolean isAsyncSupportedSetBy() {
        return isAsyncSupportedSet;
    }

    public boolean isAsyncSupported() {
        return asyncSupported;
    }

    /**
     * Marks async support as declared, so with isWebXml true validateWith skips the async
     * comparison for this servlet.
     */
    public void setAsyncSupported(boolean b) {
        this.isAsyncSupportedSet = true;
        asyncSupported = b;
    }

    public void setMultipartConfig(MultipartConfigElement multipartConfigDescriptor) {
        this.multipartConfigDescriptor = multipartConfigDescriptor;
    }

    public MultipartConfigElement getMultipartConfigDescriptor() {
        return multipartConfigDescriptor;
    }

    public String getRunAs() {
        return runAs;
    }

    public void setRunAs(String runAs) {
        this.runAs = runAs;
    }

    public boolean isEnabledSetBy() {
        return isEnabledSetBy;
    }

    /**
     * Marks enabled as declared, so with isWebXml true validateWith skips the enabled comparison.
     */
    public void setEnabled(boolean enabled) {
        this.isEnabledSetBy = true;
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
    
    public WebAppDescriptor getWebAppDescriptor() {
        return webAppDesc;
    }

    public RegistrationType getRegistrationType() {
        return registrationType;
    }

    public void setRegistrationType(RegistrationType registrationType) {
        this.registrationType = registrationType;
    }

    /**
     * Init params are always compared. With isWebXml true, each other check runs only when this
     * descriptor leaves that attribute undeclared (flag unset, or null run-as or multipart
     * config), and class and JSP file are not compared. With isWebXml false, every check runs. The
     * checks compare the candidates with one another; this descriptor's own values only decide
     * which checks run and which init param names are skipped.
     */
    public void validateWith(List<ServletDescriptor> conflictCandidates, boolean isWebXml) throws DescriptorException {
        validateInitParam(conflictCandidates, isWebXml);

        if (isWebXml) {
            if (!isLoadOnStartUpSetBy()) {
                validateLoadOnStartup(conflictCandidates);
            }
            if (!isEnabledSetBy()) {
                validateEnabled(conflictCandidates);
            }
            if (!isAsyncSupportedSetBy()) {
                validateServletAsynSupported(conflictCandidates);
            }
            if (getRunAs() == null) {
                validateRunAs(conflictCandidates);
            }
            if (getMultipartConfigDescriptor() == null) {
                validateMultipartConfig(conflictCandidates);
            }
        } else {
            validateServletClass(conflictCandidates);
            validateJSPFile(conflictCandidates);
            validateLoadOnStartup(conflictCandidates);
            validateEnabled(conflictCandidates);
            validateServletAsynSupported(conflictCandidates);
            validateRunAs(conflictCandidates);
            validateMultipartConfig(conflictCandidates);
        }
    }

    /**
     * Compares each later candidate's class with the first candidate's. If the first has a null
     * class, no comparison happens, and zero or one candidate cannot conflict. First "A" then null
     * throws, because "A".equals(null) is false.
     */
    private void validateServletClass(List<ServletDescriptor> conflictCandidates) throws DescriptorException {
        if (conflictCandidates.size() <= 1) {
            return;
        }

        ServletDescriptor one = conflictCandidates.get(0);
        for (int i = 1; i < conflictCandidates.size(); i++) {
            ServletDescriptor another = conflictCandidates.get(i);
            if (one.getServletClass() != null && !one.getServletClass().equals(another.getServletClass())) {
                throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3011, new Object[]{one.getServletName()}));
            }
        }
    }

    /**
     * Same rule as validateServletClass, applied to JSP paths. Paths are compared after
     * setJSPFile's slash prefixing, so "a.jsp" and "/a.jsp" match.
     */
    private void validateJSPFile(List<ServletDescriptor> conflictCandidates) throws DescriptorException {
        if (conflictCandidates.size() <= 1)
            return;

        ServletDescriptor one = conflictCandidates.get(0);
        for (int i = 1; i < conflictCandidates.size(); i++) {
            ServletDescriptor another = conflictCandidates.get(i);
            if (one.getJSPFile() != null && !one.getJSPFile().equals(another.getJSPFile())) {
                throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3012, new Object[]{one.getServletName()}));
            }
        }
    }

    /**
     * Gathers, per parameter name, the values the candidates declare, and throws when one name has
     * two different values. Candidates with x=1 and x=2 throw, while x=1 twice passes. With
     * isWebXml true, names this descriptor declares are left out of the gathering, so its value
     * overrides the candidates'.
     */
    private void validateInitParam(List<ServletDescriptor> conflictCandidates, boolean isWebXml) throws DescriptorException {
        if (conflictCandidates.size() <= 1) {
            return;
        }

        Map<String, List<String>> gatheredParamMap = new HashMap<>();
        for (ServletDescriptor conflictCandidate : conflictCandidates) {
            Map<String, String> another = conflictCandidate.getInitParamMap();
            for (Map.Entry<String, String> entry : another.entrySet()) {
                // parameters already declared in web.xml take precedence over fragments
                if (isWebXml && getInitParamMap().containsKey(entry.getKey())) {
                    continue;
                }

                List<String> list;
                if (gatheredParamMap.containsKey(entry.getKey())) {
                    list = gatheredParamMap.get(entry.getKey());
                } else {
                    list = new ArrayList<>();
                    gatheredParamMap.put(entry.getKey(), list);
                }
                list.add(entry.getValue());
            }

            for (Map.Entry<String, List<String>> entry : gatheredParamMap.entrySet()) {
                List<String> values = entry.getValue();
                if (values.size() > 1) {
                    String one = values.get(0);
                    for (String other : values) {
                        if (!one.equals(other)) {
                            throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3005, new Object[]{getServletName(), entry.getKey()}));
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks the candidates in order and remembers the first that declares load-on-startup, with
     * its value and jar path. Any later declaring candidate with a different value throws.
     * Undeclared candidates are ignored: unset, 1, 1 passes, but 1, unset, 2 throws. The message
     * names both jar paths when the first setter's path is non-null, and otherwise only the
     * servlet.
     */
    private void validateLoadOnStartup(List<ServletDescriptor> conflictCandidates) throws DescriptorException {
        String loadOnStartupSetter = null;
        boolean isSetBy = false;
        int loadOnStartup = -1;

        for (ServletDescriptor servletDescOfFragment : conflictCandidates) {
            if (isSetBy) {
                if (servletDescOfFragment.isLoadOnStartUpSetBy() && servletDescOfFragment.getLoadOnStartUp() != loadOnStartup) {
                    if (loadOnStartupSetter != null) {
                        throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3007, new Object[]{servletName, loadOnStartupSetter, servletDescOfFragment.getWebAppDescriptor().getRelativeJarPath()}));
                    } else {
                        throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3082, new Object[]{servletName}));
                    }
                }
            } else {
                if (servletDescOfFragment.isLoadOnStartUpSetBy()) {
                    loadOnStartupSetter = servletDescOfFragment.getWebAppDescriptor().getRelativeJarPath();
                    loadOnStartup = servletDescOfFragment.getLoadOnStartUp();
                    isSetBy = true;
                }
            }
        }
    }

    /**
     * Gathers enabled flags only from candidates that declared one, and throws if those disagree.
     * The default true of undeclared candidates does not count, so declared false alongside an
     * unset candidate passes.
     */
    private void validateEnabled(List<ServletDescriptor> conflictCandidates) throws DescriptorException {
        List<Boolean> flags = new ArrayList<>();
        for (ServletDescriptor servletDescOfFragment : conflictCandidates) {
            if (servletDescOfFragment.isEnabledSetBy()) {
                flags.add(servletDescOfFragment.isEnabled());
            }
        }

        if (flags.size() > 1) {
            boolean one = flags.get(0);
            for (boolean another : flags) {
                if (one != another) {
                    throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3013, new Object[]{servletName}));
                }
            }
        }
    }

    /**
     * Same rule as validateEnabled, for async support: only explicitly declared values are
     * compared.
     */
    private void validateServletAsynSupported(List<ServletDescriptor> conflictCandidates) throws DescriptorException {
        List<Boolean> flags = new ArrayList<>();
        for (ServletDescriptor servletDescOfFragment : conflictCandidates) {
            if (servletDescOfFragment.isAsyncSupportedSetBy()) {
                flags.add(servletDescOfFragment.isAsyncSupported());
            }
        }

        if (flags.size() > 1) {
            boolean one = flags.get(0);
            for (boolean another : flags) {
                if (one != another) {
                    throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3014, new Object[]{servletName}));
                }
            }
        }
    }

    /**
     * All non-null run-as roles must be equal under case-sensitive String.equals, and candidates
     * without one are ignored. "admin" and "Admin" throw.
     */
    private void validateRunAs(List<ServletDescriptor> conflictCandidates) throws DescriptorException {
        List<String> runAsList = new ArrayList<>();
        for (ServletDescriptor servletDescOfFragment : conflictCandidates) {
            if (servletDescOfFragment.getRunAs() != null) {
                runAsList.add(servletDescOfFragment.getRunAs());
            }
        }

        if (runAsList.size() > 1) {
            String one = runAsList.get(0);
            for (String another : runAsList) {
                if (!one.equals(another)) {
                    throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3015, new Object[]{servletName}));
                }
            }
        }
    }

    /**
     * Every non-null multipart config must match the first one under
     * isMultipartConfigElementEquals; candidates without one are ignored.
     */
    private void validateMultipartConfig(List<ServletDescriptor> conflictCandidates) throws DescriptorException {
        List<MultipartConfigElement> multipartConfigElements = new ArrayList<>();
        for (ServletDescriptor servletDescOfFragment : conflictCandidates) {
            if (servletDescOfFragment.getMultipartConfigDescriptor() != null) {
                multipartConfigElements.add(servletDescOfFragment.getMultipartConfigDescriptor());
            }
        }

        if (multipartConfigElements.size() > 1) {
            MultipartConfigElement one = multipartConfigElements.get(0);
            for (int i = 1; i < multipartConfigElements.size(); i++) {
                MultipartConfigElement another = multipartConfigElements.get(i);
                if (!isMultipartConfigElementEquals(one, another)) {
                    throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3016, new Object[]{servletName}));
                }
            }
        }
    }

    /**
     * Compares field by field: file size threshold, max file size, max request size and location.
     * The two location checks together make a null against a non-null location a mismatch in
     * either order, while two null locations match.
     */
    private boolean isMultipartConfigElementEquals(MultipartConfigElement one, MultipartConfigElement another) {
        // The same instance, for example one shared by two candidates, is equal without further
        // checks.
        if (one == another) {
            return true;
        }

        if (one.getFileSizeThreshold() != another.getFileSizeThreshold()) return false;
        if (one.getLocation() != null && !one.getLocation().equals(another.getLocation())) return false;
        if (another.getLocation() != null && !another.getLocation().equals(one.getLocation())) return false;
        if (one.getMaxFileSize() != another.getMaxFileSize()) return false;
        if (one.getMaxRequestSize() != another.getMaxRequestSize()) return false;

        return true;
    }
}
