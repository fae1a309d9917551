/*
 * Releases JGit inserters, readers and walks by calling, via reflection, a public no-argument
 * close method if the runtime class has one, or else release. Failures, including having neither
 * method, are logged through GsAssert's logger and are not thrown to the caller.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.revwalk.RevWalk;

/**
 * Utility JGit methods which preserve binary compatibility between JGit versions.
 */
public class GsJGitUtil {
	public static void release(ObjectInserter objectInserter) {
		callReleaseOrClose(objectInserter);
	}

	public static void release(ObjectReader objectReader) {
		callReleaseOrClose(objectReader);
	}

	public static void release(RevWalk revWalk) {
		callReleaseOrClose(revWalk);
	}

	private static void callReleaseOrClose(final Object o) {
		Method method = null;
		try {
			// getMethod finds only public methods, inherited ones included, and close is tried
			// before release.
			method = o.getClass().getMethod("close");
		} catch (NoSuchMethodException e) {
			method = null;
		}
		if (method == null) {
			try {
				method = o.getClass().getMethod("release");
			} catch (NoSuchMethodException e) {
				method = null;
			}
		}

		try {
			// The exception is built only to be logged by the catch below.
			if (method == null)
				throw createUnsupportedJGitVersionException();

			// Accessibility is set for the call and restored afterwards, even when invoke throws.
			final boolean oldAccessible = method.isAccessible();
			try {
				method.setAccessible(true);
				method.invoke(o);
			} finally {
				method.setAccessible(oldAccessible);
			}
		} catch (IllegalAccessException e) {
			GsAssert.getLogger().error(e.getMessage(), e);
		} catch (InvocationTargetException e) {
			GsAssert.getLogger().error(e.getMessage(), e);
		} catch (GsException e) {
			GsAssert.getLogger().error(e.getMessage(), e);
		}
	}

	private static GsException createUnsupportedJGitVersionException() {
		return new GsException("Unsupported JGit version");
	}
}
