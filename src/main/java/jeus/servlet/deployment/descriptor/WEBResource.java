/*
 * Serializable bean for a web resource: name, description, URL patterns and HTTP methods. The
 * arrays are stored and returned by reference, not copied. toString returns the resource name,
 * which is null until set.
 */
package jeus.servlet.deployment.descriptor;

import java.io.Serializable;

public class WEBResource implements Serializable {
	private static final long serialVersionUID = 7L;

	private String resourceName;
	private String description;
	private String[] urlPatterns;
	private String[] httpMethods;
	
	public void setResourceName(String paramResourceName) {
		resourceName = paramResourceName;
	}

	public void setDescription(String paramDescription) {
		description = paramDescription;
	}

	public void setURLPatterns(String[] paramURLPatterns) {
		urlPatterns = paramURLPatterns;
	}

	/**
	 * Declares DescriptorException, but the body only stores the array.
	 */
	public void setHttpMethods(String[] paramHttpMethods) throws DescriptorException {
		httpMethods = paramHttpMethods;
	}

	public String[] getHttpMethods() {
		return httpMethods;
	}

	public String[] getURLPatterns() {
		return urlPatterns;
	}

	public String getDescription() {
		return description;
	}

	public String getResourceName() {
		return resourceName;
	}

	@Override
	public String toString() {
		return getResourceName();
	}
}
