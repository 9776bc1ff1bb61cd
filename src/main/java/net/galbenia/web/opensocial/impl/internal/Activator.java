/*
 * Bundle activator that wires up the social features at start-up. It records itself as the shared
 * instance, starts gadget discovery and the registry processor, registers the OAuth callback
 * servlet, starts the web bundle, and installs the HTTP client and the service implementations.
 * stop clears the instance and detaches gadget discovery.
 */
package net.galbenia.web.opensocial.impl.internal;

import net.galbenia.ajax.internal.util.ServletService;
import net.galbenia.ajax.service.internal.util.EnvironmentUtil;
import net.galbenia.web.opensocial.base.HttpClient;
import net.galbenia.web.opensocial.base.LockedDomainService;
import net.galbenia.web.opensocial.base.OAuthConsumerService;
import net.galbenia.web.opensocial.base.SecureTokenService;
import net.galbenia.web.opensocial.base.ServiceProvider;
import net.galbenia.web.opensocial.discovery.internal.GadgetExtensionRegistry;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class Activator extends Plugin {
    static Activator instance;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        instance = this;
        GadgetExtensionRegistry.start();
        RegistryProcessor.start();
        ServletService.registerServlet(OAuthCallbackServlet.PATH, new OAuthCallbackServlet());
        SocialFeaturesWebBundle.startup();
        HttpClient.setInstance(new JazzHttpClient());

        // Secure tokens and OAuth consumers depend on the environment, so each is wrapped in a
        // provider; the locked-domain service has a single implementation.
        SecureTokenService.setInstance(new BinaryServiceProvider<SecureTokenService>(new JazzSecureTokenService(),
                new FrontingAppSecureTokenService()));
        OAuthConsumerService.setInstance(new BinaryServiceProvider<OAuthConsumerService>(new JazzOAuthConsumerService(),
                new FrontingAppOAuthConsumerService()));
        LockedDomainService.setInstance(new JazzLockedDomainService());
    }

    /**
     * Chooses between two implementations on every get call: the repository one when a local
     * repository exists, otherwise the fronting one. The choice therefore follows the environment
     * at call time, not at start-up.
     */
    static class BinaryServiceProvider<T> implements ServiceProvider<T> {
        final T repository;
        final T fronting;

        public BinaryServiceProvider(T repo, T front) {
            this.repository = repo;
            this.fronting = front;
        }

        public T get() {
            if (EnvironmentUtil.hasLocalRepository()) {
                return repository;
            }
            return fronting;
        }
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        instance = null;
        GadgetExtensionRegistry.stop();
        super.stop(context);
    }

    public static Activator instance() {
        return instance;
    }

}
