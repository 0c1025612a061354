/*
 * Gathers custom response headers by name, keeping every value in the order it was added.
 */
package jeus.servlet.engine.descriptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An object of this class represents a ResponseFiled.
 */
public class ResponseHeaderDescriptor implements Serializable {
	private final Map<String, List<String>> customHeaders;

	public ResponseHeaderDescriptor() {
		customHeaders = new HashMap<>();
	}

	/**
	 * The first value for a name creates its list, and later values are appended, so duplicates
	 * are kept. For example, adding "X" twice gives X → [v1, v2].
	 */
	public void addCustomHeaderField(String headerName, String headerValue) {
		List<String> headerValueList = customHeaders.get(headerName);
		if(headerValueList == null) {
			headerValueList = new ArrayList<>();
			headerValueList.add(headerValue);
			customHeaders.put(headerName, headerValueList);
		} else {
			headerValueList.add(headerValue);
		}
	}

	/**
	 * Returns the internal map itself, so changes made by a caller alter this descriptor.
	 */
	public Map<String, List<String>> getCustomHeaders() {
		return customHeaders;
	}
}
