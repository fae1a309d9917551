/*
 * Describes one Git repository that mirrors a Subversion path, pairing its name and relative Git
 * directory with an SvnGitMapping. Stored paths are returned in slash-separated form, where an
 * empty Git path becomes "." and an empty Subversion path becomes "/".
 */
package org.tmatesoft.translator.sync2;

import java.io.File;

import org.tmatesoft.translator.history.SvnGitMapping;

public class GitTarget {

	final SvnGitRepository repository;

	private final String name;

	private final String gitPath;

	private final SvnGitMapping svnMapping;

	GitTarget(SvnGitRepository repository, String name, String gitPath, SvnGitMapping svnMapping) {
		this.repository = repository;
		this.name = name;
		this.gitPath = gitPath;
		this.svnMapping = svnMapping;
	}

	public String getName() {
		return name;
	}

	public String getSvnPath() {
		return toSvnPath(svnMapping.getSvnPath());
	}

	private String toSvnPath(String path) {
		return path.length() == 0 ? "/" : path.replace(File.separatorChar, '/'); 
	}

	public String getGitPath() {
		return toGitPath(gitPath);
	}

	public File getGitDirectory() {
		// The stored Git path is relative and resolved inside the owning repository's Subversion
		// directory, so a target built with "git/n.git" lives under that directory.
		return new File(repository.getSvnDirectory(), gitPath);
	}

	private String toGitPath(String path) {
		return path.length() == 0 ? "." : path.replace(File.separatorChar, '/');
	}

	public String getSvnTrunkPath() {
		return svnMapping.getSvnTrunkPath();
	}

	public String getSvnBranchesPath() {
		return svnMapping.getSvnBranchesPath();
	}

	public String getSvnTagsPath() {
		return svnMapping.getSvnTagsPath();
	}

	public String getSvnRootPath() {
		return svnMapping.getSvnRootPath();
	}

}
