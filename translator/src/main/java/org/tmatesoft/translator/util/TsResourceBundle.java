/*
 * Looks up help text for commands, command-line options and configuration sections in three
 * property bundles, which the static initializers load once into a shared instance. Every lookup
 * goes through getValue, which treats a missing or blank entry as null and then expands
 * ${programName}, ${programFullName} and ${programHost}. Some calls also expand one extra
 * placeholder, ${value} or ${sectionId}, whose text is read from a companion key. Public methods
 * build keys by appending suffixes such as .preview or .value to a command, option or section
 * name. They try several keys in turn before throwing or returning an empty string.
 */
package org.tmatesoft.translator.util;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsFileUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.TsConfigOption;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.process.TsCommandLineOption;

public class TsResourceBundle {

    public static final String COMMANDS_BUNDLE_NAME = "org.tmatesoft.translator.client.commands";
    public static final String OPTIONS_BUNDLE_NAME = "org.tmatesoft.translator.client.options";
    public static final String CONFIG_BUNDLE_NAME = "org.tmatesoft.translator.client.config";
    /**
     * When these paths are passed to getResourceContent, the leading slash makes
     * getResourceAsStream resolve them from the classpath root instead of this class's package.
     */
    public static final String AUTHORS_MAPPING_SAMPLE_SCRIPT = "/org/tmatesoft/translator/repository/scripts/samples/authors";
    public static final String CREDENTIAL_HELPER_SAMPLE_SCRIPT = "/org/tmatesoft/translator/repository/scripts/samples/credentialHelper";

    /**
     * Assigned in the second static block, so getInstance only ever returns a fully built object;
     * if any bundle is missing, getBundle throws MissingResourceException and class initialization
     * fails.
     */
    private static final TsResourceBundle INSTANCE;

    public static TsResourceBundle getInstance() {
        return INSTANCE;
    }
    
    // placeholders are regular expressions, applied with String.replaceAll
    private static final String PROGRAM_NAME_PLACEHOLDER = "\\$\\{programName\\}";
    private static final String PROGRAM_FULLNAME_PLACEHOLDER = "\\$\\{programFullName\\}";
    private static final String PROGRAM_HOST_PLACEHOLDER = "\\$\\{programHost\\}";
    
    /**
     * Commands and options share the same ${value} pattern; only the key that supplies the
     * replacement differs.
     */
    private static final String COMMAND_VALUE_PLACEHOLDER = "\\$\\{value\\}";
    private static final String OPTION_VALUE_PLACEHOLDER = "\\$\\{value\\}";
    private static final String SECTION_ID_PLACEHOLDER = "\\$\\{sectionId\\}";
    
    /**
     * Suffixes are appended to a command, option, section or file name to form a bundle key, e.g.
     * command "init" plus ".preview" gives "init.preview".
     */
    private static final String PREVIEW_SUFFIX = ".preview";
    private static final String DESCRIPTION_SUFFIX = ".description";
    private static final String COMMAND_VALUE_DEFINITION_SUFFIX = ".value";
    private static final String MULTIPLE_COMMAND_VALUES_DEFINITION_SUFFIX = ".values";
    private static final String OPTION_VALUE_DEFINITION_SUFFIX = ".value";
    private static final String SECTION_ID_DEFINITION_SUFFIX = ".section.id";
    private static final String FILE_HEADER_SUFFIX = ".header";
    
    
    
    /**
     * Maps a placeholder pattern to its text; each value is used as a replaceAll replacement
     * string, so a match is swapped for the program's script name, readable name or host.
     */
    private static final Map<String, String> DEFAULT_SUBSTITUTIONS = new HashMap<String, String>();
    
    static {
        DEFAULT_SUBSTITUTIONS.put(PROGRAM_NAME_PLACEHOLDER, TsVersion.getInstance().getScriptName());
        DEFAULT_SUBSTITUTIONS.put(PROGRAM_FULLNAME_PLACEHOLDER, TsVersion.getInstance().getReadableProgramName());
        DEFAULT_SUBSTITUTIONS.put(PROGRAM_HOST_PLACEHOLDER, TsVersion.getInstance().getProgramHost());
    }

