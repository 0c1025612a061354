/*
 * Watches session attribute changes and turns binding, rebinding or removing the attribute named
 * by the context's application login key into login or logout requests on the WebSession. Every
 * other attribute name returns at once. The bound value's toString gives the user id, and an empty
 * id triggers nothing. Login passes the key, or null when the forcibly property is set. Each
 * request's outcome is logged as success or failure with the user and session id.
 */
package jeus.servlet.session.support;

import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;

import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.Context;
import jeus.servlet.logger.message.JeusMessage_WebContainer5;
import jeus.servlet.property.PropertyUtil;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.util.logging.JeusLogger;

public class JeusApplicationLoginListener implements HttpSessionAttributeListener {
    protected static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine");

    @Override
    public void attributeAdded(HttpSessionBindingEvent se) {
        WebSession session = (WebSession) se.getSession();
        // The key and flag are read from the current thread's context properties, whereas
        // attributeRemoved reads the key from the session's servlet context.
        String applicationLoginKey = PropertyUtil.getContextPropertiesFromCurrentThread().JEUS_APPLICATION_LOGIN_KEY.value;
        boolean forcibly = PropertyUtil.getContextPropertiesFromCurrentThread().JEUS_APPLICATION_LOGIN_FORCIBLY.value;

        if(!applicationLoginKey.equals(se.getName())) {
            return;
        }
        
        Object loginUser = se.getValue(); 
        String loginUserId = loginUser.toString();
        
        if(!loginUserId.isEmpty()) {
            requestLogin(session, forcibly ? null : applicationLoginKey, loginUserId);
        }
    }

    @Override
    public void attributeRemoved(HttpSessionBindingEvent se) {
        WebSession session = (WebSession) se.getSession();
        // The key comes through the session's servlet context, cast to the engine Context, rather
        // than from the current thread.
        String applicationLoginKey = ((Context)se.getSession().getServletContext()).getContextProperties().JEUS_APPLICATION_LOGIN_KEY.value;
        
        String name = se.getName();
        if(!applicationLoginKey.equals(name)) {
            return;
        }
        
        Object logoutUser = se.getValue();
        String logoutUserName = logoutUser.toString();
        
        if(!logoutUserName.isEmpty()) {
            requestLogout(session, logoutUserName);
        }
    }

    @Override
    public void attributeReplaced(HttpSessionBindingEvent se) {
        WebSession session = (WebSession) se.getSession();
        String applicationLoginKey = PropertyUtil.getContextPropertiesFromCurrentThread().JEUS_APPLICATION_LOGIN_KEY.value;
        boolean forcibly = PropertyUtil.getContextPropertiesFromCurrentThread().JEUS_APPLICATION_LOGIN_FORCIBLY.value;

        if(!applicationLoginKey.equals(se.getName())) {
            return;
        }
        
        // For a replace event getValue holds the previous value, while the session attribute
        // already holds the new one.
        Object oldUser = se.getValue(); 
        Object loginUser = session.getAttribute(applicationLoginKey); 
        
        // Logs out the old user only when the value actually changed. For example, rebinding
        // "alice" over "alice" skips the logout but still requests a login for "alice" below.
        if(oldUser != null && !oldUser.equals(loginUser)) {
            String logoutUserName = oldUser.toString();
            
            if(!logoutUserName.isEmpty()) {
                requestLogout(session, logoutUserName);
            }
        }
        
        // When the session holds no value under the key, no login is requested.
        if(loginUser != null) {
            String loginUserName = loginUser.toString();
            
            if(!loginUserName.isEmpty()) {
                requestLogin(session, forcibly ? null : applicationLoginKey, loginUserName);
            }
        }
    }

    /**
     * Asks the session to log the user out for this session id. The returned flag picks the
     * success (6003) or failure (6004) message, and callers ignore it.
     */
    private boolean requestLogout(WebSession session, String logoutUserName) {
        boolean result = session.requestLogout(logoutUserName, session.getId());
        
        if(result) {
            if (logger.isLoggable(JeusMessage_WebContainer5._6003_LEVEL)) {
                logger.log(JeusMessage_WebContainer5._6003_LEVEL, 
                        JeusMessage_WebContainer5._6003, new String[] {logoutUserName, session.getId()});
            }
        } else {
            if (logger.isLoggable(JeusMessage_WebContainer5._6004_LEVEL)) {
                logger.log(JeusMessage_WebContainer5._6004_LEVEL, 
                        JeusMessage_WebContainer5._6004, new String[] {logoutUserName, session.getId()});
            }
        }
        
        return result;
    }

    /**
     * Forwards the key (or null) and the user to WebSession.requestLogin, logging 6001 on success
     * and 6002 on failure. Callers ignore the returned flag.
     */
    private boolean requestLogin(WebSession session, String applicationLoginKey, String loginUserName) {
        boolean result = session.requestLogin(applicationLoginKey, loginUserName);
        
        if(result) {
            if (logger.isLoggable(JeusMessage_WebContainer5._6001_LEVEL)) {
                logger.log(JeusMessage_WebContainer5._6001_LEVEL, 
                        JeusMessage_WebContainer5._6001, new String[]{loginUserName, session.getId()});
            }
        } else {
            if (logger.isLoggable(JeusMessage_WebContainer5._6002_LEVEL)) {
                logger.log(JeusMessage_WebContainer5._6002_LEVEL, 
                        JeusMessage_WebContainer5._6002, new String[]{loginUserName, session.getId()});
            }
        }
        
        return result;
    }
}
