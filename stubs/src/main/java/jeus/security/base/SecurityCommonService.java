/* Stand-in for the JEUS security service (jeus.security.base.SecurityCommonService): the subjects of the
 * current thread (a stack: logging in pushes, logging out pops; anonymous when empty), the code subject the
 * server's own code runs as, and the permission checks of the resource policies registered by policy id.
 * The first use installs the security service (see SecurityInstaller). */
package jeus.security.base;

import java.security.Permission;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jeus.security.resource.PrincipalImpl;
import jeus.security.spi.AuthenticationRepositoryService;
import jeus.security.spi.SecurityInstaller;

public final class SecurityCommonService {

    /** The identity the server's own code runs as: granted every permission. */
    public static final Subject CODE_SUBJECT =
            new Subject(SecurityInstaller.DEFAULT_DOMAIN_NAME, new PrincipalImpl("CodeSubject"));

    /** The identity of a thread that logged nobody in. */
    public static final Subject ANONYMOUS_SUBJECT =
            new Subject(SecurityInstaller.DEFAULT_DOMAIN_NAME, new PrincipalImpl("anonymous"));

    private static final ThreadLocal<Deque<Subject>> subjectStack = new ThreadLocal<Deque<Subject>>() {
        @Override
        protected Deque<Subject> initialValue() {
            return new ArrayDeque<Subject>();
        }
    };

    /** The resource policies in force, by policy id. */
    private static final Map<String, ResourcePolicy> resourcePolicies = new ConcurrentHashMap<String, ResourcePolicy>();

    static {
        SecurityInstaller.getEnvironment();
    }

    /* ------------------------------------------------------------------ subjects */

    /** The subject on top of the current thread's stack, the anonymous subject if there is none. */
    public static Subject getCurrentSubject() {
        Subject subject = subjectStack.get().peek();
        return subject == null ? ANONYMOUS_SUBJECT : subject;
    }

    /** Makes the given subject the current one of the thread (pushed on its stack). */
    public static void assotiateSubjectWithThread(Subject subject) {
        if (subject == null) {
            throw new IllegalArgumentException("null subject");
        }
        subjectStack.get().push(subject);
    }

    /** Number of subjects on the current thread's stack. */
    public static int getSubjectStackDepth() {
        return subjectStack.get().size();
    }

    /** The subject below the top of the current thread's stack (the anonymous subject if none). */
    public static Subject getPreviousSubject() {
        Deque<Subject> stack = subjectStack.get();
        if (stack.size() < 2) {
            return ANONYMOUS_SUBJECT;
        }
        Iterator<Subject> iterator = stack.iterator();
        iterator.next();
        return iterator.next();
    }

    public static boolean isAnonymous(Subject subject) {
        return subject == null || subject == ANONYMOUS_SUBJECT;
    }

    public static boolean isCodeSubject(Subject subject) {
        return subject == CODE_SUBJECT;
    }

    /** The current thread runs as the code subject. */
    public static void loginCodeSubject() throws SecurityException, ServiceException {
        assotiateSubjectWithThread(CODE_SUBJECT);
    }

    public static void loginCodeSubjectWithRuntimeException() {
        try {
            loginCodeSubject();
        } catch (SecurityException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } catch (ServiceException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Authenticates the user and makes its subject the current one of the thread.
     *
     * @throws SecurityException if there is no such user or the password is wrong
     */
    public static Subject login(String domainName, String user, String password)
            throws SecurityException, ServiceException {
        if (user == null) {
            throw new ServiceException("no user name given");
        }
        Subject subject = AuthenticationRepositoryService.authenticate(domainName, user, password);
        assotiateSubjectWithThread(subject);
        return subject;
    }

    /** The subject on top of the current thread's stack is logged out (popped). Does nothing if none. */
    public static void logout() throws SecurityException, ServiceException {
        Deque<Subject> stack = subjectStack.get();
        stack.poll();
        if (stack.isEmpty()) {
            subjectStack.remove();
        }
    }

    public static void logoutWithRuntimeException() {
        try {
            logout();
        } catch (SecurityException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } catch (ServiceException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Logs out every subject of the current thread. */
    public static void clearSubjectStack() {
        subjectStack.remove();
    }

    /* ------------------------------------------------------------------ authorization */

    public static void addResourcePolicy(String policyId, ResourcePolicy policy) {
        resourcePolicies.put(policyId, policy);
    }

    public static ResourcePolicy removeResourcePolicy(String policyId) {
        return resourcePolicies.remove(policyId);
    }

    public static ResourcePolicy getResourcePolicy(String policyId) {
        return policyId == null ? null : resourcePolicies.get(policyId);
    }

    /**
     * Checks that the current subject is granted the permission by the resource policy of the given id. The
     * code subject is granted everything; a policy id without a registered policy constrains nothing.
     *
     * @throws SecurityException if the permission is not granted
     * @throws ServiceException  if the policy does not deal with such a permission
     */
    public static void checkPermission(String policyId, Permission permission)
            throws ServiceException, SecurityException {
        checkPermission(policyId, permission, getCurrentSubject());
    }

    public static void checkPermission(String policyId, Permission permission, Subject subject)
            throws ServiceException, SecurityException {
        if (isCodeSubject(subject)) {
            return;
        }
        ResourcePolicy policy = getResourcePolicy(policyId);
        if (policy == null) {
            return;
        }
        if (!policy.isGranted(permission, subject)) {
            throw new SecurityException(subject.getPrincipal().getName() + " is not granted " + permission
                    + " by policy " + policyId);
        }
    }
}
