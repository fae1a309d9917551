/*
 * Declares each mirror setting as a static SgSetting constant with its default and registers it in
 * a static group map while the class initializes. Every setting joins the ANY group, and the ones
 * passed SYNTHETIC also join that group. The lookups all, synthetic, nonSynthetic, isSynthetic and
 * byJsonName read from these groups. The JSON adapter depends on the split: synthetic settings are
 * left out of the defaults block and are dropped when settings are read back.
 */
package org.tmatesoft.subgit.stash.mirror;

import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.subgit.stash.mirror.settings.SgSetting;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsType;
import org.tmatesoft.subgit.stash.mirror.util.SgLayoutType;
import org.tmatesoft.subgit.stash.mirror.util.SgLongPollOptions;
import org.tmatesoft.subgit.stash.mirror.util.SgSchedulerOptions;

public class SgMirrorOption {

  /**
   * ANY holds every registered setting; SYNTHETIC marks the ones the JSON adapter leaves out of
   * the defaults block and does not store on read.
   */
  public static enum OptionType {
    ANY,
    SYNTHETIC
  }

  /**
   * Five separate anonymous SgSettingsType instances used as settings layers; the JSON adapter
   * builds its read chain from USER and USER_FILE.
   */
  public static SgSettingsType USER = new SgSettingsType() {};
  public static SgSettingsType USER_FILE = new SgSettingsType() {};
  public static SgSettingsType REPOSITORY = new SgSettingsType() {};
  public static SgSettingsType PROJECT = new SgSettingsType() {};
  public static SgSettingsType GLOBAL = new SgSettingsType() {};

  /**
   * Must stay above the setting constants: static initializers run in text order, and
   * registerSetting would otherwise find this field still null.
   */
  private static final Map<OptionType, Set<SgSetting<?>>> settingGroups = new HashMap<OptionType, Set<SgSetting<?>>>();

  /**
   * Each constant registers itself during class initialization, so the groups are complete once
   * the class has loaded.
   */
  public static final SgSetting<Integer> HOOK_TIMEOUT = registerSetting(SgSetting.create("hookTimeout", Integer.class, 10));
  public static final SgSetting<SgSchedulerOptions> SCHEDULER_OPTIONS = registerSetting(SgSetting.create("schedulerOptions", SgSchedulerOptions.class, new SgSchedulerOptions(32, 120, 13)));
  public static final SgSetting<SgLongPollOptions> LONG_POLL_OPTIONS = registerSetting(SgSetting.create("longPollOptions", SgLongPollOptions.class, new SgLongPollOptions(120, true)));
  public static final SgSetting<String> LOG_LEVEL = registerSetting(SgSetting.create("logLevel", String.class, "WARN"));
  public static final SgSetting<Integer> GLOBAL_POOL_SIZE = registerSetting(SgSetting.create("globalPoolSize", Integer.class, 1));
  public static final SgSetting<Integer> PROJECTS_POOL_SIZE = registerSetting(SgSetting.create("projectsPoolSize", Integer.class, 16));
  public static final SgSetting<Integer> PUSHES_POOL_SIZE = registerSetting(SgSetting.create("pushesPoolSize", Integer.class, -1));

  /**
   * From here, settings passed OptionType.SYNTHETIC also join the SYNTHETIC group;
   * UNSYNCED_REFS_COMMANDS below is not synthetic, so it is read back while UNSYNCED_REFS is not.
   */
  public static final SgSetting<SgMirrorStage> STAGE = registerSetting(SgSetting.create("stage", SgMirrorStage.class, SgMirrorStage.INITIAL), OptionType.SYNTHETIC);
  public static final SgSetting<SgUnsyncedRef[]> UNSYNCED_REFS = registerSetting(SgSetting.create("unsyncedRefs", SgUnsyncedRef[].class, null), OptionType.SYNTHETIC);
  public static final SgSetting<SgUnsyncedRef[]> UNSYNCED_REFS_COMMANDS = registerSetting(SgSetting.create("unsyncedRefsCommands", SgUnsyncedRef[].class, null));
  public static final SgSetting<Boolean> HAS_UNSYNCED_REFS = registerSetting(SgSetting.create("hasUnsyncedRefs", Boolean.class, false), OptionType.SYNTHETIC);

  public static final SgSetting<File> REPOSITORY_PATH = registerSetting(SgSetting.create("repositoryPath", File.class), OptionType.SYNTHETIC);
  public static final SgSetting<Boolean> REPOSITORY_EMPTY = registerSetting(SgSetting.create("repositoryEmpty", Boolean.class), OptionType.SYNTHETIC);
  public static final SgSetting<String> REPOSITORY_SLUG = registerSetting(SgSetting.create("repositorySlug", String.class), OptionType.SYNTHETIC);
  public static final SgSetting<String> REPOSITORY_NAME = registerSetting(SgSetting.create("repositoryName", String.class), OptionType.SYNTHETIC);
  public static final SgSetting<String> PROJECT_KEY = registerSetting(SgSetting.create("projectKey", String.class), OptionType.SYNTHETIC);
  public static final SgSetting<String> PROJECT_NAME = registerSetting(SgSetting.create("projectName", String.class), OptionType.SYNTHETIC);
  public static final SgSetting<File> DEFAULT_SVN_CACHE_PATH = registerSetting(SgSetting.create("defaultCachePath", File.class), OptionType.SYNTHETIC);
  public static final SgSetting<String> SVN_UUID = registerSetting(SgSetting.create("svnUUID", String.class), OptionType.SYNTHETIC);
  public static final SgSetting<Long> SYNCED = registerSetting(SgSetting.create("synced", Long.class, 0L), OptionType.SYNTHETIC);

