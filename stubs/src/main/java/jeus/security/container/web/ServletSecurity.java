/* Stand-in for the JEUS security service's web container part (jeus.security.container.web.ServletSecurity):
 * what the web engine asks of security: building and registering the policy of a web module from its
 * constraints, logging servlet callers in (password, HTTP digest, client certificate, a subject kept in the
 * session) and out, run-as identities, the role checks of isUserInRole, and the security context (policy id
 * and request) of the current thread. */
package jeus.security.container.web;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Permission;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.jacc.PolicyContext;
import javax.servlet.HttpConstraintElement;
import javax.servlet.HttpMethodConstraintElement;
import javax.servlet.Servlet;
import javax.servlet.ServletSecurityElement;
import javax.servlet.annotation.ServletSecurity.EmptyRoleSemantic;
import javax.servlet.annotation.ServletSecurity.TransportGuarantee;
import javax.xml.bind.JAXBElement;

import jeus.container.security.WebSecurityAnnotationInfo;
import jeus.container.util.IntrospectionUtil;
import jeus.security.base.Policy;
import jeus.security.base.ResourcePolicy;
import jeus.security.base.SecurityCommonService;
import jeus.security.base.SecurityException;
import jeus.security.base.ServiceException;
import jeus.security.base.Subject;
import jeus.security.resource.SystemPassword;
import jeus.security.spi.Accounts;
import jeus.security.spi.AuthenticationRepositoryService;
import jeus.security.spi.SecurityInstaller;
import jeus.security.util.MD5Encoder;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.xml.binding.j2ee.AuthConstraintType;
import jeus.xml.binding.j2ee.RoleNameType;
import jeus.xml.binding.j2ee.SecurityConstraintType;
import jeus.xml.binding.j2ee.SecurityRoleRefType;
import jeus.xml.binding.j2ee.SecurityRoleType;
import jeus.xml.binding.j2ee.ServletType;
import jeus.xml.binding.j2ee.UrlPatternType;
import jeus.xml.binding.j2ee.UserDataConstraintType;
import jeus.xml.binding.j2ee.WebAppType;
import jeus.xml.binding.j2ee.WebResourceCollectionType;
import jeus.xml.binding.jeusDD.ContextType;

public final class ServletSecurity {

    /** Policy id of the security context of the current thread. */
    private static final ThreadLocal<String> currentPolicyId = new ThreadLocal<String>();

    /** Depth of the subject stack below the run-as identity of the current thread, -1 when none is set. */
    private static final ThreadLocal<Integer> runAsDepth = new ThreadLocal<Integer>();

    private static final MD5Encoder md5Encoder = new MD5Encoder();

    /* ------------------------------------------------------------------ policies */

    /**
     * Builds the policy of a web module from its constraints, registers it under the given policy id (in the
     * application's policy and in the security service) and tells whether the module needs no login at all.
     *
     * @param policyId                 the policy id of the module
     * @param webApp                   the module's web.xml
     * @param jeusWebDD                the module's jeus-web-dd.xml (its role mapping is not used: roles map
     *                                 through the accounts files)
     * @param appPolicy                the policy of the application, may be null
     * @param securityDomain           the security domain
     * @param servletSecurityElements  the constraints set through ServletRegistration.setServletSecurity, by
     *                                 url pattern
     * @param securityAnnotationInfos  the @ServletSecurity annotations, by url pattern, may be null
     * @param applicationIndex         the index of the application
     * @param declaredRoles            the roles declared through ServletContext.declareRoles
     * @param denyUncoveredHttpMethods whether the methods a constrained url pattern does not cover are denied
     * @return true if the module has no security constraint
     */
    public static boolean addServletPolicyToApp(String policyId, WebAppType webApp, ContextType jeusWebDD,
                                                Policy appPolicy, String securityDomain,
                                                Map<String, ServletSecurityElement> servletSecurityElements,
                                                Map<String, WebSecurityAnnotationInfo> securityAnnotationInfos,
                                                String applicationIndex, Set<String> declaredRoles,
                                                boolean denyUncoveredHttpMethods) throws ServiceException {
        if (policyId == null) {
            throw new ServiceException("no policy id for the web module");
        }
        WebResourcePolicy policy = new WebResourcePolicy(policyId);
        policy.setDenyUncoveredHttpMethods(denyUncoveredHttpMethods);
        if (declaredRoles != null) {
            policy.addDeclaredRoles(declaredRoles);
        }

        if (webApp != null) {
            addDescriptorConstraints(policy, webApp);
        }
        Set<String> descriptorPatterns = policy.getConstrainedUrlPatterns();

        if (servletSecurityElements != null) {
            for (Map.Entry<String, ServletSecurityElement> entry : servletSecurityElements.entrySet()) {
                if (!descriptorPatterns.contains(entry.getKey())) {
                    addElementConstraints(policy, entry.getKey(), entry.getValue());
                }
            }
        }
        if (securityAnnotationInfos != null) {
            for (Map.Entry<String, WebSecurityAnnotationInfo> entry : securityAnnotationInfos.entrySet()) {
                Object annotation = entry.getValue().getSecurityAnnotation();
                if (annotation instanceof javax.servlet.annotation.ServletSecurity
                        && !descriptorPatterns.contains(entry.getKey())) {
                    addElementConstraints(policy, entry.getKey(),
                            new ServletSecurityElement((javax.servlet.annotation.ServletSecurity) annotation));
                }
            }
        }

        if (appPolicy != null) {
            appPolicy.addResourcePolicy(policyId, policy);
        }
        SecurityCommonService.addResourcePolicy(policyId, policy);
        return policy.hasNoConstraints();
    }

