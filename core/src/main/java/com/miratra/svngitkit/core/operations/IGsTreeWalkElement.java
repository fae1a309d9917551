/*
 * Defines one entry met during a tree walk: its name, object id, kind, executable flag and
 * Subversion properties, with setters so callers can build or rewrite entries and createClone to
 * copy them. MISSING stands for a position where a tree has no entry. It reports type MISSING, a
 * null id and no properties, and ignores every setter. DEFAULT_COMPARATOR orders entries by name,
 * treating any entry that is not file-like as if its name ended in a slash.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.walk.properties.IGsLazyProperties;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNPropertyValue;

public interface IGsTreeWalkElement
{
	Map<String, SVNPropertyValue> NO_PROPERTIES = Collections.emptyMap();

	/**
	 * One shared instance, so its setters do nothing and createClone returns the same object;
	 * changing it through the interface has no effect. getName throws, so callers must check
	 * isMissing before asking for a name.
	 */
	IGsTreeWalkElement MISSING = new IGsTreeWalkElement() {
		@Override
		public String getName() {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public GsObjectId getId() {
			return null;
		}
		
		@Override
		public boolean isExecutable() {
			return false;
		}

		@NotNull
		public GsTreeWalkElementType getType() {
			return GsTreeWalkElementType.MISSING;
		}

		@Override
		public boolean isMissing() {
			return true;
		}

		@NotNull
		public Map<String, SVNPropertyValue> getProperties() {
			return NO_PROPERTIES;
		}

		@NotNull
		@Override
		public Map<String, SVNPropertyValue> getQuickProperties() throws GsException {
			return NO_PROPERTIES;
		}

		@Override
		public void setLazyProperties(@NotNull List<IGsLazyProperties> lazyProperties) {
		}

		@Override
		public void setName(String name) {
		}

		@Override
		public void setExecutable(boolean val) {
		}

		@Override
		public void setType(GsTreeWalkElementType type) {
		}

		@Override
		public void setId(GsObjectId id) {
		}

		@Override
		public void changePropertyValue(@NotNull String propertyName, SVNPropertyValue propertyValue) {
		}
		
		@Override
		public IGsTreeWalkElement createClone() {
			return this;
		}
	};

	/**
	 * Nulls sort before any element. Appending '/' to names that are not file-like places a tree
	 * after a file that shares its prefix when the file's next character is below '/'. For
	 * example, file "a.txt" against tree "a" compares "a.txt" with "a/", and '.' comes before '/',
	 * so the file sorts first.
	 */
	Comparator<IGsTreeWalkElement> DEFAULT_COMPARATOR = new Comparator<IGsTreeWalkElement>() {


		public int compare(IGsTreeWalkElement element1, IGsTreeWalkElement element2) {
			if (element1 == element2) {
				return 0;
			}
			if (element1 == null) {
				return -1;
			}
			if (element2 == null) {
				return 1;
			}

			GsTreeWalkElementType type1 = element1.getType();
			GsTreeWalkElementType type2 = element2.getType();

			String nameString = type1.isFileLike() ? element1.getName() : (element1.getName() + '/');
			String anotherNameString = type2.isFileLike() ? element2.getName() : (element2.getName() + '/');

			return nameString.compareTo(anotherNameString);
		}
	};

	String getName();

	@Nullable
	GsObjectId getId() throws GsException;

	boolean isExecutable();

	@NotNull
	GsTreeWalkElementType getType();

	boolean isMissing();

	@NotNull
	Map<String, SVNPropertyValue> getProperties() throws GsException;

	Map<String, SVNPropertyValue> getQuickProperties() throws GsException;

	void setLazyProperties(@NotNull List<IGsLazyProperties> lazyProperties);

	void setName(String name);

	void setExecutable(boolean val);

	void setType(GsTreeWalkElementType type);

	void setId(@Nullable GsObjectId id) throws GsException;

	void changePropertyValue(@NotNull String propertyName, @Nullable SVNPropertyValue propertyValue) throws GsException;

	IGsTreeWalkElement createClone() throws GsException;
}
