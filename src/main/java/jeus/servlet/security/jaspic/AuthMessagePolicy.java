package jeus.servlet.security.jaspic;

import javax.security.auth.message.MessagePolicy;

/**
 * The message policies of the JASPIC servlet container profile.
 */
public final class AuthMessagePolicy {

    /**
     * One shared instance; it holds no state.
     */
    private static final MessagePolicy.ProtectionPolicy AUTHENTICATE_SENDER = new MessagePolicy.ProtectionPolicy() {
        public String getID() {
            return MessagePolicy.ProtectionPolicy.AUTHENTICATE_SENDER;
        }
    };

    private AuthMessagePolicy() {
    }

    /**
     * The request and response policies of the HttpServlet layer: the request policy asks for the
     * authentication of the sender, mandatory when the auth context id says so ("true"); no response policy.
     *
     * @param authContextID the auth context id, the mandatory flag of the request in the servlet profile
     * @return {request policy, response policy}
     */
    public static MessagePolicy[] getHttpServletPolicies(String authContextID) {
        // Only "true", in any case, makes authentication mandatory; null or any other text leaves
        // it optional.
        boolean mandatory = Boolean.parseBoolean(authContextID);
        MessagePolicy.TargetPolicy[] targetPolicies = {
                new MessagePolicy.TargetPolicy(null, AUTHENTICATE_SENDER)
        };
        // The second element is the response policy; there is none here.
        return new MessagePolicy[]{new MessagePolicy(targetPolicies, mandatory), null};
    }
}
