/*
 * Serializable holder for a security constraint's description and role names, both null until set.
 */
package jeus.servlet.deployment.descriptor;

import java.io.Serializable;

public class AuthConstraint implements Serializable {
	private String description = null;
	private String[] roleNames = null;

	public void setDescription(String paramDescription) {
		this.description = paramDescription;
	}

	/**
	 * The caller's array is stored as given, not copied.
	 */
	public void setRoleNames(String[] paramRoleNames) {
		this.roleNames = paramRoleNames;
	}

	public String getDescription() {
		return this.description;
	}

	public String[] getRoleNames() {
		return this.roleNames;
	}
}
