/*
 * Holds the console and platform a command runs with, and manages a single process-wide cancel
 * hook registered as a JVM shutdown hook. The no-argument constructor uses a new TsConsole and the
 * platform from TsPlatform.createPlatform.
 */
package org.tmatesoft.translator.process;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.client.TsCancelHook;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.util.TsPlatform;

public class TsProcessEnvironment implements ITsCommandEnvironment {

	/**
	 * Static, so every environment in the process shares one hook; registering and unblocking both
	 * lock the class object because they use this shared field.
	 */
	private static TsCancelHook cancelHook = null;

	private final TsPlatform platform;
	private final TsConsole console;
	
	public TsProcessEnvironment(TsConsole console, TsPlatform platform) {
		this.console = console;
		this.platform = platform;
	}
	
	public TsProcessEnvironment() {
		this(new TsConsole(), TsPlatform.createPlatform());
	}
	
	@NotNull
	public TsPlatform getPlatform() {
		return platform;
	}
	
	@NotNull
	public TsConsole getConsole() {
		return console;
	}

	public TsCancelHook getCancelHook() {
		return cancelHook;
	}

	/**
	 * Removing the earlier hook first keeps at most one hook from this class registered with the
	 * runtime, however often this is called.
	 */
	public void registerCancelHook() {
		synchronized (TsProcessEnvironment.class) {
			// remove previously registered hook
			if (cancelHook != null) {
				Runtime.getRuntime().removeShutdownHook(cancelHook);
			}
			// add new hook
			cancelHook = new TsCancelHook();
			Runtime.getRuntime().addShutdownHook(cancelHook);
			TsLogger.getLogger().info("Registered cancel hook.");
		}
	}

	public void unblockCancelHook() {
		synchronized (TsProcessEnvironment.class) {
			if (cancelHook != null) {
				cancelHook.done();
			}
			TsLogger.getLogger().info("Unblocked cancel hook.");
		}
	}

}
