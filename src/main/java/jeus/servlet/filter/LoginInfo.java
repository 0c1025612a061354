package jeus.servlet.filter;

import java.io.Serializable;

import jeus.security.base.Subject;

/**
 * The login of a user kept in the session ("j_security_check"): the credentials, the
 * authenticated subject and, for form login, the request that was interrupted by the
 * login page.
 */
public class LoginInfo implements Serializable {
	private static final long serialVersionUID = 70L;

	/**
	 * The fields are public and written directly. The two request fields are null until a form
	 * login has interrupted a request.
	 */
	public String username;
	public String password;
	public Subject subject;

	/** the decoded URI of the request that led to the form login page */
	public String decodedRequestURI;
	/** the query string of the request that led to the form login page */
	public String queryString;
}
