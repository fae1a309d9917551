/*
 * Immutable triple of a path rule, a property name and a possibly null value, created by
 * GsAutoProps.addRule; when the rule matches a path, the value is written under the name.
 */
package com.miratra.svngitkit.core.internal.autoprops;

import com.miratra.svngitkit.core.internal.walk.config.GsRule;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNPropertyValue;

public class GsAutoPropsEntry {

	private final GsRule rule;
	private final String propertyName;
	private final SVNPropertyValue propertyValue;

	public GsAutoPropsEntry(@NotNull final GsRule rule,
							@NotNull final String propertyName,
							@Nullable final SVNPropertyValue propertyValue) {
		this.rule = rule;
		this.propertyName = propertyName;
		this.propertyValue = propertyValue;
	}

	@NotNull
	public GsRule getRule() {
		return rule;
	}

	@NotNull
	public String getPropertyName() {
		return propertyName;
	}

	@Nullable
	public SVNPropertyValue getPropertyValue() {
		return propertyValue;
	}
}