  public static final SgSetting<Boolean> PAUSED = registerSetting(SgSetting.create("paused", true));
  public static final SgSetting<Boolean> IMPORT = registerSetting(SgSetting.create("importRequested", false));
  public static final SgSetting<String> CONFIG = registerSetting(SgSetting.create("config", String.class));
  public static final SgSetting<String> AUTHORS = registerSetting(SgSetting.create("authors", String.class));
  public static final SgSetting<SgCredentials> CREDENTIALS = registerSetting(SgSetting.create("credentials", SgCredentials.class, SgCredentials.builder().setUseCache(true).build()));
  public static final SgSetting<SgAuthorsMappingOptions> AUTHORS_MAPPING = registerSetting(SgSetting.create("authorsMapping", SgAuthorsMappingOptions.DEFAULT));
  public static final SgSetting<String> TRUNK_PATH = registerSetting(SgSetting.create("trunkPath", String.class, null));
  public static final SgSetting<SgLayoutType> LAYOUT_TYPE = registerSetting(SgSetting.create("layoutType", SgLayoutType.class, SgLayoutType.AUTO));

  public static final SgSetting<String> CORE_DEFAULT_DOMAIN = registerSetting(SgSetting.create("core.defaultDomain", String.class, null));
  public static final SgSetting<String> CORE_AUTHORS_FILE_ENCODING = registerSetting(SgSetting.create("core.authorsFileEncoding", "UTF-8"));
  public static final SgSetting<String> CORE_AUTHORS_FILE = registerSetting(SgSetting.create("core.authorsFile", String.class, null));

  public static final SgSetting<GsSvnUrl> SVN_URL = registerSetting(SgSetting.create("svn.url", GsSvnUrl.class));
  public static final SgSetting<Long> SVN_MINIMAL_REVISION = registerSetting(SgSetting.create("svn.minimalRevision", Long.class, 1L));
  /**
   * 10 * 60 evaluates to 600, and 5 * 60 on the next line evaluates to 300.
   */
  public static final SgSetting<Integer> SVN_READ_TIMEOUT = registerSetting(SgSetting.create("svn.readTimeout", 10 * 60));
  public static final SgSetting<Integer> SVN_CONNECT_TIMEOUT = registerSetting(SgSetting.create("svn.connectTimeout", 5 * 60));
  public static final SgSetting<Boolean> SVN_HTTP_SPOOLING = registerSetting(SgSetting.create("svn.httpSpooling", true));
  public static final SgSetting<Integer> SVN_FETCH_INTERVAL = registerSetting(SgSetting.create("svn.fetchInterval", 60));

  public static final SgSetting<Boolean> TRANSLATE_EOLS = registerSetting(SgSetting.create("translate.eols", Boolean.class, false));
  public static final SgSetting<Boolean> TRANSLATE_IGNORES = registerSetting(SgSetting.create("translate.ignores", Boolean.class, true));

  /**
   * Always adds the setting to ANY and then to each listed group; with no groups the varargs array
   * is empty, so only ANY is used. Returns the same setting so it can initialize the constant
   * inline.
   */
  private static <T> SgSetting<T> registerSetting(SgSetting<T> setting, OptionType... groups) {
    registerForGroup(setting, OptionType.ANY);
    if (groups != null) {
      for (OptionType group : groups) {
        registerForGroup(setting, group);
      }
    }
    return setting;
  }

  /**
   * Creates a group's HashSet on first use; registering a setting twice leaves a single entry.
   */
  private static void registerForGroup(SgSetting<?> option, OptionType group) {
    if (!settingGroups.containsKey(group)) {
      settingGroups.put(group, new HashSet<SgSetting<?>>());
    }
    settingGroups.get(group).add(option);
  }

  /**
   * Returns the registry's own set rather than a copy, in HashSet order.
   */
  public static Collection<SgSetting<?>> all() {
    return settings(OptionType.ANY);
  }

  public static Collection<SgSetting<?>> synthetic() {
    return settings(OptionType.SYNTHETIC);
  }

  /**
   * Copies ANY before removeAll so the shared registry set is left untouched.
   */
  public static Collection<SgSetting<?>> nonSynthetic() {
    Collection<SgSetting<?>> all = new HashSet<SgSetting<?>>(all());
    all.removeAll(synthetic());
    return all;
  }

  /**
   * Returns false for null without a lookup.
   */
  public static boolean isSynthetic(SgSetting<?> setting) {
    return setting != null && settings(OptionType.SYNTHETIC).contains(setting);
  }

  /**
   * Linear scan comparing json keys across all settings; an unknown name gives null, which the
   * adapter treats as a field to skip. name must be non-null, since equals is called on it.
   */
  public static SgSetting<?> byJsonName(String name) {
    for (SgSetting<?> option : all()) {
      if (name.equals(option.getJsonKey())) {
        return option;
      }
    }
    return null;
  }

  /**
   * Falls back to an empty immutable set for a group that has no registered setting.
   */
  private static Collection<SgSetting<?>> settings(OptionType group) {
    if (settingGroups.containsKey(group)) {
      return settingGroups.get(group);
    }
    return Collections.emptySet();
  }

}
