/*
 * Sticky router that tags session ids with an encoded routing suffix. The suffix is encoded once,
 * through a StickyEncoder picked by the routing rule, and stored with a leading dot. That stored
 * form is then used to recognise matching ids and, through the inherited two-argument augment, to
 * rewrite ids that lack it.
 */
package jeus.servlet.session.stickyrouter;

import jeus.servlet.ServletLoggers;
import jeus.servlet.session.stickyrouter.stickyEncoder.Base64StickyEncoder;
import jeus.servlet.session.stickyrouter.stickyEncoder.RawStickyEncoder;
import jeus.servlet.session.stickyrouter.stickyEncoder.StickyEncoder;
import jeus.sessionmanager.stickyrouter.StickyRouter;
import jeus.util.logging.JeusLogger;

public class JKStickyRouter extends StickyRouter {
	@SuppressWarnings("unused")
	protected final static JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine");

	private String suffix;
	private String rareSuffix;
	private StickyEncoder stickyEncoder;

	public JKStickyRouter(String suffix, String sessionRoutingRule) {
		// The encoder must exist before setSuffix runs, because setSuffix encodes the suffix
		// through it.
		initStickEncoder(sessionRoutingRule);

		setSuffix(suffix);
	}

	private void initStickEncoder(String sessionRoutingRule) {
		// Base64 is used unless the rule is explicitly RAW
		if (sessionRoutingRule == null) {
			stickyEncoder = new Base64StickyEncoder();
		} else if ("RAW".equals(sessionRoutingRule)) {
			stickyEncoder = new RawStickyEncoder();
		} else {
			stickyEncoder = new Base64StickyEncoder();
		}
	}

	@Override
	public String augment(String id) {
		return augment(id, suffix);
	}

	@Override
	public boolean isStickyRoutingEnabled() {
		return true;
	}

	@Override
	public String[] getRoutingInfo() {
		// The raw suffix first, then the dot-prefixed encoded form.
		return new String[]{rareSuffix, suffix};
	}

	@Override
	public boolean isRoutingIdMatched(String id) {
	    // With an empty suffix every non-null id matches, since endsWith("") is true.
	    return id != null && id.endsWith(suffix);
	}

	@Override
	public String rerouteCookie(String requestedId) {
		// An id already ending in the suffix yields null, meaning no new cookie value; any other
		// id, null included, is passed to augment.
		if (isRoutingIdMatched(requestedId)) {
			// cookie is normal
			return null;
		} else {
			return augment(requestedId);
		}
	}

	public void setSuffix(String suffix) {
		if (suffix == null || suffix.isEmpty()) {
			// Both fields become empty together, so getRoutingInfo then returns two empty strings.
			this.suffix = rareSuffix = "";
		} else {
			rareSuffix = suffix;
			// Example: suffix s1 stays as s1 in rareSuffix, while suffix becomes a dot followed by
			// the encoder's output for s1, which is what ids are checked against.
			this.suffix = "." + encodeSticky(suffix);
		}
	}

	@Override
	public String encodeSticky(String sourceStr) {
		return stickyEncoder.encodeSticky(sourceStr);
	}

	@Override
	public String decodeSticky(String encodedStr) {
		return stickyEncoder.decodeSticky(encodedStr);
	}
}
