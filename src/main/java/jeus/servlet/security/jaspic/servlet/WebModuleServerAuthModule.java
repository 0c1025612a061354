/*
 * Authenticates servlet requests under the JASPIC server module contract and then checks their
 * permissions. initialize must run first: it stores the callback handler and the configured realm,
 * policy, domain and auth method, which fixes which login path validateRequest takes for every
 * request. Each path either checks fresh credentials from the request or re-logs in with a subject
 * cached in the session under the J_SECURITY_CHECK key, and sends a challenge or error page when
 * neither works. After a SUCCESS login, validateRequest runs the user-data and resource permission
 * checks. SPNEGO keeps its GSS context in the session across round trips.
 */
package jeus.servlet.security.jaspic.servlet;

import static javax.security.auth.message.AuthStatus.FAILURE;
import static javax.security.auth.message.AuthStatus.SEND_CONTINUE;
import static javax.security.auth.message.AuthStatus.SEND_SUCCESS;
import static javax.security.auth.message.AuthStatus.SUCCESS;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;
import java.util.StringTokenizer;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.message.AuthException;
import javax.security.auth.message.AuthStatus;
import javax.security.auth.message.MessageInfo;
import javax.security.auth.message.MessagePolicy;
import javax.security.auth.message.module.ServerAuthModule;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jeus.security.base.SecurityCommonService;
import jeus.security.base.ServiceException;
import jeus.security.container.web.ServletSecurity;
import jeus.security.impl.login.JeusSecurityConfiguration;
import jeus.security.impl.login.KerberosSharedStateLoginModule;
import jeus.security.resource.PrincipalImpl;
import jeus.security.resource.SystemPassword;
import jeus.security.spi.AuthenticationRepositoryService;
import jeus.security.util.AuthMethod;
import jeus.security.util.MD5Encoder;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.HttpServletResponseImpl;
import jeus.servlet.filter.DigestLoginInfo;
import jeus.servlet.filter.LoginInfo;
import jeus.servlet.logger.message.JeusMessage_WebContainer10;
import jeus.servlet.security.WebModuleSecurityUtil;
import jeus.servlet.security.jaspic.JeusServletMessageInfo;
import jeus.util.SecureSessionIdGenerator;
import jeus.util.message.JeusMessageBundles;
import jeus.util.security.encrypt.Base64Coder;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;

/**
 * Fields are set once by initialize and only read afterwards; the MD5 helper is shared across
 * instances but kept separately for each thread.
 */
public final class WebModuleServerAuthModule implements ServerAuthModule {

    /**
     * Serves both as the suffix that marks a FORM credential post and as the session attribute key
     * under which every login path caches its LoginInfo.
     */
    public static final String J_SECURITY_CHECK = "j_security_check";
    public static final String J_SECURITY_CHECK_WITH_SLASH = "/j_security_check";
    public static final String J_USERNAME = "j_username";
    public static final String J_PASSWORD = "j_password";
    /**
     * Set to TRUE on the request only when both permission checks in validateRequest pass.
     */
    public static final String JEUS_SECURITY_AUTHORIZED = "jeus.servlet.request.authorized";

    /**
     * Option keys that initialize reads from the options map.
     */
    public static final String AUTH_METHOD_PARAM = "auth-method";
    public static final String FORM_LOGIN_PAGE_PARAM = "form-login-page";
    public static final String FORM_ERROR_PAGE_PARAM = "form-error-page";
    public static final String REALM_NAME_PARAM = "realm-name";
    public static final String SECURITY_POLICY_ID_PARAM = "security-policy-id";
    public static final String SECURITY_DOMAIN_PARAM = "security-domain";
    /**
     * Keys written into the message info map on every request, whatever the login outcome.
     */
    public static final String JAVAX_SERVLET_HTTP_AUTHTYPE = "javax.servlet.http.authType";
    public static final String JAVAX_SERVLET_HTTP_REGISTERSESSION = "javax.servlet.http.registerSession";

    private static final String LOGIN_FAILED = "Login Failed";
    private static final String ACCESS_DENIED = "Access Denied";

    /**
     * Session attribute key that keeps the GSSContext between SPNEGO round trips.
     */
    private static final String SPNEGO_CONTEXT = "SPNEGO_CONTEXT";

    private static final String AUTHORIZATION_HEADER = "Authorization";
    /**
     * Each scheme prefix ends in a space and is compared with the header start ignoring case.
     */
    private static final String BASIC_AUTHORIZATION_VALUE = "Basic ";
    private static final String DIGEST_AUTHORIZATION_VALUE = "Digest ";
    private static final String SPNEGO_AUTHORIZATION_VALUE = "Negotiate ";