    /** Removes the policy of a web module. */
    public static void removeServletPolicy(String policyId, String securityDomain, String applicationIndex) {
        if (policyId != null) {
            SecurityCommonService.removeResourcePolicy(policyId);
        }
    }

    private static void addDescriptorConstraints(WebResourcePolicy policy, WebAppType webApp) {
        for (JAXBElement<?> element : webApp.getDescriptionAndDisplayNameAndIcon()) {
            Object value = element.getValue();
            if (value instanceof SecurityConstraintType) {
                addDescriptorConstraint(policy, (SecurityConstraintType) value);
            } else if (value instanceof SecurityRoleType) {
                RoleNameType roleName = ((SecurityRoleType) value).getRoleName();
                if (roleName != null && roleName.getValue() != null) {
                    Set<String> role = new HashSet<String>();
                    role.add(roleName.getValue().trim());
                    policy.addDeclaredRoles(role);
                }
            } else if (value instanceof ServletType) {
                ServletType servlet = (ServletType) value;
                if (servlet.getServletName() == null) {
                    continue;
                }
                String servletName = servlet.getServletName().getValue().trim();
                for (SecurityRoleRefType ref : servlet.getSecurityRoleRef()) {
                    if (ref.getRoleName() == null) {
                        continue;
                    }
                    String link = ref.getRoleLink() == null ? null : ref.getRoleLink().getValue().trim();
                    policy.addRoleRef(servletName, ref.getRoleName().getValue().trim(), link);
                }
            }
        }
    }

    private static void addDescriptorConstraint(WebResourcePolicy policy, SecurityConstraintType securityConstraint) {
        AuthConstraintType authConstraint = securityConstraint.getAuthConstraint();
        UserDataConstraintType userDataConstraint = securityConstraint.getUserDataConstraint();
        boolean confidential = userDataConstraint != null && userDataConstraint.getTransportGuarantee() != null
                && !"NONE".equals(userDataConstraint.getTransportGuarantee().getValue().trim());

        for (WebResourceCollectionType collection : securityConstraint.getWebResourceCollection()) {
            WebResourcePolicy.Constraint constraint = new WebResourcePolicy.Constraint();
            for (UrlPatternType urlPattern : collection.getUrlPattern()) {
                if (urlPattern.getValue() != null) {
                    constraint.urlPatterns.add(urlPattern.getValue().trim());
                }
            }
            for (String method : collection.getHttpMethod()) {
                constraint.methods.add(method.trim());
            }
            for (String method : collection.getHttpMethodOmission()) {
                constraint.methodOmissions.add(method.trim());
            }
            if (authConstraint == null) {
                constraint.authorization = WebResourcePolicy.Authorization.UNCHECKED;
            } else if (authConstraint.getRoleName().isEmpty()) {
                constraint.authorization = WebResourcePolicy.Authorization.EXCLUDED;
            } else {
                constraint.authorization = WebResourcePolicy.Authorization.ROLES;
                for (RoleNameType roleName : authConstraint.getRoleName()) {
                    constraint.roles.add(roleName.getValue().trim());
                }
            }
            constraint.confidential = confidential;
            policy.addConstraint(constraint);
        }
    }

    private static void addElementConstraints(WebResourcePolicy policy, String urlPattern,
                                              ServletSecurityElement element) {
        Set<String> constrainedMethods = new HashSet<String>();
        for (HttpMethodConstraintElement methodElement : element.getHttpMethodConstraints()) {
            WebResourcePolicy.Constraint constraint = toConstraint(urlPattern, methodElement);
            constraint.methods.add(methodElement.getMethodName());
            constrainedMethods.add(methodElement.getMethodName());
            policy.addConstraint(constraint);
        }
        boolean defaultConstrains = element.getRolesAllowed().length > 0
                || element.getEmptyRoleSemantic() == EmptyRoleSemantic.DENY
                || element.getTransportGuarantee() == TransportGuarantee.CONFIDENTIAL;
        if (defaultConstrains || !constrainedMethods.isEmpty()) {
            WebResourcePolicy.Constraint constraint = toConstraint(urlPattern, element);
            constraint.methodOmissions.addAll(constrainedMethods);
            policy.addConstraint(constraint);
        }
    }

