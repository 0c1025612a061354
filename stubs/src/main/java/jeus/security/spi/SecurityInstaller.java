/* Stand-in for the JEUS security service's installer (jeus.security.spi): sets up the security service of
 * the server: reads the accounts file beside the server configuration (see Accounts for its format) and
 * installs the JASPIC AuthConfigFactory that hands out the web engine's JEUSAuthConfigProvider. The server
 * calls install(config directory) at startup; if it did not, the first use installs from the domain home
 * directory. The stand-in's security service is always on. */
package jeus.security.spi;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.message.config.AuthConfigFactory;

import jeus.security.jaspic.JeusAuthConfigFactory;
import jeus.util.server.DomainContext;
import jeus.util.server.JeusEnvironment;

public final class SecurityInstaller {

    private static final Logger logger = Logger.getLogger("jeus.security");

    /** Name of the accounts file in the configuration directory. */
    public static final String ACCOUNTS_FILE_NAME = "accounts";

    /** The security domain of the server. */
    public static final String DEFAULT_DOMAIN_NAME = "SYSTEM_DOMAIN";

    private static volatile Environment environment;

    /**
     * What the security service was installed with: the security domain of the server.
     */
    public static final class Environment {
        public final String defaultDomainName;

        Environment(String defaultDomainName) {
            this.defaultDomainName = defaultDomainName;
        }
    }

    /**
     * Installs the security service with the accounts file of the given configuration directory (no accounts
     * if it has none).
     *
     * @throws IOException if the accounts file cannot be read
     */
    public static synchronized void install(File configDirectory) throws IOException {
        File accountsFile = configDirectory == null ? null : new File(configDirectory, ACCOUNTS_FILE_NAME);
        Accounts accounts = Accounts.EMPTY;
        if (accountsFile != null && accountsFile.isFile()) {
            accounts = Accounts.load(accountsFile);
        }
        AuthenticationRepositoryService.setServerAccounts(accounts);
        installAuthConfigFactory();
        environment = new Environment(DEFAULT_DOMAIN_NAME);
        if (logger.isLoggable(Level.CONFIG)) {
            logger.log(Level.CONFIG, "security installed: " + accounts);
        }
    }

    private static void installAuthConfigFactory() {
        AuthConfigFactory current = AuthConfigFactory.getFactory();
        if (!(current instanceof JeusAuthConfigFactory)) {
            AuthConfigFactory.setFactory(new JeusAuthConfigFactory());
        }
    }

    public static Environment getEnvironment() {
        Environment env = environment;
        if (env == null) {
            synchronized (SecurityInstaller.class) {
                env = environment;
                if (env == null) {
                    File directory = null;
                    DomainContext domain = JeusEnvironment.currentDomain();
                    if (domain != null) {
                        directory = new File(domain.getDomainHomePath());
                    }
                    try {
                        install(directory);
                    } catch (IOException e) {
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, "cannot read the accounts file in " + directory, e);
                        }
                        installAuthConfigFactory();
                        environment = new Environment(DEFAULT_DOMAIN_NAME);
                    }
                    env = environment;
                }
            }
        }
        return env;
    }

    /** Whether the security service is off: never for the stand-in. */
    public static boolean isSecurityOff() {
        return false;
    }
}
