/*
 * Holds one resource reference whose name, description, type, authority and sharing scope are
 * fixed by the constructor and only read afterwards.
 */
package jeus.servlet.deployment.descriptor;

import java.io.Serializable;

public class ResourceReference implements Serializable {
    private final String description;
    private final String name;
    private final String type;
    private final String authority;
    private final String sharingScope;

    /**
     * Parameter order is name, description, type, authority, scope, which differs from the field
     * declaration order, so callers must pass name before description.
     */
    public ResourceReference(String name, String desc, String type, String auth, String scope) {
        this.name = name;
        this.description = desc;
        this.type = type;
        this.authority = auth;
        this.sharingScope = scope;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getAuthority() {
        return authority;
    }

    public String getSharingScope() {
        return sharingScope;
    }
}