    private static WebResourcePolicy.Constraint toConstraint(String urlPattern, HttpConstraintElement element) {
        WebResourcePolicy.Constraint constraint = new WebResourcePolicy.Constraint();
        constraint.urlPatterns.add(urlPattern);
        String[] roles = element.getRolesAllowed();
        if (roles.length > 0) {
            constraint.authorization = WebResourcePolicy.Authorization.ROLES;
            for (String role : roles) {
                constraint.roles.add(role);
            }
        } else if (element.getEmptyRoleSemantic() == EmptyRoleSemantic.DENY) {
            constraint.authorization = WebResourcePolicy.Authorization.EXCLUDED;
        } else {
            constraint.authorization = WebResourcePolicy.Authorization.UNCHECKED;
        }
        constraint.confidential = element.getTransportGuarantee() == TransportGuarantee.CONFIDENTIAL;
        return constraint;
    }

    /**
     * Adds the users, groups and role mappings of a web module's WEB-INF/accounts file (if it has one) to the
     * security service, under the given id.
     */
    public static void addServletSubjectsToApp(String securityDomain, String subjectMapId, String webInfPath)
            throws ServiceException {
        if (subjectMapId == null || webInfPath == null) {
            return;
        }
        File file = new File(webInfPath, SecurityInstaller.ACCOUNTS_FILE_NAME);
        if (!file.isFile()) {
            return;
        }
        try {
            AuthenticationRepositoryService.addApplicationAccounts(subjectMapId, Accounts.load(file));
        } catch (java.io.IOException e) {
            throw new ServiceException("cannot read " + file, e);
        }
    }

    /** Removes the accounts a web module added under the given id. */
    public static void removeServletSubjectsFromApp(String securityDomain, String subjectMapId) {
        if (subjectMapId != null) {
            AuthenticationRepositoryService.removeApplicationAccounts(subjectMapId);
        }
    }

    /* ------------------------------------------------------------------ callers */

    /**
     * Authenticates the user with its password; its subject becomes the current one of the thread.
     */
    public static void loginServletCaller(String securityDomain, String username, String password)
            throws ServiceException, SecurityException {
        SecurityCommonService.login(securityDomain, username, password);
    }

    /**
     * Authenticates the owner of a client certificate chain: the user named by the common name (CN) of the
     * first certificate, which must be valid now.
     */
    public static void loginServletCaller(String securityDomain, X509Certificate[] certificates)
            throws ServiceException, SecurityException {
        if (certificates == null || certificates.length == 0) {
            throw new ServiceException("no client certificate");
        }
        X509Certificate certificate = certificates[0];
        try {
            certificate.checkValidity();
        } catch (java.security.cert.CertificateException e) {
            throw new SecurityException("the client certificate is not valid: " + e.getMessage(), e);
        }
        String user = commonName(certificate);
        if (user == null || !AuthenticationRepositoryService.userExist(user)) {
            throw new SecurityException("no user for the client certificate " + certificate.getSubjectX500Principal());
        }
        Subject subject = AuthenticationRepositoryService.createSubject(securityDomain, user);
        subject.getPublicCredentials().add(certificate);
        SecurityCommonService.assotiateSubjectWithThread(subject);
    }

