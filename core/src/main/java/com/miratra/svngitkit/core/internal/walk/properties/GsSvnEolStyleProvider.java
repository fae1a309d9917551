/*
 * Maps the svn:eol-style and svn:mime-type properties of files to and from the git attributes
 * text, eol and svneol kept in an attributes tree. Reads go through getProperties, which queries
 * those attributes, translates them with GsEolTranslationTable and caches the result per path.
 * Writes are queued: changePropertyValue, createElement and fireContentsChanged record pending
 * paths, and persist later turns the pending entries for one directory's direct children into
 * attributes, possibly rewriting blobs with normalized line endings. filterInputStream converts
 * line endings of file contents using the same attributes, and getDefaultGitAttributesLines turns
 * auto-props into default attribute lines.
 */
package com.miratra.svngitkit.core.internal.walk.properties;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsFileContentsBuffer;
import com.miratra.svngitkit.core.internal.GsFileUtil;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.autoprops.GsAutoProps;
import com.miratra.svngitkit.core.internal.autoprops.GsAutoPropsEntry;
import com.miratra.svngitkit.core.internal.autoprops.IGsGitAttributesTranslator;
import com.miratra.svngitkit.core.internal.checkout.GsEolConverterInputStream;
import com.miratra.svngitkit.core.internal.editors.GsInputStreamInfo;
import com.miratra.svngitkit.core.internal.eol.GsEolAttributeValue;
import com.miratra.svngitkit.core.internal.eol.GsEolRule;
import com.miratra.svngitkit.core.internal.eol.GsEolTranslationTable;
import com.miratra.svngitkit.core.internal.eol.GsEolUtil;
import com.miratra.svngitkit.core.internal.eol.GsResolvedEolRule;
import com.miratra.svngitkit.core.internal.eol.GsSvnEolStyleValue;
import com.miratra.svngitkit.core.internal.eol.GsSvnMimeTypeValue;
import com.miratra.svngitkit.core.internal.eol.GsTextAttributeValue;
import com.miratra.svngitkit.core.internal.walk.GsTree;
import com.miratra.svngitkit.core.internal.walk.IGsTreeWalkIterator;
import com.miratra.svngitkit.core.internal.walk.config.GsAttribute;
import com.miratra.svngitkit.core.internal.walk.config.GsAttributeValue;
import com.miratra.svngitkit.core.internal.walk.config.GsAttributesLine;
import com.miratra.svngitkit.core.internal.walk.config.GsEolAttributeProcessor;
import com.miratra.svngitkit.core.internal.walk.config.GsRule;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.IGsTreeWalkElement;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.util.CompareUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNPropertyValue;

public class GsSvnEolStyleProvider extends GsAttributesBasedPropertiesProvider implements IGsGitAttributesTranslator
{
	/**
	 * Names of the git attributes this provider sets in persist and removes in deleteElement.
	 */
	public static Collection<String>	EOL_ATTRIBUTES = Arrays.asList( "text", "eol", "svneol" );

	private final GsRepository				repository;

	/**
	 * Pending svn:eol-style values keyed by full path; a null value means the file was created and
	 * the value must be derived again.
	 */
	private final Map<String, SVNPropertyValue>				newSvnEolStyle;
	private final Map<String, SVNPropertyValue>				newSvnMimeType;

	/**
	 * Cache of values computed by getProperties, keyed by path; a path counts as resolved only
	 * when both old maps contain it.
	 */
	private final Map<String, SVNPropertyValue>				oldSvnEolStyle;
	private final Map<String, SVNPropertyValue>				oldSvnMimeType;
	
	/**
	 * Per-path cache of repository binary checks; entries are dropped when contents change or a
	 * path is persisted.
	 */
	private final Map<String, Boolean>					binaryChecks;

	/**
	 * Paths whose contents changed, so persist recomputes their attributes even without a property
	 * change.
	 */
	private final Set<String>							pathsWithChangedContents;	
	
	/**
	 * When non-null, paths not matched by any entry get their properties lazily instead of through
	 * getQuickProperties.
	 */
	private Collection<String> pathsToRestrictPropertiesCalculation;

