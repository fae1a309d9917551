/*
 * Base for providers whose properties belong to single tree elements. It makes the create, delete,
 * finish and first-fetch callbacks final no-ops and passes input streams through unchanged.
 * fireContentsChanged and initializeTree remain overridable no-ops.
 */
package com.miratra.svngitkit.core.internal.walk.properties;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.editors.GsInputStreamInfo;
import com.miratra.svngitkit.core.internal.walk.IGsTreeWalkIterator;

public abstract class GsTreeElementPropertiesProvider extends GsPropertiesProviderAbstract {

  @Override
  public final void createElement(IGsTreeWalkIterator iterator, String path) {
  }

  @Override
  public final void deleteElement(IGsTreeWalkIterator iterator, String path) {
  }

  @Override
  public final void finish(IGsTreeWalkIterator iterator, final String path) throws GsException {
  }

  @Override
  public final void setFirstFetch(final boolean firstFetch) {
  }

  /**
   * Not final, so subclasses such as GsSvnSpecialProvider can react to changed file content.
   */
  @Override
  public void fireContentsChanged(final IGsTreeWalkIterator iterator, final String path) throws GsException {
  }

  @Override
  public final GsInputStreamInfo filterInputStream(final IGsTreeWalkIterator iterator, final String path, final GsInputStreamInfo inputStream) {
    return inputStream;
  }

  @Override
  public void initializeTree(final IGsTreeWalkIterator iterator, final String path, final boolean supportEmptyDirectories) throws GsException {
  }
}
