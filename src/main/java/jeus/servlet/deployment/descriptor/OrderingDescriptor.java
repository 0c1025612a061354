/*
 * Records ordering constraints: lists of names to follow and to precede, plus flags for placing
 * after or before all others. Setters keep the caller's list reference itself, so later changes to
 * that list show through the getters. Lists never set read as null, and flags read as false.
 */
package jeus.servlet.deployment.descriptor;

import java.io.Serializable;
import java.util.List;

import jeus.xml.binding.j2ee.JavaIdentifierType;

public class OrderingDescriptor extends Descriptor implements Serializable {
	private List<JavaIdentifierType> afterNamesList;
	private boolean afterOthers;
	private List<JavaIdentifierType> beforeNamesList;
	private boolean beforeOthers;

	public List<JavaIdentifierType> getAfterNamesList() {
		return afterNamesList;
	}

	public boolean isAfterOthers() {
		return afterOthers;
	}

	public List<JavaIdentifierType> getBeforeNamesList() {
		return beforeNamesList;
	}

	public boolean isBeforeOthers() {
		return beforeOthers;
	}

	public void setAfterNames(List<JavaIdentifierType> names) {
		this.afterNamesList = names;
	}

	public void setAfterOthers(boolean others) {
		this.afterOthers = others;
	}

	public void setBeforeNames(List<JavaIdentifierType> names) {
		this.beforeNamesList = names;
	}

	public void setBeforeOthers(boolean others) {
		this.beforeOthers = others;
	}
}
