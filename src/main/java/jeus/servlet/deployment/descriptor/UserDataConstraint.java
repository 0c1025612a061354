/*
 * Serializable holder of a description and a transport guarantee. The description is stored as
 * given. When JeusProperties.CTS_ENABLED is true, the guarantee must be exactly "NONE", "INTEGRAL"
 * or "CONFIDENTIAL", case-sensitive. Any other value, null included, throws JeusRuntimeException
 * carrying the value, and the field is left unchanged.
 */
package jeus.servlet.deployment.descriptor;

import java.io.Serializable;

import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.JeusProperties;
import jeus.util.JeusRuntimeException;
import jeus.util.message.JeusMessageBundles;

public class UserDataConstraint implements Serializable {
	private static final long serialVersionUID = 7L;

	private String description;
	private String transGuarantee;
	
	public UserDataConstraint() {}

	public UserDataConstraint(String paramDescription, String paramTransGuarantee) {
		setDescription(paramDescription);
		setTransGuarantee(paramTransGuarantee);
	}
	 
	public void setDescription(String paramDescription) {
		description = paramDescription;
	}
	
	public void setTransGuarantee(String paramTransGuarantee) {
		if (JeusProperties.CTS_ENABLED && !"NONE"
						.equals(paramTransGuarantee) && !"INTEGRAL".equals(
						paramTransGuarantee))
			if (!"CONFIDENTIAL".equals(paramTransGuarantee))
				throw new JeusRuntimeException(
						JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3081,
						new Object[] { paramTransGuarantee }));
		transGuarantee = paramTransGuarantee;
	}
	
	public String getDescription() { 
		return description;
	}
	
	public String getTransGuarantee() { 
		return transGuarantee;
	}
}
