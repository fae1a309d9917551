/*
 * Holds an ordered list of rule, property name and value entries, and for a walked path overlays
 * each matching entry's value onto the element's existing properties. Entries are added through
 * addRule and read back live through getEntries. EMPTY has no entries. ALL_NATIVE sets
 * svn:eol-style to native for the rule built from "*".
 */
package com.miratra.svngitkit.core.internal.autoprops;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.walk.config.GsRule;
import com.miratra.svngitkit.core.operations.IGsTreeWalkElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNPropertyValue;

public class GsAutoProps implements IGsAutoPropsApplier {

	public static final GsAutoProps EMPTY = new GsAutoProps();
	public static final GsAutoProps ALL_NATIVE = new GsAutoProps();

	static {
		ALL_NATIVE.addRule(new GsRule("*"), "svn:eol-style", SVNPropertyValue.create("native"));
	}

	private final List<GsAutoPropsEntry> entries = new ArrayList<>();

	@NotNull
	@Override
	public Map<String, SVNPropertyValue> applyAutoProps(@NotNull final GsRepository repository, @NotNull final String path, @NotNull final IGsTreeWalkElement element) throws GsException {
		// With no entries the element's own map is returned rather than a copy, so the caller
		// receives the same object the element holds.
		if (entries.size() == 0) {
			return element.getProperties();
		}
		final Map<String, SVNPropertyValue> properties = new HashMap<>();
		properties.putAll(element.getProperties());
		// Entries are applied in insertion order, so when two matching entries name the same
		// property the later one wins; a null value is stored as a null mapping.
		for (GsAutoPropsEntry entry : entries) {
			final GsRule rule = entry.getRule();
			if (rule.matches(path)) {
				properties.put(entry.getPropertyName(), entry.getPropertyValue());
			}
		}
		return properties;
	}

	@NotNull
	public List<GsAutoPropsEntry> getEntries() {
		return entries;
	}

	public void addRule(@NotNull final GsRule rule, @NotNull final String propertyName, @Nullable final SVNPropertyValue propertyValue) {
		entries.add(new GsAutoPropsEntry(rule, propertyName, propertyValue));
	}
}
