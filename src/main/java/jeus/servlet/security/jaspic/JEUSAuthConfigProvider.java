/*
 * Supplies JASPIC auth configs for the servlet layer. A static registry of URL patterns, filled
 * through addUrlPattern, decides per application context which server config is returned: matching
 * contexts get JEUSServerAuthConfig, all others WebModuleServerAuthConfig. The client side always
 * gets WebModuleClientAuthConfig, and the constructor arguments and refresh have no effect.
 */
package jeus.servlet.security.jaspic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.message.AuthException;
import javax.security.auth.message.config.AuthConfigFactory;
import javax.security.auth.message.config.AuthConfigProvider;
import javax.security.auth.message.config.ClientAuthConfig;
import javax.security.auth.message.config.ServerAuthConfig;

import jeus.servlet.security.jaspic.global.JEUSServerAuthConfig;
import jeus.servlet.security.jaspic.servlet.WebModuleClientAuthConfig;
import jeus.servlet.security.jaspic.servlet.WebModuleServerAuthConfig;

/**
 * The class JEUSAuthConfigProvider is a class
 * that implements the AuthConfigProvider interface.
 *
 */

public class JEUSAuthConfigProvider implements AuthConfigProvider {
    /**
     * Shared by all instances and created on the first add; while it is null nothing matches.
     * Duplicates are kept.
     */
    private static List<String> authUrlPatternList;

    public JEUSAuthConfigProvider(final Map properties, final AuthConfigFactory factory) {
    }

    public static void addUrlPattern(String urlPattern) {
        if (authUrlPatternList == null) {
            authUrlPatternList = new ArrayList<>();
        }
        authUrlPatternList.add(urlPattern);
    }

    @Override

    public ClientAuthConfig getClientAuthConfig(final String layer,
                                                final String appContext,
                                                final CallbackHandler callbackHandler)
            throws AuthException {
        return new WebModuleClientAuthConfig();
    }

    @Override
    public ServerAuthConfig getServerAuthConfig(final String layer,
                                                final String appContext,
                                                final CallbackHandler callbackHandler)
            throws AuthException {
        // the part after the first '/' is matched against the registered url patterns
        int index = appContext.indexOf('/');
        // Example: "server /app/secure" gives index 7 and pattern "app/secure". An identifier with
        // no '/', or starting with '/', skips the match.
        if (index > 0) {
            String urlPattern = appContext.substring(index + "/".length());
            if (authUrlPatternList != null && authUrlPatternList.contains(urlPattern)) {
                return new JEUSServerAuthConfig(layer, callbackHandler);
            }

        }
        // The default for identifiers whose pattern is unregistered.
        return new WebModuleServerAuthConfig(callbackHandler);
    }

    @Override
    public void refresh() {
    }
}
