/*
 * Describes an SVN change to sync: uuid, revision and the raw changed-paths text. Jersey binds it
 * from a JSON or XML body, or forUUID builds it from a uuid alone. The affected paths are parsed
 * from that text on first use and then kept.
 */
package org.tmatesoft.subgit.stash.mirror.rest;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SgSvnSyncInfo {
  @XmlElement
  private long revision;
  @XmlElement
  private String changedPaths;
  @XmlElement
  private String uuid;

  /**
   * Null until the paths are first requested; forUUID sets it to an empty set up front, so no text
   * is ever parsed for it.
   */
  private Set<String> affectedPaths;

  public static SgSvnSyncInfo forUUID (String uuid) {
    return new SgSvnSyncInfo (uuid);
  }

  private SgSvnSyncInfo() {
    // for Jersey
    this.affectedPaths = null;
    // Revision stays -1 when the request body does not provide one.
    this.revision = -1L;
  }

  private SgSvnSyncInfo (String uuid) {
    this.uuid = uuid;
    this.revision = -1L;
    this.changedPaths = null;
    this.affectedPaths = Collections.emptySet();
  }

  public long getRevision() {
    return revision;
  }

  public String getUuid() {
    return uuid;
  }

  public Set<String> getAffectedPaths() {
    if (affectedPaths == null) {
      affectedPaths = getAffectedPaths(changedPaths);
    }
    return affectedPaths;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("uuid=");
    builder.append(uuid);
    builder.append(";revision=");
    builder.append(revision);
    builder.append(";paths=[");
    for (String p : getAffectedPaths()) {
      builder.append(p);
      builder.append(",");
    }
    builder.append("]");
    return builder.toString();
  }

  /**
   * Each line needs more than four characters and a non-space first character; the path is the
   * text from index 4 on. For example, "A   trunk/x" yields trunk/x, while " U  trunk/y" is
   * skipped.
   */
  private static Set<String> getAffectedPaths(String svnLookOutput) {
    if (svnLookOutput == null) {
      return Collections.emptySet();
    }

    String[] lines = svnLookOutput.split("\n");

    Set<String> paths = new HashSet<String>();
    for (String line : lines) {
      if (line.length() > 4) {
        if (line.charAt(0) != ' ') {
          paths.add(line.substring(4, line.length()));
        }
      }
    }
    return paths;
  }
}
