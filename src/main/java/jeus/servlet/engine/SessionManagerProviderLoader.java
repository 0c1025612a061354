package jeus.servlet.engine;

import java.util.ServiceLoader;

import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.sessionmanager.servlet.spi.WebSessionManagerServiceProvider;
import jeus.util.message.JeusMessageBundles;

/**
 * SessionManagerProvider를 로드한다.
 *
 */
public class SessionManagerProviderLoader {
    /**
     * Iterated only while holding its own lock in setProvider.
     */
    public static final ServiceLoader<WebSessionManagerServiceProvider> services = ServiceLoader.load(WebSessionManagerServiceProvider.class);

    private static final String CONFIG_JEUS = "JEUS"; 	// 사본 노드를 가지는 세션 매니저 사용.
    private static final String CONFIG_RUNTIME = "RUNTIME"; 	// 우선순위에 의해 선택되는 세션 매니저 사용.

    // default session manager
    static String DEFAULT_SESSION_MANAGER_PROVIDER = "jeus.sessionmanager.servlet.provider.JeusDefaultWebSessionManagerProvider";

    // 사본을 갖는 session manager.
    private static String DISTRIBUTED_SESSION_MANAGER_PROVIDER = "jeus.sessionmanager.servlet.provider.JeusDistributedWebSessionManagerProvider";

    private static WebSessionManagerServiceProvider provider = null;

    /**
     * Set after the first selection, even when none was found. The choice is then fixed for the
     * class: later options are ignored, and a null provider makes every getProvider call throw.
     */
    private static boolean checked = false;

    /**
     * RUNTIME 설정으로 provider를 한 번 선택한 후 반환한다.
     * @return 선택된 provider
     */
    public static WebSessionManagerServiceProvider getProvider() {
        if(provider == null) {
            setProvider(CONFIG_RUNTIME);
            if(provider == null) {
                throw new RuntimeException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3771));  //if still null, no provider is available
            }
        }
        return provider;
    }
    
    static WebSessionManagerServiceProvider getProvider(String target)
    {
    	setProvider(target);
    	if(provider == null) {
            throw new RuntimeException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3771));  //if still null, no provider is available
        }
    	return provider;
    }

    private static void setProvider(String option) {
        if(checked) {
            return;
        }

        synchronized(services) {
            if(checked) {
                return;
            }

            String CONFIG_SESSION_MANAGER_PROVIDER;
            // JEUS selects the distributed provider class, RUNTIME names no class, and any other
            // value is taken as a provider class name.
            if(CONFIG_JEUS.equalsIgnoreCase(option)) { 		// jeus : 사본 노드를 가지는 세션 매니저 사용.
                CONFIG_SESSION_MANAGER_PROVIDER = DISTRIBUTED_SESSION_MANAGER_PROVIDER;
            } else if(CONFIG_RUNTIME.equalsIgnoreCase(option)) { // runtime : 우선 순위에 의해 사용되는 세션 매니저 사용.
                CONFIG_SESSION_MANAGER_PROVIDER = null;
            } else { // 특정 세션 매니저 사용. option 값으로 클래스명을 직접 입력.
                CONFIG_SESSION_MANAGER_PROVIDER = option;
            }

            WebSessionManagerServiceProvider firstServiceNotDefault = null; // default가 아닌 첫 번째 provider.
            WebSessionManagerServiceProvider defaultService = null; // default 세션 매니저 provider.

            for(WebSessionManagerServiceProvider impl : services) {
                // An exact class-name match wins at once. It is checked before the default test,
                // so naming the default class selects it directly.
                if(impl.getClass().getName().equals(CONFIG_SESSION_MANAGER_PROVIDER)) {
                    provider = impl;
                    break;
                }

                if(impl.getClass().getName().equals(DEFAULT_SESSION_MANAGER_PROVIDER)) {
                    defaultService = impl;
                    continue;
                }

                if(firstServiceNotDefault == null) {
                    firstServiceNotDefault = impl;
                }
            }

            if(provider == null) { // 설정된 provider를 찾지 못한 경우
                // JEUS falls back straight to the default. The other options prefer the first
                // non-default provider, then the default.
                if(CONFIG_JEUS.equalsIgnoreCase(option)) {
                    provider = defaultService; // default 세션 매니저 사용.
                } else if(firstServiceNotDefault != null) {
                    provider = firstServiceNotDefault; // default가 아닌 첫 번째 provider 사용.
                } else {
                    provider = defaultService; // default 세션 매니저 사용.
                }
            }
          
            checked = true;
        }
    }
}
