package jeus.servlet.security.jaspic;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.message.MessageInfo;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The message of the JASPIC servlet container profile: the request and the response, and the properties of
 * the exchange (whether authentication is mandatory for the request, the auth type, the session
 * registration).
 */
public class JeusServletMessageInfo implements MessageInfo {

    /**
     * Authentication modules read the mandatory flag from the map under this key.
     */
    public static final String IS_MANDATORY_KEY = "javax.security.auth.message.MessagePolicy.isMandatory";

    private Object requestMessage;
    private Object responseMessage;
    @SuppressWarnings("rawtypes")
    private final Map map = new HashMap();

    @SuppressWarnings("unchecked")
    public JeusServletMessageInfo(HttpServletRequest request, HttpServletResponse response, boolean isMandatory) {
        this.requestMessage = request;
        this.responseMessage = response;
        // Set only when mandatory; a missing entry reads as optional in isMandatory.
        if (isMandatory) {
            map.put(IS_MANDATORY_KEY, Boolean.TRUE.toString());
        }
    }

    public Object getRequestMessage() {
        return requestMessage;
    }

    public Object getResponseMessage() {
        return responseMessage;
    }

    public void setRequestMessage(Object request) {
        this.requestMessage = request;
    }

    public void setResponseMessage(Object response) {
        this.responseMessage = response;
    }

    /**
     * The live map, which modules may read and write.
     */
    @SuppressWarnings("rawtypes")
    public Map getMap() {
        return map;
    }

    public boolean isMandatory() {
        // The entry must hold text; only "true", in any case, counts as mandatory.
        return Boolean.parseBoolean((String) map.get(IS_MANDATORY_KEY));
    }
}
