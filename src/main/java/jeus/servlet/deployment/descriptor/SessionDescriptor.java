/*
 * Holds a web application's session settings: timeout, session count limit, sharing, reload
 * persistence and tracking modes, plus a separate SessionCookieDescriptor for the cookie. The
 * values live in a JAXB SessionConfigType that is filled with defaults at construction.
 * getSessionDescriptor merges a container-level config and then a context-level config into an
 * existing descriptor. It applies only the fields marked as set and passes the cookie part to
 * SessionCookieDescriptor.updateSessionDescriptor. The tracking-mode set is built from the JAXB
 * flags on first use and cached, and the static information methods describe raw config objects,
 * printing only what they set.
 */
package jeus.servlet.deployment.descriptor;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.SessionTrackingMode;

import jeus.util.XmlUtils;
import jeus.xml.binding.jeusDD.SessionConfigType;
import jeus.xml.binding.jeusDD.SessionCookieConfigType;
import jeus.xml.binding.jeusDD.SessionTrackingModeType;

public class SessionDescriptor implements Serializable {
	/**
	 * Cookie settings are read, printed and merged through this descriptor, not through the
	 * session-cookie child of sessionConfigJAXB.
	 */
	private SessionCookieDescriptor sessionCookieDescriptor = new SessionCookieDescriptor();
	private SessionConfigType sessionConfigJAXB = new SessionConfigType();
	/**
	 * Cache for getTrackingModes; null until the first call.
	 */
	private Set<SessionTrackingMode> trackingModes;

	public SessionDescriptor() {
		// The nested tracking-mode and session-cookie objects exist before fillDefault runs.
		// getTrackingModes and updateSessionDescriptor dereference the tracking mode without a
		// null check.
		if(!sessionConfigJAXB.isSetTrackingMode())
			sessionConfigJAXB.setTrackingMode(new SessionTrackingModeType());
		if(!sessionConfigJAXB.isSetSessionCookie())
			sessionConfigJAXB.setSessionCookie(new SessionCookieConfigType());
		sessionConfigJAXB = (SessionConfigType)XmlUtils.fillDefault(sessionConfigJAXB);
	}
	
	public boolean isShared() {
		return sessionConfigJAXB.getShared();
	}

	public int getTimeout() {
		return sessionConfigJAXB.getTimeout();
	}

	public int getMaximumSessionCount() {
		return sessionConfigJAXB.getMaxSessionCount();
	}

	public boolean isReloadPersistent() {
		return sessionConfigJAXB.getReloadPersistent();
	}
	
	public SessionCookieDescriptor getSessionCookieDescriptor() {
		return sessionCookieDescriptor;
	}
	
	public SessionTrackingModeType getTrackingModeType() {
		return sessionConfigJAXB.getTrackingMode();
	}

	/**
	 * @return supported session tack mode.
	 */
	public Set<SessionTrackingMode> getTrackingModes() {
		// Built once from the cookie, SSL and URL flags. Later changes to those flags, through
		// getTrackingModeType or a merge, do not reach a set that is already built. The cached
		// HashSet itself is returned, so all callers share it.
		if (trackingModes == null) {
			SessionTrackingModeType trackingMode = sessionConfigJAXB.getTrackingMode();
			Set<SessionTrackingMode> set = new HashSet<SessionTrackingMode>();
			
			if (trackingMode.getCookie()) {
				set.add(SessionTrackingMode.COOKIE);
			}
			if (trackingMode.getSsl()) {
				set.add(SessionTrackingMode.SSL);
			}
			if (trackingMode.getUrl()) {
				set.add(SessionTrackingMode.URL);
			}
			
			trackingModes = set;
		}

		return trackingModes;
	}

	public void setShared(boolean shared) {
		this.sessionConfigJAXB.setShared(shared);
	}

	/**
	 * @param timeout
	 *            Server session Timeout value minute unit
	 */
	public void setTimeout(int timeout) {
		this.sessionConfigJAXB.setTimeout(timeout);
	}