	public GsSvnEolStyleProvider(@NotNull GsRepository repository, @NotNull GsTree gitSvnAttributesTree) throws GsException
	{
		super(repository, gitSvnAttributesTree);
		this.repository = repository;
		
		newSvnEolStyle = new HashMap<String, SVNPropertyValue>();
		newSvnMimeType = new HashMap<String, SVNPropertyValue>();
		
		oldSvnEolStyle = new HashMap<String, SVNPropertyValue>();
		oldSvnMimeType = new HashMap<String, SVNPropertyValue>();
		
		binaryChecks = new HashMap<String, Boolean>();

		pathsWithChangedContents = new HashSet<String>();
	}

	/**
	 * Only file rules matter here because directories never get EOL properties.
	 */
	@Override
	public boolean shouldProcessDirOnlyRules()
	{
		return false;
	}
	
	@Override
	public boolean handles( String name )
	{
		return "svn:eol-style".equals( name ) || "svn:mime-type".equals( name );
	}

	/**
	 * Only pending paths that are direct file children of path are written; pending entries for
	 * deeper descendants, path itself or non-files are discarded, and paths outside path stay
	 * pending for a later call.
	 */
	@Override
	public void persist( IGsTreeWalkIterator iterator, String path ) throws GsException
	{
		Set<String> changedPaths = new HashSet<String>();

		changedPaths.addAll( newSvnEolStyle.keySet() );
		changedPaths.addAll( newSvnMimeType.keySet() );
		changedPaths.addAll( pathsWithChangedContents );
		
		for( String changedPath : changedPaths )
		{
			// Paths that GsPathUtil.isAncestor does not relate to path are left pending in the
			// maps.
			if( !GsPathUtil.isAncestor( changedPath, path, true ) )
			{
				continue;
			}

			boolean svnEolStyleChanged = newSvnEolStyle.containsKey( changedPath );
			boolean svnMimeTypeChanged = newSvnMimeType.containsKey( changedPath );
			
			String name = GsPathUtil.diffPath( path, changedPath );
			// A name containing "/" belongs to a deeper directory and gets no attributes in this
			// call.
			if( name.contains( "/" ) )
			{
				newSvnEolStyle.remove( changedPath );
				newSvnMimeType.remove( changedPath );
				continue;
			}

			if( name.length() == 0 )
			{
				newSvnEolStyle.remove( changedPath );
				newSvnMimeType.remove( changedPath );
				continue;
			}

			iterator.select( name );
			if( !iterator.get().getType().isFileLike() )
			{
				newSvnEolStyle.remove( changedPath );
				newSvnMimeType.remove( changedPath );
				continue;
			}
			
			final SVNPropertyValue svnEolStylePropertyValue;
			
			// An unchanged property keeps its current value, which may be absent when
			// getQuickProperties defers the path.
			if( svnEolStyleChanged )
			{
				svnEolStylePropertyValue = newSvnEolStyle.get( changedPath );
			}
			else
			{
				svnEolStylePropertyValue = getQuickProperties( iterator, changedPath ).get( "svn:eol-style" );
			}
			
			final SVNPropertyValue svnMimeTypePropertyValue;
			
			if( svnMimeTypeChanged )
			{
				svnMimeTypePropertyValue = newSvnMimeType.get( changedPath );
			}
			else
			{
				svnMimeTypePropertyValue = getQuickProperties( iterator, changedPath ).get( "svn:mime-type" );
			}
			
			GsSvnEolStyleValue svnEolStyleValue = GsSvnEolStyleValue.fromValueString( SVNPropertyValue.getPropertyAsString( svnEolStylePropertyValue ) );
			GsSvnMimeTypeValue svnMimeTypeValue = GsSvnMimeTypeValue.fromValueString( SVNPropertyValue.getPropertyAsString( svnMimeTypePropertyValue ) );

			GsEolTranslationTable translationTable = GsEolTranslationTable.getInstance();

			// The pair of SVN values picks the text and eol attribute values through the
			// translation table.
			GsEolRule eolRule = translationTable.getRule( svnEolStyleValue, svnMimeTypeValue );
			
			GsTextAttributeValue textAttributeValue = eolRule.getTextAttributeValue();
			GsEolAttributeValue eolAttributeValue = eolRule.getEolAttributeValue();

			// Selects the child again so iterator.get() refers to it when postProcessBlob rewrites
			// its blob.
			iterator.select( name );
			
			textAttributeValue = postProcessBlob( iterator.get(), textAttributeValue, svnEolStyleValue );

			// A file treated as non-text must not carry an eol attribute.
			if( textAttributeValue == GsTextAttributeValue.UNSET )
			{
				eolAttributeValue = GsEolAttributeValue.UNDEF;
			}

			Boolean binary = null;
			// The reverse rule is built from the table's text and eol values before any
			// post-processing, and decides whether a binary check is needed for the canonical
			// test.
			GsEolRule reverseRule = translationTable.getRule( eolRule.getTextAttributeValue(), eolRule.getEolAttributeValue() );

			// A text=SET file that the repository does not report as binary is stored as
			// text=auto.
			if( textAttributeValue == GsTextAttributeValue.SET )
			{
				if( binary == null )
				{
					binary = repository.binaryCheck( iterator.get().getId() );
				}

				if( !binary )
				{
					textAttributeValue = GsTextAttributeValue.AUTO;
				}
			}
			
			GsAttributeValue textValue = GsTextAttributeValue.toAttributeValue( textAttributeValue );
			GsAttributeValue eolValue = GsEolAttributeValue.toAttributeValue( eolAttributeValue );

			setAttribute( changedPath, "text", textValue );
			setAttribute( changedPath, "eol", eolValue );
			
			// A reverse rule that needs no binary check is evaluated as non-binary; otherwise the
			// cached per-path check is used.
			if( binary == null && reverseRule.requiresBinaryCheck() )
			{
				IGsTreeWalkElement element = iterator.get();
				binary = checkForBinary( changedPath, element );
			}
			else if( !reverseRule.requiresBinaryCheck() )
			{
				binary = false;
			}
			
			// svneol can be omitted in favour of text and eol only when both raw property strings
			// are losslessly representable and the table confirms the attribute values reproduce
			// them.
			boolean canonical = GsSvnEolStyleValue.canLosslesslyRepresent( getPropertyStringValue( svnEolStylePropertyValue ) ) && GsSvnMimeTypeValue.canLosslesslyRepresent( getPropertyStringValue( svnMimeTypePropertyValue ) ) && translationTable.areCanonical( svnEolStyleValue, svnMimeTypeValue, textAttributeValue, eolAttributeValue, binary );
			
			GsAttributeValue svnEolValue = GsEolUtil.getSvnEolAttributeValue( getPropertyStringValue( svnEolStylePropertyValue ), getPropertyStringValue( svnMimeTypePropertyValue ), canonical );

			setAttribute( changedPath, "svneol", svnEolValue );
			
			GsAssert.getLogger().debug( "For " + changedPath + " \"text\" and \"eol\" are set to \"" + textAttributeValue + "\" and \"" + eolAttributeValue + "\" because " + (svnEolStyleChanged ? "svn:eol-style was changed to " + svnEolStylePropertyValue + (svnEolStylePropertyValue == null ? " or the file was added" : "") : "") + (svnEolStyleChanged && svnMimeTypeChanged ? "; and " : "") + (svnMimeTypeChanged ? "svn:mime-type was changed to " + svnMimeTypePropertyValue + (svnMimeTypePropertyValue == null ? " or the file was added" : "") : "") );
			
			// Each written attribute is compared with the info attributes so conflicting settings
			// are reported.
			checkInfoAttributesContradiction( changedPath, new GsAttribute( "text", textValue ) );
			checkInfoAttributesContradiction( changedPath, new GsAttribute( "eol", eolValue ) );
			checkInfoAttributesContradiction( changedPath, new GsAttribute( "svneol", svnEolValue ) );

			// Clearing the pending entries and binary cache ensures a later persist does not
			// process this path again.
			newSvnEolStyle.remove( changedPath );
			newSvnMimeType.remove( changedPath );
			binaryChecks.remove( changedPath );
		}
	}

