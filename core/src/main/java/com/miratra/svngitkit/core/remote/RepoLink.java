/*
 * Immutable pairing of a repository root, a session and an SVN location, holding no logic of its
 * own.
 */
package com.miratra.svngitkit.core.remote;

import com.miratra.svngitkit.core.internal.RepoSession;

public class RepoLink {
    private final RepoRoot root;
    private final RepoSession session;
    private final SvnUrl location;

    public RepoLink(RepoRoot root, RepoSession session, SvnUrl location) {
        this.root = root;
        this.session = session;
        this.location = location;
    }

    /**
     * The root comes from RepoRoot.fromUrl on url. location is kept separately and is not derived
     * from url.
     */
    public RepoLink(SvnUrl url, RepoSession session, SvnUrl location) {
        this.root = RepoRoot.fromUrl(url);
        this.session = session;
        this.location = location;
    }

    public RepoRoot getRoot() {
        return root;
    }

    public RepoSession getSession() {
        return session;
    }

    public SvnUrl getLocation() {
        return location;
    }
}
