package org.eclipse.jgit.treewalk;

import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.ConfigConstants;
import org.eclipse.jgit.lib.CoreConfig;

/**
 * The project's working tree options of the "core" section: core.autocrlf and core.eol as
 * written (null when core.eol is not set).
 */
public class WorkingTreeOptions2 {
    public static final Config.SectionParser<WorkingTreeOptions2> KEY = new Config.SectionParser<WorkingTreeOptions2>() {
        public WorkingTreeOptions2 parse(Config config) {
            return new WorkingTreeOptions2(config);
        }
    };

    private final CoreConfig.AutoCRLF autoCRLF;
    private final String eol;

    private WorkingTreeOptions2(Config config) {
        autoCRLF = config.getEnum(ConfigConstants.CONFIG_CORE_SECTION, null, ConfigConstants.CONFIG_KEY_AUTOCRLF, CoreConfig.AutoCRLF.FALSE);
        eol = config.getString(ConfigConstants.CONFIG_CORE_SECTION, null, ConfigConstants.CONFIG_KEY_EOL);
    }

    public CoreConfig.AutoCRLF getAutoCRLF() {
        return autoCRLF;
    }

    public String getEol() {
        return eol;
    }
}
