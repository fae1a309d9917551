/*
 * Reads and writes cherry-pick merge info carried in commit messages. Writing turns the merge info
 * into a single signature line tagged git-svn-cherry-pick, encoding each path and joining the
 * property value's lines with ';'; reading finds that line and reverses the steps. For a stored
 * commit, getCherryPickData first asks the metadata storage whether the commit already has SVN
 * metadata, then tries the signature line. Failing both, it parses git-svn metadata from the
 * message and builds merge info for that single revision of the bound branch.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.IGsMetadataStorage;

import org.eclipse.jgit.revwalk.RevCommit;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsCherryPickStorage implements IGsCherryPickStorage {
	private static final String GIT_SVN_CHERRY_PICK = "git-svn-cherry-pick";
	private static final String MERGEINFO_LINE_SEPARATOR = ";";

	/**
	 * Reads only the signature line; unlike the instance method it neither checks metadata storage
	 * nor falls back to git-svn metadata.
	 */
	@NotNull
	public static GsCherryPickData getCherryPickData(@NotNull String commitMessage) throws GsException {
		String line = getDefaultSignatureLine(commitMessage);
		return getCherryPickDataFromLineWithDefaultSignature(line);
	}

	@NotNull
	public static GsCommitSignatureProcessor createCommitSignatureProcessor() {
		return new GsCommitSignatureProcessor(GIT_SVN_CHERRY_PICK);
	}

	@NotNull
	public static String removeSignature(@NotNull String signedCommitMessage, @NotNull GsCommitSignatureProcessor commitSignatureProcessor) {
		return commitSignatureProcessor.removeLineWithSignature(signedCommitMessage);
	}

	@NotNull
	public static String setCherryPickDataToMessage(@NotNull GsCherryPickData cherryPickData, @NotNull String message) {
		String line = GsCherryPickStorage.composeLine(cherryPickData);
		return setSignatureLine(message, line);
	}

	private final GsRepository repository;

	public GsCherryPickStorage(GsRepository repository)	{
		this.repository = repository;
	}

	/**
	 * Commits that already have metadata in the storage yield NONE whatever their message says.
	 */
	@NotNull
	public GsCherryPickData getCherryPickData(@NotNull GsObjectId commitId) throws GsException {
		RevCommit gitCommit = repository.mapCommit(commitId);
		boolean translatedToSvn = isTranslatedToSvn(commitId);
		if (translatedToSvn) {
			return GsCherryPickData.NONE;
		} else {
			return getCherryPickDataFromLineWithAnySignature(gitCommit.getFullMessage());
		}
	}

	private boolean isTranslatedToSvn(@NotNull GsObjectId commitId) throws GsException {
		IGsMetadataStorage metadataStorage = repository.getMetadataStorage();
		GsMetadataMessage metadata = metadataStorage.getMetadataFor(commitId);
		return metadata != null;
	}

	/**
	 * A default signature line wins over git-svn metadata; only a message without that line
	 * reaches the fallback.
	 */
	@NotNull
	private GsCherryPickData getCherryPickDataFromLineWithAnySignature(String commitMessage) throws GsException {
		String line = GsCherryPickStorage.getDefaultSignatureLine(commitMessage);
		if (line != null) {
			return getCherryPickDataFromLineWithDefaultSignature(line);
		} else {
			return getCherryPickFromLineWithGitSvnIdSignature(commitMessage);
		}
	}

	@NotNull
	private static GsCherryPickData getCherryPickDataFromLineWithDefaultSignature(@Nullable String line) {
		GsMergeInfo mergeInfo = parseLine(line);
		return GsCherryPickData.create(mergeInfo);
	}

	@NotNull
	private GsCherryPickData getCherryPickFromLineWithGitSvnIdSignature(@NotNull String commitMessage) throws GsException {
		GsMetadataMessage metadata;
		try {
			metadata = IGsMetadataFormatter.DEFAULT.parseMetadata(commitMessage);
		} catch (GsFormatException e) {
			// A message whose metadata does not parse is treated as carrying no cherry-pick data
			// rather than as an error.
			return GsCherryPickData.NONE;
		}
		GsMergeInfo mergeInfo = createMergeInfo(metadata);
		return GsCherryPickData.create(mergeInfo);
	}

	/**
	 * Returns null when no branch binding matches the metadata. Otherwise the merge info holds one
	 * revision of the bound SVN branch, built with the remote's URL prefix.
	 */
	@Nullable
	private GsMergeInfo createMergeInfo( @NotNull GsMetadataMessage metadata) throws GsException {
		GsBranchBindingRemoteConfig branchBindingRemoteConfig = repository.findByMetadata( metadata );
		if (branchBindingRemoteConfig == null) {
			return null;
		}
		GsSvnRemoteConfig remoteConfig = branchBindingRemoteConfig.getConfig();
		GsSvnRemote remote = repository.createSvnRemote(remoteConfig);

		long revision = metadata.getRevision();

		GsMergeInfoBuilder mergeInfoBuilder = new GsMergeInfoBuilder(remote.getUrlPrefix());
		mergeInfoBuilder.addRevision(branchBindingRemoteConfig.getBranch().getSvnBranch(), revision);

		return mergeInfoBuilder.buildMergeInfo();
	}

	@Nullable
	private static String getDefaultSignatureLine(@Nullable String message) {
		GsCommitSignatureProcessor commitSignatureProcessor = GsCherryPickStorage.createCommitSignatureProcessor();
		return commitSignatureProcessor.getLineWithSignature(message);
	}

	@NotNull
	private static String setSignatureLine(String message, @Nullable String line) {
		GsCommitSignatureProcessor commitSignatureProcessor = GsCherryPickStorage.createCommitSignatureProcessor();
		return commitSignatureProcessor.setLineWithSignature(message, line);
	}

	/**
	 * Inverse of composeLine: a line such as A;B is split at ';', and each part is decoded and
	 * followed by a newline. The last newline is then removed, giving the two-line property value
	 * that GsMergeInfo.fromPropertyValue parses.
	 */
	@Nullable
	private static GsMergeInfo parseLine(@Nullable String line) {
		if (line == null) {
			return null;
		}

		String[] encodedMergeInfoLines = line.split(MERGEINFO_LINE_SEPARATOR);
		// String.split drops trailing empty parts, so this holds only for a line made wholly of
		// separators such as ';;'; an empty line still yields one part.
		if (encodedMergeInfoLines.length == 0) {
			return null;
		}

		StringBuilder mergeInfoStringBuilder = new StringBuilder();
		for (String encodedMergeInfoLine : encodedMergeInfoLines) {
			decodeMergeInfoLine(encodedMergeInfoLine, mergeInfoStringBuilder);
			mergeInfoStringBuilder.append('\n');
		}

		// At least one part was appended with its newline, so there is always one to delete.
		mergeInfoStringBuilder.deleteCharAt(mergeInfoStringBuilder.length() - "\n".length()); //remove last '\n'

		return GsMergeInfo.fromPropertyValue(mergeInfoStringBuilder.toString());
	}

	@Nullable
	private static String composeLine(@NotNull GsCherryPickData cherryPickData) {
		GsMergeInfo mergeInfo = cherryPickData.getMergeInfo();
		if (mergeInfo == null) {
			return null;
		}

		// Trimming drops a trailing newline so that no empty part becomes a dangling ';'.
		String mergeInfoString = mergeInfo.toPropertyValueString().trim();
		String[] mergeInfoStringLines = mergeInfoString.split("\n");
		if (mergeInfoStringLines.length == 0) {
			return null;
		}

		StringBuilder mergeInfoLineBuilder = new StringBuilder();
		for (String mergeInfoStringLine : mergeInfoStringLines) {
			encodeMergeInfoLine(mergeInfoLineBuilder, mergeInfoStringLine);
			mergeInfoLineBuilder.append(MERGEINFO_LINE_SEPARATOR);
		}
		mergeInfoLineBuilder.deleteCharAt(mergeInfoLineBuilder.length() - 1); //remove last ';'

		return mergeInfoLineBuilder.toString();
	}

	private static StringBuilder decodeMergeInfoLine(@NotNull String mergeInfoLine, @NotNull StringBuilder mergeInfoStringBuilder) {
		// The last colon splits the path from the revision ranges, so a colon inside the path
		// stays in the path part. Everything from that colon on is copied unchanged; only the path
		// is decoded, then written back behind a single '/'.
		int slashPos = mergeInfoLine.lastIndexOf(":");
		try {
			if (slashPos < 0) {
				String path = mergeInfoLine;
				String decodedPath = GsPathUtil.decodePath(path); //all path is encoded
				mergeInfoStringBuilder.append(decodedPath);
			} else {
				String path = mergeInfoLine.substring(0, slashPos);
				String partFromSlash = mergeInfoLine.substring(slashPos);
				String pathWithoutSlash = GsPathUtil.removeLeadingSlash(path);
				String decodedPathWithoutSlash = GsPathUtil.decodePath(pathWithoutSlash); //part after slash is encoded
				mergeInfoStringBuilder.append('/');
				mergeInfoStringBuilder.append(decodedPathWithoutSlash);
				mergeInfoStringBuilder.append(partFromSlash);
			}
		} catch (GsFormatException ignore) {
			//some chars are messed up - it cannot be decoded
		}
		// Decoding runs before any append in both branches, so a part that fails to decode leaves
		// the builder unchanged, though parseLine still adds its newline.
		return mergeInfoStringBuilder;
	}

	private static StringBuilder encodeMergeInfoLine(StringBuilder mergeInfoLineBuilder, String mergeInfoStringLine) {
		// Mirrors decodeMergeInfoLine: the whole line is encoded when it has no colon, otherwise
		// only the path before the last colon, with its leading slash stripped and one '/'
		// restored.
		int slashPos = mergeInfoStringLine.lastIndexOf(":");
		if (slashPos < 0) {
			mergeInfoLineBuilder.append(GsPathUtil.encodePath(mergeInfoStringLine));
		} else {
			String path = mergeInfoStringLine.substring(0, slashPos);
			String partFromSlash = mergeInfoStringLine.substring(slashPos);
			String pathWithoutSlash = GsPathUtil.removeLeadingSlash(path);
			mergeInfoLineBuilder.append('/');
			mergeInfoLineBuilder.append(GsPathUtil.encodePath(pathWithoutSlash));
			mergeInfoLineBuilder.append(partFromSlash);
		}
		return mergeInfoLineBuilder;
	}
}
