/*
 * Computes a path's properties from the auto-props of a Subversion configuration. The element's
 * properties are copied and each auto property for the path is put over them, except names that
 * GsPropertiesManager reports as processed under the init parameters. Instances come from the
 * default config directory, an explicit directory, or any options object passed to the
 * constructor.
 */
package com.miratra.svngitkit.core.internal.autoprops;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.walk.GsPropertiesManager;
import com.miratra.svngitkit.core.operations.GsInitParameters;
import com.miratra.svngitkit.core.operations.IGsTreeWalkElement;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.wc.ISVNOptions;

public class GsSvnOptionsAutoPropsApplier implements IGsAutoPropsApplier {

	private final ISVNOptions options;
	private final GsInitParameters initParameters;

	@NotNull
	public static GsSvnOptionsAutoPropsApplier createFromDefaultSvnConfigDirectory(@NotNull GsInitParameters initParameters) {
		return new GsSvnOptionsAutoPropsApplier(new DefaultSVNOptions(), initParameters);
	}

	@NotNull
	public static GsSvnOptionsAutoPropsApplier createFromSvnConfigDirectory(@NotNull final File directory,
																			@NotNull final GsInitParameters initParameters) {
		// The second argument opens the options read-only.
		final DefaultSVNOptions options = new DefaultSVNOptions(directory, true);
		return new GsSvnOptionsAutoPropsApplier(options, initParameters);
	}

	public GsSvnOptionsAutoPropsApplier(@NotNull final ISVNOptions options,
										GsInitParameters initParameters) {
		this.options = options;
		this.initParameters = initParameters;
	}

	@NotNull
	@Override
	public Map<String, SVNPropertyValue> applyAutoProps(@NotNull final GsRepository repository,
														@NotNull final String path,
														@NotNull final IGsTreeWalkElement element) throws GsException {
		final Map<String, SVNPropertyValue> originalProperties = element.getProperties();
		// The options match the File built from the path against their patterns; with null passed
		// as the target map, the result may be null or empty, which the overload below handles.
		final Map autoProperties = options.applyAutoProperties(new File(path), null);
		return applyAutoProps(originalProperties, autoProperties);
	}

	@NotNull
	private Map<String, SVNPropertyValue> applyAutoProps(@NotNull final Map<String, SVNPropertyValue> originalProperties,
														 @Nullable final Map autoProperties) {
		// No auto props means the element's own map is returned unchanged; otherwise a copy is
		// made so the element's map is not modified.
		if (autoProperties == null || autoProperties.size() == 0) {
			return originalProperties;
		}
		final Map<String, SVNPropertyValue> resultingProperties = new HashMap<>(originalProperties);
		putNotProcessedProperties(resultingProperties, autoProperties);
		return resultingProperties;
	}

	private void putNotProcessedProperties(@NotNull final Map<String, SVNPropertyValue> resultingProperties,
										   @NotNull final Map autoProperties) {
		//noinspection unchecked
		Iterator<Map.Entry<String, String>> entryIterator = autoProperties.entrySet().iterator();
		// Raw map entries are read as String to String, and each kept value is wrapped with
		// SVNPropertyValue.create, replacing any existing value of that name. Example: the config
		// gives svn:eol-style=native and the element has svn:eol-style=LF; if that name is not
		// processed the result holds native, and if it is processed LF stays.
		while (entryIterator.hasNext()) {
			Map.Entry<String, String> entry = entryIterator.next();
			final String key = entry.getKey();
			String propertyValue = entry.getValue();
			if (isProcessed(key)) {
				continue;
			}
			resultingProperties.put(key, SVNPropertyValue.create(propertyValue));
		}
	}

	private boolean isProcessed(@NotNull final String propertyName) {
		return GsPropertiesManager.isProcessed(propertyName, initParameters);
	}
}