	/**
	 * @param maximumSessionCount
	 *            maximum session count. values below -1 are stored as -1.
	 */
	public void setMaximumSessionCount(int maximumSessionCount) {
		// Any value below -1 is clamped, e.g. -5 is stored as -1, while -1, 0 and positive values
		// are stored unchanged.
		if (maximumSessionCount < -1) {
			this.sessionConfigJAXB.setMaxSessionCount(-1);
		} else {
			this.sessionConfigJAXB.setMaxSessionCount(maximumSessionCount);
		}
	}

	public void setReloadPersistent(boolean reloadPersistent) {
		this.sessionConfigJAXB.setReloadPersistent(reloadPersistent);
	}
	
	public SessionConfigType getSessionConfigJAXB() {
		return sessionConfigJAXB;
	}

	/**
	 * Replaces the whole config object; the cached tracking-mode set and the cookie descriptor
	 * stay as they are.
	 */
	public void setSessionConfigJAXB(SessionConfigType sessionConfigJAXB) {
		this.sessionConfigJAXB = sessionConfigJAXB;
	}

	public String trackingModesToString() {
		StringBuilder buffer = new StringBuilder(100);
		buffer.append("- session tracking mode -").append('\n');
		// Goes through getTrackingModes, so it builds the cache if needed, then prints true or
		// false for each of the three modes.
		buffer.append("    - Cookie     : ").append(getTrackingModes().contains(SessionTrackingMode.COOKIE)).append('\n');
		buffer.append("    - URL Rewrite: ").append(getTrackingModes().contains(SessionTrackingMode.URL)).append('\n');
		buffer.append("    - SSL        : ").append(getTrackingModes().contains(SessionTrackingMode.SSL)).append('\n');
		return buffer.toString();
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder(2048);
		buffer.append("- session descriptor -").append('\n');
		buffer.append("    - timeout           : ").append(getTimeout()).append("(min)").append('\n');
		buffer.append("    - max session count : ").append(getMaximumSessionCount()).append('\n');
		buffer.append("    - shared            : ").append(isShared()).append('\n');
		buffer.append("    - reload-persistent : ").append(isReloadPersistent()).append('\n');
		buffer.append(trackingModesToString()).append('\n');
		buffer.append(getSessionCookieDescriptor().toString());

		return buffer.toString();
	}
	
	public static String getTrackingModeTypeInformation(SessionTrackingModeType trackingModeType) {
		// Null input gives null. Each flag line appears only when that flag is set, so a type with
		// no flags set prints just the heading.
		if (trackingModeType == null) {
			return null;
		}
        StringBuilder buffer = new StringBuilder(2048);
        buffer.append("- session tracking mode -").append('\n');
        if(trackingModeType.isSetCookie())
		buffer.append("    - Cookie     : ").append(trackingModeType.getCookie()).append('\n');
        if(trackingModeType.isSetUrl())
		buffer.append("    - URL rewrite: ").append(trackingModeType.getUrl()).append('\n');
        if(trackingModeType.isSetSsl())
		buffer.append("    - SSL        : ").append(trackingModeType.getSsl()).append('\n');
        return buffer.toString();
	}
	
	
	public static String getSessionDescriptorTypeInformation(SessionConfigType sessionDescType) {
		if (sessionDescType == null) {
			return null;
		}
        StringBuilder buffer = new StringBuilder(2048);
        buffer.append("- session descriptor -").append('\n');
        if(sessionDescType.isSetTimeout())
		    buffer.append("    - timeout           : ").append(sessionDescType.getTimeout()).append("(min)").append('\n');
        if(sessionDescType.isSetMaxSessionCount())
		    buffer.append("    - max session count : ").append(sessionDescType.getMaxSessionCount()).append('\n');
        if(sessionDescType.isSetShared())
		    buffer.append("    - shared            : ").append(sessionDescType.getShared()).append('\n');
        if(sessionDescType.isSetReloadPersistent())
		    buffer.append("    - reload-persistent : ").append(sessionDescType.getReloadPersistent()).append('\n');
        if(sessionDescType.isSetTrackingMode())
		    buffer.append(SessionDescriptor.getTrackingModeTypeInformation(sessionDescType.getTrackingMode()));
		// Unlike the other parts, the cookie section is printed whenever the child object is
		// non-null, with no isSet check.
		SessionCookieConfigType sessionCookieConfigType = sessionDescType.getSessionCookie();
		if (sessionCookieConfigType != null)
			buffer.append(SessionCookieDescriptor.getSessionCookieTypeInformation(sessionCookieConfigType));
		
		return buffer.toString();
	}
	public static SessionDescriptor getSessionDescriptor(SessionDescriptor sessionDesc, SessionConfigType ctxSessionDescType, SessionConfigType webContainerSessionDescType) {
		// container-level settings first, context-level settings override them
		try {
			// Each level runs in its own try, so a DescriptorException from the container config
			// does not stop the context config from being applied. Values written before a failure
			// stay, and the same instance passed in is returned.
			updateSessionDescriptor(sessionDesc, webContainerSessionDescType);	
		} catch (DescriptorException e) {
			e.printStackTrace();
		}
		try {
			updateSessionDescriptor(sessionDesc,ctxSessionDescType);	
		} catch (DescriptorException e) {
			e.printStackTrace();
		}
		return sessionDesc;
	}