    private static String commonName(X509Certificate certificate) {
        try {
            LdapName name = new LdapName(certificate.getSubjectX500Principal().getName());
            List<Rdn> rdns = name.getRdns();
            for (int i = rdns.size() - 1; i >= 0; i--) {
                Rdn rdn = rdns.get(i);
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    return String.valueOf(rdn.getValue());
                }
            }
        } catch (InvalidNameException ignored) {
        }
        return null;
    }

    /**
     * Logs in again a subject that logged in before (kept in the session): its user must still exist, or the
     * subject carry the system password.
     */
    public static void loginServletCaller(Subject subject) throws ServiceException, SecurityException {
        if (subject == null) {
            throw new ServiceException("no subject");
        }
        String user = subject.getPrincipal() == null ? null : subject.getPrincipal().getName();
        if (!SystemPassword.hasSystemPassword(subject) && !AuthenticationRepositoryService.userExist(user)) {
            throw new SecurityException("user " + user + " does not exist any more");
        }
        SecurityCommonService.assotiateSubjectWithThread(subject);
    }

    /**
     * Authenticates an HTTP digest response (RFC 2617): response = MD5(HA1:nonce[:nc:cnonce:qop]:HA2) with
     * HA1 = MD5(username:realm:password).
     *
     * @param md5a2 HA2, hexadecimal
     */
    public static void loginServletCaller(String securityDomain, String username, String response, String nonce,
                                          String nc, String cnonce, String qop, String realm, String md5a2)
            throws ServiceException, SecurityException {
        String password = AuthenticationRepositoryService.getPassword(username);
        if (password == null || response == null) {
            throw new SecurityException("digest authentication failed for user " + username);
        }
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new ServiceException("MD5 is not available", e);
        }
        String ha1 = md5Encoder.encode(md5.digest((username + ":" + realm + ":" + password)
                .getBytes(StandardCharsets.ISO_8859_1)));
        String digested;
        if (qop != null) {
            digested = ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + md5a2;
        } else {
            digested = ha1 + ":" + nonce + ":" + md5a2;
        }
        String expected = md5Encoder.encode(md5.digest(digested.getBytes(StandardCharsets.ISO_8859_1)));
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.ISO_8859_1),
                response.toLowerCase(java.util.Locale.ENGLISH).getBytes(StandardCharsets.ISO_8859_1))) {
            throw new SecurityException("digest authentication failed for user " + username);
        }
        SecurityCommonService.assotiateSubjectWithThread(
                AuthenticationRepositoryService.createSubject(securityDomain, username));
    }

    /** Logs out the subject the last loginServletCaller made current. */
    public static void logoutServletCaller() {
        SecurityCommonService.logoutWithRuntimeException();
    }

    /** Whether the current subject is the anonymous one. */
    public static boolean isAnonymousSubject() {
        return SecurityCommonService.isAnonymous(SecurityCommonService.getCurrentSubject());
    }

    /* ------------------------------------------------------------------ run-as */

    /**
     * Makes the given principal (a user of the accounts) the current identity of the thread, for a servlet
     * declared with run-as.
     */
    public static void setServletRunAsIdentity(String securityDomain, String principalName) {
        Subject subject = AuthenticationRepositoryService.createSubject(securityDomain, principalName);
        runAsDepth.set(SecurityCommonService.getSubjectStackDepth());
        SecurityCommonService.assotiateSubjectWithThread(subject);
    }

    /** Ends the run-as identity set by setServletRunAsIdentity. */
    public static void clearServletRunAsIdentity() {
        Integer depth = runAsDepth.get();
        runAsDepth.remove();
        if (depth == null) {
            return;
        }
        while (SecurityCommonService.getSubjectStackDepth() > depth) {
            SecurityCommonService.logoutWithRuntimeException();
        }
    }

    /* ------------------------------------------------------------------ roles */

    /**
     * Checks that the current subject holds the role the permission names (RolePermission, or
     * WebRoleRefPermission through the servlet's role references) in the module of the thread's security
     * context.
     */
    public static void checkServletUserInRole(Permission permission) throws SecurityException, ServiceException {
        checkRole(permission, SecurityCommonService.getCurrentSubject());
    }

    /**
     * Like checkServletUserInRole while a run-as identity is set: the caller, not the run-as identity, must
     * hold the role (the subject under the run-as identity, or the one logged in again on top of it).
     */
    public static void checkServletRunasUserInRole(Permission permission) throws SecurityException, ServiceException {
        Integer depth = runAsDepth.get();
        Subject caller = depth != null && SecurityCommonService.getSubjectStackDepth() == depth + 1
                ? SecurityCommonService.getPreviousSubject()
                : SecurityCommonService.getCurrentSubject();
        checkRole(permission, caller);
    }

    private static void checkRole(Permission permission, Subject subject) throws SecurityException, ServiceException {
        String policyId = currentPolicyId.get();
        ResourcePolicy policy = SecurityCommonService.getResourcePolicy(policyId);
        boolean granted;
        if (policy != null) {
            granted = policy.isGranted(permission, subject);
        } else {
            granted = permission instanceof jeus.security.resource.RolePermission
                    ? WebResourcePolicy.hasRole(subject, permission.getName())
                    : WebResourcePolicy.hasRole(subject, permission.getActions());
        }
        if (!granted) {
            throw new SecurityException(subject.getPrincipal().getName() + " is not in the role of " + permission);
        }
    }

    /* ------------------------------------------------------------------ security context */

    /** Sets the security context of the current thread: the module's policy id and the request. */
    public static void setServletSecurityContext(String policyId, HttpServletRequestImpl request) {
        currentPolicyId.set(policyId);
        PolicyContext.setContextID(policyId);
        PolicyContext.setHandlerData(request);
    }

    public static void clearServletSecurityContext() {
        currentPolicyId.remove();
        PolicyContext.setContextID(null);
        PolicyContext.setHandlerData(null);
    }

    /**
     * Runs the servlet's business method as the current subject (JACC).
     */
    public static Object runServletBusinessCode(Servlet servlet, Method method, Object[] arguments) throws Exception {
        return IntrospectionUtil.invoke(method, servlet, arguments);
    }
}
