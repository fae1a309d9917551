// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.internal.wc;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.tmatesoft.svn.core.io.ISVNTunnelProvider;
import org.tmatesoft.svn.core.wc.ISVNOptions;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/**
 * A Subversion configuration directory. The tools get it as --config-dir (servers, tunnels, auth cache);
 * auto-properties are read here from its "config" file: [miscellany] enable-auto-props and [auto-props].
 */
public class DefaultSVNOptions implements ISVNOptions, ISVNTunnelProvider {
    private final File configDirectory;

    public DefaultSVNOptions() { this(null, true); }

    public DefaultSVNOptions(java.io.File configDirectory, boolean readOnly) {
        this.configDirectory = configDirectory != null ? configDirectory : SVNWCUtil.getDefaultConfigurationDirectory();
    }

    public File getConfigDirectory() { return configDirectory; }

    /** The auto-properties (name to value) whose pattern matches the file name, added to target; null when auto-props are off. */
    public java.util.Map applyAutoProperties(java.io.File file, java.util.Map target) {
        Map<String, Map<String, String>> config = readConfig(new File(configDirectory, "config"));
        Map<String, String> miscellany = config.get("miscellany");
        String enabled = miscellany == null ? null : miscellany.get("enable-auto-props");
        if (enabled == null || !(enabled.equalsIgnoreCase("yes") || enabled.equalsIgnoreCase("true") || enabled.equals("1") || enabled.equalsIgnoreCase("on"))) {
            return target;
        }
        Map result = target != null ? target : new LinkedHashMap<String, String>();
        Map<String, String> autoProps = config.get("auto-props");
        if (autoProps == null) return result;
        for (Map.Entry<String, String> entry : autoProps.entrySet()) {
            if (!file.getName().matches(globToRegex(entry.getKey()))) continue;
            for (String property : entry.getValue().replace(";;", "\u0000").split(";")) {
                property = property.replace('\u0000', ';').trim();
                if (property.length() == 0) continue;
                int eq = property.indexOf('=');
                String name = eq < 0 ? property : property.substring(0, eq).trim();
                String value = eq < 0 ? (name.equals("svn:executable") ? "*" : "") : property.substring(eq + 1).trim();
                result.put(name, value);
            }
        }
        return result;
    }

    private static String globToRegex(String glob) {
        StringBuilder regex = new StringBuilder();
        for (char c : glob.toCharArray()) {
            if (c == '*') regex.append(".*");
            else if (c == '?') regex.append('.');
            else if (c == '[' || c == ']') regex.append(c);
            else if (Character.isLetterOrDigit(c)) regex.append(c);
            else regex.append('\\').append(c);
        }
        return regex.toString();
    }

    /** INI sections: "[section]", "name = value" (":" also separates), continuation lines start with white space. */
    private static Map<String, Map<String, String>> readConfig(File file) {
        Map<String, Map<String, String>> sections = new LinkedHashMap<String, Map<String, String>>();
        if (!file.isFile()) return sections;
        List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return sections;
        }
        Map<String, String> section = null;
        String lastName = null;
        for (String line : lines) {
            if (line.trim().length() == 0 || line.startsWith("#") || line.startsWith(";")) continue;
            if (line.startsWith("[") && line.trim().endsWith("]")) {
                section = new LinkedHashMap<String, String>();
                sections.put(line.trim().substring(1, line.trim().length() - 1).trim(), section);
                lastName = null;
            } else if (Character.isWhitespace(line.charAt(0)) && section != null && lastName != null) {
                section.put(lastName, section.get(lastName) + " " + line.trim());
            } else if (section != null) {
                int eq = line.indexOf('=');
                if (eq < 0) eq = line.indexOf(':');
                if (eq < 0) continue;
                lastName = line.substring(0, eq).trim();
                section.put(lastName, line.substring(eq + 1).trim());
            }
        }
        return sections;
    }
}
