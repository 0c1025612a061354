/*
 * Carries a login configuration: an authentication method name, a realm name and an optional
 * FormLoginConfig. Each is set and read on its own, with no validation or defaults, so any field
 * never set reads back as null.
 */
package jeus.servlet.deployment.descriptor;

import java.io.Serializable;

public class LoginConfig implements Serializable {

    private static final long serialVersionUID = 7L;
    private String authMethod;
    private String realmName;
    private FormLoginConfig formLoginConfig;

    public void setAuthMethod(String paramAuthMethod) {
        authMethod = paramAuthMethod;
    }

    public void setRealmName(String paramRealmName) {
        realmName = paramRealmName;
    }

    public void setFormLoginConfig(FormLoginConfig paramFormLoginConfig) {
        formLoginConfig = paramFormLoginConfig;
    }

    public String getAuthMethod() {
        return authMethod;
    }

    public String getRealmName() {
        return realmName;
    }

    public FormLoginConfig getFormLoginConfig() {
        return formLoginConfig;
    }
}
