/*
 * Builds and saves the proposed mapping from Subversion author names to Git identities.
 * buildDefaultMapping looks up Stash users whose names match the Subversion authors, under a
 * temporarily raised REPO_ADMIN permission, and adds a placeholder for every name with no match.
 * saveAuthorsMapping writes the map in the GsSvnAuthorsFile format and returns the same entries as
 * an SgAuthorsMapping. SgConfigureJob calls them in that order after scanning Subversion history.
 */
package org.tmatesoft.subgit.stash.web.admin;

import com.atlassian.stash.user.Permission;
import com.atlassian.stash.user.SecurityService;
import com.atlassian.stash.user.StashUser;
import com.atlassian.stash.user.UserService;
import com.atlassian.stash.util.Operation;
import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.authormapping.GsAuthorMapping;
import com.miratra.svngitkit.core.internal.authormapping.GsAuthorMappingBuilder;
import com.miratra.svngitkit.core.internal.authormapping.GsSvnAuthorsFile;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.tmatesoft.subgit.stash.web.SgAuthor;
import org.tmatesoft.subgit.stash.web.SgAuthorsMapping;

public class SgAuthorsGenerator {

    /**
     * Also used by SgConfigureJob to read the generated config file and to write the credentials
     * file.
     */
    public static final String AUTHORS_FILE_ENCODING = "UTF-8";
    
    private final UserService userService;
    private final SecurityService securityService;

    public SgAuthorsGenerator(SecurityService securityService, UserService userService) {
        this.userService = userService;
        this.securityService = securityService;
    }

    /**
     * Returns a TreeMap, so entries come out sorted by Subversion name. For example, with authors
     * {alice, bob} where only alice is a Stash user, alice maps to her display name and email, and
     * bob maps to (bob, bob, "").
     */
    public Map<String, SgAuthor> buildDefaultMapping(final Set<String> svnAuthors) throws IOException {
        final Map<String, SgAuthor> mapping = new TreeMap<String, SgAuthor>();
        // The lookup runs inside withPermission so that user details can be read whatever the
        // calling user's rights are; the anonymous Operation fills the enclosing final map.
        securityService.withPermission(Permission.REPO_ADMIN, "Create Subversion authors to Stash users mapping.").call(new Operation<Void, IOException>() {
            
            @Override
            public Void perform() throws IOException {
                Set<? extends StashUser> stashUsers = userService.getUsersByName(svnAuthors);
                for (StashUser user : stashUsers) {
                    // Keyed by the Stash user name, which the loop below compares with each
                    // Subversion name to decide whether a placeholder is needed.
                    mapping.put(user.getName(), new SgAuthor(user.getName(), user.getDisplayName(), user.getEmailAddress()));
                }
                return null;
            }
        });
        
        for (String svnAuthor : svnAuthors) {
            if (!mapping.containsKey(svnAuthor)) {
                // no matching Stash user: use the Subversion name as a placeholder
                mapping.put(svnAuthor, new SgAuthor(svnAuthor, svnAuthor, ""));
            }
        }
        
        return mapping;
    }
    
    /**
     * Each map key is taken as the Subversion name, and its value supplies the Git name and email;
     * the same SgAuthor objects are collected into the returned mapping. Save failures propagate
     * as GsException.
     */
    public SgAuthorsMapping saveAuthorsMapping(Map<String, SgAuthor> mapping, File mappingsFile) throws GsException {
        GsSvnAuthorsFile authorsFile = new GsSvnAuthorsFile(mappingsFile);
        GsAuthorMappingBuilder authorsMappingBuilder = new GsAuthorMappingBuilder();
        SgAuthorsMapping sgMapping = new SgAuthorsMapping();
        
        for (String svnAuthor : mapping.keySet()) {
            SgAuthor author = mapping.get(svnAuthor);
            
            authorsMappingBuilder.addAuthorMappingRecord(svnAuthor, author.getGitName(), author.getGitEmail());
            sgMapping.addAuthor(author);
        }
        
        GsAuthorMapping gsMapping = authorsMappingBuilder.build();
        authorsFile.save(gsMapping, AUTHORS_FILE_ENCODING);
        
        return sgMapping;
    }
}
