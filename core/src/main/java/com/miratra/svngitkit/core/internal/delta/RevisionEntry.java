/*
 * Holds one revision's state within LogEditor: its change record, its own editor context and tree
 * directory editor built from the owner's settings at construction time, and the skip depth and
 * active flag that decide whether the owner forwards events to it.
 */
package com.miratra.svngitkit.core.internal.delta;

import com.miratra.svngitkit.core.internal.ChangeContext;

class RevisionEntry
{
    final LogEditor owner;
    private ChangeContext revision;
    private EditorContext editor;
    private DirEditor dirEditor;
    /**
     * Nesting count of skips. It goes up once per enter call the entry sits out and down once per
     * matching leave call.
     */
    private int skipDepth;
    private boolean active;

    public RevisionEntry( LogEditor owner, ChangeContext revision )
    {
        this.owner = owner;
        this.editor = new DefaultEditorContext( owner.target, owner.context, owner.settings, owner.strictMode, owner.noCache, owner.checkEol, owner.forceOverwrite );
        // The filter spec is copied once here, so changing it on the owner later does not reach
        // this entry.
        this.editor.setFilterSpec( owner.observer );
        // Streaming mode pairs ParentSource.ALL with the full content fetcher; otherwise NONE is
        // paired with the light fetcher.
        ParentSource source = owner.streaming ? ParentSource.ALL : ParentSource.NONE;
        ContentFetcher contentFetcher = owner.streaming ? new FullContentFetcher( editor, owner.target, owner.context, owner.basePath ) : new LightContentFetcher( editor, owner.target, owner.context, owner.basePath );
        dirEditor = new TreeDirEditor( editor, owner.target, owner.context, source, contentFetcher, owner.useLfs, owner.objectDb );
        dirEditor.setChangeContext( revision );

        skipDepth = 0;
        this.revision = revision;
        // Entries start active; visitFile deactivates all but one, and visitDir reactivates all.
        active = true;
    }

    public long getRevisionNumber()
    {
        return this.revision.getRevision();
    }

    public ChangeContext getRecord()
    {
        return this.revision;
    }

    public EditorContext getEditor()
    {
        return this.editor;
    }

    public DirEditor getDirEditor()
    {
        return this.dirEditor;
    }

    // skipped while inside a path this revision does not take part in, or while inactive
    public boolean isSkipped()
    {
        return skipDepth > 0 || !active;
    }

    public void skip()
    {
        skipDepth++;
    }

    public void unskip()
    {
        skipDepth--;
    }

    public void setActive( boolean value )
    {
        this.active = value;
    }
}