    private static final MD5Encoder md5Encoder = new MD5Encoder();
    /**
     * Holds one MessageDigest per thread because MessageDigest instances keep internal state;
     * initialize fills it for the calling thread when DIGEST is configured.
     */
    private static ThreadLocal<MessageDigest> md5Helper = new ThreadLocal<MessageDigest>();

    /**
     * Starts as BASIC but is replaced by the option value in initialize.
     */
    private AuthMethod authMethod = AuthMethod.BASIC;
    private String formLoginPage;
    private String formErrorPage;
    private String realmName;
    private String securityPolicyID;
    private String securityDomain;

    private CallbackHandler callbackHandler;

    @Override
    public Class[] getSupportedMessageTypes() {
        return new Class[]{JeusServletMessageInfo.class};
    }

    @Override
    public void initialize(MessagePolicy requestPolicy, MessagePolicy responsePolicy, CallbackHandler handler, Map options)
            throws AuthException {

        this.callbackHandler = handler;

        realmName = (String) options.get(REALM_NAME_PARAM);
        securityPolicyID = (String) options.get(SECURITY_POLICY_ID_PARAM);
        securityDomain = (String) options.get(SECURITY_DOMAIN_PARAM);
        authMethod = (AuthMethod) options.get(AUTH_METHOD_PARAM);

        switch (authMethod) {
            case FORM:
                formLoginPage = (String) options.get(FORM_LOGIN_PAGE_PARAM);
                formErrorPage = (String) options.get(FORM_ERROR_PAGE_PARAM);

                if (formLoginPage == null) {
                    throw new AuthException(JeusMessageBundles.getMessage(JeusMessage_WebContainer10._10501));
                }
                break;
            case DIGEST:
                // The digest is created only if this thread has none yet, so calling initialize
                // again does not replace it.
                if (md5Helper.get() == null) {
                    try {
                        md5Helper.set(MessageDigest.getInstance("MD5"));
                    } catch (NoSuchAlgorithmException e) {
                        // AuthException offers no constructor that takes a cause, so the
                        // missing-algorithm error is attached with initCause.
                        AuthException authException = new AuthException();
                        authException.initCause(e);
                        throw authException;
                    }
                }
        }
    }

    @Override
    public AuthStatus validateRequest(MessageInfo messageInfo, Subject clientSubject, Subject serviceSubject) throws AuthException {
        if (messageInfo.getRequestMessage() instanceof HttpServletRequestImpl
                && messageInfo.getResponseMessage() instanceof HttpServletResponse) {
            HttpServletRequestImpl jeusRequest = (HttpServletRequestImpl) messageInfo.getRequestMessage();
            HttpServletResponse httpServletResponse = (HttpServletResponse) messageInfo.getResponseMessage();

            // perform authentication
            AuthStatus status = login(jeusRequest, httpServletResponse);

            // The auth type is recorded before the status is checked, so failed and continued
            // logins report it too.
            messageInfo.getMap().put(JAVAX_SERVLET_HTTP_AUTHTYPE, authMethod.toString());

            // the session counts as registered once it holds login info
            boolean isSessionRegistered = false;
            // getSession() creates a session if none exists, so this check can start one. The flag
            // is true only when a LoginInfo is cached.
            if (jeusRequest.getServletContext() != null) {
                HttpSession session = jeusRequest.getSession();
                LoginInfo info = null;
                if (session != null) {
                    info = (LoginInfo) session.getAttribute(J_SECURITY_CHECK);

                    if (info != null)
                        isSessionRegistered = true;
                }
            }
            messageInfo.getMap().put(JAVAX_SERVLET_HTTP_REGISTERSESSION, String.valueOf(isSessionRegistered));

            // hand the message info over to the JEUS response
            if (httpServletResponse instanceof HttpServletResponseImpl)
                ((HttpServletResponseImpl)httpServletResponse).setMessageInfo(messageInfo);

            // For example, a BASIC request with no credentials returns SEND_CONTINUE here after
            // its 401 challenge has been sent.
            if (status != SUCCESS) {
                return status;
            }

            // The servlet security context for this policy is set before either permission check
            // runs.
            ServletSecurity.setServletSecurityContext(securityPolicyID, jeusRequest);

            // ACL check
            if (WebModuleSecurityUtil.checkUserDataPermission(securityPolicyID, jeusRequest)
                    && WebModuleSecurityUtil.checkResourcePermission(securityPolicyID, jeusRequest)) {
                jeusRequest.setAttribute(JEUS_SECURITY_AUTHORIZED, Boolean.TRUE);

                return SUCCESS;
            } else {
                // access denied
                try {
                    // I/O or servlet errors while sending the 403 are ignored, and FAILURE is
                    // returned either way.
                    internalSendError(jeusRequest, httpServletResponse, HttpServletResponse.SC_FORBIDDEN, formErrorPage, ACCESS_DENIED);
                } catch (ServletException e) {
                    // just skip
                } catch (IOException e) {
                    // just skip
                }

                return FAILURE;
            }
        } else {
            throw new AuthException(JeusMessageBundles.getMessage(JeusMessage_WebContainer10._10502));
        }
    }

