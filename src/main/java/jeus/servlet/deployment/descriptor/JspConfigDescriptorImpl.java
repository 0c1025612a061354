/*
 * Holds the taglib and JSP property group descriptors collected for a web application and exposes
 * them through the Servlet JspConfigDescriptor interface; adders append in call order and getters
 * return copies.
 */
package jeus.servlet.deployment.descriptor;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.descriptor.JspConfigDescriptor;
import javax.servlet.descriptor.JspPropertyGroupDescriptor;
import javax.servlet.descriptor.TaglibDescriptor;

public class JspConfigDescriptorImpl implements JspConfigDescriptor {
	private List<TaglibDescriptor> taglibDescriptors = new ArrayList<TaglibDescriptor>();
	private List<JspPropertyGroupDescriptor> jspPropertyGroupDescriptors = new ArrayList<JspPropertyGroupDescriptor>();

	public void addTaglibDescriptor(TaglibDescriptor taglibDescriptor) {
		taglibDescriptors.add(taglibDescriptor);
	}

	@Override
	public List<TaglibDescriptor> getTaglibs() {
		// A new list is returned on each call, so callers can change it without touching the
		// stored descriptors; duplicates and nulls are kept as added.
		return new ArrayList<TaglibDescriptor>(taglibDescriptors);
	}

	public void addJspPropertyGroupDescriptor(JspPropertyGroupDescriptor propertyGroupDescriptor) {
		jspPropertyGroupDescriptors.add(propertyGroupDescriptor);
	}

	@Override
	public List<JspPropertyGroupDescriptor> getJspPropertyGroups() {
		return new ArrayList<JspPropertyGroupDescriptor>(jspPropertyGroupDescriptors);
	}
}
