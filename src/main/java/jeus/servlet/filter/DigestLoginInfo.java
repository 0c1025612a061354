package jeus.servlet.filter;

/**
 * The login of a user by HTTP digest authentication: the fields of the Authorization
 * header (RFC 2617) and the method of the request.
 */
public class DigestLoginInfo extends LoginInfo {
	private static final long serialVersionUID = 70L;

	/**
	 * The fields hold the strings as they were taken from the header; nothing here checks them.
	 */
	public String realm;
	public String nonce;
	public String nc;
	public String cnonce;
	public String qop;
	public String uri;
	public String response;
	public String method;
}
