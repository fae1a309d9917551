/*
 * Switches hooks on a local FSRepository when the repository is configured; any other repository
 * type is left as it is. The enabled flag comes from parent.hooksOn() when switching on and from
 * parent.hooksOff() when switching off.
 */
package org.tmatesoft.translator.sync;

import com.miratra.svngitkit.core.model.RepositoryConfigurator;

import org.tmatesoft.svn.core.internal.io.fs.FSRepository;
import org.tmatesoft.svn.core.io.SVNRepository;

class HooksToggle implements RepositoryConfigurator {

  final SyncContext parent;

  HooksToggle(SyncContext parent) {
    this.parent = parent;
  }

  @Override
  public void configure(SVNRepository repository, boolean switchOn) {
    if (!(repository instanceof FSRepository)) {
      return;
    }
    FSRepository fsRepo = (FSRepository) repository;
    fsRepo.setHooksEnabled(switchOn ? parent.hooksOn() : parent.hooksOff());
  }

}
