/*
 * Maps between Subversion author names and Git identities. It can write an authors file from the
 * names in a Subversion log, and it can rewrite an authors file so that entries matching Stash
 * users become comments. loadAuthorsMapping stacks mappings in a set order: the domain-based
 * default, the global file, a live Stash lookup, the local file, then a configured file or script.
 * Each later layer is given the earlier one. findDefaultDomain works out the default email domain
 * once and caches it in a shared field.
 */
package org.tmatesoft.subgit.stash.mirror;

import com.atlassian.stash.server.ApplicationPropertiesService;
import com.atlassian.stash.user.StashUser;
import com.atlassian.stash.user.UserAdminService;
import com.atlassian.stash.user.UserService;
import com.atlassian.stash.util.Page;
import com.atlassian.stash.util.PageRequest;
import com.atlassian.stash.util.PageRequestImpl;
import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.authormapping.GsAuthorMapping;
import com.miratra.svngitkit.core.internal.authormapping.GsAuthorMapping.Record;
import com.miratra.svngitkit.core.internal.authormapping.GsAuthorMappingBuilder;
import com.miratra.svngitkit.core.internal.authormapping.GsSvnAuthorsFile;
import com.miratra.svngitkit.core.internal.authormapping.IGsAuthorMapping;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettings;
import org.tmatesoft.subgit.stash.mirror.util.SgFileUtil;
import org.tmatesoft.subgit.stash.mirror.util.SgLoggerFactory;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.config.TsAuthorsFile;
import org.tmatesoft.translator.config.TsAuthorsScript;
import org.tmatesoft.translator.config.TsConfigDocGenerator;
import org.tmatesoft.translator.config.TsProgramDefinition;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.repository.TsDomainBasedAuthorMapping;
import org.tmatesoft.translator.util.TsResourceBundle;

import static org.tmatesoft.subgit.stash.mirror.SgMirrorOption.AUTHORS_MAPPING;
import static org.tmatesoft.subgit.stash.mirror.SgMirrorOption.CORE_AUTHORS_FILE;
import static org.tmatesoft.subgit.stash.mirror.SgMirrorOption.CORE_AUTHORS_FILE_ENCODING;
import static org.tmatesoft.subgit.stash.mirror.SgMirrorOption.CORE_DEFAULT_DOMAIN;
import static org.tmatesoft.subgit.stash.mirror.util.SgFileUtil.isFileExistsAndReadable;

public class SgAuthorsService {

    private final ApplicationPropertiesService applicationPropertiesService;
    private final UserAdminService userAdminService;
    private final Logger log;
    private final UserService userService;
    /**
     * Written only inside the synchronized findDefaultDomain. Once that method has run, it is
     * never null again, so later calls skip discovery.
     */
    private String defaultDomain;

    public SgAuthorsService(ApplicationPropertiesService applicationPropertiesService, UserAdminService userAdminService, UserService userService, SgLoggerFactory loggerFactory) {
        this.log = loggerFactory.getLogger("authors");
        this.applicationPropertiesService = applicationPropertiesService;
        this.userAdminService = userAdminService;
        this.userService = userService;
    }

    /**
     * Each distinct non-null author is written as mapping to itself, with an email built from
     * defaultDomain. Failures to read the log or save the file are only logged. The file is still
     * written from whatever names were collected before a log error.
     */
    public void generateAuthorsMapping(SVNRepository repository,
                                       String defaultDomain,
                                       String encoding,
                                       File authorsFile) {
        // The TreeSet removes duplicate names and keeps them sorted, so the file lists each author
        // once, in alphabetical order.
        final Set<String> authors = new TreeSet<String>();
        TsLogger.getLogger().info("generating authors mapping from Subversion history at '%s'", repository.getLocation());
        try {
            // With -1 as the start and 0 as the end, the log covers every revision from HEAD down
            // to 0. Changed paths and merge history are not requested, since only the author is
            // read.
            repository.log(null, -1, 0, false, false, new ISVNLogEntryHandler() {
                public void handleLogEntry(SVNLogEntry logEntry) throws SVNException {
                    if (logEntry.getAuthor() != null) {
                        authors.add(logEntry.getAuthor());
                    }
                }
            });
        } catch (SVNException e) {
            TsLogger.getLogger().info(e);
        } finally {
            // The session is closed even when the log fails, before the file is built.
            repository.closeSession();
        }
        TsLogger.getLogger().info("  %s authors found", authors.size());
        GsAuthorMappingBuilder authorsMappingBuilder = new GsAuthorMappingBuilder();
        for (String shortName : authors) {
            authorsMappingBuilder.addAuthorMappingRecord(shortName, shortName, getEmailForShortName(shortName, defaultDomain));
        }
        GsAuthorMapping mapping = authorsMappingBuilder.build();
        try {
            GsSvnAuthorsFile.save(mapping, authorsFile, encoding);
            TsLogger.getLogger().info("  authors mapping saved to '%s'", authorsFile);
        } catch (GsException e) {
            TsLogger.getLogger().info(e);
        }
    }

