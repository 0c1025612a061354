/*
 * Groups a security constraint's web resource collections with its authorization and user-data
 * constraints. The resource list is created lazily, and getWEBResourceCollection hands out the
 * stored list, so adding to it changes this constraint. The other two constraints read as null
 * until set.
 */
package jeus.servlet.deployment.descriptor;

import java.util.ArrayList;
import java.util.List;

public class SecurityConstraint {

    private List<WEBResource> webResourceCollection;
    private AuthConstraint authConstraint;
    private UserDataConstraint userDataConstraint;

    public void setWEBResourceCollection(List<WEBResource> paramCollection) {
        webResourceCollection = paramCollection;
    }

    public void setAuthConstraint(AuthConstraint paramAuthConstraint) {
        authConstraint = paramAuthConstraint;
    }

    public void setUserDataConstraint(UserDataConstraint paramUserDataConstraint) {
        userDataConstraint = paramUserDataConstraint;
    }

    public List<WEBResource> getWEBResourceCollection() {
        // A list never set, or null passed to the setter, becomes an empty list on first read, so
        // this getter never returns null.
        if (webResourceCollection == null) {
            webResourceCollection = new ArrayList<WEBResource>();
        }
        return webResourceCollection;
    }

    public AuthConstraint getAuthConstraint() {
        return authConstraint;
    }

    public UserDataConstraint getUserDataConstraint() {
        return userDataConstraint;
    }

}
