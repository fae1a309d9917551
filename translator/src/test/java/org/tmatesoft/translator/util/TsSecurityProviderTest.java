/*
 * Checks that TsSecurityProvider.init does not become the provider behind SecureRandom, either
 * through the default constructor or an explicit SHA1PRNG request.
 */
package org.tmatesoft.translator.util;

import java.security.SecureRandom;

import org.junit.Test;

import static org.junit.Assert.assertNotEquals;

public class TsSecurityProviderTest {

    @Test
    public void initLeavesSecureRandomToTheJdkProviders() throws Exception {
        TsSecurityProvider.init();
        assertNotEquals("TsSecurityProvider", new SecureRandom().getProvider().getName());
        assertNotEquals("TsSecurityProvider", SecureRandom.getInstance("SHA1PRNG").getProvider().getName());
    }
}
