/*
 * Lets code accept any argument set that exposes a repository path.
 */
package org.tmatesoft.translator.client;

import java.io.File;

public interface ITsRepositoryArguments {

    File getPath();

}
