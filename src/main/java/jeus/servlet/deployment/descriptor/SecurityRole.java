/*
 * Holds one security role's name and description as a plain mutable bean. Both fields start as
 * null and are filled either by the setters or by the two-argument constructor, which takes the
 * description first and the role name second.
 */
package jeus.servlet.deployment.descriptor;

import java.io.Serializable;

/**
 * A security role of a web module (&lt;security-role&gt; of web.xml): its name and description.
 */
public class SecurityRole implements Serializable {
	private static final long serialVersionUID = 7L;

	private String description = null;
	private String roleName = null;

	public SecurityRole() {
	}

	public SecurityRole(String paramDescription, String paramRoleName) {
		this.description = paramDescription;
		this.roleName = paramRoleName;
	}

	public void setDescription(String paramDescription) {
		this.description = paramDescription;
	}

	public String getDescription() {
		return this.description;
	}

	public void setRoleName(String paramRoleName) {
		this.roleName = paramRoleName;
	}

	public String getRoleName() {
		return this.roleName;
	}
}
