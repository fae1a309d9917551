/*
 * Supplies a root directory and opens a Translator for a given source location.
 */
package org.tmatesoft.translator.history;

import java.io.File;

import org.tmatesoft.translator.model.SourceLocation;
import org.tmatesoft.translator.model.Translator;

public interface SourceProvider {

    File getRootDir();
    Translator openTranslator(SourceLocation location);

}