    @Override
    public AuthStatus secureResponse(MessageInfo messageInfo, Subject serviceSubject) throws AuthException {
        return SUCCESS;
    }

    @Override
    public void cleanSubject(MessageInfo messageInfo, Subject subject) throws AuthException {

    }

    public void destroy() {
    }

    /**
     * Chooses the login path from the configured method. IOException and ServletException are
     * printed and turned into FAILURE, and a method with no case also falls through to FAILURE.
     */
    private AuthStatus login(HttpServletRequestImpl request, HttpServletResponse response) {
        try {
            switch (authMethod) {
                case FORM:
                    return loginForm(request, response);
                case DIGEST:
                    return loginDigest(request, response);
                case BASIC:
                    return loginBasic(request, response);
                case CLIENTCERT:
                    return loginCertificate(request, response);
                case SPNEGO:
                    return loginSPNEGO(request, response);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return FAILURE;
        } catch (ServletException e) {
            e.printStackTrace();
            return FAILURE;
        }

        return FAILURE;
    }

    /**
     * FORM login has three cases. The first request to a protected URI saves that URI and its
     * query in the session and forwards to the login page. A credential post checks j_username and
     * j_password and redirects back to the saved URI. Any other request re-logs in with the cached
     * subject.
     */
    private AuthStatus loginForm(HttpServletRequestImpl request, HttpServletResponse response) throws IOException, ServletException {
        HttpSession session = request.getSession();
        LoginInfo info = (LoginInfo) session.getAttribute(J_SECURITY_CHECK);

        // Any decoded URI ending in the literal counts as a credential post, whether or not it has
        // a leading slash.
        if (!request.getDecodedRequestURI().endsWith(J_SECURITY_CHECK)) {
            if (info == null) {
                info = new LoginInfo();
                info.decodedRequestURI = request.getDecodedRequestURI();
                info.queryString = request.getQueryString();
                session.setAttribute(J_SECURITY_CHECK, info);

                // If the login page cannot be dispatched, a 404 goes through the error page, with
                // a message that names the login page.
                RequestDispatcher dispatcher = request.getRequestDispatcher(formLoginPage);
                if (dispatcher != null) {
                    dispatcher.forward(request, response);
                    return SEND_SUCCESS;
                }

                internalSendError(request, response, HttpServletResponse.SC_NOT_FOUND, formErrorPage,
                        JeusMessageBundles.getMessage(JeusMessage_WebContainer10._10503, new Object[]{formLoginPage}));

                return FAILURE;
            } else {
                // info.subject stays null until credentials are posted. A second protected request
                // before the post therefore fails here, and the login page is forwarded with
                // status 403.
                if (authenticate(info.subject)) {
                    request.setUserPrincipal(info.subject.getPrincipal());
                    request.setAuthType("FORM");

                    return SUCCESS;
                }

                // The login page, not the error page, is used here, so the user sees the form
                // again.
                internalSendError(request, response, HttpServletResponse.SC_FORBIDDEN, formLoginPage, LOGIN_FAILED);

                return FAILURE;
            }
        } else {
            String username = request.getParameter(J_USERNAME);
            String password = request.getParameter(J_PASSWORD);
            // A null or empty username fails at once, without a login call.
            if (authenticate(securityDomain, username, password)) {
                // info is null when the post arrives with no earlier protected request; the
                // redirect then falls back to the context path.
                if (info == null)
                    info = new LoginInfo();
                info.username = username;
                info.password = password;
                // The subject reported as current after the successful login call is cached, so
                // later requests can re-login without a password.
                info.subject = SecurityCommonService.getCurrentSubject();
                request.setUserPrincipal(info.subject.getPrincipal());
                request.setAuthType("FORM");

                session.setAttribute(J_SECURITY_CHECK, info);

                // The next request to the saved URI takes the cached-subject branch above.
                response.sendRedirect(getRedirectPathInForm(request, info));

                return SEND_SUCCESS;
            }

            internalSendError(request, response, HttpServletResponse.SC_FORBIDDEN, formErrorPage, LOGIN_FAILED);

            return FAILURE;
        }
    }

    /**
     * BASIC login tries credentials from the Authorization header first, then a subject cached in
     * the session. With neither, it sends a 401 challenge and returns SEND_CONTINUE.
     */
    private AuthStatus loginBasic(HttpServletRequestImpl request, HttpServletResponse response) throws IOException, ServletException {
        LoginInfo requestHeaderInfo = getBasicLoginInfoFromRequestHeader(request);

        HttpSession session = null;
        // Without a servlet context no session is used, so nothing is cached and every request
        // must carry credentials.
        if (request.getServletContext() != null) {
            session = request.getSession();
        }
        LoginInfo info = null;
        if (session != null) {
            info = (LoginInfo) session.getAttribute(J_SECURITY_CHECK);
        }

        String reqUsername = requestHeaderInfo.username;
        String reqPassword = requestHeaderInfo.password;

        // Both parts are required. A decoded header with no colon yields a null password and falls
        // through to the cached-subject path.
        if (reqUsername != null && reqPassword != null) {
            // BASIC Authentication
            boolean loginSucceeded = true;
            try {
                // The login call receives the request itself rather than the parsed username and
                // password.
                WebModuleSecurityUtil.loginBasic(securityDomain, request);
            } catch (ServiceException e) {
                loginSucceeded = false;
            } catch (jeus.security.base.SecurityException e) {
                loginSucceeded = false;
            }
            if (loginSucceeded) {
                if (session != null) {
                    if (info == null)
                        info = new LoginInfo();
                    info.username = reqUsername;
                    info.password = reqPassword;
                    info.subject = SecurityCommonService.getCurrentSubject();
                    session.setAttribute(J_SECURITY_CHECK, info);
                }

                return SUCCESS;
            }

            // Rejected header credentials get a fresh Basic challenge with status 401 and FAILURE.
            internalSendError(request, response);

            return FAILURE;
        }

        if (info != null && info.subject != null) {
            if (authenticate(info.subject)) {
                request.setUserPrincipal(info.subject.getPrincipal());
                request.setAuthType("BASIC");

                return SUCCESS;
            }

            internalSendError(request, response);

            return FAILURE;
        }

        // SEND_CONTINUE tells the caller that a challenge has been sent and the exchange is still
        // in progress.
        internalSendError(request, response);

        return SEND_CONTINUE;
    }

    /**
     * DIGEST login checks the parsed Authorization header first and caches the header fields and
     * subject on success. Otherwise it falls back to the session's cached subject, and finally
     * sends a new Digest challenge.
     */
    private AuthStatus loginDigest(HttpServletRequestImpl request, HttpServletResponse response) throws IOException, ServletException {
        DigestLoginInfo requestHeaderInfo = getDigestLoginInfoFromRequestHeader(request);

        // getSession() creates a session here even when authentication then fails.
        HttpSession session = request.getSession();
        LoginInfo info = (LoginInfo) session.getAttribute(J_SECURITY_CHECK);

        if (authenticateDigest(securityDomain, requestHeaderInfo)) {
            // A plain LoginInfo left by another path is replaced, because the cast below needs a
            // DigestLoginInfo.
            if (info == null || !(info instanceof DigestLoginInfo))
                info = new DigestLoginInfo();
            DigestLoginInfo digestInfo = (DigestLoginInfo) info;
            digestInfo.username = requestHeaderInfo.username;
            digestInfo.subject = SecurityCommonService.getCurrentSubject();
            digestInfo.realm = requestHeaderInfo.realm;
            digestInfo.nonce = requestHeaderInfo.nonce;
            digestInfo.nc = requestHeaderInfo.nc;
            digestInfo.cnonce = requestHeaderInfo.cnonce;
            digestInfo.qop = requestHeaderInfo.qop;
            digestInfo.uri = requestHeaderInfo.uri;
            digestInfo.response = requestHeaderInfo.response;

            request.setUserPrincipal(digestInfo.subject.getPrincipal());
            request.setAuthType("DIGEST");

            session.setAttribute(J_SECURITY_CHECK, digestInfo);

            return SUCCESS;
        }

        // A cached LoginInfo with a null subject fails here, because authenticate(null) returns
        // false.
        if (info != null && authenticate(info.subject)) {
            request.setUserPrincipal(info.subject.getPrincipal());
            request.setAuthType("DIGEST");

            return SUCCESS;
        }

        internalSendError(request, response);

        return SEND_CONTINUE;
    }

    /**
     * SPNEGO may take several request round trips. Each leg feeds the client token into the
     * session's GSS context until the context is established. The source name is then mapped to a
     * repository user and associated with the thread.
     */
    private AuthStatus loginSPNEGO(HttpServletRequestImpl request, HttpServletResponse response) throws IOException, ServletException {
        String authorization = request.getHeader(AUTHORIZATION_HEADER);

        // The first request usually has no Authorization header, so a bare Negotiate challenge
        // with status 401 starts the exchange.
        if (authorization == null) {
            response.setHeader("WWW-Authenticate", "Negotiate");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);

            return SEND_SUCCESS;
        }

        // the security context is accepted as the Kerberos service subject
        Subject serviceSubject = JeusSecurityConfiguration
                .getServiceSubject(KerberosSharedStateLoginModule.getServicePrincipalName());

        try {
            HttpSession session = request.getSession();
            Object gssContextObj = session.getAttribute(SPNEGO_CONTEXT);

            GSSContext gssContext;

            // With a null credential, GSSManager creates an acceptor context that uses default
            // credentials.
            if (gssContextObj == null) {
                GSSManager manager = GSSManager.getInstance();
                try {
                    gssContext = manager.createContext((GSSCredential) null);
                } catch (GSSException e) {
                    throw new ServletException(e);
                }
            } else {
                gssContext = (GSSContext) gssContextObj;
            }

            AuthStatus status = SUCCESS;

            // Only an unestablished context consumes a token, so later requests with an
            // established context go straight to mapping the user.
            if (!gssContext.isEstablished()) {
                status = Subject.doAs(serviceSubject, new SPNEGOAction(authorization, gssContext, response));

                // Session is needed for the SPNEGO mechanism
                session.setAttribute(SPNEGO_CONTEXT, gssContext);
            }

            if (status != SUCCESS) {
                return status;
            }

            String fullUsername = gssContext.getSrcName().toString();
            int separator = fullUsername.indexOf('/');
            if (separator < 0) {
                separator = fullUsername.indexOf('@');
            }
            String jeusUsername = separator < 0 ? fullUsername : fullUsername.substring(0, separator);

            // A principal with no matching repository user gets a 403 whose message names the full
            // principal.
            if (AuthenticationRepositoryService.userExist(jeusUsername)) {
                jeus.security.base.Subject jeusSubject = new jeus.security.base.Subject(securityDomain,
                        new PrincipalImpl(jeusUsername));
                // A delegated credential, when the client granted delegation, is added to the JEUS
                // subject's public credentials.
                if (gssContext.getCredDelegState()) {
                    GSSCredential credential = gssContext.getDelegCred();
                    jeusSubject.getPublicCredentials().add(credential);
                }

                // The system password is set on the subject before the subject is associated with
                // the thread.
                SystemPassword.setSystemPassword(jeusSubject);
                SecurityCommonService.assotiateSubjectWithThread(jeusSubject);
            } else {
                internalSendError(request, response, HttpServletResponse.SC_FORBIDDEN, null,
                        JeusMessageBundles.getMessage(JeusMessage_WebContainer10._10504, new Object[]{fullUsername}));
                return FAILURE;
            }

            return status;
        } catch (Exception e) {
            internalSendError(request, response, HttpServletResponse.SC_FORBIDDEN, null, LOGIN_FAILED);
        }

        return FAILURE;
    }

