/*
 * Records each reported path, revision and copy source as a PathRevision appended to a
 * caller-owned list. The caller sees each addition, in call order.
 */
package org.tmatesoft.translator.history;

import java.util.List;

import translation.engine.core.internal.model.PathRevisionHandler;

class ChangeSetCollector implements PathRevisionHandler {

  final List entries;
  final GitLocation builder;

  ChangeSetCollector(GitLocation builder, List entries) {
    this.builder = builder;
    this.entries = entries;
  }

  public void handle(String path, long revision, String copyPath, long copyRevision) {
    entries.add(new PathRevision(path, revision, copyPath, copyRevision));
  }
}
