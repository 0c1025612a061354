/*
 * Holds the session cookie settings for a web application in one JAXB SessionCookieConfigType, and
 * every getter and setter reads or writes that object. Setters check a value before storing it: a
 * blank name or a null domain or path is ignored, while a bad version, domain or path throws
 * DescriptorException and keeps the old value. updateSessionDescriptor copies only the fields that
 * another config object marks as set, and it goes through these same setters, so merged values get
 * the same checks. toString shows the current values, and the static
 * getSessionCookieTypeInformation shows only what a raw config object explicitly sets.
 */
package jeus.servlet.deployment.descriptor;

import java.io.Serializable;

import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.util.XmlUtils;
import jeus.xml.binding.jeusDD.SessionCookieConfigType;

public class SessionCookieDescriptor implements Serializable {
	/**
	 * This object is the only state; equals, hashCode and toString read it through the getters.
	 */
	private SessionCookieConfigType sessionCookieConfigJAXB = new SessionCookieConfigType();
	public static final String DEFAULT_PATH = "/";

	public SessionCookieDescriptor() {
		// The field is replaced by the object fillDefault returns, so the getters see that
		// object's values before any setter runs.
		sessionCookieConfigJAXB = (SessionCookieConfigType)XmlUtils.fillDefault(sessionCookieConfigJAXB);	
	}
	
	public String getCookieName() {
		return sessionCookieConfigJAXB.getCookieName();
	}

	/**
	 * @return the cookie version to support.
	 */
	public int getVersion() {
		return sessionCookieConfigJAXB.getVersion();
	}

	public String getDomain() {
		return sessionCookieConfigJAXB.getDomain();
	}

	public String getPath() {
		return sessionCookieConfigJAXB.getPath();
	}

	public int getMaxAge() {
		return sessionCookieConfigJAXB.getMaxAge();
	}

	public boolean isSecure() {
		return sessionCookieConfigJAXB.getSecure();
	}
	
	public boolean isHttpOnly() {
		return sessionCookieConfigJAXB.getHttpOnly();
	}
	
	/**
	 * A null or whitespace-only name returns without a change, so the previous name stays;
	 * otherwise the trimmed name is stored, e.g. "  SID " becomes "SID".
	 */
	public void setCookieName(String cookieName) {
		if (cookieName == null) {
			return;
		}

		if (cookieName.trim().length() > 0) {
			this.sessionCookieConfigJAXB.setCookieName(cookieName.trim());
		}
	}

	/**
	 * @param version
	 *            the cookie version to support. Supported versions are 0 and 1.
	 * @throws DescriptorException
	 *             if version is not equals to 0 and 1.
	 */
	public void setVersion(int version) throws DescriptorException {
		// Only 0 and 1 pass; a value such as 2 or -1 throws before anything is written.
		if (version != 0 && version != 1) {
			throw new DescriptorException(JeusMessage_WebContainer0._1276);
		}
		sessionCookieConfigJAXB.setVersion(version);
	}

	/**
	 * @param domain
	 *            the cookie domain to support. must start with '.' and contain
	 *            another '.' after it. null or empty values are ignored.
	 * @throws DescriptorException
	 *             if domain doesn't start with '.' or has no further '.'.
	 */
	public void setDomain(String domain) throws DescriptorException {
		if (domain == null || domain.equals("")) {
			return;
		}
		if (domain.startsWith(".") == false) {
			throw new DescriptorException(JeusMessage_WebContainer0._1296, domain);
		} else if (domain.length() > 1 && domain.indexOf(".", 1) > 0) {
			this.sessionCookieConfigJAXB.setDomain(domain);
		} else {
			throw new DescriptorException(JeusMessage_WebContainer0._1297, domain);
		}
	}

	/**
	 * @param path
	 *            the cookie path.
	 * @throws DescriptorException
	 *             if path doesn't start with '/' exception will be thrown.
	 */
	public void setPath(String path) throws DescriptorException {

		// Only null is ignored. An empty string does not start with "/" and throws. Nothing is
		// normalised, so "/app/" is stored as given.
		if (path == null) {
			return;
		}

		if (path.startsWith("/") == false) {
			throw new DescriptorException(JeusMessage_WebContainer0._1277);
		} else {
			this.sessionCookieConfigJAXB.setPath(path);
		}
	}
	/**
	 * No range check; a negative value is kept and toString labels it browser-lifetime.
	 */
	public void setMaxAge(int maxAge) {
		this.sessionCookieConfigJAXB.setMaxAge(maxAge);
	}

	public void setSecure(boolean secure) {
		this.sessionCookieConfigJAXB.setSecure(secure);
	}
	
	public void setHttpOnly(boolean httpOnly) {
		this.sessionCookieConfigJAXB.setHttpOnly(httpOnly);
	}
	
	/**
	 * @return comment string
	 */
	public String getComment() {
		return sessionCookieConfigJAXB.getComment();
	}

	/**
	 * @param comment
	 *            cookie comment string.
	 */
	public void setComment(String comment) {
		this.sessionCookieConfigJAXB.setComment(comment);
	}

	
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder(1024);
		buffer.append("- session cookie config -").append('\n');
		buffer.append("    - cookie-name : ").append(getCookieName()).append('\n');
		buffer.append("    - version         : ").append(getVersion()).append('\n');
		buffer.append("    - domain          : ").append(getDomain()).append('\n');
		buffer.append("    - path            : ").append(getPath()).append('\n');