    /**
     * Holds one SPNEGO leg so it can run through Subject.doAs with the Kerberos service subject.
     */
    private static class SPNEGOAction implements PrivilegedExceptionAction<AuthStatus> {

        private String authorization;
        private GSSContext gssContext;
        private HttpServletResponse response;

        public SPNEGOAction(String authorization, GSSContext gssContext, HttpServletResponse response) {
            this.authorization = authorization;
            this.gssContext = gssContext;
            this.response = response;
        }

        /**
         * A header no longer than "Negotiate " or with another scheme yields FAILURE. Otherwise
         * the Base64 token is accepted. If the context still needs more, any reply token is sent
         * in a 401 Negotiate header and SEND_SUCCESS is returned; an established context yields
         * SUCCESS.
         */
        public AuthStatus run() throws Exception {
            int prefixLength = SPNEGO_AUTHORIZATION_VALUE.length();
            if (authorization != null && authorization.length() > prefixLength) {
                String authorizationPrefix = authorization.substring(0, prefixLength);

                if (!authorizationPrefix.equalsIgnoreCase(SPNEGO_AUTHORIZATION_VALUE)) {
                    return FAILURE;
                }

                String enAuthorizationValue = authorization.substring(prefixLength);

                byte[] totalToken = Base64Coder.base64ToByteArray(enAuthorizationValue);
                byte[] token = gssContext.acceptSecContext(totalToken, 0, totalToken.length);

                if (!gssContext.isEstablished()) {
                    if (token != null) {
                        response.setHeader("WWW-Authenticate", "Negotiate " + Base64Coder.byteArrayToBase64(token));
                        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    }
                    return SEND_SUCCESS;
                }

                return SUCCESS;
            }

            return FAILURE;
        }
    }

