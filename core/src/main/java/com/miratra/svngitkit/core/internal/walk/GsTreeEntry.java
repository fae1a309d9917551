/*
 * Represents one child of a tree: a name, an optional object id, a type and an executable flag,
 * plus SVN properties that are assembled lazily. Properties come from two sources: a
 * quick-properties map filled in directly, and a list of providers consulted on demand. The first
 * call to getProperties or changePropertyValue merges both sources into the map returned to
 * clients, and after that the map is the only source. GsTree extends this class to hold child
 * entries.
 */
package com.miratra.svngitkit.core.internal.walk;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.walk.properties.IGsLazyProperties;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsTreeWalkElementType;
import com.miratra.svngitkit.core.operations.IGsTreeWalkElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNPropertyValue;

public class GsTreeEntry implements IGsTreeWalkElement, Comparable<GsTreeEntry> {
    private GsObjectId id;
    private String name;
    private boolean executable;
    private GsTreeWalkElementType type;
    // Actual properties to return to clients.
    // Clients are allowed to change properties.
    private Map<String, SVNPropertyValue> properties;
    // Mixed into the actual properties when they are loaded.
    private Map<String, SVNPropertyValue> quickProperties;
    // Providers of properties loaded on demand; consumed when the actual properties are loaded.
    private List<IGsLazyProperties> lazyProperties;

    public GsTreeEntry() {
        this(/* file */false);
    }

    public GsTreeEntry(boolean file) {
        this(null, file);
    }

    /**
     * The name may be null here, since the shorter constructors pass null. The entry starts with
     * no id, not executable, and with properties not yet loaded.
     */
    public GsTreeEntry(final String name, boolean file) {
        this.name = name;
        this.id = null;
        this.executable = false;
        this.type = file ? GsTreeWalkElementType.FILE : GsTreeWalkElementType.TREE;
        this.properties = null;
        this.quickProperties = new HashMap<String, SVNPropertyValue>();
        this.lazyProperties = new ArrayList<IGsLazyProperties>();
    }

    /**
     * Orders by Java String comparison, with '/' appended to non-file-like names, so file "a.txt"
     * sorts before tree "a" ("a/"); this entry sorts after null. It compares the names' UTF-16
     * characters, not encoded bytes.
     */
    public int compareTo(GsTreeEntry treeEntry) {
        if (this == treeEntry) {
            return 0;
        }
        if (treeEntry == null) {
            return 1;
        }
        final String nameString = type.isFileLike() ? name : name + '/';
        final String anotherNameString = treeEntry.getType().isFileLike() ? treeEntry.name : treeEntry.name + '/';
        return nameString.compareTo(anotherNameString);
    }

    public void setId(GsObjectId id) {
        this.id = id;
    }

    /**
     * Loads properties first if needed, so the change is applied on top of quick and lazy values
     * rather than being replaced by a later load; a null value removes the property.
     */
    public void changePropertyValue(final @NotNull String propertyName, final @Nullable SVNPropertyValue propertyValue) throws GsException {
        if (properties == null) {
            loadProperties();
        }
        if (propertyValue != null) {
            this.properties.put(propertyName, propertyValue);
        } else {
            this.properties.remove(propertyName);
        }
    }

    /**
     * Copies the fields and a snapshot of the loaded properties, which forces a load on this
     * entry. The clone is a plain GsTreeEntry with empty quick and lazy sources; when called on a
     * GsTree, it carries no child entries.
     */
    @Override
    public IGsTreeWalkElement createClone() throws GsException {
        final GsTreeEntry treeEntry = new GsTreeEntry();
        treeEntry.setId(getId());
        treeEntry.setName(getName());
        treeEntry.setType(getType());
        treeEntry.setExecutable(isExecutable());
        treeEntry.properties = new HashMap<String, SVNPropertyValue>(getProperties());
        return treeEntry;
    }

    @Nullable
    public GsObjectId getId() {
        return id;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @NotNull
    public GsTreeWalkElementType getType() {
        return type;
    }

    public boolean isMissing() {
        return false;
    }

    @NotNull
    public Map<String, SVNPropertyValue> getProperties() throws GsException {
        if (properties == null) {
            loadProperties();
        }
        return properties;
    }

    @NotNull
    public Map<String, SVNPropertyValue> getQuickProperties() {
        return quickProperties;
    }

    /**
     * Takes effect only before the first load; once properties are loaded, providers set here are
     * never consulted.
     */
    public void setLazyProperties(final @NotNull List<IGsLazyProperties> lazyProperties) {
        this.lazyProperties = lazyProperties;
    }

    /**
     * Asserts that the entry is file-like when marking it executable, so set the type before the
     * flag.
     */
    public void setExecutable(boolean executable) {
        GsAssert.assertTrue(!executable || type.isFileLike());
        this.executable = executable;
    }

    public void setType(GsTreeWalkElementType type) {
        this.type = type;
    }

    public boolean isExecutable() {
        return executable;
    }

    public String toString() {
        return name;
    }

    /**
     * Later sources win on duplicate keys: quick properties are copied first, then each provider
     * in list order overrides them. The provider list is then cleared in place, which empties the
     * list object passed to setLazyProperties.
     */
    private void loadProperties() throws GsException {
        final Map<String, SVNPropertyValue> loadedProperties = new HashMap<String, SVNPropertyValue>();
        loadedProperties.putAll(quickProperties);
        for (IGsLazyProperties lazyPropertiesProvider : lazyProperties) {
            loadedProperties.putAll(lazyPropertiesProvider.getProperties());
        }
        properties = loadedProperties;
        lazyProperties.clear();
    }
}