	@Override
	public Map<String, SVNPropertyValue> getQuickProperties( IGsTreeWalkIterator iterator, String path ) throws GsException
	{
        // Restricted-out paths return no properties here; getLazyProperties supplies them on
        // demand instead.
        if( shouldBeLoadedLazily( path, pathsToRestrictPropertiesCalculation ) )
        {
            return IGsTreeWalkElement.NO_PROPERTIES;
        }

		return getProperties( iterator.get(), path );
	}

	@Override
	public IGsLazyProperties getLazyProperties( IGsTreeWalkIterator iterator, String path ) throws GsException
	{
        // Returns a deferred loader only for paths that getQuickProperties skipped, and null
        // otherwise; the loader captures the element current at call time.
        if( shouldBeLoadedLazily(  path, pathsToRestrictPropertiesCalculation ) )
        {
			final IGsTreeWalkElement element = iterator.get();
	        return new IGsLazyProperties()
	        {
				@Override
				@NotNull
	            public Map<String, SVNPropertyValue> getProperties() throws GsException
	            {
					return GsSvnEolStyleProvider.this.getProperties( element, path );
	            }
	        };
        }
        return null;
	}

    /**
     * Returns an empty map for non-files; otherwise the values come from the cache or are derived
     * from attributes and then cached, and null values are left out of the returned map.
     */
    public Map<String, SVNPropertyValue> getProperties( IGsTreeWalkElement element, String path ) throws GsException
    {
        if( !element.getType().isFileLike() )
		{
			return IGsTreeWalkElement.NO_PROPERTIES;
		}

		final boolean svnEolStyleResolved = oldSvnEolStyle.containsKey( path );
		final boolean svnMimeTypeResolved = oldSvnMimeType.containsKey( path );
		
		final SVNPropertyValue svnEolStyleValue;
		final SVNPropertyValue svnMimeTypeValue;
		
		if( svnEolStyleResolved && svnMimeTypeResolved )
		{
			svnEolStyleValue = oldSvnEolStyle.get( path );
			svnMimeTypeValue = oldSvnMimeType.get( path );
		}
		else
		{
			GsEolAttributeProcessor processor = new GsEolAttributeProcessor();
			queryAttributes( path, processor );

			GsAttributeValue svnEolValueNotNull = processor.getSvnEolValueNotNull();
			
			// An explicit svneol attribute wins and supplies both properties directly, skipping
			// the text/eol translation.
			if( svnEolValueNotNull != GsAttributeValue.UNSET )
			{
		        svnEolStyleValue = SVNPropertyValue.create( GsEolUtil.svnEolStyle( svnEolValueNotNull ) );
		        svnMimeTypeValue = SVNPropertyValue.create( GsEolUtil.svnMimeType( svnEolValueNotNull ) );
		        oldSvnEolStyle.put(path, svnEolStyleValue);
		        oldSvnMimeType.put(path, svnMimeTypeValue);
			}
			else
			{
				GsAttributeValue textValueNotNull = processor.getTextValueNotNull();
				GsAttributeValue eolValueNotNull = processor.getEolValueNotNull();

				GsEolTranslationTable translationTable = GsEolTranslationTable.getInstance();
				GsEolRule eolRule = translationTable.getRule( GsTextAttributeValue.fromAttributeValue( textValueNotNull ), GsEolAttributeValue.fromAttributeValue( eolValueNotNull ) );

				final boolean binary;
				// Elements without a blob id, or rules that do not depend on contents, are
				// resolved as non-binary.
				if( element.getId() != null && eolRule.requiresBinaryCheck() )
				{
					binary = checkForBinary( path, element );
				}
				else
				{
					binary = false;
				}

				GsResolvedEolRule resolvedRule = eolRule.resolve( binary );

				svnEolStyleValue = SVNPropertyValue.create(resolvedRule.getSvnEolStyleValue().getValue());
				svnMimeTypeValue = SVNPropertyValue.create(resolvedRule.getSvnMimeTypeValue().getValue());
				oldSvnEolStyle.put(path, svnEolStyleValue);
				oldSvnMimeType.put(path, svnMimeTypeValue);
			}
		}

		Map<String, SVNPropertyValue> properties = new HashMap<String, SVNPropertyValue>();
		if( svnEolStyleValue != null )
		{
	        properties.put( "svn:eol-style", svnEolStyleValue );
		}
		if( svnMimeTypeValue != null )
		{
	        properties.put( "svn:mime-type", svnMimeTypeValue );
		}
		return properties;
    	
    }

