/*
 * Immutable pair of taglib URI and location, exposed through the servlet TaglibDescriptor
 * interface; both values are kept exactly as given, including null.
 */
package jeus.servlet.deployment.descriptor;

import javax.servlet.descriptor.TaglibDescriptor;

public class TaglibDescriptorImpl implements TaglibDescriptor {
	private final String uri;
	private final String location;

	public TaglibDescriptorImpl(String uri, String location) {
		this.uri = uri;
		this.location = location;
	}

	@Override
	public String getTaglibURI() {
		return uri;
	}

	@Override
	public String getTaglibLocation() {
		return location;
	}
}
