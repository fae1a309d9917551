/*
 * Static helpers for slash-separated repository paths such as "a/b/c", for path patterns with at
 * most one '*' per segment, and for turning paths into strings that are usable in git ref names.
 * Paths are plain strings in which the empty string stands for the root, and depth counts
 * segments, so "a/b/c" has depth 3. The pattern helpers build on walkPathElements, which splits a
 * path on '/', and on matchSingleAsteriskPattern, which matches one segment against a pattern.
 * encodePath percent-encodes each segment with a UTF-8 URL encoder plus extra rules, and
 * decodePath reverses this with URLDecoder.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

public class GsPathUtil
{
	/**
	 * Drops the last segment, so "a/b/c" gives "a/b", and a path with no '/' such as "a" gives the
	 * root "". A leading slash is kept, so "/a/b" gives "/a", except for "/a", which gives "".
	 */
	@NotNull
	public static String getParent( @NotNull String path )
	{
		if ( path.length() == 0 )
			return "";

		final int slashPos = path.lastIndexOf( "/" );
		if ( slashPos == -1 )
			return "";
		else
			return path.substring( 0, slashPos );
	}

	/**
	 * Tests whether ancestor is a segment-wise prefix of path, and strict excludes equality. The
	 * empty ancestor covers every non-empty path, and a string prefix must be followed by '/' in
	 * path, so "a/bc" is not under "a/b". A path that ends in '/' is rejected. Example: ("a/b/c",
	 * "a/b", true) passes the prefix test, finds '/' at index 3 and returns true.
	 */
	public static boolean isAncestor( @NotNull String path, @NotNull String ancestor, boolean strict )
	{
		if ( path.length() < ancestor.length() )
			return false;

		if ( ancestor.length() == 0 )
			return path.length() != 0 || !strict;

		if ( !path.startsWith( ancestor ) )
			return false;

		if ( path.length() == ancestor.length() )
			return !strict;

		// When ancestor already ends in '/', the index lands on that shared slash, so "a/" counts
		// as an ancestor of "a/b".
		if ( path.charAt( ancestor.endsWith( "/" ) ? ancestor.length() - 1 : ancestor.length() ) != '/' )
			return false;

		if ( path.charAt( path.length() - 1 ) == '/' )
			return false;

		return true;
	}

	/**
	 * Counts segments as one plus the number of '/' characters, so "a/b/c" gives 3 and null or ""
	 * gives 0. Empty segments count too, so "a//b" gives 3.
	 */
	public static int getDepth( @Nullable String path )
	{
		if ( path == null )
			return 0;

		final int length = path.length();
		if ( length == 0 )
			return 0;

		int depth = 1;
		for ( int i = 0; i < length; i++ )
			if ( path.charAt( i ) == '/' )
				depth++;

		return depth;
	}

	/**
	 * Lazily yields the prefixes of path that end just before a '/', beginning with the prefix of
	 * startDepth segments, and yields the whole path last when visitPath is set. For "a/b/c" with
	 * startDepth 0 it yields "", "a", "a/b" and then "a/b/c" if visitPath is set; startDepth 1
	 * starts at "a" and startDepth 2 starts at "a/b". Each iterator() call starts over from
	 * startPos.
	 */
	@NotNull
	public static Iterable<String> walkParentPaths( @NotNull final String path, final int startDepth, final boolean visitPath )
	{
		final int length = path.length();
		int start = 0;
		// The scan stops at the startDepth-th '/', whose index is the length of the first prefix.
		// If the path has exactly startDepth segments, start becomes the full length, so only the
		// path itself can be yielded. If startDepth is larger, start stays past the end and
		// nothing is yielded.
		if ( startDepth > 0 )
		{
			int depth = 0;
			start = length + 1;
			for ( int i = 0; i < length; i++ )
			{
				if ( path.charAt( i ) == '/' )
					depth++;
				if ( depth == startDepth )
				{
					start = i;
					break;
				}
			}
			if ( length > 0 && depth == startDepth - 1 )
				start = length;
		}

		final int startPos = start;

		return new Iterable<String>()
		{
			@NotNull
			public Iterator<String> iterator()
			{
				return new Iterator<String>()
				{
					private int pos = startPos;
					private int lookThroughPos = startPos;

					public boolean hasNext()
					{
						return pos < length || visitPath && pos == length;
					}

					// Returns the current prefix, then moves pos to the next '/' or to the end of
					// the path. After the full path has been returned, pos goes past length, so
					// hasNext turns false.
					public String next()
					{
						final String returnPath = path.substring( 0, pos );
						lookThroughPos++;
						while ( lookThroughPos < length && path.charAt( lookThroughPos ) != '/' )
							lookThroughPos++;
						pos = lookThroughPos;
						return returnPath;
					}

					public void remove()
					{
						throw new UnsupportedOperationException();
					}
				};
			}
		};
	}

	/**
	 * @return The longest common ancestor of given from <code>path1</code> and <code>path2</code>
	 */
	@NotNull
	public static String getCommonPath( @NotNull String path1, @NotNull String path2 )
	{
		final int length1 = path1.length();
		final int length2 = path2.length();

		// The root is common to every path, so an empty input gives "".
		if ( length1 == 0 || length2 == 0 )
			return "";
		// commonLength tracks the index of the last '/' inside the shared prefix, so a mismatch in
		// the middle of a segment falls back to the last whole segment. For example, "a/bc" and
		// "a/bd" differ at index 3 and give "a".
		int commonLength = 0;
		for ( int i = 0; i < length1 && i < length2; i++ )
		{
			final char ch1 = path1.charAt( i );
			final char ch2 = path2.charAt( i );
			if ( ch1 != ch2 )
				return path1.substring( 0, commonLength );
			if ( ch1 == '/' )
				commonLength = i;
		}
		final String shorter = length1 < length2 ? path1 : path2;
		final String longer = length1 < length2 ? path2 : path1;
		// the shorter path is only an ancestor if the longer one continues with a separator
		if ( longer.length() == shorter.length() || longer.charAt( shorter.length() ) == '/' )
			return shorter;
		// Reached when the shorter path only shares part of its last segment, as with "a/b" and
		// "a/bc", which gives "a".
		return path1.substring( 0, commonLength );
	}

	/**
	 * Counts the segments both paths share, with the same notion of ancestry as getCommonPath.
	 * "a/b/c" and "a/b/d" give 2, "a/b" and "a/b/c" give 2, and "a/b" and "a/bc" give 1.
	 */
	public static int getCommonDepth( @NotNull String path1, @NotNull String path2 )
	{
		final int length1 = path1.length();
		final int length2 = path2.length();

		if ( length1 == 0 || length2 == 0 )
			return 0;
		int commonDepth = 0;

		final int length = Math.min( length1, length2 );
		for ( int i = 0; i < length; i++ )
		{
			final char ch1 = path1.charAt( i );
			final char ch2 = path2.charAt( i );
			if ( ch1 != ch2 )
				return commonDepth;
			// A '/' in the last position of either path closes no further segment, so it is not
			// counted.
			if ( ch1 == '/' && i < length1 - 1 && i < length2 - 1 )
				commonDepth++;
		}
		// With no mismatch, the last compared segment is complete only if each path either ends
		// there or continues with '/', and in that case it adds one.
		if ( ( length1 == length || path1.charAt( length ) == '/' ) && ( length2 == length || path2.charAt( length ) == '/' ) )
			return commonDepth + 1;
		return commonDepth;
	}

	/**
	 * Keeps the first depth segments by cutting before the depth-th '/' that is not the final
	 * character. For example, "a/b/c" with depth 2 gives "a/b". A depth of 0 gives the root "",
	 * and a depth at or beyond the path's depth returns the path whole.
	 */
	@NotNull
	public static String truncateToDepth( @NotNull String path, int depth )
	{
		if ( depth == 0 )
			return "";

		final int length = path.length();
		int d = 0;
		for ( int i = 0; i < length; i++ )
		{
			char ch = path.charAt( i );
			if ( ch == '/' && i < length - 1 )
				d++;
			if ( d == depth )
				return path.substring( 0, i );
		}

		return path;
	}

	/**
	 * Any non-empty input must start with '/', which is checked through GsAssert; the empty string
	 * is returned unchanged.
	 */
	@NotNull
	public static String removeLeadingSlash( @NotNull String path )
	{
		if ( path.length() == 0 )
			return path;

		GsAssert.assertTrue( path.charAt( 0 ) == '/' );
		return path.substring( 1 );
	}

	/**
	 * True when either path is an ancestor of the other, or when they are equal, because both
	 * checks are non-strict.
	 */
	public static boolean related( @NotNull String path, @NotNull String changedPath )
	{
		return isAncestor( path, changedPath, false ) || isAncestor( changedPath, path, false );
	}

	/**
	 * Joins with one '/' and treats an empty side as the root, so concat("", "a") gives "a".
	 * Slashes already at the join are not collapsed.
	 */
	@NotNull
	public static String concat( @NotNull String prefix, @NotNull String path )
	{
		if ( prefix.length() == 0 )
			return path;
		if ( path.length() == 0 )
			return prefix;
		return prefix + "/" + path;
	}

	/**
	 * Returns the last segment: "a/b" gives "b", a path without '/' is its own name, and a
	 * trailing '/' gives "".
	 */
	@NotNull
	public static String getName( @NotNull String path )
	{
		if ( path.length() == 0 )
			return "";
		int slashPos = path.lastIndexOf( "/" );
		if ( slashPos == -1 )
			return path;
		return path.substring( slashPos + 1 );
	}

	/**
	 * Both absolute paths are converted to '/' separators first, so the string overload compares
	 * them the same way on every platform.
	 */
	@Nullable
	public static String diffPath( @NotNull File parent, @NotNull File file )
	{
		final String rootPath = parent.getAbsolutePath().replace( File.separator, "/" );
		final String filePath = file.getAbsolutePath().replace( File.separator, "/" );
		return diffPath( rootPath, filePath );
	}

	/**
	 * Returns file relative to parent. It gives "" when they are equal or when file is null or
	 * empty, returns file itself when parent is null or empty, and gives null when file lies
	 * outside parent. Adding '/' before the prefix test keeps "/rx/a" out of "/r", while "/r/a/b"
	 * under "/r" gives "a/b".
	 */
	@Nullable
	public static String diffPath( @Nullable String parent, @Nullable String file )
	{
		if ( file == null || file.length() == 0 )
		{
			GsAssert.assertTrue( file == null || file.length() == 0 );
			return "";
		}

		if ( file.equals( parent ) )
			return "";

		if ( parent == null || parent.length() == 0 )
			return file;

		if ( !file.startsWith( parent + "/" ) )
			return null;

		return file.substring( parent.length() + 1, file.length() );
	}

	/**
	 * Requires prefix to be path itself or an ancestor of it, which is checked via GsAssert. It
	 * strips the prefix plus the separating '/', so removing "a" from "a/b" leaves "b" and
	 * removing a path from itself leaves "".
	 */
	@NotNull
	public static String removePrefix( @NotNull String prefix, @NotNull String path )
	{
		GsAssert.assertTrue( isAncestor( path, prefix, false ) );

		if ( prefix.length() == 0 )
			return path;

		if ( prefix.length() == path.length() )
			return "";

		return path.substring( prefix.length() + 1 );
	}

	public static boolean isWildcard( @NotNull String glob )
	{
		return glob.contains( "*" );
	}

	@NotNull
	public static String tail( @NotNull String path )
	{
		return SVNPathUtil.tail( path );
	}

	@NotNull
	public static String removeTail( @NotNull String path )
	{
		return SVNPathUtil.removeTail( path );
	}

	/**
	 * Returns the segment of path directly below ancestor, which must be a strict ancestor. For
	 * example, "a/b/c" under "a" gives "b", and under the root "" gives "a".
	 */
	@NotNull
	public static String instantChild( @NotNull String path, @NotNull String ancestor )
	{
		GsAssert.assertTrue( isAncestor( path, ancestor, true ) );

		final int startPos = ancestor.length() == 0 ? 0 : ancestor.length() + 1;

		if ( path.startsWith( "/" ) )
			path = path.substring( 1 );

		int endPos = path.indexOf( "/", startPos );
		if ( endPos == -1 )
			endPos = path.length();
		return path.substring( startPos, endPos );
	}

	/**
	 * Splits on '/' with a StringTokenizer, which skips empty segments, so "/a//b/" yields "a" and
	 * "b". Each iterator() call builds a new tokenizer, so the Iterable can be walked repeatedly.
	 */
	@NotNull
	public static Iterable<String> walkPathElements( @NotNull final String path )
	{
		return new Iterable<String>()
		{
			@NotNull
			public Iterator<String> iterator()
			{
				return new Iterator<String>()
				{
					final StringTokenizer pathElements = new StringTokenizer( path, "/", false );

					public boolean hasNext()
					{
						return pathElements.hasMoreTokens();
					}

					public String next()
					{
						return pathElements.nextToken();
					}

					public void remove()
					{
						throw new UnsupportedOperationException();
					}
				};
			}
		};
	}

	public static boolean pathPatternsIntersect( @NotNull String pattern1, @NotNull String pattern2 )
	{
		final int depth1 = getDepth( pattern1 );
		final int depth2 = getDepth( pattern2 );

		if ( depth1 != depth2 )
			return false;

		final Iterable<String> pathElements1 = walkPathElements( pattern1 );
		final Iterable<String> pathElements2 = walkPathElements( pattern2 );

		final Iterator<String> iterator1 = pathElements1.iterator();
		final Iterator<String> iterator2 = pathElements2.iterator();

		while ( iterator1.hasNext() && iterator2.hasNext() )
		{
			final String element1 = iterator1.next();
			final String element2 = iterator2.next();

			if ( !patternsIntersect( element1, element2 ) )
				return false;
		}

		return true;
	}

	/**
	 * Returns the segment that matched to (single asterisk) <code>pattern</code>
	 */
	@Nullable
	public static String matchSingleAsteriskPattern( @NotNull String pattern, @NotNull String s )
	{
		final int pos = pattern.indexOf( '*' );
		if ( pos < 0 )
			return pattern.equals( s ) ? pattern : null;

		final String prefix = pattern.substring( 0, pos );
		final String suffix = pattern.substring( pos + "*".length() );

		// The length check keeps prefix and suffix from overlapping in s: pattern "ab*ba" against
		// "aba" would otherwise pass both startsWith and endsWith.
		if ( s.length() < prefix.length() + suffix.length() )
			return null;

		// Only the first '*' is special, so any later asterisk is matched literally as part of the
		// suffix. Pattern "feature-*-x" on "feature-foo-x" returns "foo", and an empty match
		// returns "" rather than null.
		return s.startsWith( prefix ) && s.endsWith( suffix ) ? s.substring( prefix.length(), s.length() - suffix.length() ) : null;
	}

	/**
	 * A lone '*' matches any segment, including an empty one. Otherwise the segment must be equal
	 * to the pattern or match it as a single-asterisk pattern, so a pattern with no '*' matches
	 * only itself.
	 */
	public static boolean patternsMatch( @NotNull String pattern, @NotNull String s )
	{
		if ( pattern.equals( "*" ) || pattern.equals( s ) )
			return true;

		final int pos = pattern.indexOf( '*' );
		if ( pos < 0 )
			return false;

		return matchSingleAsteriskPattern( pattern, s ) != null;
	}

	public static boolean patternAncestorMatches( @NotNull final String pattern, @NotNull final String path, final boolean strict )
	{
		final Iterator<String> patternIterator = walkPathElements( pattern ).iterator();
		final Iterator<String> pathIterator = walkPathElements( path ).iterator();

		while ( true )
		{
			final boolean patternIteratorHasNext = patternIterator.hasNext();
			final boolean pathIteratorHasNext = pathIterator.hasNext();

			if ( !patternIteratorHasNext && !pathIteratorHasNext )
				return !strict;

			if ( !pathIteratorHasNext )
				return true;

			if ( !patternIteratorHasNext )
				return false;

			final String patternElement = patternIterator.next();
			final String pathElement = pathIterator.next();

			if ( !patternsMatch( patternElement, pathElement ) )
				return false;
		}
	}

	public static boolean patternFullyIncludes( @NotNull String pathPattern1, @NotNull String pathPattern2 )
	{
		final String[] slices1 = pathPattern1.split( "/" );
		final String[] slices2 = pathPattern2.split( "/" );

		if ( slices1.length != slices2.length )
			return false;

		final int length = slices1.length;
		for ( int i = 0; i < length; i++ )
		{
			if ( !slices1[i].equals( slices2[i] ) && !slices1[i].equals( "*" ) )
				return false;
		}

		return true;
	}

	/**
	 * Returns the text after the last '.' in the last segment, so "a/b.tar.gz" gives "gz".
	 * "dir.x/file" gives "" because its dot belongs to a directory, and a name that starts with
	 * '.', such as ".gitignore", has no extension.
	 */
	@NotNull
	public static String getExtension( @NotNull String path )
	{
		final int pos = path.lastIndexOf( '.' );
		if ( pos == -1 || pos < path.lastIndexOf( '/' ) )
			return "";
		if ( GsPathUtil.getName( path ).startsWith( "." ) )
			return "";

		return path.substring( pos + 1 );
	}

	/**
	 * Encodes each non-empty segment on its own so that '/' stays a separator: "a b/c+d" becomes
	 * "a+b/c%2Bd". Empty segments are dropped by walkPathElements.
	 */
	@NotNull
	public static String encodePath( @NotNull String path )
	{
		if ( path.length() == 0 )
			return "";
		final Iterable<String> pathElements = GsPathUtil.walkPathElements( path );
		final StringBuilder refNameBuilder = new StringBuilder();
		for ( String pathElement : pathElements )
		{
			refNameBuilder.append( encodePathElement( pathElement ) ).append( '/' );
		}
		refNameBuilder.deleteCharAt( refNameBuilder.length() - 1 ); // remove trailing '/'
		return refNameBuilder.toString();
	}

	/**
	 * Reverses encodePath segment by segment. A malformed escape, such as a trailing '%', surfaces
	 * as a GsFormatException from decodeString.
	 */
	@NotNull
	public static String decodePath( @NotNull String encodedPath ) throws GsFormatException
	{
		if ( encodedPath.length() == 0 )
			return "";
		final Iterable<String> pathElements = GsPathUtil.walkPathElements( encodedPath );
		final StringBuilder refNameBuilder = new StringBuilder();
		for ( String pathElement : pathElements )
		{
			refNameBuilder.append( decodePathElement( pathElement ) ).append( '/' );
		}
		refNameBuilder.deleteCharAt( refNameBuilder.length() - 1 ); // remove trailing '/'
		return refNameBuilder.toString();
	}

	public static boolean isAscii( char c )
	{
		return c >= 0 && c < 128;
	}

	/**
	 * Accepts the root "" or a path with no leading '/', no trailing '/' and no empty segment
	 * ("//").
	 */
	public static boolean isCorrectPath( @NotNull String path )
	{
		if ( path.length() == 0 )
			return true;
		if ( path.startsWith( "/" ) || path.endsWith( "/" ) )
			return false;
		if ( path.contains( "//" ) )
			return false;
		return true;
	}

	/**
	 * Allows at most one '*' in each segment, which is the form matchSingleAsteriskPattern
	 * handles.
	 */
	public static boolean isSingleAsteriskPattern( @NotNull String path )
	{
		final String[] slices = path.split( "/" );
		for ( String slice : slices )
		{
			int svnAsterisksInSlice = 0;
			for ( int i = 0; i < slice.length(); i++ )
			{
				char c = slice.charAt( i );
				if ( c == '*' )
					svnAsterisksInSlice++;
			}
			if ( svnAsterisksInSlice > 1 )
				return false;
		}
		return true;
	}

	/**
	 * Throws GsFormatException if the pattern fails isCorrectPath or has a segment with several
	 * '*'; otherwise it returns normally.
	 */
	public static void checkForSupportedPattern( @NotNull String pattern ) throws GsFormatException
	{
		if ( !isCorrectPath( pattern ) )
			throw new GsFormatException( "Pattern \"" + pattern + "\" is not empty and doesn't have format segment1/segment2/.../segmentN" );

		if ( !isSingleAsteriskPattern( pattern ) )
			throw new GsFormatException( "A segment of " + pattern + " contains several '*', this is not allowed" );
	}

	/**
	 * User info is stripped from both URLs first, so a login embedded in only one of them does not
	 * change the outcome. The containment check itself is done by SVNKit on the decoded strings.
	 */
	public static boolean isWithinBaseUrl( @NotNull GsSvnUrl baseUrl, @NotNull GsSvnUrl url ) throws GsFormatException
	{
		baseUrl = baseUrl.removeUserInfo();
		url = url.removeUserInfo();
		return SVNPathUtil.isWithinBasePath( baseUrl.toDecodedString(), url.toDecodedString() );
	}

	/**
	 * As in isWithinBaseUrl, user info is removed before SVNKit computes the path of url relative
	 * to baseUrl.
	 */
	public static String getRelativePath( @NotNull GsSvnUrl baseUrl, @NotNull GsSvnUrl url ) throws GsFormatException
	{
		baseUrl = baseUrl.removeUserInfo();
		url = url.removeUserInfo();
		return SVNPathUtil.getRelativePath( baseUrl.toDecodedString(), url.toDecodedString() );
	}

	/**
	 * Checks whether two single-segment patterns can match a common string. A bare '*' or equal
	 * text always intersects, and if only one side has '*', the literal side must match it. With
	 * '*' on both sides, the text before each first '*' must be prefix-compatible and the text
	 * after each last '*' suffix-compatible. For example, "ab*" and "a*c" pass both tests (both
	 * match "abc"), while "a*" and "b*" fail on their prefixes.
	 */
	private static boolean patternsIntersect( @NotNull String element1, @NotNull String element2 )
	{
		if ( "*".equals( element1 ) || "*".equals( element2 ) )
			return true;

		if ( element1.equals( element2 ) )
			return true;

		final int firstPos1 = element1.indexOf( '*' );
		final String prefix1 = firstPos1 == -1 ? element1 : element1.substring( 0, firstPos1 );
		final int firstPos2 = element2.indexOf( '*' );
		final String prefix2 = firstPos2 == -1 ? element2 : element2.substring( 0, firstPos2 );

		if ( firstPos1 == -1 && firstPos2 == -1 )
			return false;

		if ( firstPos1 == -1 )
			return patternsMatch( element2, element1 );
		if ( firstPos2 == -1 )
			return patternsMatch( element1, element2 );

		if ( !prefix1.startsWith( prefix2 ) && !prefix2.startsWith( prefix1 ) )
			return false;

		final int lastPos1 = element1.lastIndexOf( '*' );
		final String postfix1 = lastPos1 == -1 ? element1 : element1.substring( lastPos1 + 1 );
		final int lastPos2 = element2.lastIndexOf( '*' );
		final String postfix2 = lastPos2 == -1 ? element2 : element2.substring( lastPos2 + 1 );

		if ( !postfix1.endsWith( postfix2 ) && !postfix2.endsWith( postfix1 ) )
			return false;

		return true;
	}

	@NotNull
	private static String encodePathElement( @NotNull String refName )
	{
		try
		{
			return encodeString( refName );
		}
		catch ( UnsupportedEncodingException e )
		{
			// ignore
			return refName;
		}
	}

	@NotNull
	private static String decodePathElement( @NotNull String encodedRefName ) throws GsFormatException
	{
		try
		{
			return decodeString( encodedRefName );
		}
		catch ( UnsupportedEncodingException e )
		{
			// ignore
			return encodedRefName;
		}
	}

	/**
	 * Copies each character unless shouldBeEncoded flags it, and turns flagged characters into
	 * UTF-8 percent escapes. A surrogate pair is encoded as one code point, and the extra
	 * increment skips its low half. '.' and '*' go to manuallyEncode. For example, "é" becomes
	 * "%C3%A9", and a space becomes "+", which URLDecoder turns back into a space.
	 */
	@NotNull
	private static String encodeString( @NotNull String s ) throws UnsupportedEncodingException
	{
		final StringBuilder encodedString = new StringBuilder();
		for ( int i = 0; i < s.length(); i++ )
		{
			final char c = s.charAt( i );
			if ( shouldBeEncoded( s, i, c ) )
			{
				final String encodedChar;
				if ( Character.isHighSurrogate( c ) && i + 1 < s.length() && Character.isLowSurrogate( s.charAt( i + 1 ) ) )
				{
					encodedChar = URLEncoder.encode( s.substring( i, i + 2 ), "UTF-8" );
					i++;
				}
				else if ( canBeEncodedByUrlEncoder( c ) )
				{
					encodedChar = URLEncoder.encode( String.valueOf( c ), "UTF-8" );
				}
				else
				{
					encodedChar = manuallyEncode( c );
				}
				encodedString.append( encodedChar );
			}
			else
			{
				encodedString.append( c );
			}
		}
		return encodedString.toString();
	}

	@NotNull
	private static String decodeString( @NotNull String s ) throws UnsupportedEncodingException, GsFormatException
	{
		try
		{
			return URLDecoder.decode( s, "UTF-8" );
		}
		catch ( IllegalArgumentException e )
		{
			throw new GsFormatException( e );
		}
	}

	/**
	 * Combines the fixed character rules, the platform rules and the position rules; any one of
	 * them is enough to flag a character.
	 */
	private static boolean shouldBeEncoded( String s, int i, char c )
	{
		return shouldBeEncoded( c )
				|| shouldBeEncodedForCurrentOs( c )
				|| shouldBeEncodedInContext( s, i, c );
	}

	/**
	 * Position rules within a segment: a '.' at the start, at the end or followed by another '.',
	 * an '@' followed by '{', and the first character of a trailing ".lock". So "a..b" becomes
	 * "a%2E.b", "x.lock" becomes "x%2Elock" and "a@{b" becomes "a%40{b".
	 */
	private static boolean shouldBeEncodedInContext( String s, int i, char c )
	{
		if ( c == '.' && i == 0 )
			return true;
		if ( c == '.' && i == s.length() - 1 )
			return true;
		if ( c == '.' && isNextCharacter( s, i, '.' ) )
			return true;
		if ( c == '@' && isNextCharacter( s, i, '{' ) )
			return true;
		if ( s.endsWith( ".lock" ) && i == s.length() - ".lock".length() )
			return true;
		return false;
	}

	/**
	 * Adds the characters that Windows does not allow in filenames, but only when
	 * GsRepository.isWindows() is true. The same name can therefore encode differently per
	 * platform: for example '"' becomes "%22" only on Windows. decodePath restores both forms.
	 */
	private static boolean shouldBeEncodedForCurrentOs( char c )
	{
		if ( GsRepository.isWindows() )
			return !isWindowsValidFilenameChar( c );

		return false;
	}

	private static boolean isNextCharacter( String s, int i, char c )
	{
		return i + 1 < s.length() && s.charAt( i + 1 ) == c;
	}

	/**
	 * '%' and '+' must be escaped because URLDecoder reads them as the start of an escape and as a
	 * space. DEL (127) is ASCII, so isValidGitRefChar lets it through, which is why it is listed
	 * here.
	 */
	private static boolean shouldBeEncoded( char c )
	{
		return !isValidGitRefChar( c )
				|| c == ';'
				|| c == '%'
				|| c == '+'
				|| c == 127;
	}

	/**
	 * Rejects non-ASCII characters, control characters and space (0 to 0x20), and the characters ~
	 * ^ : \ ? [ *, which git does not allow in ref names.
	 */
	private static boolean isValidGitRefChar( char c )
	{
		if ( !isAscii( c ) )
			return false;

		if ( ( c >= (char) 0 && c <= (char) 0x20 ) ||
				c == '~' ||
				c == '^' ||
				c == ':' ||
				c == '\\' ||
				c == '?' ||
				c == '[' ||
				c == '*' )
			return false;

		return true;
	}

	private static boolean isWindowsValidFilenameChar( char c )
	{
		return c != '\\' &&
				c != ':' &&
				c != '*' &&
				c != '?' &&
				c != '"' &&
				c != '<' &&
				c != '>' &&
				c != '|' &&
				c != '`';
	}

	/**
	 * URLEncoder leaves '.' and '*' unchanged, so these two would otherwise come out unescaped.
	 */
	private static boolean canBeEncodedByUrlEncoder( char c )
	{
		return c != '*' && c != '.';
	}

	/**
	 * Gives fixed escapes for the two characters that canBeEncodedByUrlEncoder excludes; any other
	 * character is returned as it is.
	 */
	private static String manuallyEncode( char c )
	{
		switch ( c )
		{
			case '.':
				return "%2E";
			case '*':
				return "%2A";
			default:
				return String.valueOf( c );
		}
	}
}