	/**
	 * Non-file elements are ignored; for files only the two handled property names are queued, any
	 * other name is dropped by addForPropertyChanging.
	 */
	@Override
	public void changePropertyValue( IGsTreeWalkIterator iterator, String path, String name, SVNPropertyValue value ) throws GsException
	{
		IGsTreeWalkElement element = iterator.get();
		if( !element.getType().isFileLike() )
		{
			return;
		}

		addForPropertyChanging(path, name, value);
	}

	@Override
	public void createElement( IGsTreeWalkIterator iterator, String path ) throws GsException
	{
		// Null values mark both properties for recomputation in persist, which drops the entries
		// if the element is not a file.
		addForPropertyChanging(path, "svn:eol-style", null);
		addForPropertyChanging(path, "svn:mime-type", null);
	}

	@Override
	public void deleteElement(IGsTreeWalkIterator iterator, String path) throws GsException
	{
		// Removes the text, eol and svneol attributes recorded for the deleted path.
		deleteGitAttributes( path, new AttributeDeleteMatcher()
		{
			@Override
			public boolean matches( String key )
			{
				return key.equals( "text" ) || key.equals( "eol" ) || key.equals( "svneol" );
			}
		}, true );
	}
	
	@Override
	public void fireContentsChanged( IGsTreeWalkIterator iterator, String path )
	{
		pathsWithChangedContents.add( path );
		// The cached binary result no longer matches the new contents.
		binaryChecks.remove( path );
	}

