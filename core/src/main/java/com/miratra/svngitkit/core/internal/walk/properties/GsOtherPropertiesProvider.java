/*
 * Handles every SVN property that none of the higher-priority providers claim, except
 * svn:mergeinfo and working-copy or entry properties. Current values are read from the attributes
 * configuration through queryProperties. changePropertyValue buffers edits per path in
 * pathToProperties, seeded with the current values. persist later writes the values that differ
 * and deletes any stored property that no longer appears in the buffer. createElement and
 * deleteElement drop every handled property at a path at once.
 */
package com.miratra.svngitkit.core.internal.walk.properties;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.autoprops.GsAutoProps;
import com.miratra.svngitkit.core.internal.autoprops.IGsGitAttributesTranslator;
import com.miratra.svngitkit.core.internal.editors.GsInputStreamInfo;
import com.miratra.svngitkit.core.internal.walk.GsTree;
import com.miratra.svngitkit.core.internal.walk.IGsTreeWalkIterator;
import com.miratra.svngitkit.core.internal.walk.config.GsAttribute;
import com.miratra.svngitkit.core.internal.walk.config.GsAttributesLine;
import com.miratra.svngitkit.core.internal.walk.config.GsCollectDirectChildrenQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.SVNPropertyValue;

public class GsOtherPropertiesProvider extends GsAttributesBasedPropertiesProvider implements IGsGitAttributesTranslator {

    /**
     * Pending full desired property set per path; an entry exists only between its first change
     * and the persist that covers it.
     */
    private final Map<String, Map<String, SVNPropertyValue>> pathToProperties;
    private final List<GsPropertiesProviderAbstract> higherPriorityProviders;

    /**
     * Defaults to true; when false, getPossiblyEmptyDirectories reports no paths.
     */
    private boolean supportEmptyDirectories;

    public GsOtherPropertiesProvider(@NotNull GsRepository repository, @NotNull GsTree gitSvnAttributesTree, List<GsPropertiesProviderAbstract> higherPriorityProviders) throws GsException {
        super(repository, gitSvnAttributesTree);

        // The list is copied, so later changes to the caller's list do not change which names this
        // provider handles.
        this.higherPriorityProviders = new ArrayList<>(higherPriorityProviders);
        pathToProperties = new HashMap<String, Map<String, SVNPropertyValue>>();
        supportEmptyDirectories = true;
    }

    public void setSupportEmptyDirectories(boolean supportEmptyDirectories) {
        this.supportEmptyDirectories = supportEmptyDirectories;
    }

    @Override
    public boolean shouldProcessDirOnlyRules() {
        return true;
    }

