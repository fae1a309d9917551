/*
 * Holds the username for SVN authentication, fixed at construction.
 */
package com.miratra.svngitkit.core.operations;

public class GsSvnUsernameAuthentication {
	private final String username;

	public GsSvnUsernameAuthentication(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}
}
