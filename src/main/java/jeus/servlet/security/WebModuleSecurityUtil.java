/*
 * Decides whether a web request must authenticate and drives the login. processLogin builds a
 * JASPIC application context identifier from the context path and looks up a provider for it. For
 * mandatory requests it runs validateRequest with options built by getAuthConfig, then stores the
 * MessageInfo and auth context on the response held in the execution context. isMandatory relies
 * on the two JACC checks, which build permissions from the request URI minus the context path and
 * report a denial as false. loginBasic and loginCertificate log the caller in programmatically and
 * record the principal and auth type on the request.
 */
package jeus.servlet.security;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.message.AuthException;
import javax.security.auth.message.AuthStatus;
import javax.security.auth.message.MessageInfo;
import javax.security.auth.message.config.AuthConfigFactory;
import javax.security.auth.message.config.AuthConfigProvider;
import javax.security.auth.message.config.ServerAuthConfig;
import javax.security.auth.message.config.ServerAuthContext;
import javax.security.jacc.WebResourcePermission;
import javax.security.jacc.WebUserDataPermission;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jeus.security.base.SecurityCommonService;
import jeus.security.base.ServiceException;
import jeus.security.container.shared.J2EESecurityUtil;
import jeus.security.container.web.ServletSecurity;
import jeus.security.spi.SecurityInstaller;
import jeus.security.util.AuthMethod;
import jeus.servlet.ServletLoggers;
import jeus.servlet.connection.SSLSupport;
import jeus.servlet.deployment.descriptor.FormLoginConfig;
import jeus.servlet.deployment.descriptor.LoginConfig;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.ExecutionWrapper;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.HttpServletResponseImpl;
import jeus.servlet.filter.LoginInfo;
import jeus.servlet.logger.message.JeusMessage_WebContainer10;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.security.jaspic.JeusCallbackHandler;
import jeus.servlet.security.jaspic.JeusServletMessageInfo;
import jeus.servlet.security.jaspic.servlet.WebModuleServerAuthModule;
import jeus.util.ExecutionContext;
import jeus.util.JeusProperties;
import jeus.util.JeusRuntimeException;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

/**
 * WebModuleSecurityUtil is the class that provides APIs for executing web
 * security operations: JASPIC based login, JACC permission checks and
 * programmatic BASIC / CLIENT_CERT login.
 */


public final class WebModuleSecurityUtil {
    private final static JeusLogger securityLogger = ServletLoggers.getLogger(".security");


    private final static JeusLogger logger = ServletLoggers.getLogger(".security");
    /**
     * Resolved once at class load and shared by every call to processLogin.
     */
    private final static AuthConfigFactory authConfigFactory = AuthConfigFactory.getFactory();
    /**
     * Prefix of the application context identifier; with context path "/shop" the identifier
     * becomes "server /shop".
     */
    private final static String ctsServerName = "server";

