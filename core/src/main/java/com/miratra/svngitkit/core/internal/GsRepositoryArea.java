/*
 * Maps one Git repository's directory layout to concrete File paths: the git dir, the work tree,
 * the svn area under <gitDir>/svn with its .svngit admin area, per-ref .rev_map.* files, unhandled
 * logs, reflogs and loose ref files. Instances are immutable. Apart from mkdirs in
 * createRevMapDbFile, createUnhandledLogFile and createDefaultRefFiles, the methods only build
 * paths, check existence or list files. Every path built from caller text first passes
 * isSafeRelativePath, so a '..' element yields null instead of a path. On case-insensitive file
 * systems, rev-map file names carry an encoded copy of the ref name.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsAssertException;
import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.operations.GsRawRef;
import com.miratra.svngitkit.core.operations.GsRef;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

public class GsRepositoryArea {

	public static final String SVN = "svn";
	public static final String DOT_SVNGIT = ".svngit";
	/**
	 * Every rev-map file name starts with this prefix; getSingleRevMapFile and isDirCorrespondsRef
	 * match on it.
	 */
	private static final String REV_MAP_PREFIX = ".rev_map.";
	private static final String DOT_GIT = ".git";

	/**
	 * For a bare repository both fields hold the same directory; for a work tree, gitDir is
	 * workTree/.git.
	 */
	private final File gitDir;
	private final File workTree;

	public static GsRepositoryArea createFromWorkTree(File workTree) {
		final File gitDir = new File(workTree, DOT_GIT);
		return new GsRepositoryArea(workTree, gitDir);
	}

	/**
	 * Work tree and git dir are the same directory here, so getSvnSubModulesConfigFile and
	 * createFileForRelativePath resolve inside the repository directory itself.
	 */
	public static GsRepositoryArea createFromBareRepository(File repositoryDir) {
		return new GsRepositoryArea(repositoryDir, repositoryDir);
	}

	private GsRepositoryArea(File workTree, File gitDir) {
		this.workTree = workTree;
		this.gitDir = gitDir;
	}

	@NotNull
	public File getWorkTree() {
		return workTree;
	}

	@NotNull
	public File getGitDir() {
		return gitDir;
	}

	@NotNull
	public File getConfigFile() {
		// The fixed name contains no '..', so the assertion only enforces the NotNull contract
		// over the nullable helper; the same holds for the other fixed-name getters.
		final File configFile = getRelativeToGitDirPath("config");
		return GsAssert.assertNotNull(configFile);
	}

	@NotNull
	public File getSvnRefsDir() {
		final File svnRefsDir = getRelativeToGitDirPath(SVN);
		return GsAssert.assertNotNull(svnRefsDir);
	}

	@NotNull
	public File getSvnAreaDir() {
		// The svn area and the svn refs dir are one directory, <gitDir>/svn, and the admin files
		// live below it in .svngit.
		return getSvnRefsDir();
	}

	@NotNull
	public File getAdminArea() {
		return new File(getSvnAreaDir(), DOT_SVNGIT);
	}

	@NotNull
	public File getAdditionalConfigFile() {
		final File adminArea = getAdminArea();
		return new File(adminArea, "svngitkit.config");
	}

	@NotNull
	public File getSvnSubModulesConfigFile() {
		return new File(workTree, ".gitsvnextmodules");
	}

	@NotNull
	public File getInfoExclude() {
		final File infoExcludeFile = getRelativeToGitDirPath("info/exclude");
		return GsAssert.assertNotNull(infoExcludeFile);
	}

	@NotNull
	public File getInfoAttributes() {
		final File infoAttributesFile = getRelativeToGitDirPath("info/attributes");
		return GsAssert.assertNotNull(infoAttributesFile);
	}

	@NotNull
	public File getReplaceCommitDir() {
		final File adminArea = getAdminArea();
		return new File(adminArea, "replace-commit");
	}

	@NotNull
	public File getReplaceCommitStateFile() {
		final File replaceCommitDir = getReplaceCommitDir();
		return new File(replaceCommitDir, "state");
	}

	@NotNull
	public File getMetadataFile() {
		return new File(getSvnAreaDir(), ".metadata");
	}

	@NotNull
	public File getConfigBackupFile() {
		return new File(getAdminArea(), "config.backup");
	}

	@NotNull
	public File getObjectsDir() {
		final File objectsDir = getRelativeToGitDirPath("objects");
		return GsAssert.assertNotNull(objectsDir);
	}

	@NotNull
	public GsGitObjectsDirArea getObjectsDirArea() {
		return new GsGitObjectsDirArea(getObjectsDir());
	}

	public File getDetachedRepositoryDirectory() {
		return new File(getAdminArea(), "detachedRepository");
	}

	@NotNull
	public File getFetchHeadFile() {
		return new File(getGitDir(), "FETCH_HEAD");
	}

	@NotNull
	public File getOrigHeadFile() {
		return new File(getGitDir(), "ORIG_HEAD");
	}

	public boolean exists() {
		// True only when <gitDir>/config exists and <gitDir>/.git does not.
		return getConfigFile().exists() && !GsAssert.assertNotNull(getRelativeToGitDirPath(DOT_GIT)).exists();
	}

	/**
	 * Creates .rev_map.* file for given remoteRef in case it hos correct format.
	 *
	 * @param remoteRef similar to 'svn/trunk'
	 * @param uuid      is repository UUID
	 * @return File or null in case remoteRef is incorrect
	 */
	@Nullable
	public File createRevMapDbFile(@NotNull String remoteRef, @NotNull String uuid) {
		// Only the directory <svnArea>/<remoteRef> is created here; the returned rev-map file is
		// just a path whose existence is not checked.
		if (!isSafeRelativePath(remoteRef)) {
			return null;
		}

		createSvnRefDir(remoteRef);
		return getRevMapFile(remoteRef, uuid);
	}

	/**
	 * Searches for .rev_map.* file in directory '<svnAreaDir>/<remoteRef>'. In case it
	 * does not exist, null is returned. In case it exist, file is returned.
	 * <p>
	 * Method searches for files with given pattern: '<svnAreaDir>/<remoteRef>/.rev_map.*
	 *
	 * @param remoteRef git branch path, similar to "svn/trunk"
	 * @return File or null as described above
	 */
	@Nullable
	public File getSingleRevMapFile(@NotNull String remoteRef) {
		// A ref containing '..' gives a null dir and so a null result.
		final File revMapDir = getRevMapDir(remoteRef);

		if (revMapDir == null) {
			return revMapDir;
		}

		// The first entry in listing order whose name has the prefix wins; with several such
		// files, which one is returned depends on GsFileUtil.listFiles.
		for (File file : GsFileUtil.listFiles(revMapDir)) {
			if (file.getName().startsWith(REV_MAP_PREFIX)) {
				return file;
			}
		}

		return null;
	}

	/**
	 * Gives .rev_map.* file for given svn ref and repository uuid. In case name is
	 * incorrect, null is returned. In other cases file is returned. Know that this
	 * does not neet to create or check file's existence.
	 *
	 * @param remoteRef is "svn/trunk"
	 * @param uuid      is repository uuid
	 * @return File or null
	 */
	@Nullable
	public File getRevMapFile(@NotNull GsRef remoteRef, @NotNull String uuid) {
		// Uses the raw ref name, the same string createRevMapDbFile takes, so both resolve to the
		// same directory.
		return getRevMapFile(remoteRef.toRawRef().getRawName(), uuid);
	}

	/**
	 * Case insensitivity is supported here by adding branch name encoded version
	 */
	@Nullable
	public File getRevMapFile(@NotNull String remoteRef, @NotNull String uuid) {
		if (!isSafeRelativePath(remoteRef)) {
			return null;
		}

		// On a case-sensitive file system the name is just .rev_map.<uuid>; getRevMapDir cannot
		// return null here because the path was already checked.
		if (GsRepository.isCaseSensitive()) {
			return new File(getRevMapDir(remoteRef), REV_MAP_PREFIX + uuid);
		} else {
			return getCaseInsensitiveRevMapFile(remoteRef, uuid);
		}
	}

	/**
	 * Only ensures the svn area directory exists; no ref files are written.
	 */
	public void createDefaultRefFiles() {
		GsFileUtil.mkdirs(getSvnAreaDir());
	}

	public boolean isDirCorrespondsRef(@NotNull File child) {
		return child.getName().startsWith(REV_MAP_PREFIX);
	}

	@Nullable
	public File createUnhandledLogFile(@NotNull GsRef ref) {
		createSvnRefDir(ref.toRawRef().getRawName());
		return getUnhandledLogFile(ref);
	}

	@Nullable
	public File getUnhandledLogFile(@NotNull GsRef ref) {
		StringBuilder path = new StringBuilder();
		// The relative path is the raw ref's string form followed by /unhandled.log, checked for
		// '..' before use.
		path.append(ref.toRawRef());
		path.append("/");
		path.append("unhandled.log");

		if (!isSafeRelativePath(path.toString())) {
			return null;
		}

		// An existing plain log wins over a compressed one.
		File unhandledLogFile = new File(getSvnAreaDir(), path.toString());
		if (!unhandledLogFile.exists()) {
			// The ".gz" variant and the plain log are both resolved against the svn area. If
			// neither exists, the missing plain file is returned, not null.
			final File unhandledLogFileGz = new File(getSvnAreaDir(), path.append(".gz").toString());
			if (unhandledLogFileGz.exists()) {
				return unhandledLogFileGz;
			} else {
				return unhandledLogFile;
			}
		}

		return unhandledLogFile;
	}

	@Nullable
	public File getReflogFile(@NotNull GsRef ref) {
		final String refString = ref.toRawRef().getRawName();
		if (!isSafeRelativePath(refString)) {
			return null;
		}
		// Reflogs mirror the raw ref name under <gitDir>/logs.
		return new File(getReflogDir(), refString);
	}

	/**
	 * If relative path is unsafe, null is returned.
	 */
	@Nullable
	public File createFileForRelativePath(@NotNull String relativePath) {
		if (!isSafeRelativePath(relativePath)) {
			return null;
		}

		// Resolved against the work tree, which for a bare repository is the git dir.
		return new File(getWorkTree(), relativePath);
	}

	/**
	 * If dir is invalid, throws {@link com.miratra.svngitkit.core.exceptions.GsAssertException}
	 *
	 * @param dir given dir should have name like <svnRefsDir>/<raw ref name>
	 */
	@NotNull
	public GsRef getRefForRevMapDir(@NotNull File dir) throws GsFormatException {
		final File svnRefsDir = getSvnRefsDir();

		// Example: svnRefsDir /r/.git/svn and dir /r/.git/svn/a/b give the relative path a/b,
		// which must then pass GsRawRef.hasCorrectFormat.
		String relativePath = SVNPathUtil.getRelativePath(svnRefsDir.getAbsolutePath(), dir.getAbsolutePath());

		if (!GsRawRef.hasCorrectFormat(relativePath)) {
			throw new GsAssertException("Invalid ref '" + relativePath + "';" +
					"svnRefsDir=" + svnRefsDir.getAbsolutePath() + ";" +
					"dir=" + dir.getAbsolutePath());
		}

		return GsRawRef.forRawName(relativePath).toRef();
	}

	@Nullable
	public File getRefFile(@NotNull GsRef ref) {
		// Only refs whose full name starts with refs/ map to a loose file under the git dir; any
		// other name yields null.
		if (!ref.getName().startsWith("refs/")) {
			return null;
		}

		final String rawName = ref.toRawRef().getRawName();
		if (!isSafeRelativePath(rawName)) {
			return null;
		}

		return new File(getGitDir(), rawName);
	}

	@NotNull
	public File getPackedRefsFile() {
		return new File(getGitDir(), "packed-refs");
	}

	@Nullable
	private File getRevMapDir(@NotNull String remoteRef) {
		if (!isSafeRelativePath(remoteRef)) {
			return null;
		}

		return new File(getSvnAreaDir(), remoteRef);
	}

	@Nullable
	private File createSvnRefDir(@NotNull String remoteRef) {
		if (!isSafeRelativePath(remoteRef)) {
			return null;
		}

		File svnRefDir = new File(getSvnAreaDir(), remoteRef);
		GsFileUtil.mkdirs(svnRefDir);

		return svnRefDir;
	}

	@Nullable
	private File getRelativeToGitDirPath(@NotNull String path) {
		if (!isSafeRelativePath(path)) {
			return null;
		}

		return new File(gitDir, path);
	}

	@NotNull
	private File getReflogDir() {
		final File refLogDir = getRelativeToGitDirPath("logs");
		return GsAssert.assertNotNull(refLogDir);
	}

	private boolean isSafeRelativePath(@NotNull String relativePath) {
		// The path counts as unsafe exactly when one of the elements yielded by
		// GsPathUtil.walkPathElements is '..'.
		Iterable<String> pathElements = GsPathUtil.walkPathElements(relativePath);

		for (String pathElement : pathElements) {
			if ("..".equals(pathElement)) {
				return false;
			}
		}

		return true;
	}

	@Nullable
	private File getCaseInsensitiveRevMapFile(String remoteRef, String uuid) {
		// Example: svn/Trunk_x encodes to svn@_Trunk__x.
		String branchNameEncoded = encodeScreenUppercaseChars(remoteRef);

		File revMapDir = getRevMapDir(remoteRef);
		if (revMapDir == null) {
			return null;
		}

		// First choice is the encoded name .rev_map.<encoded>.<uuid>; if that is an existing
		// regular file it is returned at once.
		File revMapFile = new File(revMapDir, REV_MAP_PREFIX + branchNameEncoded + "." + uuid);
		if (revMapFile.isFile()) {
			return revMapFile;
		}

		String canonicalRevMapDirPath;
		String refRevMapDirPath;
		try {
			// Only revMapDir is fully canonicalized; the expected path canonicalizes the refs dir
			// and appends remoteRef as given, so the two differ when the file system reports the
			// ref directory with another spelling, such as different letter case.
			canonicalRevMapDirPath = revMapDir.getCanonicalPath();
			refRevMapDirPath = new File(getSvnRefsDir().getCanonicalPath(), remoteRef).getAbsolutePath();
		} catch (IOException e) {
			// An I/O failure while canonicalizing yields null rather than an exception.
			return null;
		}

		// Separators are normalized so the comparison does not depend on the platform separator.
		canonicalRevMapDirPath = canonicalRevMapDirPath.replace(File.separatorChar, '/');
		refRevMapDirPath = refRevMapDirPath.replace(File.separatorChar, '/');
		// A match means the directory is spelled exactly as the ref, so the plain .rev_map.<uuid>
		// name is used; otherwise the encoded name is returned even though no such file exists
		// yet.
		if (canonicalRevMapDirPath.equals(refRevMapDirPath)) {
			return new File(revMapDir, REV_MAP_PREFIX + uuid);
		} else {
			return revMapFile;
		}
	}

	@NotNull
	private static String encodeScreenUppercaseChars(@NotNull String remoteRef) {
		StringBuilder stringBuilder = new StringBuilder();

		for (int i = 0; i < remoteRef.length(); i++) {
			char c = remoteRef.charAt(i);

			// Each '_', uppercase ASCII letter and '@' gets a '_' in front, and '/' becomes '@',
			// so the result stays unambiguous: a bare '@' stands for '/' and a literal '@' becomes
			// '_@'.
			if (c == '_' || 'A' <= c && c <= 'Z' || c == '@') {
				stringBuilder.append('_');
			}

			if (c == '/') {
				stringBuilder.append('@');
			} else {
				stringBuilder.append(c);
			}
		}

		return stringBuilder.toString();
	}

}
