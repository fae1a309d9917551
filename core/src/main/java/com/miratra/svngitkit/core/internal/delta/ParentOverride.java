/*
 * A parent source that ignores its arguments and always names one fixed commit as the only parent.
 * LogEditor uses it to chain each entry's commit onto the previous entry's result.
 */
package com.miratra.svngitkit.core.internal.delta;

import java.util.Collections;
import java.util.List;

import com.miratra.svngitkit.core.remote.TreeRef;
import org.eclipse.jgit.lib.ObjectId;

class ParentOverride implements ParentSource
{
    final ObjectId commitId;
    final LogEditor owner;

    ParentOverride( LogEditor owner, ObjectId commitId )
    {
        this.owner = owner;
        this.commitId = commitId;
    }

    @Override
    public List getParents( TreeRef root, TreeRef current, List parentCommits )
    {
        return Collections.singletonList( TreeRef.fromObjectId( commitId ) );
    }
}