	@Override
	public GsInputStreamInfo filterInputStream( IGsTreeWalkIterator iterator, String path, GsInputStreamInfo inputStream ) throws GsException
	{
		String name = iterator.get().getName();
	    Map<String, SVNPropertyValue> properties = getProperties( iterator.get(), GsPathUtil.concat(path, name) );
	                        
	    GsEolAttributeProcessor processor = new GsEolAttributeProcessor();
	    queryAttributes( GsPathUtil.concat(path, name), processor );

	    GsAttributeValue textValueNotNull = processor.getTextValueNotNull();
	    GsTextAttributeValue textAttributeValue = GsTextAttributeValue.fromAttributeValue( textValueNotNull );

        // text=auto is decided from the blob itself: binary means no conversion (UNSET), otherwise
        // text (SET); an element without a blob id counts as non-binary.
        if( textAttributeValue == GsTextAttributeValue.AUTO )
        {
	    	boolean binary = checkForBinary( iterator.get() );
	    	
	    	if( binary )
	    	{
	    		textAttributeValue = GsTextAttributeValue.UNSET;
	    	}
	    	else
	    	{
	    		textAttributeValue = GsTextAttributeValue.SET;
	    	}
	    }
        
        SVNPropertyValue svnEolStylePropertyValue = properties.get( "svn:eol-style" );
	    String svnEolStyleStringValue = SVNPropertyValue.getPropertyAsString( svnEolStylePropertyValue );

        return GsEolUtil.createSvnEolsConverterStream( inputStream, textAttributeValue, GsSvnEolStyleValue.fromValueString( svnEolStyleStringValue ) );
	}

