/*
 * Holds the settings for one fetch run as a mutable bean that starts from the values set in
 * setupDefaultValues. The bean can be persisted through a JGit Config: save writes each field
 * under a section and optional subsection, and load reads them back under the same keys. The -1
 * sentinels and the ';'-terminated list format have to match between the two methods. createClone
 * gives an independent copy, so callers can adjust settings for one run without changing the
 * shared instance.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsFormatException;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.jgit.lib.Config;
import org.jetbrains.annotations.Nullable;

public class GsFetchParameters
{
	private boolean glueFeature;
	private boolean sendCopyFroms;
	/**
	 * A value of -1 marks the revision as unset: save writes no key for it, and load restores -1
	 * when the key is absent.
	 */
	private long targetRevision;
	/**
	 * A new instance starts at 0, which save does write; only -1 is skipped.
	 */
	private long targetMinimalRevision;
	private boolean useLastModifiedRevision;
	private boolean gitSvnCompatibleParentSearching;
	private boolean skipUuidCheck;
	private boolean createEmptyDirectories;
	/**
	 * Null and empty mean different things here: with null, save writes no key and load keeps
	 * whatever is already set, while an empty collection is stored as an empty string and loads
	 * back as an empty list.
	 */
	private Collection<GsObjectId> substituteMergeParents;
	/**
	 * A value of -1 means unset and follows the same save/load sentinel rule as targetRevision.
	 */
	private long substituteRevision;
	private GsRef localBranchToCheckout;
	private GsBranchBinding branchBindingToCheckout;
	private boolean optimizeMinimalRevisionFetch;

	/**
	 * Every field gets its default here, so a bare instance is usable without calling load.
	 */
	public GsFetchParameters()
	{
		setupDefaultValues();
	}

	public void setLocalBranchToCheckout( GsRef localBranchToCheckout )
	{
		this.localBranchToCheckout = localBranchToCheckout;
	}

	public void setBranchBindingToCheckout( GsBranchBinding branchBindingToCheckout )
	{
		this.branchBindingToCheckout = branchBindingToCheckout;
	}

	public void setGlueFeature( boolean glueFeature )
	{
		this.glueFeature = glueFeature;
	}

	public void setSendCopyFroms( boolean sendCopyFroms )
	{
		this.sendCopyFroms = sendCopyFroms;
	}

	public void setTargetRevision( long targetRevision )
	{
		this.targetRevision = targetRevision;
	}

	public void setTargetMinimalRevision( long targetMinimalRevision )
	{
		this.targetMinimalRevision = targetMinimalRevision;
	}

	public void setUseLastModifiedRevision( boolean useLastModifiedRevision )
	{
		this.useLastModifiedRevision = useLastModifiedRevision;
	}

	public void setGitSvnCompatibleParentSearching( boolean gitSvnCompatibleParentSearching )
	{
		this.gitSvnCompatibleParentSearching = gitSvnCompatibleParentSearching;
	}

	public void setSkipUuidCheck( boolean skipUuidCheck )
	{
		this.skipUuidCheck = skipUuidCheck;
	}

	public void setCreateEmptyDirectories( boolean createEmptyDirectories )
	{
		this.createEmptyDirectories = createEmptyDirectories;
	}

	/**
	 * The caller's collection is stored as is, not copied, so later changes to it show through
	 * this object; createClone is what makes a separate list.
	 */
	public void setSubstituteMergeParents( Collection<GsObjectId> substituteMergeParents )
	{
		this.substituteMergeParents = substituteMergeParents;
	}

	public void setSubstituteRevision( long substituteRevision )
	{
		this.substituteRevision = substituteRevision;
	}

	public void setOptimizeMinimalRevisionFetch( boolean optimizeMinimalRevisionFetch )
	{
		this.optimizeMinimalRevisionFetch = optimizeMinimalRevisionFetch;
	}

	@Nullable
	public GsRef getLocalBranchToCheckout()
	{
		return localBranchToCheckout;
	}

	@Nullable
	public GsBranchBinding getBranchBindingToCheckout()
	{
		return branchBindingToCheckout;
	}

	public boolean isGlueFeature()
	{
		return glueFeature;
	}

	public boolean isSendCopyFroms()
	{
		return sendCopyFroms;
	}

	public long getTargetRevision()
	{
		return targetRevision;
	}

	public long getTargetMinimalRevision()
	{
		return targetMinimalRevision;
	}

	public boolean isUseLastModifiedRevision()
	{
		return useLastModifiedRevision;
	}

	public boolean isGitSvnCompatibleParentSearching()
	{
		return gitSvnCompatibleParentSearching;
	}

	public boolean isSkipUuidCheck()
	{
		return skipUuidCheck;
	}

	public boolean isCreateEmptyDirectories()
	{
		return createEmptyDirectories;
	}

	/**
	 * Returns the internal collection itself, which may be null.
	 */
	public Collection<GsObjectId> getSubstituteMergeParents()
	{
		return substituteMergeParents;
	}

	public long getSubstituteRevision()
	{
		return substituteRevision;
	}

	public boolean isOptimizeMinimalRevisionFetch()
	{
		return optimizeMinimalRevisionFetch;
	}

	/**
	 * Overwrites the fields from the given config section; subsection may be null for a
	 * section-level entry.
	 */
	public void load( Config repositoryConfig, String section, @Nullable String subsection ) throws GsFormatException
	{
		try
		{
			localBranchToCheckout = GsRef.forName( repositoryConfig.getString( section, subsection, "localBranchToCheckout" ) );
			branchBindingToCheckout = GsBranchBinding.fromString( repositoryConfig.getString( section, subsection, "branchBindingToCheckout" ) );
			// Missing keys fall back to the literals in these calls, not to setupDefaultValues.
			// For example, an absent glueFeature loads as false although a new instance starts
			// with true. The same holds for sendCopyFroms, gitSvnCompatibleParentSearching and
			// createEmptyDirectories, and an absent targetMinimalRevision loads as -1 where a new
			// instance has 0.
			glueFeature = repositoryConfig.getBoolean( section, subsection, "glueFeature", false );
			sendCopyFroms = repositoryConfig.getBoolean( section, subsection, "sendCopyFroms", false );
			targetRevision = repositoryConfig.getLong( section, subsection, "targetRevision", -1 );
			targetMinimalRevision = repositoryConfig.getLong( section, subsection, "targetMinimalRevision", -1 );
			useLastModifiedRevision = repositoryConfig.getBoolean( section, subsection, "useLastModifiedRevision", true );
			gitSvnCompatibleParentSearching = repositoryConfig.getBoolean( section, subsection, "gitSvnCompatibleParentSearching", false );
			skipUuidCheck = repositoryConfig.getBoolean( section, subsection, "skipUuidCheck", false );
			createEmptyDirectories = repositoryConfig.getBoolean( section, subsection, "createEmptyDirectories", false );
			final String substituteParentsString = repositoryConfig.getString( section, subsection, "substituteMergeParents" );
			// When the key is absent, substituteMergeParents is left as it was before load, unlike
			// every other field.
			if( substituteParentsString != null )
			{
				// Drop the trailing ';' written by save()
				final String[] parents = substituteParentsString.isEmpty() ? new String[0] : substituteParentsString.substring( 0, substituteParentsString.length() - 1 ).split( ";" );
				// For a stored value "a;b;", the last character is cut and the rest is split into
				// "a" and "b", each parsed by GsObjectId.fromString. An empty value yields an
				// empty list rather than null.
				substituteMergeParents = new ArrayList<>();
				for( String parent : parents )
				{
					substituteMergeParents.add( GsObjectId.fromString( parent ) );
				}
			}
			substituteRevision = repositoryConfig.getLong( section, subsection, "substituteRevision", -1 );
			optimizeMinimalRevisionFetch = repositoryConfig.getBoolean( section, subsection, "optimizeMinimalRevisionFetch", false );
		}
		catch( final Exception e )
		{
			// Any failure is rethrown as GsFormatException with the original as cause, including
			// runtime errors from parsing a ref, binding or object id.
			throw new GsFormatException( e );
		}
	}

	/**
	 * Writes keys that load reads back. Revisions equal to -1 and a null parent list are skipped,
	 * not removed, so a key left by an earlier save stays in the config.
	 */
	public void save( Config repositoryConfig, String section, @Nullable String subsection )
	{
		// Null references are passed to setString as null rather than omitted.
		repositoryConfig.setString( section, subsection, "localBranchToCheckout", localBranchToCheckout == null ? null : localBranchToCheckout.getName() );
		repositoryConfig.setString( section, subsection, "branchBindingToCheckout", branchBindingToCheckout == null ? null : branchBindingToCheckout.toString() );
		repositoryConfig.setBoolean( section, subsection, "glueFeature", glueFeature );
		repositoryConfig.setBoolean( section, subsection, "sendCopyFroms", sendCopyFroms );
		if( targetRevision != -1 )
		{
			repositoryConfig.setLong( section, subsection, "targetRevision", targetRevision );
		}
		if( targetMinimalRevision != -1 )
		{
			repositoryConfig.setLong( section, subsection, "targetMinimalRevision", targetMinimalRevision );
		}
		repositoryConfig.setBoolean( section, subsection, "useLastModifiedRevision", useLastModifiedRevision );
		repositoryConfig.setBoolean( section, subsection, "gitSvnCompatibleParentSearching", gitSvnCompatibleParentSearching );
		repositoryConfig.setBoolean( section, subsection, "skipUuidCheck", skipUuidCheck );
		repositoryConfig.setBoolean( section, subsection, "createEmptyDirectories", createEmptyDirectories );
		// Each id is followed by ';', including the last, which is the trailing separator load
		// strips. Two ids therefore give "a;b;", and an empty collection gives "".
		if( substituteMergeParents != null )
		{
			final StringBuilder substituteMergeParentsStringBuilder = new StringBuilder();
			for( GsObjectId parent : substituteMergeParents )
			{
				substituteMergeParentsStringBuilder.append( parent );
				substituteMergeParentsStringBuilder.append( ';' );
			}
			repositoryConfig.setString( section, subsection, "substituteMergeParents", substituteMergeParentsStringBuilder.toString() );
		}
		if( substituteRevision != -1 )
		{
			repositoryConfig.setLong( section, subsection, "substituteRevision", substituteRevision );
		}
		repositoryConfig.setBoolean( section, subsection, "optimizeMinimalRevisionFetch", optimizeMinimalRevisionFetch );
	}

	/**
	 * Builds the copy on a fresh instance, then overwrites every field, so the constructor
	 * defaults never survive into the clone.
	 */
	public GsFetchParameters createClone()
	{
		final GsFetchParameters fetchParameters = new GsFetchParameters();
		// The ref and the branch binding are shared with the original, not duplicated.
		fetchParameters.localBranchToCheckout = localBranchToCheckout;
		fetchParameters.branchBindingToCheckout = branchBindingToCheckout;
		fetchParameters.glueFeature = glueFeature;
		fetchParameters.sendCopyFroms = sendCopyFroms;
		fetchParameters.targetRevision = targetRevision;
		fetchParameters.targetMinimalRevision = targetMinimalRevision;
		fetchParameters.useLastModifiedRevision = useLastModifiedRevision;
		fetchParameters.gitSvnCompatibleParentSearching = gitSvnCompatibleParentSearching;
		fetchParameters.skipUuidCheck = skipUuidCheck;
		fetchParameters.createEmptyDirectories = createEmptyDirectories;
		if( substituteMergeParents == null )
		{
			fetchParameters.substituteMergeParents = null;
		}
		else
		{
			// A new list is made so that adding to or removing from the clone's parents does not
			// affect this instance; the GsObjectId elements themselves are shared.
			fetchParameters.substituteMergeParents = new ArrayList<>();
			fetchParameters.substituteMergeParents.addAll( substituteMergeParents );
		}
		fetchParameters.substituteRevision = substituteRevision;
		fetchParameters.optimizeMinimalRevisionFetch = optimizeMinimalRevisionFetch;
		return fetchParameters;
	}

	/**
	 * The constructor's only step: a new instance checks out GsRef.MASTER with no branch binding
	 * and leaves both revision sentinels at -1.
	 */
	private void setupDefaultValues()
	{
		localBranchToCheckout = GsRef.MASTER;
		branchBindingToCheckout = null;
		targetRevision = -1;
		targetMinimalRevision = 0;
		gitSvnCompatibleParentSearching = true;
		glueFeature = true;
		sendCopyFroms = true;
		substituteRevision = -1;
		skipUuidCheck = false;
		createEmptyDirectories = true;
		useLastModifiedRevision = true;
		optimizeMinimalRevisionFetch = false;
	}
}
