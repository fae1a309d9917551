package org.tmatesoft.translator.util;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;

public final class TsSecurityProvider extends Provider {

    public static void init() {
        // move the existing providers aside and install ours at the lowest priority
        final Provider[] providers = Security.getProviders();
        for (int i = 0; i < providers.length; i++) {
            Security.removeProvider(providers[i].getName());
        }
        Security.insertProviderAt(new TsSecurityProvider(), 0);

        // restore the existing providers in their original order, ahead of ours
        for (int i = providers.length - 1; i >= 0; i--) {
            Security.insertProviderAt(providers[i], 1);
        }
    }

    public TsSecurityProvider() {
        super("TsSecurityProvider", 1, "Fast but insecure SecureRandom implementation");

        Provider.Service service = new Provider.Service(this, "SecureRandom", "SHA1PRNG", TsSecureRandom.class.getName(), new ArrayList<String>(), new HashMap<String, String>());
        putService(service);
    }

}
