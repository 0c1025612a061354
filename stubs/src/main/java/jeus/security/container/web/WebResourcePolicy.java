/* Stand-in for the JEUS security service's web container part (jeus.security.container.web): the
 * authorization policy of one web module, made from its security constraints (web.xml, @ServletSecurity,
 * ServletRegistration.setServletSecurity) the way the Servlet specification combines them (section 13.8):
 * the constraints of the best matching url-pattern that apply to the request's HTTP method decide; an
 * excluding constraint (empty auth-constraint) denies everyone, a constraint without auth-constraint lets
 * everyone in, otherwise the union of the named roles is needed ("*" any declared role, "**" any
 * authenticated user). The transport guarantees combine the same way. A role is held by a subject whose
 * user or one of whose groups the role maps to (see Accounts: role.<role>=..., else the user or group of the
 * same name). */
package jeus.security.container.web;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.jacc.WebResourcePermission;
import javax.security.jacc.WebRoleRefPermission;
import javax.security.jacc.WebUserDataPermission;

import jeus.security.base.ResourcePolicy;
import jeus.security.base.SecurityCommonService;
import jeus.security.base.ServiceException;
import jeus.security.base.Subject;
import jeus.security.resource.RolePermission;
import jeus.security.spi.AuthenticationRepositoryService;

public class WebResourcePolicy implements ResourcePolicy {

    public static final String ANY_ROLE = "*";
    public static final String ANY_AUTHENTICATED_USER = "**";

    enum Authorization {
        /** No auth-constraint: everyone. */
        UNCHECKED,
        /** An auth-constraint naming no role: no one. */
        EXCLUDED,
        /** An auth-constraint naming roles: their union. */
        ROLES
    }

    /**
     * One constraint on a set of url patterns: the HTTP methods it applies to (all when both sets are empty),
     * who may access, and whether a confidential transport is needed.
     */
    static final class Constraint {
        final Set<String> urlPatterns = new LinkedHashSet<String>();
        final Set<String> methods = new HashSet<String>();
        final Set<String> methodOmissions = new HashSet<String>();
        Authorization authorization = Authorization.UNCHECKED;
        final Set<String> roles = new HashSet<String>();
        boolean confidential;

        boolean appliesTo(String method) {
            if (!methods.isEmpty()) {
                return methods.contains(method);
            }
            return !methodOmissions.contains(method);
        }

        @Override
        public String toString() {
            return urlPatterns + (methods.isEmpty() ? "" : " methods=" + methods)
                    + (methodOmissions.isEmpty() ? "" : " omissions=" + methodOmissions) + " " + authorization
                    + (roles.isEmpty() ? "" : roles.toString()) + (confidential ? " CONFIDENTIAL" : "");
        }
    }

    private final String policyId;
    private final List<Constraint> constraints = new ArrayList<Constraint>();
    /** The url patterns some constraint names. */
    private final Set<String> urlPatterns = new HashSet<String>();
    private final Set<String> declaredRoles = new HashSet<String>();
    private final Map<String, Map<String, String>> roleRefs = new HashMap<String, Map<String, String>>();
    private boolean denyUncoveredHttpMethods;

    public WebResourcePolicy(String policyId) {
        this.policyId = policyId;
    }

    void addConstraint(Constraint constraint) {
        constraints.add(constraint);
        urlPatterns.addAll(constraint.urlPatterns);
    }

    void addDeclaredRoles(Set<String> roles) {
        declaredRoles.addAll(roles);
    }

    void addRoleRef(String servletName, String roleName, String roleLink) {
        Map<String, String> refs = roleRefs.get(servletName);
        if (refs == null) {
            refs = new HashMap<String, String>();
            roleRefs.put(servletName, refs);
        }
        refs.put(roleName, roleLink == null ? roleName : roleLink);
    }

    void setDenyUncoveredHttpMethods(boolean deny) {
        this.denyUncoveredHttpMethods = deny;
    }

    /** The url patterns some constraint names. */
    Set<String> getConstrainedUrlPatterns() {
        return new HashSet<String>(urlPatterns);
    }

    /** Whether the module has no security constraint at all. */
    public boolean hasNoConstraints() {
        return constraints.isEmpty();
    }

    public boolean isGranted(Permission permission, Subject subject) throws ServiceException {
        if (permission instanceof WebResourcePermission) {
            String[] methods = methodsOf(permission.getActions());
            String path = unescape(permission.getName());
            for (String method : methods) {
                if (!isResourceGranted(path, method, subject)) {
                    return false;
                }
            }
            return true;
        }
        if (permission instanceof WebUserDataPermission) {
            String actions = permission.getActions();
            String transport = null;
            if (actions != null) {
                int colon = actions.indexOf(':');
                if (colon >= 0) {
                    transport = actions.substring(colon + 1);
                    actions = actions.substring(0, colon);
                }
            }
            boolean confidential = "CONFIDENTIAL".equals(transport) || "INTEGRAL".equals(transport);
            String path = unescape(permission.getName());
            for (String method : methodsOf(actions)) {
                if (!isUserDataGranted(path, method, confidential)) {
                    return false;
                }
            }
            return true;
        }
        if (permission instanceof WebRoleRefPermission) {
            String servletName = permission.getName();
            String roleName = permission.getActions();
            Map<String, String> refs = roleRefs.get(servletName);
            String role = refs != null && refs.containsKey(roleName) ? refs.get(roleName) : roleName;
            return hasRole(subject, role);
        }
        if (permission instanceof RolePermission) {
            return hasRole(subject, permission.getName());
        }
        throw new ServiceException("policy " + policyId + " does not deal with " + permission);
    }

