/*
 * Holds the connection descriptor and byte-encoded identifiers shared by WJP registrations,
 * leaving subclasses to encode the session routing data.
 */
package jeus.servlet.engine;

import jeus.servlet.engine.descriptor.WebtoBConnectionDescriptor;

public abstract class AbstractWJPRegistration implements WJPRegistration {
	final WebtoBConnectionDescriptor connectionDescriptor;
	final byte[] routingId;
	final byte[] serverGroupName;
	final byte[] serverName;
	int threadCount;

	AbstractWJPRegistration(WebtoBConnectionDescriptor wtobCd, String[] sessionRoutingName, String tagName,
			String serverName) {
		connectionDescriptor = wtobCd;
		// This abstract method runs inside the superclass constructor, so a subclass override runs
		// before that subclass's own fields are initialized.
		routingId = makeSessionRoutingEngineInfo(sessionRoutingName);
		// String.getBytes uses the platform default charset. A null tag name leaves
		// serverGroupName null.
		serverGroupName = tagName == null ? null : tagName.getBytes();
		this.serverName = serverName.getBytes();
	}

	protected abstract byte[] makeSessionRoutingEngineInfo(String[] sessionRoutingName);
}
