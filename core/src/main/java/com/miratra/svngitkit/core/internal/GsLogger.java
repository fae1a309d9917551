/*
 * Defines a logging interface with three ready implementations. SILENT drops every message,
 * CONSOLE writes info to standard output and errors to standard error, and VERBOSE extends CONSOLE
 * to also print debug messages.
 */
package com.miratra.svngitkit.core.internal;

public interface GsLogger {
	public void info(String msg);
	public void error(String msg);
	public void error(String msg, Throwable t);
	public void debug(String msg);
	public void trace(String msg);

	/**
	 * Do nothing implementation.
	 */
	public static class SILENT implements GsLogger {
		@Override
		public void info(String msg){
		}

		@Override
		public void error(String msg) {
		}

		@Override
		public void error(String msg, Throwable t) {
		}

		@Override
		public void debug(String msg) {
		}

		@Override
		public void trace(String msg) {
		}
	}

	/**
	 * Default implementation outputs all messages except debug and trace.
	 */
	public static class CONSOLE implements GsLogger {

		@Override
		public void debug(String msg) {
		}

		@Override
		public void info(String msg) {
			System.out.println(msg);
		}

		@Override
		public void error(String msg) {
			System.err.println(msg);
		}

		@Override
		public void error(String msg, Throwable t) {
			System.err.println(msg);
			// A null throwable prints just the message.
			if (null != t) {
				t.printStackTrace();
			}
		}

		@Override
		public void trace(String msg) {
			// Trace goes through debug, so it is dropped here but printed by VERBOSE, which
			// overrides only debug.
			debug(msg);
		}

	}

	/**
	 * Outputs everything.
	 */
	public static class VERBOSE extends CONSOLE{
		public void debug(String msg) {
			System.out.println(msg);
		}
	}
}
