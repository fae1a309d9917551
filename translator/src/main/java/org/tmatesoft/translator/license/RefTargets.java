/*
 * Resolves each Git ref to two ids, the object it names directly and the object reached after
 * peeling annotated tags, and keeps them for lookup by ref name. resolveFrom reads refs from the
 * repository, merges their names with configured IncludedRef entries, and passes each name to
 * resolveRef. resolveRef prefers the configured target, then the repository ref, then the
 * context's own resolution. Results go into two insertion-ordered maps that the getters read, and
 * JGit and translation failures are rethrown wrapped in LicenseException.
 */
package org.tmatesoft.translator.license;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;
import com.miratra.svngitkit.core.exceptions.InvalidRefNameException;
import com.miratra.svngitkit.core.exceptions.TranslationException;
import com.miratra.svngitkit.core.model.GitRefName;
import com.miratra.svngitkit.core.model.RefName;
import com.miratra.svngitkit.core.model.TreeId;
import com.miratra.svngitkit.core.internal.SubGitContext;
import org.tmatesoft.translator.config.IncludedRef;
import org.tmatesoft.translator.logging.EventLog;
import org.tmatesoft.translator.util.LicenseException;

public class RefTargets {

    private final Map targets;
    private final Map originals;

    /**
     * Resolves across all refs, since the null prefix is later turned into an empty one.
     */
    public static RefTargets resolve( SubGitContext context, List includeRefs ) {
        return resolveFrom( context, null, includeRefs );
    }

    public static RefTargets resolveFrom( SubGitContext context, String ambiguousRefPrefix, List includeRefs ) {
        // An empty prefix makes getRefs return every ref.
        if( ambiguousRefPrefix == null ) ambiguousRefPrefix = "";

        try {
            // The context must be open before its repository is touched.
            context.ensureOpen();

            Map targets = new LinkedHashMap();
            Map originals = new LinkedHashMap();

            Map Gitrefs = context.getRepository().getRefDatabase().getRefs( ambiguousRefPrefix );            
            Map refs = new LinkedHashMap();
            for( Iterator iterator = Gitrefs.values().iterator(); iterator.hasNext(); ) {
                final org.eclipse.jgit.lib.Ref rawRef = (org.eclipse.jgit.lib.Ref)iterator.next();
                final String rawName = rawRef.getName();
                // Names that IncludedRef does not support are dropped silently, while names that
                // fail to parse are logged and dropped.
                if( !IncludedRef.isSupported( rawName ) ) continue;
                try {
                    refs.put( GitRefName.parse( rawName ).toRefName(), rawRef );
                }
                catch( InvalidRefNameException e ) {
                    EventLog.getDefault().log( "Skipping unsupported reference name '%s'", rawName );
                }
            }
            // Repository names come first, and configured names not already present follow, each
            // once.
            Set refNames = collectRefNames( refs, includeRefs );
            for( Iterator iterator1 = refNames.iterator(); iterator1.hasNext(); ) {
                RefName refName1 = (RefName)iterator1.next();
                RefPair refTargets = resolveRef( refName1, context, refs, includeRefs );
                // A null pair leaves the name out of both maps, so getNames lists only resolved
                // refs.
                if( refTargets != null ) {
                    targets.put( refName1, refTargets.peeled );
                    originals.put( refName1, refTargets.direct );
                }
            }

            return new RefTargets( targets, originals );
        }
        catch( TranslationException e ) { throw LicenseException.wrap( e ); }
        catch( IOException e ) { throw LicenseException.wrap( e ); }
    }

    /**
     * includeRefs may be null, which adds nothing.
     */
    private static Set collectRefNames( Map refs, List includeRefs ) {
        Set refNames = new LinkedHashSet();
        refNames.addAll( refs.keySet() );
        if( includeRefs != null ) {
            for( Iterator iterator = includeRefs.iterator(); iterator.hasNext(); ) {
                IncludedRef includeRef = (IncludedRef)iterator.next();
                refNames.add( includeRef.getRefName() );
            }
        }
        return refNames;
    }

