/*
 * Lists the states an svn submodule can be in, each with a one-character symbol; three states
 * share '+'.
 */
package com.miratra.svngitkit.core.operations;

public enum GsSvnSubModuleStatusType {
	NOT_INITIALIZED('-'),
	OK(' '),
	SWITCHED('+'),
	NO_HEAD('+'),
	URL_MISMATCH('+'),
	UNKNOWN('?');

	private final char statusSymbol;

	GsSvnSubModuleStatusType(char statusSymbol) {
		this.statusSymbol = statusSymbol;
	}

	public char getStatusSymbol() {
		return statusSymbol;
	}
}
