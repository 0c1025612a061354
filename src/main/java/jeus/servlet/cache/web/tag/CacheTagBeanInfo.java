package jeus.servlet.cache.web.tag;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * The attributes of {@link CacheTag} as bean properties. The tag takes its timeout, size, async and df attributes as
 * strings while its getters return numbers, so plain bean introspection (with which JSP containers find the setters of
 * tag attributes) would see read-only properties; the properties are described here with their string setters.
 */
public class CacheTagBeanInfo extends SimpleBeanInfo {

	@Override
	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// A null getter makes timeout, size, async and df write-only, so introspection does
			// not look for a getter whose type matches the String setter.
			return new PropertyDescriptor[] {
				new PropertyDescriptor("key", CacheTag.class, "getKey", "setKey"),
				new PropertyDescriptor("name", CacheTag.class, "getName", "setName"),
				new PropertyDescriptor("flush", CacheTag.class, "getFlush", "setFlush"),
				new PropertyDescriptor("scope", CacheTag.class, "getScope", "setScope"),
				new PropertyDescriptor("timeout", CacheTag.class, null, "setTimeout"),
				new PropertyDescriptor("size", CacheTag.class, null, "setSize"),
				new PropertyDescriptor("async", CacheTag.class, null, "setAsync"),
				new PropertyDescriptor("df", CacheTag.class, null, "setDf")
			};
		} catch (IntrospectionException e) {
			// This happens only if a listed method is missing from CacheTag, that is, when this
			// list and the tag no longer agree.
			throw new IllegalStateException(e);
		}
	}
}
