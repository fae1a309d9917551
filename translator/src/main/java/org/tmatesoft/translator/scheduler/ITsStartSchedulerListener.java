/*
 * Callbacks for the shared daemon start sequence, which add start, finish, cancel and abort events
 * to the binary upgrade notifications.
 */
package org.tmatesoft.translator.scheduler;

import org.tmatesoft.translator.client.ITsUpgradeListener;

public interface ITsStartSchedulerListener extends ITsUpgradeListener
{

	void startStart();

	void finishStart(long pid);

	void cancelStart();

	void abortStart();
}