	@Override
	public List<GsAttributesLine> getDefaultGitAttributesLines( GsAutoProps autoProps )
	{
		Map<String, SVNPropertyValue> svnEolStyles = new HashMap<String, SVNPropertyValue>();
		Map<String, SVNPropertyValue> svnMimeTypes = new HashMap<String, SVNPropertyValue>();
		
		// A later auto-props entry for the same pattern and property replaces an earlier one.
		for( GsAutoPropsEntry entry : autoProps.getEntries() )
		{
			GsRule rule = entry.getRule();
			String ruleString = rule.getPattern();
			
			if( !rule.isNameOnly() )
			{
				ruleString = "/" + ruleString;
			}
			
			Map<String, SVNPropertyValue> keeper;
			if( entry.getPropertyName().equals( "svn:eol-style" ) )
			{
				keeper = svnEolStyles;
			}
			else if( entry.getPropertyName().equals( "svn:mime-type" ) )
			{
				keeper = svnMimeTypes;
			}
			else
			{
				continue;
			}
			
			keeper.put( ruleString, entry.getPropertyValue() );
		}
		
		final List<String> rules = new ArrayList<String>( svnEolStyles.size() + svnMimeTypes.size() );
		
		// Collects each pattern once in first-seen order, including patterns of entries for other
		// properties, which then get a line built from null SVN values.
		for( GsAutoPropsEntry entry : autoProps.getEntries() )
		{
			String pattern = entry.getRule().isNameOnly() ? entry.getRule().getPattern() : "/" + entry.getRule().getPattern();
			
			if( rules.contains( pattern ) )
			{
				continue;
			}
			rules.add( pattern );
		}
		
		List<GsAttributesLine> attributesLines = new ArrayList<GsAttributesLine>( rules.size() );
		
		for( String rule : rules )
		{
			SVNPropertyValue svnEolStyle = svnEolStyles.get( rule );
			SVNPropertyValue svnMimeType = svnMimeTypes.get( rule );

			String svnEolStyleString = SVNPropertyValue.getPropertyAsString( svnEolStyle );
			String svnMimeTypeString = SVNPropertyValue.getPropertyAsString( svnMimeType );
			
			GsEolTranslationTable translationTable = GsEolTranslationTable.getInstance();

			GsSvnEolStyleValue svnEolStyleValue = GsSvnEolStyleValue.fromValueString( svnEolStyleString );
			GsSvnMimeTypeValue svnMimeTypeValue = GsSvnMimeTypeValue.fromValueString( svnMimeTypeString );
			GsEolRule eolRule = translationTable.getRule( svnEolStyleValue, svnMimeTypeValue );
			
			// Default lines are built without file contents, so the canonical test assumes a
			// non-binary file.
			boolean canonical = translationTable.areCanonical( svnEolStyleValue, svnMimeTypeValue, false );

			GsAttributeValue textValue = GsTextAttributeValue.toAttributeValue( eolRule.getTextAttributeValue() );
			GsAttributeValue eolValue = GsEolAttributeValue.toAttributeValue( eolRule.getEolAttributeValue() );
			GsAttributeValue svnEolValue = GsEolUtil.getSvnEolAttributeValue( svnEolStyleString, svnMimeTypeString, canonical );

			if( svnEolValue == null )
			{
				boolean requiresBinaryCheck = eolRule.requiresBinaryCheck();
				
				if( requiresBinaryCheck ||
					!CompareUtils.areEqual( svnEolStyleString, eolRule.resolve( false ).getSvnEolStyleValue().getValue() ) ||
					!CompareUtils.areEqual( svnMimeTypeString, eolRule.resolve( false ).getSvnMimeTypeValue().getValue() ) )
				{
					svnEolValue = GsEolUtil.getSvnEolAttributeValue( svnEolStyleString, svnMimeTypeString, canonical );
				}
			}

			GsAttribute textAttribute = new GsAttribute( "text", textValue );
			GsAttribute eolAttribute = new GsAttribute( "eol", eolValue );
			GsAttribute svnEolAttribute = new GsAttribute( "svneol", svnEolValue );

			// The line is "pattern text eol svneol"; the svneol part is left out only for the "*"
			// pattern when no svneol value was computed.
			GsAttributesLine attributesLine = new GsAttributesLine( rule + " " + textAttribute + " " + eolAttribute + (svnEolValue != null ? " " + svnEolAttribute : "*".equals( rule ) ? "" : " " + svnEolAttribute) );
			attributesLines.add( attributesLine );			
		}
		
		return attributesLines;
	}

	@Override
	protected Set<String> getPossiblyEmptyDirectories(String path) throws GsException {
		return Collections.emptySet();
	}

	@Override
	protected void prepareTree( IGsTreeWalkIterator iterator, String path ) throws GsException
	{
	}

	/**
	 * Returns UNDEF and UNSET unchanged; otherwise the blob is read through a mixed-EOL detector
	 * and converted to LF, and the file is downgraded to UNSET if its endings are mixed or differ
	 * from what the svn:eol-style expects.
	 */
	public GsTextAttributeValue postProcessBlob( IGsTreeWalkElement element, GsTextAttributeValue textAttributeValue, GsSvnEolStyleValue svnEolStyleValue ) throws GsException
	{
		if( textAttributeValue == GsTextAttributeValue.UNDEF || textAttributeValue == GsTextAttributeValue.UNSET )
		{
			return textAttributeValue;
		}

		GsObjectId elementId = GsAssert.assertNotNull( element.getId() );
		
		InputStream inputStream = repository.loadBlobAsStream( elementId );
		
		GsMixedEolsDetectorInputStream mixedEolsDetectorInputStream = new GsMixedEolsDetectorInputStream( inputStream );
		GsEolConverterInputStream eolConverterInputStream = new GsEolConverterInputStream( mixedEolsDetectorInputStream, GsEolAttributeValue.LF );
		
		GsFileContentsBuffer fileContentsBuffer = new GsFileContentsBuffer();
		try
		{
			// The whole blob must be read before the detector's results can be trusted.
			copyAndClose( eolConverterInputStream, fileContentsBuffer );
			
			if(mixedEolsDetectorInputStream.hasMixedEols() || (mixedEolsDetectorInputStream.hasEols() && mixedEolsDetectorInputStream.getEol() != getSvnFileContentsEol( svnEolStyleValue )) )
			{
				return GsTextAttributeValue.UNSET;
			}

			// Consistent files are stored with LF endings and the element is repointed to the new
			// blob.
			GsObjectId blobId = writeToBlob(fileContentsBuffer);
			element.setId(blobId);
			
			return textAttributeValue;
		}
		finally
		{
			// The buffer is released on every exit, including the early UNSET return.
			fileContentsBuffer.dispose();
		}
	}

