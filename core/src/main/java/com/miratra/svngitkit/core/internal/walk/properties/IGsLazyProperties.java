/*
 * Declares one method that returns a non-null map from SVN property name to value and may fail
 * with GsException.
 */
package com.miratra.svngitkit.core.internal.walk.properties;

import com.miratra.svngitkit.core.exceptions.GsException;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNPropertyValue;

public interface IGsLazyProperties {

  @NotNull
  Map<String, SVNPropertyValue> getProperties() throws GsException;

}