	   private static SessionDescriptor updateSessionDescriptor(
				SessionDescriptor sessionDesc,
				SessionConfigType sessionDescType)
				throws DescriptorException {

			// A null descriptor or a null config returns the descriptor untouched; otherwise the
			// same instance comes back after the set fields have been written into it.
			if (sessionDesc != null && sessionDescType != null) {
				if (sessionDescType.isSetTimeout())
					sessionDesc.setTimeout(sessionDescType.getTimeout());
				if (sessionDescType.isSetMaxSessionCount())
					sessionDesc.setMaximumSessionCount(sessionDescType.getMaxSessionCount());
				if (sessionDescType.isSetShared())
					sessionDesc.setShared(sessionDescType.getShared());
				if (sessionDescType.isSetReloadPersistent())
					sessionDesc.setReloadPersistent(sessionDescType.getReloadPersistent());
				if (sessionDescType.isSetTrackingMode()) {
					
					SessionTrackingModeType sessionTrackModeType = sessionDescType.getTrackingMode();
					SessionTrackingModeType trackingMode = sessionDesc.getTrackingModeType();
					// Each flag merges in one direction only: cookie can only be switched off, and
					// URL and SSL can only be switched on. If the container sets url true and the
					// context sets url false, URL rewriting stays enabled. Container cookie false
					// followed by context cookie true leaves cookies off.
					if (sessionTrackModeType.isSetCookie()) {
						if (sessionTrackModeType.getCookie() == false)
							trackingMode.setCookie(false);
					}
					if (sessionTrackModeType.isSetUrl()) {
						if (sessionTrackModeType.getUrl())
							trackingMode.setUrl(true);
					}
					if (sessionTrackModeType.isSetSsl()) {
						if (sessionTrackModeType.getSsl())
							trackingMode.setSsl(true);
					}
				}
				if (sessionDescType.isSetSessionCookie()) {
					
					SessionCookieConfigType sessionCookieConfigType = sessionDescType.getSessionCookie();

					SessionCookieDescriptor sessionCookieDescriptor = sessionDesc.getSessionCookieDescriptor();
					// Cookie values pass through the cookie descriptor's checking setters, and any
					// DescriptorException they throw propagates up to getSessionDescriptor.
					sessionCookieDescriptor.updateSessionDescriptor(sessionCookieConfigType);
				}
				
				return sessionDesc;
			} else {
				return sessionDesc;
			}
		}   
	 /**
	  * Later merges write into the new cookie descriptor; sessionConfigJAXB is not touched.
	  */
	 public void setSessionCookieDescriptor(SessionCookieDescriptor sessionCookieDescriptor) {
		this.sessionCookieDescriptor = sessionCookieDescriptor;
	}


}
