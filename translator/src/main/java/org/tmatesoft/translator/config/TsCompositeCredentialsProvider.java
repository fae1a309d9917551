/*
 * Gathers SVN authentications from several credential providers into one list, in the order the
 * providers were added, and reports the whole set as outdated as soon as any single provider is.
 */
package org.tmatesoft.translator.config;

import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.svn.core.auth.SVNAuthentication;

public class TsCompositeCredentialsProvider {
	private final List<TsCredentialsProvider> credentialsProviders;

	public TsCompositeCredentialsProvider() {
		this.credentialsProviders = new ArrayList<TsCredentialsProvider>();
	}
	
	public void addCredentialsProvider(TsCredentialsProvider credentialsProvider) {
		credentialsProviders.add(credentialsProvider);
	}

	public List<SVNAuthentication> getCredentials() {
		// With exactly one provider its own list is returned as is rather than copied into a new
		// one; with no providers a new empty list comes back and isOutdated is false.
		if (credentialsProviders.size() == 1) {
			return credentialsProviders.get(0).getCredentials();
		}
		final List<SVNAuthentication> credentials = new ArrayList<SVNAuthentication>();
		for (TsCredentialsProvider credentialsProvider : credentialsProviders) {
			credentials.addAll(credentialsProvider.getCredentials());
		}
		return credentials;
	}

	public boolean isOutdated() {
		for (TsCredentialsProvider credentialsProvider : credentialsProviders) {
			if (credentialsProvider.isOutdated()) {
				return true;
			}
		}
		return false;
	}
}