    /**
     * Null disables restriction; an empty collection makes every path load lazily.
     */
    public void setPathsToRestrictPropertiesCalculation(@Nullable Collection<String> pathsToRestrictPropertiesCalculation)
    {
        this.pathsToRestrictPropertiesCalculation = pathsToRestrictPropertiesCalculation;
    }

    private String getPropertyStringValue( SVNPropertyValue svnEolStylePropertyValue )
	{
		if( svnEolStylePropertyValue != null && svnEolStylePropertyValue.isString() )
		{
			return SVNPropertyValue.getPropertyAsString( svnEolStylePropertyValue );
		}
		return null;
	}
	
	/**
	 * Both streams are closed even when copying fails.
	 */
	private void copyAndClose(InputStream source, OutputStream dest) throws GsException
	{
		try
		{
			GsFileUtil.copy(source, dest);
		}
		finally
		{
			GsFileUtil.close(source);
			GsFileUtil.close(dest);
		}
	}
	
	private GsObjectId writeToBlob(GsFileContentsBuffer fileContentsBuffer) throws GsException
	{
		InputStream is = fileContentsBuffer.getInputStream(false);
		try
		{
			return repository.writeBlob(is, fileContentsBuffer.getSize());
		}
		finally
		{
			GsFileUtil.close(is);
		}
	}

	/**
	 * Line ending expected in stored contents for a given svn:eol-style: LF and native map to LF,
	 * CRLF to CRLF, CR to UNSET; any other style throws IllegalArgumentException.
	 */
	private GsEolAttributeValue getSvnFileContentsEol(GsSvnEolStyleValue value)
	{
		switch( value )
        {
        case LF:
        case NATIVE:
        	return GsEolAttributeValue.LF;
        case CR:
        	return GsEolAttributeValue.UNSET;
        case CRLF:
        	return GsEolAttributeValue.CRLF;
        default:
        	throw new IllegalArgumentException("Unsupported svn:eol-style value \"" + value + "\"");
        }
	}

	/**
	 * Caches the result per path in binaryChecks so repeated queries for one path hit the
	 * repository once.
	 */
	private boolean checkForBinary( String path, IGsTreeWalkElement element ) throws GsException
	{
		Boolean existingCheck = binaryChecks.get( path );
		if( existingCheck != null )
		{
			return existingCheck.booleanValue();
		}

		boolean binary = checkForBinary( element );
		binaryChecks.put( path, binary );

		return binary;
	}
	
	private boolean checkForBinary( IGsTreeWalkElement element ) throws GsException
	{
		GsObjectId blobId = element.getId();

		// An element without a blob id is treated as non-binary.
		return blobId != null && repository.binaryCheck( blobId );
	}

	/**
	 * Names other than svn:eol-style and svn:mime-type are ignored.
	 */
	private void addForPropertyChanging(String path, String name, SVNPropertyValue value)
	{
		if( "svn:eol-style".equals( name ) )
		{
			newSvnEolStyle.put( path, value );
		}
		else if( "svn:mime-type".equals( name ) )
		{
			newSvnMimeType.put( path, value );
		}
	}

	/**
	 * Returns false when no restriction is set, and true when no restriction entry is related to
	 * path by GsPathUtil.isAncestor.
	 */
	private boolean shouldBeLoadedLazily( @NotNull String path, @Nullable Collection<String> pathsToRestrictPropertiesCalculation ) {
		if (pathsToRestrictPropertiesCalculation == null)
		{
			return false;
		}

		boolean parentFound = false;
		for( String pathToRestrictPropertiesCalculation : pathsToRestrictPropertiesCalculation )
		{
			if( GsPathUtil.isAncestor( path, pathToRestrictPropertiesCalculation, false ) )
			{
				parentFound = true;
				break;
			}
		}
		if( !parentFound )
		{
			return true;
		}
		
		return false;
	}

}
