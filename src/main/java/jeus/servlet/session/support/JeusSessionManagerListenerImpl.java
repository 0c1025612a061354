/*
 * Shared callback that lets the session manager consult per-context properties of the current
 * thread. It invalidates a session whose timeout is set to zero when that is enabled. It also
 * reports whether activation listeners should run when sessions are serialized.
 */
package jeus.servlet.session.support;

import jeus.servlet.property.PropertyUtil;
import jeus.sessionmanager.servlet.spi.session.JeusSessionManagerListener;
import jeus.sessionmanager.servlet.spi.session.WebSession;

public class JeusSessionManagerListenerImpl implements JeusSessionManagerListener {

    private static JeusSessionManagerListenerImpl SINGLTON;
    
    /**
     * Lazily creates the shared instance, checking again inside the class lock so two threads
     * arriving together do not both construct one.
     */
    public static JeusSessionManagerListenerImpl getInstance() {
        if(SINGLTON == null) {
            synchronized (JeusSessionManagerListenerImpl.class) {
                if(SINGLTON == null) {
                    SINGLTON = new JeusSessionManagerListenerImpl();
                }
            }
        }
    
        return SINGLTON;
    }
    
    public void onSetMaxInactiveIntervalSetZero(WebSession session) {
        // Invalidates only when JEUS_INVALIDATE_BY_SET_TIMEOUT_ZERO is on; otherwise a zero
        // timeout causes nothing here.
        boolean enabled = PropertyUtil.getContextPropertiesFromCurrentThread().JEUS_INVALIDATE_BY_SET_TIMEOUT_ZERO.value;
        if (enabled) {
            session.invalidate();
        }
    }

    public boolean useActivationListenerIfSerialize() {
        return PropertyUtil.getContextPropertiesFromCurrentThread().CALL_ACTIVATION_LISTENER_IF_SERIALIZE.value;
    }
    
}