    /**
     * Returns false only when a JASPIC module ran and did not return SUCCESS. It returns true when
     * no provider is registered for the identifier, or when the request is neither mandatory nor
     * in JASPIC test mode, so the caller proceeds without authentication. AuthException from the
     * module propagates. When validation succeeds, the response instance must be on the
     * ExecutionContext stacks under "jeus.servlet.engine.response_instance".
     */
    static public boolean processLogin(final HttpServletRequestImpl originalRequest, final HttpServletResponse response,
                                       ExecutionWrapper wrapper, boolean fromServletAPI) throws AuthException {



        String appContext;
        StringBuilder temp = new StringBuilder(ctsServerName);
        temp.append(' ');
        temp.append(originalRequest.getContextPath());
        appContext = temp.toString();

        // In JASPIC test mode a request to "/AnotherMandatoryAuthen" gets its own identifier, e.g.
        // "server /app/AnotherMandatoryAuthen" for context path "/app", so a different provider or
        // config can be selected for it.
        if (J2EESecurityUtil.isJaspicTest && originalRequest.getLookupPath().equals("/AnotherMandatoryAuthen")) {
            appContext += originalRequest.getLookupPath();
        }

        AuthConfigProvider provider = authConfigFactory.getConfigProvider("HttpServlet", appContext, null);
        // A fresh subject per call, filled by the module during validateRequest.
        final Subject clientSubject = new Subject();

        if (provider != null) {
            boolean isMandatory = wrapper.isMandatory(originalRequest);

            if (J2EESecurityUtil.isJaspicTest || isMandatory) {
                // When called through the servlet API, a committed response can no longer be
                // changed by the module, so the call fails early with IllegalStateException.
                if (fromServletAPI && response.isCommitted()) {
                    throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3453));
                }

                final ServerAuthConfig authConfig = provider.getServerAuthConfig("HttpServlet", appContext, new JeusCallbackHandler());
                final MessageInfo messageInfo = new JeusServletMessageInfo(originalRequest, response, isMandatory);
                // The context id derived from the message info selects the ServerAuthContext; the
                // options carry the domain, policy id and login configuration.
                final String id = authConfig.getAuthContextID(messageInfo);
                Map<String, Object> options = getAuthConfig(wrapper);
                final ServerAuthContext authContext = authConfig.getAuthContext(id, null, options);
                AuthStatus status = authContext.validateRequest(messageInfo, clientSubject, null);

                if (status != AuthStatus.SUCCESS) {
                    return false;
                }

                // Keeps the message info and auth context with the engine response for later
                // stages of the same request.
                HttpServletResponseImpl originalResponse = (HttpServletResponseImpl) ExecutionContext.getFromContextStacks("jeus.servlet.engine.response_instance");
                originalResponse.setMessageInfo(messageInfo);
                originalResponse.setAuthContext(authContext);
            }
        }

        return true;
    }

    /**
     * Builds the options map passed to getAuthContext. security-domain falls back to the
     * installer's default domain. A null security-policy-id throws JeusRuntimeException. Without a
     * login config, auth-method defaults to BASIC.
     */
    static private Map<String, Object> getAuthConfig(ExecutionWrapper wrapper) {

        final Map<String, Object> env = new HashMap<String, Object>();
        String securityDomain = wrapper.getSecurityDomain();

        if (securityDomain == null) {
            env.put("security-domain", SecurityInstaller.getEnvironment().defaultDomainName);
        } else {
            env.put("security-domain", securityDomain);
        }

        String securityPolicyID = wrapper.getSecurityPolicyID();

        if (securityPolicyID == null) {
            throw new JeusRuntimeException(JeusMessageBundles.getMessage(JeusMessage_WebContainer10._10602));
        }

        env.put("security-policy-id", securityPolicyID);
        LoginConfig config = wrapper.getLoginConfig();

        if (config != null) {
            String authMethodString = config.getAuthMethod();
            AuthMethod authMethod = AuthMethod.getAuthMethod(authMethodString);
            env.put("auth-method", authMethod);

            // The form pages are added only for FORM; if FORM has no form-login-config, both keys
            // are absent.
            if (authMethod == AuthMethod.FORM) {
                FormLoginConfig formLoginConfig = config.getFormLoginConfig();

                if (formLoginConfig != null) {
                    env.put("form-login-page", formLoginConfig.getLoginPage());
                    env.put("form-error-page", formLoginConfig.getErrorPage());
                }
            }

            // realm-name is put only when the login config names a realm.
            String realmName = config.getRealmName();

            if (realmName != null) {
                env.put("realm-name", realmName);
            }
        } else {
            env.put("auth-method", AuthMethod.BASIC);
        }

        return env;
    }

    /**
     * Returns true when the request must authenticate. A URI ending in "j_security_check" is
     * mandatory if the web app's login config method is FORM or CTS is enabled; otherwise it falls
     * through to the normal checks. A context marked no-security-login is never mandatory past
     * that point.
     */
    static public boolean isMandatory(String policyID, HttpServletRequest request) {

        if (request.getRequestURI().endsWith("j_security_check")) {

            if (((Context) request.getServletContext()).getWebAppDesc().getLoginConfig() != null
                    && ((Context) request.getServletContext()).getWebAppDesc().getLoginConfig().getAuthMethod().equals("FORM")) {
                return true;
            } else if (JeusProperties.CTS_ENABLED) {
                return true;
            }
        }

        if (((Context) request.getServletContext()).isNoSecurityLogin()) {
            return false;
        } else {
            // Short-circuits: the resource check runs only when the user data check passes.
            return !checkUserDataPermission(policyID, request) || !checkResourcePermission(policyID, request);
        }
    }

    /**
     * Returns the decoded request URI without the context path;
     * the root path "/" is returned as an empty string.
     *
     * @param originalRequest request
     * @return the URI relative to the context path
     */
    private static String getUriMinusContextPath(final HttpServletRequestImpl originalRequest) {
        // Example: decoded URI "/app/admin/" with context path "/app" yields "/admin/", and
        // "/app/" yields "". The prefix is cut by length without comparing, so the URI must start
        // with the context path.
        String uri = originalRequest.getDecodedRequestURI();
        String contextPath = originalRequest.getContextPath();
        int contextLength = contextPath == null ? 0 : contextPath.length();
        if (contextLength > 0) {
            uri = uri.substring(contextLength);
        }
        if (uri.equals("/")) {
            uri = "";
        }
        return uri;
    }


    /**
     * Builds a JACC WebUserDataPermission for the request method, with transport CONFIDENTIAL for
     * secure requests and NONE otherwise, and checks it against the policy identified by policyID.
     * Returns true if granted and false on either exception type. A SecurityException for an
     * anonymous subject is not logged.
     */
    static public boolean checkUserDataPermission(String policyID, HttpServletRequest request) {
        WebUserDataPermission webUserDataPermission;
        String transportType = request.isSecure() ? "CONFIDENTIAL" : "NONE";
        String[] httpMethods = new String[]{request.getMethod()};

        if (request.getRequestURI() != null) {
            ExecutionContext executionContext = ExecutionContext.getExecutionContext();
            // The pattern comes from the engine request stored in the execution context under
            // "jeus.servlet.engine.request_instance", not from the request argument.
            HttpServletRequestImpl originalRequest = (HttpServletRequestImpl) executionContext.get("jeus.servlet.engine.request_instance");
            // In a JACC URL pattern spec ':' separates qualifying patterns, so it is escaped;
            // "/a:b" becomes "/a&#58;b".
            String urlPatternSpec = getUriMinusContextPath(originalRequest).replace(":", "&#58;");
            webUserDataPermission = new WebUserDataPermission(urlPatternSpec, httpMethods, transportType);
        } else {
            // Without a request URI, the path info is used as the pattern, unescaped.
            webUserDataPermission = new WebUserDataPermission(request.getPathInfo(), httpMethods, transportType);
        }

        try {
            SecurityCommonService.checkPermission(policyID, webUserDataPermission);
            return true;
        } catch (ServiceException e) {
            if (securityLogger.isLoggable(JeusMessage_WebContainer2._3454_LEVEL)) {
                securityLogger.log(JeusMessage_WebContainer2._3454_LEVEL, JeusMessage_WebContainer2._3454, webUserDataPermission, e);
            }

            return false;
        } catch (jeus.security.base.SecurityException e) {
            if (!ServletSecurity.isAnonymousSubject()) {
                if (securityLogger.isLoggable(JeusMessage_WebContainer2._3454_LEVEL)) {
                    securityLogger.log(JeusMessage_WebContainer2._3454_LEVEL, JeusMessage_WebContainer2._3454, webUserDataPermission, e);
                }
            }

            return false;
        }
    }

    /**
     * Same flow as checkUserDataPermission, but WebResourcePermission has no transport type;
     * failures map to false in the same way.
     */
    static public boolean checkResourcePermission(String policyID, HttpServletRequest request) {
        WebResourcePermission webResourcePermission;
        String[] httpMethods = new String[]{request.getMethod()};

        if (request.getRequestURI() != null) {
            ExecutionContext executionContext = ExecutionContext.getExecutionContext();
            HttpServletRequestImpl originalRequest = (HttpServletRequestImpl) executionContext.get("jeus.servlet.engine.request_instance");
            String urlPatternSpec = getUriMinusContextPath(originalRequest).replace(":", "&#58;");
            webResourcePermission = new WebResourcePermission(urlPatternSpec, httpMethods);
        } else {
            webResourcePermission = new WebResourcePermission(request.getPathInfo(), httpMethods);
        }

        try {
            SecurityCommonService.checkPermission(policyID, webResourcePermission);
            return true;
        } catch (ServiceException e) {
            if (securityLogger.isLoggable(JeusMessage_WebContainer2._3454_LEVEL)) {
                securityLogger.log(JeusMessage_WebContainer2._3454_LEVEL, JeusMessage_WebContainer2._3454, webResourcePermission, e);
            }

            return false;
        } catch (jeus.security.base.SecurityException e) {
            if (!ServletSecurity.isAnonymousSubject()) {
                if (securityLogger.isLoggable(JeusMessage_WebContainer2._3454_LEVEL)) {
                    securityLogger.log(JeusMessage_WebContainer2._3454_LEVEL, JeusMessage_WebContainer2._3454, webResourcePermission, e);
                }
            }

            return false;
        }
    }

    /**
     * Takes the username and password from the request's Authorization header through the module
     * and delegates to the four-argument overload.
     */
    static public void loginBasic(String securityDomainName, HttpServletRequestImpl request)
            throws ServiceException, jeus.security.base.SecurityException {
        LoginInfo requestHeaderInfo = WebModuleServerAuthModule.getBasicLoginInfoFromRequestHeader(request);
        loginBasic(securityDomainName, request, requestHeaderInfo.username, requestHeaderInfo.password);
    }

    /**
     * A failed login throws before the request is touched. On success the current subject's
     * principal becomes the request's user principal and the auth type becomes "BASIC".
     */
    static public void loginBasic(String securityDomainName, HttpServletRequestImpl request, String username, String password)
            throws ServiceException, jeus.security.base.SecurityException {
        ServletSecurity.loginServletCaller(securityDomainName, username, password);
        request.setUserPrincipal(SecurityCommonService.getCurrentSubject().getPrincipal());
        request.setAuthType("BASIC");
    }

    /**
     * Uses the chain from the request attribute. If that is absent or empty, it asks the SSL
     * support for the peer chain and caches it in the attribute. Returns false when no chain is
     * found, on IOException, or when login throws. On success it sets the principal and
     * "CLIENT_CERT". Other throwables from the SSL lookup are printed, and processing continues
     * with the certificates as they were.
     */
    static public boolean loginCertificate(String securityDomainName, HttpServletRequestImpl request) {
        X509Certificate[] certs = (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");

		if ( (certs == null) || (certs.length < 1)) {
            SSLSupport sslSupport = request.getSslSupport();
            if (sslSupport != null) {
				try {
                    certs = sslSupport.getPeerCertificateChain(true);
					if (certs != null) {
                        request.setAttribute("javax.servlet.request.X509Certificate", certs);
					}
				} catch (IOException ioe) {
					return false;
				} catch (Throwable t) {
					t.printStackTrace();
				}
            }
        }

		if ( (certs == null) || (certs.length < 1)) {
            return false;
        }

        try {
            ServletSecurity.loginServletCaller(securityDomainName, certs);
            request.setUserPrincipal(SecurityCommonService.getCurrentSubject().getPrincipal());
            request.setAuthType("CLIENT_CERT");
            return true;
        } catch (Throwable th) {
            return false;
        }
    }
}
