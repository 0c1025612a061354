/*
 * Records an absolute ordering of fragment names, with an optional marker for the others position.
 * orders keeps names and the marker in insertion order, while nameList keeps only the names for
 * case-insensitive lookup.
 */
package jeus.servlet.deployment.descriptor;

import java.util.ArrayList;
import java.util.List;

public class AbsoluteOrderingDescriptor {
	/**
	 * Shared sentinel placed in orders where others appears; callers compare against it by
	 * identity.
	 */
	public final static Object othersMarker = new Object();

	private boolean hasOthers;

	private final List<Object> orders = new ArrayList<Object>();

	private final List<String> nameList = new ArrayList<String>();

	/**
	 * The marker is appended on each call, even when b is false.
	 */
	public void setHasOthers(boolean b) {
		hasOthers = b;
		orders.add(othersMarker);
	}

	/**
	 * Blank names are dropped, and so are case-insensitive duplicates: adding "Foo" after "foo"
	 * changes nothing.
	 */
	public void addName(String name) {
		name = WebCommonDescriptor.getNonEmptyString(name);
		if (name == null)
			return;

		for (String existingName : nameList) {
			if (existingName.equalsIgnoreCase(name))
				return;
		}

		nameList.add(name);
		orders.add(name);
	}

	public boolean exist(String otherName) {
		for (String name : nameList) {
			if (name.equalsIgnoreCase(otherName))
				return true;
		}

		return false;
	}

	public List<Object> getOrders() {
		return orders;
	}

	public List<String> getNames() {
		return nameList;
	}

	public boolean hasOthers() {
		return hasOthers;
	}
}
