/*
 * Gives each OsType a fixed code from 1 to 4, indexed by the constant's ordinal, for use in switch
 * statements. Any other slot stays 0.
 */
package org.tmatesoft.translator.history;

import org.tmatesoft.translator.util.OsType;

// lookup table for switches over OsType
class OsOrdinalMap {

  /**
   * Sized by the OsType loaded at run time; slots not assigned below keep 0.
   */
  static final int[] OS_TYPE_ORDINALS = new int[OsType.values().length];

  static {
    // NoSuchFieldError is caught so that a constant absent from the loaded OsType leaves its slot
    // 0 instead of failing class initialization.
    try {
      OS_TYPE_ORDINALS[OsType.CYGWIN.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      OS_TYPE_ORDINALS[OsType.WINDOWS.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      OS_TYPE_ORDINALS[OsType.LINUX.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
    try {
      OS_TYPE_ORDINALS[OsType.OSX.ordinal()] = 4;
    } catch (NoSuchFieldError e) {
    }
  }
}