    private String getEmailForShortName(String shortName, String domain) {
        return shortName.replaceAll("\\s+", ".") + "@" + domain;
    }

    /**
     * Returns without changes if the file is missing or unreadable. Otherwise the file is
     * rewritten in three parts: a header, records with no Stash user of the same name as active
     * lines, and matched records as commented lines. Each commented line uses the Stash display
     * name and the Stash email, or the record's email when Stash has none. Load errors propagate
     * as GsException and write errors as SgException.
     */
    public void commentOutMatchingStashUsers(File authorsFile, String encoding) throws GsException, SgException {
        if (!SgFileUtil.isFileExistsAndReadable(authorsFile)) {
            return;
        }

        TsLogger.getLogger().info("updating authors mapping to exclude Stash users");

        GsAuthorMapping mapping = GsSvnAuthorsFile.load(authorsFile, encoding);

        // The TreeMap sorts the output by name. If two records share a name, the later one
        // replaces the earlier.
        Map<String, Record> recordsMap = new TreeMap<String, Record>();

        for (Record record : mapping) {
            recordsMap.put(record.getName(), record);
        }

        // A single lookup for all names. Users are then indexed by name so each record can be
        // matched in the loop below.
        Set<? extends StashUser> stashUsers = userService.getUsersByName(new HashSet<String>(recordsMap.keySet()));
        TsLogger.getLogger().info("  %s matching Stash users found", stashUsers.size());
        Map<String, StashUser> stashUsersMap = new HashMap<String, StashUser>();
        for (StashUser user : stashUsers) {
            stashUsersMap.put(user.getName(), user);
        }

        StringBuilder activeMapping = new StringBuilder();
        StringBuilder inactiveMapping = new StringBuilder();

        StringBuilder header = new StringBuilder();
        String commentHeader = TsResourceBundle.getInstance().getConfigFileHeader("authors");
        // A missing bundle header is treated as empty, so the rewrite goes ahead instead of
        // failing.
        commentHeader = commentHeader != null ? commentHeader : "";
        header.append(TsConfigDocGenerator.comment(commentHeader));
        header.append("#\n");

        StringBuilder inactiveHeader = new StringBuilder();
        inactiveHeader.append("#\n");
        inactiveHeader.append("# Mappings below are commented out because there are matching Stash users.\n");
        inactiveHeader.append("# Uncomment those mappings in case 'Map Subversion Users to Stash Users' option is disabled\n");
        inactiveHeader.append("# or if you would like to override Stash user mapping with the custom values.\n");
        inactiveHeader.append("#\n");

        for (String shortName : recordsMap.keySet()) {
            Record record = recordsMap.get(shortName);
            StashUser user = stashUsersMap.get(shortName);
            if (user == null) {
                activeMapping.append(shortName);
                activeMapping.append(" = ");
                activeMapping.append(record.getName());
                activeMapping.append(" <");
                activeMapping.append(record.getEmail());
                activeMapping.append(">\n");
            } else {
                inactiveMapping.append("# ");
                inactiveMapping.append(shortName);
                inactiveMapping.append(" = ");
                inactiveMapping.append(user.getDisplayName());
                if (user.getEmailAddress() != null) {
                    inactiveMapping.append(" <");
                    inactiveMapping.append(user.getEmailAddress());
                    inactiveMapping.append(">\n");
                } else {
                    inactiveMapping.append(" <");
                    inactiveMapping.append(record.getEmail());
                    inactiveMapping.append(">\n");
                }
            }
        }

        // A blank line separates the active section from the inactive one, and only when both have
        // content.
        if (activeMapping.length() > 0 && inactiveMapping.length() > 0) {
            activeMapping.append("\n");
        }

        TsLogger.getLogger().info("  authors mapping generated");

        OutputStream os = null;
        try {
            // Opening truncates the file. A write error, the buffer's last flush included, is
            // thrown to the caller, and the file is not reported saved.
            os = new BufferedOutputStream(new FileOutputStream(authorsFile));
            // A blank line follows the header only when active lines come next. Otherwise the
            // inactive block starts with its own "#" lines.
            if (activeMapping.length() > 0) {
                header.append("\n");
            }
            os.write(header.toString().getBytes(encoding));
            if (activeMapping.length() > 0) {
                os.write(activeMapping.toString().getBytes(encoding));
            }
            if (inactiveMapping.length() > 0) {
                os.write(inactiveHeader.toString().getBytes(encoding));
                os.write(inactiveMapping.toString().getBytes(encoding));
            }
            os.flush();
        } catch (IOException e) {
            throw SgException.wrap(e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        TsLogger.getLogger().info("  authors mapping saved to '%s'", authorsFile);
    }

    /**
     * Builds the chain in order: domain fallback, global file, Stash, local file, configured file
     * or script. With every option on and every file present, the result is
     * configured(local(Stash(global(domain)))). An unreadable global or local file is skipped
     * silently, and the chain built so far is kept.
     */
    public IGsAuthorMapping loadAuthorsMapping(SgSettings options, ITsRepositoryArea area) throws SgException {
        String authorsEncoding = options.get(CORE_AUTHORS_FILE_ENCODING);
        String defaultDomain = options.get(CORE_DEFAULT_DOMAIN);
        File localAuthorsFile = area.getDefaultAuthorsFile();
        File globalAuthorsFile = getGlobalAuthorsFile();
        String configAuthorsPath = options.get(CORE_AUTHORS_FILE);

        // The base of the chain, which receives whatever the outer layers pass down.
        IGsAuthorMapping authorsMapping = new TsDomainBasedAuthorMapping(defaultDomain);

        SgAuthorsMappingOptions mappingOptions = options.get(AUTHORS_MAPPING);

        if (mappingOptions.useGlobal() && isFileExistsAndReadable(globalAuthorsFile)) {
            try {
                authorsMapping = GsSvnAuthorsFile.loadWithFallback(globalAuthorsFile, authorsMapping, authorsEncoding);
            } catch (GsException e) {
                // ignore
            }
        }

        if (mappingOptions.useStash()) {
            // Stash lookup sits above the global file and below the local file.
            authorsMapping = new StashAuthorsMapping(authorsMapping, defaultDomain);
        }

        if (mappingOptions.useLocal() && isFileExistsAndReadable(localAuthorsFile)) {
            try {
                authorsMapping = GsSvnAuthorsFile.loadWithFallback(localAuthorsFile, authorsMapping, authorsEncoding);
            } catch (GsException e) {
                // ignore
            }
        }

        if (configAuthorsPath != null) {
            // The configured value is resolved against the SubGit directory. If it names an
            // executable, it is run as a script from the repository directory. Otherwise a
            // resolved path is read as an authors file. If neither applies, the setting has no
            // effect.
            TsProgramDefinition programDefinition = TsProgramDefinition.fromCommandLine(configAuthorsPath, area.getSubgitDirectory());
            if (programDefinition != null && programDefinition.isProgramExecutable()) {
                authorsMapping = new TsAuthorsScript(area.getRepositoryDirectory(), programDefinition, authorsEncoding, authorsMapping);
            } else if (programDefinition != null && programDefinition.getProgramPath() != null) {
                authorsMapping = new TsAuthorsFile(programDefinition.getProgramPath(), authorsEncoding, authorsMapping);
            }
        }

        return authorsMapping;
    }

    /**
     * <data dir>/subgit/authors.txt. isGlobalMappingFile compares paths against this exact path.
     */
    public File getGlobalAuthorsFile() {
        File globalDirectory = new File(applicationPropertiesService.getDataDir(), "subgit");
        return new File(globalDirectory, "authors.txt");
    }

    /**
     * Same relative path as the global file, but under the home directory instead of the data
     * directory.
     */
    public File getLegacyGlobalAuthorsFile() {
        File globalDirectory = new File(applicationPropertiesService.getHomeDir(), "subgit");
        return new File(globalDirectory, "authors.txt");
    }

    /**
     * Synchronized so that concurrent first callers run discovery only once. Any Throwable from
     * discovery is logged and replaced by the host-name fallback, so the method always returns a
     * non-null domain.
     */
    public synchronized String findDefaultDomain() {
        if (defaultDomain == null) {
            try {
                log.info("discovering default email domain to use");
                defaultDomain = doFindDefaultDomain();
                log.info("default email domain: '" + defaultDomain + "'");
            } catch (Throwable e) {
                log.info("failed to discover default email domain");
                log.info(e.getMessage(), e);
            }
            if (defaultDomain == null) {
                defaultDomain = resolveLocalHostName();
            }
        }

        return defaultDomain;
    }

    /**
     * Reads every Stash user in pages of 100 and counts users per email domain. It stops when a
     * page reports it is the last or when no next request is given. The most frequent domain wins.
     * For example, a.com with 5 users and b.com with 3 gives "a.com". With no usable emails, the
     * local host name is used.
     */
    private String doFindDefaultDomain() {
        PageRequest pr = new PageRequestImpl(0, 100);
        Map<String, Integer> domains = new HashMap<String, Integer>();

        Page<? extends StashUser> usersPage;

        do {
            usersPage = userAdminService.findUsers(pr);

            for (StashUser stashUser : usersPage.getValues()) {
                String domain = getUserEmailDomain(stashUser);
                if (domain != null) {
                    if (domains.containsKey(domain)) {
                        domains.put(domain, domains.get(domain) + 1);
                    } else {
                        domains.put(domain, 1);
                    }
                }
            }

            if (usersPage.getIsLastPage()) {
                break;
            }

            pr = usersPage.getNextPageRequest();
        } while (pr != null);

        // The map is keyed by count in descending order, so its first key is the highest count.
        // Domains with equal counts overwrite one another, so the one kept for a tie depends on
        // HashMap iteration order.
        Map<Integer, String> sortedDomains = new TreeMap<Integer, String>(Collections.reverseOrder());
        for (String domain : domains.keySet()) {
            sortedDomains.put(domains.get(domain), domain);
        }

        return sortedDomains.isEmpty() ? resolveLocalHostName() : sortedDomains.get(sortedDomains.keySet().iterator().next());
    }

    private static String getUserEmailDomain(StashUser user) {
        if (user == null) {
            return null;
        }

        String userEmail = user.getEmailAddress();

        if (userEmail != null && userEmail.indexOf('@') >= 0) {
            String domain = userEmail.substring(userEmail.indexOf('@') + 1);

            if (domain.length() > 0) {
                return domain;
            }
        }

        return null;
    }

    /**
     * Only a host name containing a dot is accepted, e.g. "build.example.com". A bare name such as
     * "build01", a null host or an unknown host gives "localhost".
     */
    @NotNull
    private static String resolveLocalHostName() {
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            if (localHost == null) {
                return "localhost";
            }
            String hostName = localHost.getHostName();
            if (hostName == null || !hostName.contains(".")) {
                return "localhost";
            }
            return hostName;
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    public boolean isGlobalMappingFile(String authorsFilePath) {
        // java.io.File.equals compares path strings without resolving them, so a relative or
        // differently spelled path to the same file returns false.
        return authorsFilePath != null && getGlobalAuthorsFile().equals(new File(authorsFilePath));
    }

    /**
     * True only for the relative path "subgit/authors.txt" once separators are turned into '/'. So
     * "subgit\authors.txt" on Windows matches, but "./subgit/authors.txt" or an absolute path does
     * not.
     */
    public boolean isLocalMappingFile(String authorsFilePath) {
        if (authorsFilePath == null) {
            return false;
        }

        authorsFilePath = authorsFilePath.replace(File.separatorChar, '/');

        return "subgit/authors.txt".equals(authorsFilePath);
    }

    /**
     * A mapping layer that queries Stash users live through the outer service's userService. It
     * returns its own answer when Stash has the user and otherwise delegates to the wrapped
     * mapping. With a null fallback, it returns null.
     */
    private class StashAuthorsMapping implements IGsAuthorMapping {

        private final IGsAuthorMapping fallback;
        private final String domain;

        public StashAuthorsMapping(IGsAuthorMapping fallback, String domain) {
            this.fallback = fallback;
            this.domain = domain;
        }

        @Nullable
        @Override
        public String getShortName(@NotNull PersonIdent personIdent) {
            // In the Git-to-Subversion direction, the commit email is looked up. The Stash user
            // name becomes the Subversion short name.
            if (personIdent.getEmailAddress() != null) {
                StashUser user = userService.findUserByNameOrEmail(personIdent.getEmailAddress());
                if (user != null && user.getName() != null) {
                    return user.getName();
                }
            }
            return fallback != null ? fallback.getShortName(personIdent) : null;
        }

        @Nullable
        @Override
        public PersonIdent getPersonIdent(@Nullable String shortName, @NotNull String uuid, @NotNull Date date) {
            if (shortName != null) {
                StashUser user = userService.findUserByNameOrEmail(shortName);
                if (user != null) {
                    String email = user.getEmailAddress() != null ?
                            user.getEmailAddress() :
                            domain != null ? user.getName() + '@' + domain : null;
                    if (email != null) {
                        // The identity uses the Stash display name and the JVM's default time
                        // zone.
                        return new PersonIdent(user.getDisplayName(), email, date, TimeZone.getDefault());
                    }
                }
            }
            return fallback != null ? fallback.getPersonIdent(shortName, uuid, date) : null;
        }
    }
}
