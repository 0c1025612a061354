/* Stand-in for the JEUS security service (jeus.security.base): the authorization policy of one resource
 * (a web module): whether a subject is granted a permission. */
package jeus.security.base;

import java.security.Permission;

public interface ResourcePolicy {

    /**
     * @throws ServiceException if the policy does not deal with permissions of that type
     */
    boolean isGranted(Permission permission, Subject subject) throws ServiceException;
}