    private static String[] methodsOf(String actions) {
        if (actions == null || actions.isEmpty()) {
            return new String[]{""};
        }
        return actions.split(",");
    }

    private static String unescape(String name) {
        return name == null ? "" : name.replace("&#58;", ":");
    }

    private boolean isResourceGranted(String path, String method, Subject subject) {
        List<Constraint> applicable = applicableConstraints(path, method);
        if (applicable == null) {
            return !denyUncoveredHttpMethods;
        }
        if (applicable.isEmpty()) {
            return true;
        }
        Set<String> roles = new HashSet<String>();
        boolean unchecked = false;
        for (Constraint constraint : applicable) {
            switch (constraint.authorization) {
                case EXCLUDED:
                    return false;
                case UNCHECKED:
                    unchecked = true;
                    break;
                default:
                    roles.addAll(constraint.roles);
            }
        }
        if (unchecked) {
            return true;
        }
        for (String role : roles) {
            if (ANY_ROLE.equals(role)) {
                for (String declared : declaredRoles) {
                    if (hasRole(subject, declared)) {
                        return true;
                    }
                }
            } else if (ANY_AUTHENTICATED_USER.equals(role) && !declaredRoles.contains(ANY_AUTHENTICATED_USER)) {
                if (!SecurityCommonService.isAnonymous(subject)) {
                    return true;
                }
            } else if (hasRole(subject, role)) {
                return true;
            }
        }
        return false;
    }

    private boolean isUserDataGranted(String path, String method, boolean confidential) {
        List<Constraint> applicable = applicableConstraints(path, method);
        if (applicable == null) {
            return !denyUncoveredHttpMethods;
        }
        if (applicable.isEmpty()) {
            return true;
        }
        boolean needsConfidential = true;
        for (Constraint constraint : applicable) {
            if (constraint.authorization == Authorization.EXCLUDED) {
                return false;
            }
            if (!constraint.confidential) {
                needsConfidential = false;
            }
        }
        return !needsConfidential || confidential;
    }

    /**
     * The constraints of the best matching url pattern that apply to the method: an empty list when no pattern
     * matches, null when a pattern matches but none of its constraints applies to the method (an uncovered
     * method).
     */
    private List<Constraint> applicableConstraints(String path, String method) {
        String best = bestMatchingPattern(path);
        if (best == null) {
            return Collections.emptyList();
        }
        List<Constraint> applicable = new ArrayList<Constraint>();
        for (Constraint constraint : constraints) {
            if (constraint.urlPatterns.contains(best) && constraint.appliesTo(method)) {
                applicable.add(constraint);
            }
        }
        return applicable.isEmpty() ? null : applicable;
    }

    private String bestMatchingPattern(String path) {
        // exact match ("" is the context root)
        if (urlPatterns.contains(path)) {
            return path;
        }
        String requestPath = path.isEmpty() ? "/" : path;

        // longest path prefix
        String bestPrefix = null;
        for (String pattern : urlPatterns) {
            if (pattern.endsWith("/*")) {
                String prefix = pattern.substring(0, pattern.length() - 2);
                if (requestPath.equals(prefix) || requestPath.startsWith(prefix + "/") || prefix.isEmpty()) {
                    if (bestPrefix == null || pattern.length() > bestPrefix.length()) {
                        bestPrefix = pattern;
                    }
                }
            }
        }
        if (bestPrefix != null) {
            return bestPrefix;
        }

        // extension
        int slash = requestPath.lastIndexOf('/');
        int dot = requestPath.lastIndexOf('.');
        if (dot > slash) {
            String extensionPattern = "*" + requestPath.substring(dot);
            if (urlPatterns.contains(extensionPattern)) {
                return extensionPattern;
            }
        }

        // default
        if (urlPatterns.contains("/")) {
            return "/";
        }
        return null;
    }

    /**
     * Whether the subject holds the role: its user or one of its groups is one the role maps to.
     */
    static boolean hasRole(Subject subject, String role) {
        if (subject == null || role == null || SecurityCommonService.isAnonymous(subject)) {
            return false;
        }
        if (SecurityCommonService.isCodeSubject(subject)) {
            return true;
        }
        Set<String> mapped = AuthenticationRepositoryService.getRoleMapping(role);
        if (mapped == null) {
            mapped = Collections.singleton(role);
        }
        for (String name : subject.getPrincipalNames()) {
            if (mapped.contains(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "WebResourcePolicy[" + policyId + ", " + constraints + "]";
    }
}