    static {
        final ResourceBundle commandsBundle = ResourceBundle.getBundle(COMMANDS_BUNDLE_NAME);
        final ResourceBundle optionsBundle = ResourceBundle.getBundle(OPTIONS_BUNDLE_NAME);
        final ResourceBundle configBundle = ResourceBundle.getBundle(CONFIG_BUNDLE_NAME);

        INSTANCE = new TsResourceBundle(commandsBundle, optionsBundle, configBundle);
    }

    @NotNull
    private static Map<String, String> substitute(@NotNull String key, @Nullable String value) {
        if (value == null) {
            return DEFAULT_SUBSTITUTIONS;
        }
        final Map<String, String> substitutions = new HashMap<String, String>();
        substitutions.putAll(DEFAULT_SUBSTITUTIONS);
        substitutions.put(key, value);
        return substitutions;
    }

    private final ResourceBundle commandsBundle;
    private final ResourceBundle optionsBundle;
    private final ResourceBundle configBundle;

    public TsResourceBundle(ResourceBundle commandsBundle, ResourceBundle optionsBundle, ResourceBundle configBundle) {
        this.commandsBundle = commandsBundle;
        this.optionsBundle = optionsBundle;
        this.configBundle = configBundle;
    }

    /**
     * Returns the whole resource as bytes, or null when the resource does not exist or copying
     * fails; the stream is closed in every case by the finally block.
     */
    public byte[] getResourceContent(String path) {
        final InputStream is = getClass().getResourceAsStream(path);
        if (is == null) {
            return null;
        }

        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            GsFileUtil.copy(is, os);
            return os.toByteArray();
        } catch (GsException e) {
            TsLogger.getLogger().info(e);
            return null;
        } finally {
            GsFileUtil.close(is);
        }
    }

    @Nullable
    public String getCommandValueReplacement(@Nullable String command) {
        // Prefers the plural "<command>.values" entry over "<command>.value"; for a null command
        // the bare suffixes ".values" and ".value" act as global keys.
        final String multipleValuesKey;
        if (command == null) {
            multipleValuesKey = MULTIPLE_COMMAND_VALUES_DEFINITION_SUFFIX;
        } else {
            multipleValuesKey = command + MULTIPLE_COMMAND_VALUES_DEFINITION_SUFFIX;
        }
        
        final String valuesReplacement = getValue(commandsBundle, multipleValuesKey);
        
        final String singleValueKey;
        if (command == null) {
            singleValueKey = COMMAND_VALUE_DEFINITION_SUFFIX;
        } else {
            singleValueKey = command + COMMAND_VALUE_DEFINITION_SUFFIX;
        }

        if (valuesReplacement == null) {
            return getValue(commandsBundle, singleValueKey);
        } else {
            return valuesReplacement;
        }
        
    }
    
    /**
     * Checks only for a single-value entry, so a command with no ".value" entry reports true even
     * when it has no ".values" entry either.
     */
    public boolean commandSupportsMultipleValues(@Nullable String command) {
        final String singleValueKey;
        if (command == null) {
            singleValueKey = COMMAND_VALUE_DEFINITION_SUFFIX;
        } else {
            singleValueKey = command + COMMAND_VALUE_DEFINITION_SUFFIX;
        }
        
        final String singleValueReplacement = getValue(commandsBundle, singleValueKey);
        return singleValueReplacement == null;
    }

    @NotNull
    public String getCommandPreview(@Nullable String command) throws TsException {
        final String commandValueReplacement = getCommandValueReplacement(command);
        final String previewKey;
        if (command == null) {
            previewKey = PREVIEW_SUFFIX;
        } else {
            previewKey = command + PREVIEW_SUFFIX;
        }
        final String preview = getValue(commandsBundle, previewKey, substitute(COMMAND_VALUE_PLACEHOLDER, commandValueReplacement));
        if (preview == null) {
            throw TsCommandLineException.create("No preview found for command '%s'.", command);
        }
        return preview;
    }

    @NotNull
    public String getCommandDescription(@Nullable String command) throws TsException {
        final String commandValueReplacement = getCommandValueReplacement(command);
        final String descriptionKey;
        if (command == null) {
            descriptionKey = DESCRIPTION_SUFFIX;
        } else {
            descriptionKey = command + DESCRIPTION_SUFFIX;
        }
        final String description = getValue(commandsBundle, descriptionKey, substitute(COMMAND_VALUE_PLACEHOLDER, commandValueReplacement));
        if (description == null) {
            try {
                return getCommandPreview(command);
            } catch (TsException e) {
                throw TsException.wrap(e, "Neither preview nor description found for command '%s'", command);
            }
        } else {
            return description;
        }
    }
    
    @Nullable
    public String getCommandLineOptionValueReplacement(@Nullable String command, TsCommandLineOption option) {
        final List<String> keys = new ArrayList<String>();
        if (command != null) {
            keys.add(command + "." + option.getFullName() + OPTION_VALUE_DEFINITION_SUFFIX);
        }
        keys.add(option.getFullName() + OPTION_VALUE_DEFINITION_SUFFIX);
        if (option.getShortName() != null) {
            keys.add(option.getShortName() + OPTION_VALUE_DEFINITION_SUFFIX);
        }
        
        for (String key : keys) {
            final String value = getValue(optionsBundle, key);
            if (value != null) {
                return value;                
            }
        }
        return null;
    }

    @NotNull
    public String getCommandLineOptionDescription(@Nullable String command, TsCommandLineOption option) throws TsException {
        final String valueReplacement = getCommandLineOptionValueReplacement(command, option);
        final List<String> keys = new ArrayList<String>();
        if (command != null) {
            keys.add(command + "." + option.getFullName());
        }
        keys.add(option.getFullName());
        if (option.getShortName() != null) {
            keys.add(option.getShortName());
        }
        
        for (String key : keys) {
            final String value = getValue(optionsBundle, key, substitute(OPTION_VALUE_PLACEHOLDER, valueReplacement));
            if (value != null) {
                return value;                
            }
        }
        throw TsException.create("No description found for option '%s'.", option.getFullName());
    }

    /**
     * A missing or blank "<name>.header" entry yields an empty string, so callers can write the
     * header without a null check.
     */
    public String getConfigFileHeader(String name) {
        final String description = getValue(configBundle, name + FILE_HEADER_SUFFIX);
        if (description == null) {
            return "";
        } else {
            return description;
        }
    }

    @NotNull
    public String getConfigSectionDescription(@NotNull String section) {
        final String sectionIdReplacement = getConfigSectionIdReplacement(section);
        final String description = getValue(configBundle, section, substitute(SECTION_ID_PLACEHOLDER, sectionIdReplacement));
        if (description == null) {
            return "";
        } else {
            return description;
        }
    }
    
    @Nullable
    public String getConfigSectionIdReplacement(@NotNull String section) {
        return getValue(configBundle, section + SECTION_ID_DEFINITION_SUFFIX);
    }
    
    @NotNull
    public String getConfigOptionDescription(TsConfigOption option) {
        final String sectionIdReplacement = getConfigSectionIdReplacement(option.getSection().getName());
        // The key joins section and option name with a dot, and ${sectionId} comes from the owning
        // section's ".section.id" entry.
        final String description = getValue(configBundle, option.getSection().getName() + "." + option.getOptionName(), substitute(SECTION_ID_PLACEHOLDER, sectionIdReplacement));
        if (description == null) {
            return "";
        } else {
            return description;
        }
    }

    @Nullable
    private static String getValue(ResourceBundle bundle, String key) {
        return getValue(bundle, key, DEFAULT_SUBSTITUTIONS);
    }

    @Nullable
    private static String getValue(ResourceBundle bundle, String key, Map<String, String> substitutions) {
        try {
            final String value = bundle.getString(key);
            return expandValue(value, substitutions);
        } catch (MissingResourceException mre) {
            return null;
        } catch (Exception e) {
            TsLogger.getLogger().info(e);
            return null;
        }
    }
    
    private static String expandValue(String value, Map<String, String> substitutions) {
        if (value == null) {
            return null;
        }
        // Whitespace-only entries count as absent, e.g. "   " returns null, which lets a bundle
        // blank out a key and make callers fall back.
        if (value.trim().length() == 0) {
            return null;
        }
        String result = value;
        // HashMap order is unspecified, so each substitution must not depend on another having run
        // first.
        for (Map.Entry<String, String> entry : substitutions.entrySet()) {
            result = result.replaceAll(entry.getKey(), entry.getValue());
        }
        return result;
    }

}