    /**
     * CLIENTCERT login tries a certificate login first and caches the resulting subject. Otherwise
     * it re-logs in with the cached subject; failing both, it sends 401 and returns SEND_CONTINUE.
     */
    private AuthStatus loginCertificate(HttpServletRequestImpl request, HttpServletResponse response) throws IOException, ServletException {
        HttpSession session = null;
        // The session is guarded by getContext() here, while the BASIC path checks
        // getServletContext().
        if (request.getContext() != null) {
            session = request.getSession();
        }
        LoginInfo info = null;
        if (session != null) {
            info = (LoginInfo) session.getAttribute(J_SECURITY_CHECK);
        }

        if (WebModuleSecurityUtil.loginCertificate(securityDomain, request)) {
            if (session != null) {
                if (info == null)
                    info = new LoginInfo();
                info.subject = SecurityCommonService.getCurrentSubject();
                session.setAttribute(J_SECURITY_CHECK, info);
            }

            return SUCCESS;
        }

        if (info != null && authenticate(info.subject)) {
            request.setUserPrincipal(info.subject.getPrincipal());
            request.setAuthType("CLIENT_CERT");

            return SUCCESS;
        }

        // The switch in the challenge builder has no CLIENTCERT case, so this 401 carries no
        // WWW-Authenticate header.
        internalSendError(request, response);

        return SEND_CONTINUE;
    }

