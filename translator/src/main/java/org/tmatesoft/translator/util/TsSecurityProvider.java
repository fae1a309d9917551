/*
 * Registers a Java security provider whose only service is a SecureRandom "SHA1PRNG" algorithm
 * implemented by TsSecureRandom.
 */
package org.tmatesoft.translator.util;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;

public final class TsSecurityProvider extends Provider {

    public static void init() {
        // install ours at the lowest priority, after the existing providers in their order
        Security.addProvider(new TsSecurityProvider());
    }

    public TsSecurityProvider() {
        super("TsSecurityProvider", 1, "Fast but insecure SecureRandom implementation");

        // The service has no aliases or attributes, so it is found only by the exact name
        // "SHA1PRNG".
        Provider.Service service = new Provider.Service(this, "SecureRandom", "SHA1PRNG", TsSecureRandom.class.getName(), new ArrayList<String>(), new HashMap<String, String>());
        putService(service);
    }

}
