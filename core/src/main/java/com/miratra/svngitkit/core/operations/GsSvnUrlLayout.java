package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.internal.GsRepositoryLayout;

/**
 * Result from layout resolver, consists of url, layout and svn path which defines range of representations
 * which will be imported into current branch
 */
public class GsSvnUrlLayout {
	private final GsSvnPegUrl url;
	private final GsRepositoryLayout layout;
	private final GsSvnUrl anchor;

	/**
	 * The anchor limits which representations are imported into the branch.
	 */
	public GsSvnUrlLayout(GsSvnPegUrl url, GsRepositoryLayout layout, GsSvnUrl anchor) {
		this.url = url;
		this.layout = layout;
		this.anchor = anchor;
	}

	public GsSvnUrlLayout(GsSvnUrl url, GsRepositoryLayout layout, GsSvnUrl anchor) {
		// A plain URL is wrapped as a HEAD peg URL, so both constructors store a peg URL.
		this.url = GsSvnPegUrl.createHead(url);
		this.layout = layout;
		this.anchor = anchor;
	}

	public GsSvnPegUrl getUrl() {
		return url;
	}

	public GsRepositoryLayout getLayout() {
		return layout;
	}

	/**
	 * Returns svn path which defines range for imported representations
	 */
	public GsSvnUrl getAnchor() {
		return anchor;
	}

}
