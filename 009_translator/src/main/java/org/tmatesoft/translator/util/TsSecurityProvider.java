package org.tmatesoft.translator.util;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;

public final class TsSecurityProvider extends Provider {

    public static void init() {
        // move the existing providers aside and install ours at the top level
        final Provider[] providers = Security.getProviders();
        for (int i = 0; i < providers.length; i++) {
            Security.removeProvider(providers[i].getName());
        }
        Security.insertProviderAt(new TsSecurityProvider(), 0);

        // make sure the existing providers are available if needed (but lower priority)
        for (int i = providers.length - 1; i >= 0; i--) {
            Security.insertProviderAt(providers[i], 2);
        }
    }

    public TsSecurityProvider() {
        super("TsSecurityProvider", 1, "Fast but insecure SecureRandom implementation");

        Provider.Service service = new Provider.Service(this, "SecureRandom", "SHA1PRNG", TsSecureRandom.class.getName(), new ArrayList<String>(), new HashMap<String, String>());
        putService(service);
    }

}