    private static TreeId resolveConfigured( RefName refName, SubGitContext context, List includeRefs ) {
        TreeId zeroTreeId = TreeId.zero();
        if( includeRefs != null ) {
            IncludedRef includeRef = findConfigured( includeRefs, refName );
            if( includeRef != null ) {
                IncludedRef configuredRef = includeRef;
                TreeId branchId = configuredRef.getTargetId();
                return zeroTreeId.equals( branchId ) ? null : peelTag( context, branchId );
            }
        }
        try {
            return context.readRefTarget( refName );
        }
        catch( TranslationException e ) { throw LicenseException.wrap( e ); }
    }
    
    /**
     * A configured entry overrides whatever the repository holds for that name. A configured
     * target equal to TreeId.zero() yields null, so the ref is dropped.
     */
    private static RefPair resolveRef( RefName refName, SubGitContext context, Map refs, List includeRefs ) {
        IncludedRef configuredRef = findConfigured( includeRefs, refName );
        if( configuredRef != null ) {
            TreeId zeroTreeId = TreeId.zero();
            IncludedRef includeRef = configuredRef;
            TreeId branchId = includeRef.getTargetId();

            if (zeroTreeId.equals(branchId)) {
                branchId = null;
            }

            if( branchId == null ) return null;

            TreeId peeled = peelTag( context, branchId );
            return new RefPair( branchId, peeled );
        }
        // For a repository ref the direct id is the ref's own id. Peeling through the repository
        // gives the tag's target for an annotated tag; otherwise both ids are the same.
        org.eclipse.jgit.lib.Ref ref = (org.eclipse.jgit.lib.Ref)refs.get( refName );
        if( ref != null ) {
            TreeId branchId = TreeId.valueOf( ref.getObjectId() );
            if( branchId == null ) return null;
            org.eclipse.jgit.lib.Ref jgitRef = ref;
            jgitRef = context.getRepository().peel( jgitRef );
            if( jgitRef != null && jgitRef.isPeeled() ) {
                ObjectId peeledObject = jgitRef.getPeeledObjectId();
                ObjectId objectId = peeledObject;
                if( objectId != null )
                    return new RefPair( branchId, TreeId.valueOf( objectId ) );
            }
            // Reached for refs with no peeled id recorded, such as refs that do not name a tag.
            return new RefPair( branchId, branchId );
        }
        // Otherwise the context resolves the name twice, first with peeling on and then with it
        // off.
        try
        {
            TreeId peeled = context.resolveRefTarget( refName, true );
            TreeId direct = context.resolveRefTarget( refName, false );
            return new RefPair( direct, peeled );
        }
        catch( TranslationException e ) { throw LicenseException.wrap( e ); }
    }

    // Follows annotated tags until an object that is not a tag is reached.
    protected static TreeId peelTag( SubGitContext context, TreeId treeId ) {
        RevWalk walk = new RevWalk( context.getRepository() );
        try {
            // Each pass replaces treeId with the object the tag points at, so chained tags unwind
            // one level per pass.
            do {
                ObjectId objectId = treeId.toObjectId();
                RevTag revTag = walk.parseTag( objectId );
                RevObject peeled = revTag.getObject();
                treeId = TreeId.of( peeled.getId() );
            } while( true );
        }
        catch( IncorrectObjectTypeException e ) {
            // parseTag throws this once the id is not a tag. That is the loop's normal exit, and
            // it returns the last id reached.
            return treeId;
        }
        catch( IOException e ) {
            throw LicenseException.wrap( e );
        }
        finally {
            // Runs on every exit so the walk's resources are released.
            walk.dispose();
        }
    }

    /**
     * Linear search by equal ref name. The first match wins, and a null list gives null.
     */
    private static IncludedRef findConfigured( List includeRefs, RefName refName ) {
        if( includeRefs == null ) return null;
        for( Iterator iterator = includeRefs.iterator(); iterator.hasNext(); ) {
            IncludedRef includeRef = (IncludedRef)iterator.next();
            if( includeRef.getRefName().equals( refName ) )
                return includeRef;
        }

        return null;
    }

    private RefTargets( Map targets, Map originals ) {
        this.targets = targets;
        this.originals = originals;
    }

    /**
     * Returns the key view of the targets map, in resolution order.
     */
    public Set getNames() {
        return targets.keySet();
    }

    public TreeId getTarget( RefName name ) {
        return (TreeId)targets.get( name );
    }

    /**
     * Returns the id the ref names before any tag peeling, or null for a name that was not
     * resolved.
     */
    public TreeId getOriginal( RefName name ) {
        return (TreeId)originals.get( name );
    }
}
