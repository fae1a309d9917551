/*
 * Turns a textual list of property specs into a map from property key to field name, then fills
 * those keys from a translated commit. parse splits the text on commas and whitespace and matches
 * each token as either a bare field name or key=name, giving bare names a default key.
 * buildProperties walks that map and reads the matching commit value, or the original author for
 * svnUser. Default keys come from the static initializer, which joins the product name from
 * ProductInfo, a colon and the field name. It runs when the class loads, before parse can need
 * them.
 */
package org.tmatesoft.translator.license;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.miratra.svngitkit.core.model.TreeId;
import org.tmatesoft.translator.commit.CommitInfo;
import org.tmatesoft.translator.util.ProductInfo;

public class PropertyMapping {

    private static final String prefix;
    public static final String AUTHOR_KEY;
    public static final String COMMITTER_KEY;
    public static final String DATE_KEY;
    public static final String LOG_KEY;
    public static final String COMMIT_KEY;
    public static final String SVN_USER_KEY;
    public static final String AUTHOR_NAME = "author";
    public static final String COMMITTER_NAME = "committer";
    public static final String DATE_NAME = "date";
    public static final String LOG_NAME = "log";
    public static final String COMMIT_NAME = "commit";
    public static final String SVN_USER_NAME = "svnUser";
    private static final String NAME_PATTERN = "^((.+)=)?(author|committer|date|log|commit|svnUser)$";
    private final Map mappings;

    /**
     * A null value gives an empty mapping. Commas count as separators, so 'sig=author, log'
     * becomes the tokens 'sig=author', '' and 'log': the empty token fails the pattern, 'sig' maps
     * to author, and the default log key maps to log.
     */
    public static PropertyMapping parse( String value ) {
        Map map = new HashMap();
        if( value == null )
            return new PropertyMapping( map );
        value = value.trim();
        String parts[] = value.replace( ',', ' ' ).split( "\\s" );
        Pattern pattern = Pattern.compile( "^((.+)=)?(author|committer|date|log|commit|svnUser)$" );
        int i = 0;
        for( int n = parts.length; i < n; i++ ) {
            String part = parts[i];
            Matcher matcher = pattern.matcher( part );
            if( matcher.matches() ) {
                String name = matcher.group( 3 );
                // Group 2 is the text before the last '=' because '.+' is greedy, so 'a=b=log'
                // gives key 'a=b'. A repeated key keeps the name given last, while one name may
                // appear under several keys.
                String key = matcher.group( 2 ) != null ? matcher.group( 2 ) : keyFor( name );
                if( key != null && name != null )
                    map.put( key, name );
            }
        }

        return new PropertyMapping( map );
    }

    /**
     * Returns the default prefixed key for a field name, or null for any other name.
     */
    private static String keyFor( String name ) {
        if( "author".equals( name ) )
            return AUTHOR_KEY;
        if( "committer".equals( name ) )
            return COMMITTER_KEY;
        if( "date".equals( name ) )
            return DATE_KEY;
        if( "log".equals( name ) )
            return LOG_KEY;
        if( "commit".equals( name ) )
            return COMMIT_KEY;
        if( "svnUser".equals( name ) )
            return SVN_USER_KEY;
        else
            return null;
    }

    /**
     * Keeps the given map itself, keyed by property key with field names as values.
     */
    public PropertyMapping( Map mappings ) {
        this.mappings = mappings;
    }

    /**
     * Produces a map from property key to string value. A null commit still yields the svnUser
     * entry, and any field that reads as null is left out rather than stored.
     */
    public Map buildProperties( CommitInfo translatedCommit, String originalAuthor ) {
        Map properties = new HashMap();
        for( Iterator iterator = mappings.keySet().iterator(); iterator.hasNext(); ) {
            String key = (String)iterator.next();
            String name = (String)mappings.get( key );
            if( translatedCommit != null ) {
                if( "author".equals( name ) ) {
                    String value = translatedCommit.getAuthor();
                    if( value != null )
                        properties.put( key, value );
                } else
                if( "committer".equals( name ) ) {
                    String value = translatedCommit.getCommitter();
                    if( value != null )
                        properties.put( key, value );
                } else
                if( "date".equals( name ) ) {
                    String value = translatedCommit.getDate();
                    if( value != null )
                        properties.put( key, value );
                } else
                if( "log".equals( name ) ) {
                    String value = translatedCommit.getLog();
                    if( value != null )
                        properties.put( key, value );
                } else
                if( "commit".equals( name ) ) {
                    // The commit id is stored in its toString form.
                    TreeId value = translatedCommit.getCommitId();
                    if( value != null )
                        properties.put( key, value.toString() );
                }
            }
            if( "svnUser".equals( name ) && originalAuthor != null )
                properties.put( key, originalAuthor );
        }

        return properties;
    }

    static  {
        prefix = ProductInfo.getInstance().getName() + ":";
        AUTHOR_KEY = prefix + "author";
        COMMITTER_KEY = prefix + "committer";
        DATE_KEY = prefix + "date";
        LOG_KEY = prefix + "log";
        COMMIT_KEY = prefix + "commit";
        SVN_USER_KEY = prefix + "svnUser";
    }
}
