/*
 * Base contract for property providers that work per path during a tree walk. As
 * GsOtherPropertiesProvider shows, handles decides which property names a provider owns, and
 * changePropertyValue buffers edits that persist later writes. createElement and deleteElement
 * clear a path's owned properties.
 */
package com.miratra.svngitkit.core.internal.walk.properties;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.editors.GsInputStreamInfo;
import com.miratra.svngitkit.core.internal.walk.IGsTreeWalkIterator;

import java.util.Map;

import org.tmatesoft.svn.core.SVNPropertyValue;

public abstract class GsPropertiesProviderAbstract {

    /**
     * GsOtherPropertiesProvider consults this on its higher-priority providers and skips every
     * name they claim.
     */
    public abstract boolean handles(String name);

    public abstract void persist(IGsTreeWalkIterator iterator, String path) throws GsException;

    public abstract Map<String, SVNPropertyValue> getQuickProperties(IGsTreeWalkIterator iterator, String path) throws GsException;

    /**
     * May return null when a provider supplies only quick properties, as GsOtherPropertiesProvider
     * does.
     */
    public abstract IGsLazyProperties getLazyProperties(IGsTreeWalkIterator iterator, String path) throws GsException;

    public abstract void initializeTree(IGsTreeWalkIterator iterator, String path, boolean shouldHandleDirOnly) throws GsException;

    public abstract void changePropertyValue(IGsTreeWalkIterator iterator, String path, String name, SVNPropertyValue value) throws GsException;

    public abstract void createElement(IGsTreeWalkIterator iterator, String path) throws GsException;

    public abstract void deleteElement(IGsTreeWalkIterator iterator, String path) throws GsException;

    public abstract void finish(IGsTreeWalkIterator iterator, String path) throws GsException;

    public abstract void setFirstFetch(boolean firstFetch);

    public abstract void fireContentsChanged(IGsTreeWalkIterator iterator, String path) throws GsException;

    /**
     * Implementations may return the given stream unchanged when they do not need to alter
     * content.
     */
    public abstract GsInputStreamInfo filterInputStream(IGsTreeWalkIterator iterator, String path, GsInputStreamInfo inputStream) throws GsException;
}
