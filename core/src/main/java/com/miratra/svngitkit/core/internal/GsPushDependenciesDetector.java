/*
 * Finds the branch bindings that the history of the given local branches depends on.
 * getAllDependencies walks back from each branch tip through git history and collects the binding
 * of each commit whose stored metadata maps to one. getAdditionalDependencies then drops bindings
 * whose git ref is in a given collection. The no-argument form builds that collection from the
 * branches the local branches track.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsRef;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.jetbrains.annotations.NotNull;

public class GsPushDependenciesDetector
{
	private final GsRepository repository;
	private final Collection<GsRef> localBranches;

	public GsPushDependenciesDetector( GsRepository repository, Collection<GsRef> localBranches )
	{
		this.localBranches = localBranches;
		this.repository = repository;
	}

	@NotNull
	public Collection<GsBranchBinding> getAdditionalDependencies() throws GsException
	{
		// Each local branch is replaced by the branch it tracks, because bindings are later
		// compared by their git ref against this collection.
		final Collection<GsRef> existingDependencies = new ArrayList<GsRef>( localBranches.size() );
		for ( GsRef localBranch : localBranches )
		{
			GsRef remoteBranch = repository.getTrackedBranch( localBranch );
			existingDependencies.add( remoteBranch );
		}

		return getAdditionalDependencies( existingDependencies );
	}

	@NotNull
	public Collection<GsBranchBinding> getAllDependencies() throws GsException
	{
		final RevWalk revWalk = new RevWalk( repository.getGitRepository() );
		final Set<GsBranchBinding> allDependencies = new HashSet<GsBranchBinding>();
		try
		{
			revWalk.reset();
			for ( GsRef localBranch : localBranches )
			{
				final GsObjectId commitId = repository.resolveRefNotNull( localBranch );
				revWalk.markStart( revWalk.lookupCommit( commitId.toObjectId() ) );
			}
			revWalk.setRevFilter( RevFilter.ALL );
			for ( RevCommit commit : revWalk )
			{
				final GsMetadataMessage metadataMessage = repository.getMetadataStorage().getMetadataFor( GsObjectId.fromObjectId( commit ) );
				final GsBranchBinding branchBinding = GsRepositoryUtils.bindingByMetadata( repository, metadataMessage );
				if ( branchBinding == null )
					continue;

				// Marking a bound commit uninteresting stops the walk from yielding its ancestors.
				// Each line of history therefore contributes its nearest bound commit rather than
				// every older one.
				revWalk.markUninteresting( revWalk.parseCommit( commit ) );
				allDependencies.add( branchBinding );
			}
		}
		catch ( IOException e )
		{
			throw GsException.wrap( e );
		}
		finally
		{
			// dispose releases the walk's resources whether or not the walk failed.
			revWalk.dispose();
		}

		return allDependencies;
	}

	@NotNull
	public Collection<GsBranchBinding> getAdditionalDependencies( Collection<GsRef> existingDependencies ) throws GsException
	{
		final Collection<GsBranchBinding> allDependencies = getAllDependencies();
		if ( allDependencies.size() == 0 )
			return allDependencies;

		Iterator<GsBranchBinding> iterator = allDependencies.iterator();
		while ( iterator.hasNext() )
		{
			GsBranchBinding dependency = iterator.next();
			// Removal goes through the iterator because the set is being changed while it is
			// traversed.
			if ( existingDependencies.contains( dependency.getGitRef() ) )
			{
				iterator.remove();
			}
		}
		return allDependencies;
	}
}