    @Override
    public boolean handles(String name) {
        // Reserved names are rejected first; after that, any name a higher-priority provider
        // claims is never handled here, so the two never both write it.
        if (name.equals("svn:mergeinfo")
                || SVNProperty.isWorkingCopyProperty(name)
                || SVNProperty.isEntryProperty(name)) {
            return false;
        }
        for (GsPropertiesProviderAbstract provider : higherPriorityProviders) {
            if (provider.handles(name)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void persist(IGsTreeWalkIterator iterator, String path) throws GsException {
        // The key set is copied because entries are removed from the map inside the loop.
        for (String entryPath : new HashSet<String>(pathToProperties.keySet())) {
            // Covers the given path itself and any buffered path that GsPathUtil.isAncestor
            // relates to it.
            if (entryPath.equals(path) || GsPathUtil.isAncestor(entryPath, path, true)) {
                final Map<String, SVNPropertyValue> properties = pathToProperties.remove(entryPath);
                // A mutable copy: names found in the buffer are removed from it, so what remains
                // afterwards is exactly the stored properties to delete.
                final Map<String, SVNPropertyValue> existingProperties = new HashMap<String, SVNPropertyValue>(
                        getQuickProperties(iterator, entryPath));

                for (String name : properties.keySet()) {
                    final SVNPropertyValue currentValue = properties.get(name);
                    final SVNPropertyValue existingValue = existingProperties.remove(name);
                    // Only new or changed values are written. For example, with stored {a=1, b=2}
                    // and buffered {a=1, c=3}, only c is set and b is deleted afterwards.
                    if (existingValue == null || !existingValue.equals(currentValue)) {
                        final GsAttribute attribute = setSvnProperty(entryPath, name, currentValue);
                        checkInfoAttributesContradiction(entryPath, attribute);
                    }
                }

                deleteSvnProperties(entryPath, new PropertyDeleteMatcher() {
                    public boolean matches(String name) throws GsFormatException {
                        return existingProperties.keySet().contains(name);
                    }
                }, false);
                pathToProperties.remove(entryPath);
            }
        }
    }

    @Override
    public Map<String, SVNPropertyValue> getQuickProperties(IGsTreeWalkIterator iterator, String path) throws GsException {
        final Map<String, SVNPropertyValue> nameToValue = new HashMap<String, SVNPropertyValue>();
        // The processor filters with this provider's own handles, so the map holds only names this
        // provider owns; the assertion double-checks names passed to process.
        queryProperties(path, new GsPropertiesProcessor() {
            public boolean handles(String name) {
                return GsOtherPropertiesProvider.this.handles(name);
            }

            public void process(String name, SVNPropertyValue value) throws GsFormatException {
                GsAssert.assertTrue(handles(name));
                nameToValue.put(name, value);
            }
        });
        return nameToValue;
    }

    @Override
    public IGsLazyProperties getLazyProperties(IGsTreeWalkIterator iterator, String path) {
        // This provider offers only quick properties; callers receive null here.
        return null;
    }

    @Override
    public void changePropertyValue(IGsTreeWalkIterator iterator, String path, String name, SVNPropertyValue value) throws GsException {
        Map<String, SVNPropertyValue> properties = pathToProperties.get(path);
        // The first change for a path seeds the buffer with the current values, so persist sees
        // the complete desired set rather than just the edited names.
        if (properties == null) {
            properties = getQuickProperties(iterator, path);
            pathToProperties.put(path, properties);
        }

        // A null value means delete: the name leaves the buffer, and persist then removes it from
        // storage.
        if (value == null) {
            properties.remove(name);
        } else {
            properties.put(name, value);
        }
    }

    @Override
    public void createElement(IGsTreeWalkIterator iterator, String path) throws GsException {
        deleteSvnProperties(path, new PropertyDeleteMatcher() {
            public boolean matches(String name) throws GsFormatException {
                return GsOtherPropertiesProvider.this.handles(name);
            }
        }, true);
    }

    @Override
    public void deleteElement(IGsTreeWalkIterator iterator, String path) throws GsException {
        deleteSvnProperties(path, new PropertyDeleteMatcher() {
            public boolean matches(String name) throws GsFormatException {
                return GsOtherPropertiesProvider.this.handles(name);
            }
        }, true);
    }

    @Override
    public void fireContentsChanged(IGsTreeWalkIterator iterator, String path) {
    }

    @Override
    public GsInputStreamInfo filterInputStream(IGsTreeWalkIterator iterator, String path, GsInputStreamInfo inputStream) throws GsException {
        return inputStream;
    }

    public List<GsAttributesLine> getDefaultGitAttributesLines(GsAutoProps autoProps) {
        return new ArrayList<GsAttributesLine>();
    }

    @Override
    protected void prepareTree(IGsTreeWalkIterator iterator, String path) throws GsException {
    }

    @Override
    protected Set<String> getPossiblyEmptyDirectories(String path) throws GsException {
        // Collects the direct children of path from the attributes configuration using the EOL
        // attribute names.
        if (supportEmptyDirectories) {
            final GsCollectDirectChildrenQuery collectDirectChildrenQuery = new GsCollectDirectChildrenQuery(path, false, GsSvnEolStyleProvider.EOL_ATTRIBUTES, false);
            attributesConfiguration.executeQuery(collectDirectChildrenQuery);
            return collectDirectChildrenQuery.getChildPaths();
        } else {
            return Collections.emptySet();
        }
    }
}