		// A negative max-age gets the extra note, e.g. -1 prints "-1 (browser-lifetime)"; 0 and
		// above print only the number.
		if (getMaxAge() >= 0) {
			buffer.append("    - max-age         : ").append(getMaxAge()).append('\n');
		} else {
			buffer.append("    - max-age         : ").append(getMaxAge()).append(" (browser-lifetime)").append('\n');
		}

		buffer.append("    - secure          : ").append(isSecure()).append('\n');
		buffer.append("    - http-only       : ").append(isHttpOnly()).append('\n');
			
		// The comment line appears only for version 1; with version 0 a stored comment is kept but
		// not printed.
		if (getVersion() == 1) {
			buffer.append("    - comment        : ").append(getComment()).append('\n');
		}

		return buffer.toString();
	}
	
	/**
	 * Reads a raw config object rather than this descriptor, so each line is printed only when its
	 * isSet check is true, and unset fields are left out instead of showing defaults. A null
	 * argument gives null.
	 */
	public static String getSessionCookieTypeInformation(SessionCookieConfigType sessionCookieType) {
		if (sessionCookieType == null) {
			return null;
		}
        StringBuilder buffer = new StringBuilder(2048);
        buffer.append("- session cookie config -").append('\n');
        if(sessionCookieType.isSetCookieName())
			buffer.append("    - cookie-name     : ").append(sessionCookieType.getCookieName()).append('\n');
		if(sessionCookieType.isSetVersion())
			buffer.append("    - version         : ").append(sessionCookieType.getVersion()).append('\n');
		if(sessionCookieType.isSetDomain())
		    buffer.append("    - domain          : ").append(sessionCookieType.getDomain()).append('\n');
		if(sessionCookieType.isSetPath())
		    buffer.append("    - path            : ").append(sessionCookieType.getPath()).append('\n');
		if(sessionCookieType.isSetMaxAge())
			buffer.append("    - max-age         : ").append(sessionCookieType.getMaxAge()).append('\n');
		if(sessionCookieType.isSetSecure())
			buffer.append("    - secure          : ").append(sessionCookieType.getSecure()).append('\n');
		if(sessionCookieType.isSetHttpOnly())
		    buffer.append("    - http-only        : ").append(sessionCookieType.getHttpOnly()).append('\n');
		if(sessionCookieType.isSetVersion())   
			buffer.append("    - Version          : ").append(sessionCookieType.getVersion()).append('\n');
		if(sessionCookieType.isSetComment())
			buffer.append("    - comment        : ").append(sessionCookieType.getComment()).append('\n');

		return buffer.toString();
	}
	
	/**
	 * Equality covers http-only, max-age, secure, name, domain and path; version and comment are
	 * not compared. The cookie name is dereferenced without a null check, while domain and path
	 * may be null on both sides.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SessionCookieDescriptor that = (SessionCookieDescriptor) o;

		if (isHttpOnly() != that.isHttpOnly()) return false;
		if (getMaxAge() != that.getMaxAge()) return false;
		if (isSecure() != that.isSecure()) return false;
		if (!getCookieName().equals(that.getCookieName())) return false;
		if (getDomain() != null ? !getDomain().equals(that.getDomain()) : that.getDomain() != null) return false;
		if (getPath() != null ? !getPath().equals(that.getPath()) : that.getPath() != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Uses the same six fields as equals with the multiply-by-31 scheme, so descriptors that
		// are equal get equal hashes; each boolean adds 1 or 0.
		int result = getCookieName().hashCode();
		result = 31 * result + (getDomain() != null ? getDomain().hashCode() : 0);
		result = 31 * result + (getPath() != null ? getPath().hashCode() : 0);
		result = 31 * result + getMaxAge();
		result = 31 * result + (isSecure() ? 1 : 0);
		result = 31 * result + (isHttpOnly() ? 1 : 0);
		return result;
	}

	   /**
	    * Fields are applied in this order: name, version, domain, path, max-age, secure,
	    * http-only, comment, and each only when set. Because the checking setters are used, a
	    * blank name is skipped. A bad version or domain throws partway through, which leaves the
	    * earlier fields updated and the later ones untouched.
	    */
	   public void updateSessionDescriptor(SessionCookieConfigType sessionCookieConfigType) throws DescriptorException {
		   if (sessionCookieConfigType.isSetCookieName())
				setCookieName(sessionCookieConfigType.getCookieName());
			if (sessionCookieConfigType.isSetVersion()) 
				setVersion(sessionCookieConfigType.getVersion());
			if (sessionCookieConfigType.isSetDomain()) 
				setDomain(sessionCookieConfigType.getDomain());
			if (sessionCookieConfigType.isSetPath())
				setPath(sessionCookieConfigType.getPath());
			if (sessionCookieConfigType.isSetMaxAge())
				setMaxAge(sessionCookieConfigType.getMaxAge());
			if (sessionCookieConfigType.isSetSecure())
				setSecure(sessionCookieConfigType.getSecure());
			if (sessionCookieConfigType.isSetHttpOnly())
				setHttpOnly(sessionCookieConfigType.getHttpOnly());
			if (sessionCookieConfigType.isSetComment())
				setComment(sessionCookieConfigType.getComment());
		}
}
