/*
 * A path attribute is identified by a Type, and each Type fixes a shelf probability:
 * NATURAL_HISTORY gives NULL, AUTHOR gives HIGHEST, and MERGE_COMMIT_MESSAGE, MESSAGE_PREFIX and
 * TIME each give MEDIUM. The path processors in GsTranslatorPush appear to mirror these five
 * kinds.
 */
package org.tmatesoft.translator.push;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.push.processor.GsCommitGraphPathShelfProbability;

public interface IGsCommitGraphPathAttribute {

  Type getType();

  enum Type {
    NATURAL_HISTORY {
      @NotNull
      @Override
      public GsCommitGraphPathShelfProbability getShelfProbability() {
        return GsCommitGraphPathShelfProbability.NULL;
      }
    },
    MERGE_COMMIT_MESSAGE {
      @NotNull
      @Override
      public GsCommitGraphPathShelfProbability getShelfProbability() {
        return GsCommitGraphPathShelfProbability.MEDIUM;
      }
    },
    MESSAGE_PREFIX {
      @NotNull
      @Override
      public GsCommitGraphPathShelfProbability getShelfProbability() {
        return GsCommitGraphPathShelfProbability.MEDIUM;
      }
    },
    AUTHOR {
      @NotNull
      @Override
      public GsCommitGraphPathShelfProbability getShelfProbability() {
        return GsCommitGraphPathShelfProbability.HIGHEST;
      }
    },
    TIME {
      @NotNull
      @Override
      public GsCommitGraphPathShelfProbability getShelfProbability() {
        return GsCommitGraphPathShelfProbability.MEDIUM;
      }
    };

    /**
     * Every constant overrides this, so adding a constant without a body fails to compile.
     */
    @NotNull
    public abstract GsCommitGraphPathShelfProbability getShelfProbability();

    /**
     * For AUTHOR this yields "AUTHOR shelf probability=" followed by the string form of HIGHEST.
     */
    @Override
    public String toString() {
      return name() + " shelf probability=" + getShelfProbability();
    }

  }

}