    /**
     * Returns true only when the password login call throws nothing; its exceptions are printed
     * and turn into false.
     */
    private boolean authenticate(String domainName, String username, String password) {
        if (username == null || username.length() == 0)
            return false;

        try {
            ServletSecurity.loginServletCaller(domainName, username, password);

            return true;
        } catch (ServiceException e) {
            e.printStackTrace();
        } catch (jeus.security.base.SecurityException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Re-logs in with a cached subject. A null subject is rejected before any call, so sessions
     * whose LoginInfo has no subject never succeed here.
     */
    private boolean authenticate(jeus.security.base.Subject subject) {
        if (subject == null) {
            return false;
        }

        try {
            ServletSecurity.loginServletCaller(subject);

            return true;
        } catch (ServiceException e) {
            e.printStackTrace();
        } catch (jeus.security.base.SecurityException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Computes HA2 as the MD5 of "method:uri", encoded by MD5Encoder. It passes HA2 to the login
     * call together with the client's response, nonce, nc, cnonce, qop and realm. Incomplete
     * header info arrives here with a null username and returns false without hashing.
     */
    private boolean authenticateDigest(String domainName, DigestLoginInfo digestInfo) {
        if (digestInfo == null || digestInfo.username == null || digestInfo.username.length() == 0)
            return false;

        String ha2 = digestInfo.method + ":" + digestInfo.uri;
        // digest() resets the thread's MessageDigest, so the same instance can be reused for the
        // next hash. getBytes uses the platform default charset.
        byte buffer[] = md5Helper.get().digest(ha2.getBytes());
        String md5a2 = md5Encoder.encode(buffer);

        try {
            ServletSecurity.loginServletCaller(domainName, digestInfo.username, digestInfo.response, digestInfo.nonce, digestInfo.nc,
                    digestInfo.cnonce, digestInfo.qop, digestInfo.realm, md5a2);

            return true;
        } catch (ServiceException e) {
            e.printStackTrace();
        } catch (jeus.security.base.SecurityException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Both branches set the status. With no dispatcher the container's error page carries the
     * message; otherwise the given page is forwarded and the message is not used.
     */
    public static void internalSendError(ServletRequest request, HttpServletResponse response, int status, String pageName,
            String errorMessage) throws IOException, ServletException {
        RequestDispatcher dispatcher = request.getRequestDispatcher(pageName);
        if (dispatcher == null) {
            response.setStatus(status);
            response.sendError(status, errorMessage);
        } else {
            response.setStatus(status);
            dispatcher.forward(request, response);
        }
    }

    /**
     * Sends 401 with the default message and this module's challenge header.
     */
    private void internalSendError(HttpServletRequest request, HttpServletResponse response) throws IOException {
        internalSendError(request, response, HttpServletResponse.SC_UNAUTHORIZED, null);
    }

    /**
     * The realm is the configured name, or "host:port" such as "example.org:8080". A null message
     * becomes a bundle message that names the request URI and the remote user, or "unknown user".
     * BASIC and DIGEST add a WWW-Authenticate header; other methods send only the error.
     */
    private void internalSendError(HttpServletRequest request, HttpServletResponse response, int status, String message)
            throws IOException {
        String realmMsg;
        if (realmName != null) {
            realmMsg = realmName;
        } else {
            realmMsg = request.getServerName() + ":" + request.getServerPort();
        }

        String authenticateHeader = null;

        if (message == null) {
            String remoteUser = request.getRemoteUser();
            if (remoteUser == null)
                remoteUser = "unknown user";
            message = JeusMessageBundles.getMessage(JeusMessage_WebContainer10._10505,
                    new Object[]{request.getRequestURI(), remoteUser});
        }

        switch (authMethod) {
            case BASIC:
                authenticateHeader = "Basic realm=\"" + realmMsg + "\"";
                break;
            case DIGEST:
                // Each DIGEST challenge gets a fresh nonce: the remote address, a colon and a
                // random session id, hashed and encoded. The opaque value is the hash of that
                // encoded nonce. Nothing here stores either value.
                String nonce = request.getRemoteAddr() + ":" + SecureSessionIdGenerator.generateId();
                byte buffer[] = md5Helper.get().digest(nonce.getBytes());
                nonce = md5Encoder.encode(buffer);
                buffer = md5Helper.get().digest(nonce.getBytes());
                authenticateHeader = "Digest realm=\"" + realmMsg + "\", " + "qop=\"auth\", nonce=\"" + nonce + "\", " + "opaque=\""
                        + md5Encoder.encode(buffer) + "\"";

                break;
        }
        if (authenticateHeader != null) {
            response.setHeader("WWW-Authenticate", authenticateHeader);
        }
        response.sendError(status, message);
    }

    /**
     * Picks where to send the user after a FORM login. If the saved URI is the login page itself,
     * the redirect goes to the context path. Otherwise it is the saved URI plus its query. With no
     * saved URI, it is the context path.
     */
    private String getRedirectPathInForm(HttpServletRequestImpl request, LoginInfo info) {
        String contextPath = request.getContextPath();

        String redirectPath;
        if (info != null && info.decodedRequestURI != null) {
            String fullLoginPage;
            // Joins with exactly one slash, so "/app" with "login.jsp" or with "/login.jsp" both
            // give "/app/login.jsp".
            if (!contextPath.endsWith("/") && formLoginPage != null && !formLoginPage.startsWith("/")) {
                fullLoginPage = contextPath + "/" + formLoginPage;
            } else {
                fullLoginPage = contextPath + formLoginPage;
            }

            if (info.decodedRequestURI.equals(fullLoginPage)) {
                redirectPath = contextPath;
            } else {
                redirectPath = info.decodedRequestURI;
                if (info.queryString != null) {
                    redirectPath += "?" + info.queryString;
                }
            }
        } else {
            redirectPath = contextPath;
        }

        return redirectPath;
    }

    /**
     * Always returns a non-null LoginInfo, with null fields when the request is null, the header
     * is missing or the scheme is not Basic.
     */
    public static LoginInfo getBasicLoginInfoFromRequestHeader(HttpServletRequest request) {
        LoginInfo loginInfo = new LoginInfo();
        if (request == null) {
            return loginInfo;
        }

        String authorization = request.getHeader(AUTHORIZATION_HEADER);
        // The header must be longer than the prefix, so a bare "Basic " is ignored.
        if (authorization != null && authorization.length() > BASIC_AUTHORIZATION_VALUE.length()) {
            String authorizationPrefix = authorization.substring(0, BASIC_AUTHORIZATION_VALUE.length());
            if (authorizationPrefix.equalsIgnoreCase(BASIC_AUTHORIZATION_VALUE)) {
                String enAuthorizationValue = authorization.substring(BASIC_AUTHORIZATION_VALUE.length());
                String deAuthorizationValue = Base64Coder.decode(enAuthorizationValue);

                // credentials are "username:password"
                int pos = deAuthorizationValue.indexOf(':');
                if (pos < 0) {
                    loginInfo.username = deAuthorizationValue;
                    loginInfo.password = null;
                } else {
                    loginInfo.username = deAuthorizationValue.substring(0, pos);
                    loginInfo.password = deAuthorizationValue.substring(pos + 1);
                }
            }
        }

        return loginInfo;
    }

    /**
     * Splits the header after "Digest " on commas into name=value pairs and keeps the known names.
     * It returns a new, empty DigestLoginInfo when a required field is missing. The request method
     * is copied in because HA2 needs it.
     */
    public static DigestLoginInfo getDigestLoginInfoFromRequestHeader(HttpServletRequest request) {
        DigestLoginInfo loginInfo = new DigestLoginInfo();
        if (request == null) {
            return loginInfo;
        }

        String authorization = request.getHeader(AUTHORIZATION_HEADER);
        if (authorization != null && authorization.length() > DIGEST_AUTHORIZATION_VALUE.length()) {
            String authorizationPrefix = authorization.substring(0, DIGEST_AUTHORIZATION_VALUE.length());
            if (authorizationPrefix.equalsIgnoreCase(DIGEST_AUTHORIZATION_VALUE)) {
                StringTokenizer commaTokenizer = new StringTokenizer(authorization.substring(DIGEST_AUTHORIZATION_VALUE.length()), ",");
                while (commaTokenizer.hasMoreTokens()) {
                    String currentToken = commaTokenizer.nextToken();
                    int equalSign = currentToken.indexOf('=');
                    // A token with no '=' ends parsing and returns what was collected so far,
                    // skipping the completeness check and the method copy.
                    if (equalSign < 0) {
                        return loginInfo;
                    }

                    String currentTokenName = currentToken.substring(0, equalSign).trim();
                    String currentTokenValue = currentToken.substring(equalSign + 1).trim();
                    if ("username".equals(currentTokenName)) {
                        loginInfo.username = removeQuotes(currentTokenValue, false);
                    }
                    // Only realm is parsed with quotes required.
                    if ("realm".equals(currentTokenName)) {
                        loginInfo.realm = removeQuotes(currentTokenValue, true);
                    }
                    if ("nonce".equals(currentTokenName)) {
                        loginInfo.nonce = removeQuotes(currentTokenValue, false);
                    }
                    if ("nc".equals(currentTokenName)) {
                        loginInfo.nc = removeQuotes(currentTokenValue, false);
                    }
                    if ("cnonce".equals(currentTokenName)) {
                        loginInfo.cnonce = removeQuotes(currentTokenValue, false);
                    }
                    if ("qop".equals(currentTokenName)) {
                        loginInfo.qop = removeQuotes(currentTokenValue, false);
                    }
                    if ("uri".equals(currentTokenName)) {
                        loginInfo.uri = removeQuotes(currentTokenValue, false);
                    }
                    if ("response".equals(currentTokenName)) {
                        loginInfo.response = removeQuotes(currentTokenValue, false);
                    }
                }

                loginInfo.method = request.getMethod();

                // an incomplete header yields empty login info
                if (loginInfo.username == null || loginInfo.realm == null || loginInfo.nonce == null
                        || loginInfo.uri == null || loginInfo.response == null) {
                    loginInfo = new DigestLoginInfo();
                }
            }
        }

        return loginInfo;
    }

    /**
     * An unquoted value passes through unchanged unless quotes are required. Otherwise the first
     * and last characters are removed when the length exceeds 2. So "\"abc\"" gives "abc", a
     * required-quote "abc" gives "b", and "\"\"" or an empty string gives "".
     */
    private static String removeQuotes(String quotedString, boolean quotesRequired) {
        if (quotedString.length() > 0 && quotedString.charAt(0) != '"' && !quotesRequired) {
            return quotedString;
        }
        if (quotedString.length() > 2) {
            return quotedString.substring(1, quotedString.length() - 1);
        }
        return "";
    }

}
