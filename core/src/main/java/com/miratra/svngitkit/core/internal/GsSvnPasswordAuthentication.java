/*
 * Holds an svn username and password; both are kept as given and returned unchanged by the
 * getters.
 */
package com.miratra.svngitkit.core.internal;

/**
 * Username and password credentials for an svn server.
 */
public class GsSvnPasswordAuthentication {
	private final String username;
	private final String password;

	public GsSvnPasswordAuthentication(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
