/*
 * Turns an options string of keywords into five flags that tell which revision properties to set,
 * and defines the property names. The plain names are the keywords the parser accepts. The SUBGIT_
 * names are the same words prefixed with the program name and a colon. parse builds an instance,
 * and callers read it through the five getters.
 */
package org.tmatesoft.translator.repository;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.TsVersion;

public class TsRevisionPropertiesOptions {

  /**
   * Computed once when the class loads, from the program name that TsVersion reports.
   */
  private static final String SUBGIT_PREFIX = TsVersion.getInstance().getProgramName() + ":";

  public static final String SUBGIT_AUTHOR = SUBGIT_PREFIX + "author";
  public static final String SUBGIT_COMMITTER = SUBGIT_PREFIX + "committer";
  public static final String SUBGIT_DATE = SUBGIT_PREFIX + "date";
  public static final String SUBGIT_LOG = SUBGIT_PREFIX + "log";
  public static final String SUBGIT_COMMIT = SUBGIT_PREFIX + "commit";
  public static final String AUTHOR = "author";
  public static final String COMMITTER = "committer";
  public static final String DATE = "date";
  public static final String LOG = "log";
  public static final String COMMIT = "commit";

  @NotNull
  public static TsRevisionPropertiesOptions parse(@Nullable String optionsString) {
    // Null gives the same result as a string with no keywords: every flag is false.
    if (optionsString == null) {
      return new TsRevisionPropertiesOptions(
          false,
          false,
          false,
          false,
          false
      );
    }
    boolean shouldSetAuthor = false;
    boolean shouldSetCommitter = false;
    boolean shouldSetDate = false;
    boolean shouldSetCommitMessage = false;
    boolean shouldSetCommitId = false;
    // For "author, log", trimming and turning the comma into a space gives "author  log", and
    // splitting on single whitespace yields "author", an empty piece and "log". Matching is exact
    // and case-sensitive, and unknown or empty pieces are ignored, so only the author and log
    // flags end up true.
    String[] words = optionsString.trim().replace(',', ' ').split("\\s");
    for (String word : words) {
      if (word.equals(AUTHOR)) {
        shouldSetAuthor = true;
      } else if (word.equals(COMMITTER)) {
        shouldSetCommitter = true;
      } else if (word.equals(DATE)) {
        shouldSetDate = true;
      } else if (word.equals(LOG)) {
        shouldSetCommitMessage = true;
      } else if (word.equals(COMMIT)) {
        // The keyword "commit" sets the commit-id flag, and "log" sets the commit-message flag.
        shouldSetCommitId = true;
      }
    }
    return new TsRevisionPropertiesOptions(
        shouldSetAuthor,
        shouldSetCommitter,
        shouldSetDate,
        shouldSetCommitMessage,
        shouldSetCommitId
    );
  }

  private final boolean shouldSetAuthor;
  private final boolean shouldSetCommitter;
  private final boolean shouldSetDate;
  private final boolean shouldSetCommitMessage;
  private final boolean shouldSetCommitId;

  /**
   * Public, so callers can also build the flags directly without parsing a string.
   */
  public TsRevisionPropertiesOptions(boolean shouldSetAuthor,
                                     boolean shouldSetCommitter,
                                     boolean shouldSetDate,
                                     boolean shouldSetCommitMessage,
                                     boolean shouldSetCommitId) {
    this.shouldSetAuthor = shouldSetAuthor;
    this.shouldSetCommitter = shouldSetCommitter;
    this.shouldSetDate = shouldSetDate;
    this.shouldSetCommitMessage = shouldSetCommitMessage;
    this.shouldSetCommitId = shouldSetCommitId;
  }

  public boolean shouldSetAuthor() {
    return shouldSetAuthor;
  }

  public boolean shouldSetCommitter() {
    return shouldSetCommitter;
  }

  public boolean shouldSetDate() {
    return shouldSetDate;
  }

  public boolean shouldSetCommitMessage() {
    return shouldSetCommitMessage;
  }

  public boolean shouldSetCommitId() {
    return shouldSetCommitId;
  }
}
