/*
 * Turns the unsynced-ref conflicts recorded at a mirror location into SgUnsyncedRef descriptions
 * for one Stash repository. loadConflicts reads the conflicts and, where it can, the conflict
 * notes. It collects every branch and tag of the repository into maps keyed by ref id, then builds
 * one description per conflict head. Each description says whether the head's target ref exists
 * and whether it is a tag. It also gives the detection time parsed from the head's note, and the
 * id of an open pull request from the conflict ref into the target, or -1 when none is found.
 */
package org.tmatesoft.subgit.stash.mirror;

import com.atlassian.stash.pull.PullRequest;
import com.atlassian.stash.pull.PullRequestSearchRequest;
import com.atlassian.stash.pull.PullRequestService;
import com.atlassian.stash.pull.PullRequestState;
import com.atlassian.stash.repository.Ref;
import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.repository.RepositoryBranchesRequest;
import com.atlassian.stash.repository.RepositoryMetadataService;
import com.atlassian.stash.util.Page;
import com.atlassian.stash.util.PageRequest;
import com.atlassian.stash.util.PageRequestImpl;
import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.operations.GsOperationsFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.tmatesoft.translator.repository.TsCommitNotes;
import org.tmatesoft.translator.repository.TsConflict;
import org.tmatesoft.translator.repository.TsConflictHead;
import org.tmatesoft.translator.repository.TsConflictNote;
import org.tmatesoft.translator.repository.TsLocation;
import org.tmatesoft.translator.util.TsException;

public class SgUnsyncedService {

	// TODO: manually update pattern if conflict notes format is changed
	private final static Pattern CONFLICT_NOTE_DATE_PATTERN = Pattern.compile("^Unsynced commit '.+' referred by '.+' has been detected at (.+);.*$",
			Pattern.MULTILINE|Pattern.DOTALL);

	private final RepositoryMetadataService repositoryMetadataService;
	private final PullRequestService pullRequestService;

	public SgUnsyncedService(RepositoryMetadataService repositoryMetadataService, PullRequestService pullRequestService) {
		this.repositoryMetadataService = repositoryMetadataService;
		this.pullRequestService = pullRequestService;
	}

	/**
	 * Returns one entry per conflict head, in the order readConflicts and getHeads give them. It
	 * returns an empty list when repository is null or there are no conflicts. All ref listings
	 * and pull-request queries go through the two injected Stash services.
	 */
	public List<SgUnsyncedRef> loadConflicts(Repository repository, TsLocation location) throws TsException {
		final List<SgUnsyncedRef> descriptions = new ArrayList<SgUnsyncedRef>();

		if (repository == null) {
			return descriptions;
		}

		// Read only after the null-repository check, so a null repository never touches the
		// location.
		List<TsConflict> conflicts = location.readConflicts();

		if (conflicts.isEmpty()) {
			return descriptions;
		}

		// notes are optional: without them detection time is left unknown
		TsCommitNotes commitNotes = null;
		// A GsException or TsException while opening the Git directory or its notes leaves
		// commitNotes null. Every detection time is then null, but the call does not fail.
		try {
			GsOperationsFactory operationsFactory = GsOperationsFactory.createInstance(location.getGitDirectory(), null, null);
			commitNotes = TsCommitNotes.load(operationsFactory, TsLocation.CONFLICT_NOTES_REF);
		} catch (GsException e) {
			// ignore
		} catch (TsException e) {
			// ignore
		}

		// Both maps are built once per call, so each head's existence and tag checks are map
		// lookups rather than queries.
		Map<String, Ref> branchesRefs = collectBranches(repository);
		Map<String, Ref> tagsRefs = collectTags(repository);

		for (TsConflict conflict : conflicts) {
			for (TsConflictHead conflictHead : conflict.getHeads()) {
				String conflictRef = conflictHead.getConflictRef().getName();
				String targetRef = conflictHead.getHeadRef().getName();

				// target may be a tag that does not exist in the mirror yet
				boolean isTag = tagsRefs.containsKey(targetRef) || conflictHead.getHeadRef().isTag();

				boolean targetExists = branchesRefs.containsKey(targetRef) || tagsRefs.containsKey(targetRef);

				SgUnsyncedRef.Builder descriptionBuilder = SgUnsyncedRef.builder();
				descriptionBuilder.setRef(conflictRef)
					.setTargetRef(targetRef)
					.setTargetExists(targetExists)
					.setIsTag(isTag)
					.setConflictId(conflictHead.getConflictId())
					.setCommitId(conflictHead.getCommitId().toObjectId().getName())
					.setDetectionTime(getDetectionTime(loadConflictNote(commitNotes, conflictHead)))
					.setPullRequestId(-1L);

				// Pull requests are searched only when the target exists in the repository;
				// otherwise the id stays at the -1 set above.
				if (targetExists) {
					PullRequestSearchRequest.Builder prSearchRequestBuilder = new PullRequestSearchRequest.Builder();
					prSearchRequestBuilder.fromBranchId(conflictRef);
					prSearchRequestBuilder.toBranchId(targetRef);
					prSearchRequestBuilder.fromRepositoryId(repository.getId());
					prSearchRequestBuilder.toRepositoryId(repository.getId());
					prSearchRequestBuilder.state(PullRequestState.OPEN);
					// Asks for one open pull request from the conflict ref into the target within
					// this same repository. Only the first match is used, and a match with a null
					// id keeps -1.
					Page<PullRequest> result = pullRequestService.search(prSearchRequestBuilder.build(), new PageRequestImpl(0, 1));
					if (result.getSize() == 1) {
						PullRequest pr = result.getValues().iterator().next();
						if (pr != null && pr.getId() != null) {
							descriptionBuilder.setPullRequestId(pr.getId());
						}
					}
				}

				descriptions.add(descriptionBuilder.build());
			}
		}

		return descriptions;
	}

	/**
	 * Walks the branch pages 100 at a time until the last page, so 250 branches take three
	 * requests. A later ref with an equal id replaces an earlier one in the map.
	 */
	private Map<String, Ref> collectBranches(Repository repository) {
		Map<String, Ref> allRefs = new HashMap<String, Ref>();

		RepositoryBranchesRequest request = new RepositoryBranchesRequest.Builder().repository(repository).build();
		PageRequest pr = new PageRequestImpl(0, 100);
		do {
			Page<? extends Ref> page = repositoryMetadataService.getBranches(request, pr);
			for (Ref ref : page.getValues()) {
				allRefs.put(ref.getId(), ref);
			}
			pr = page.getIsLastPage() ? null : page.getNextPageRequest();
		} while (pr != null);

		return allRefs;
	}

	/**
	 * The same paging loop as collectBranches, applied to the repository's tags.
	 */
	private Map<String, Ref> collectTags(Repository repository) {
		Map<String, Ref> allRefs = new HashMap<String, Ref>();

		PageRequest pr = new PageRequestImpl(0, 100);
		do {
			Page<? extends Ref> page = repositoryMetadataService.getTags(repository, pr, null, null);
			for (Ref ref : page.getValues()) {
				allRefs.put(ref.getId(), ref);
			}
			pr = page.getIsLastPage() ? null : page.getNextPageRequest();
		} while (pr != null);

		return allRefs;
	}

	/**
	 * Returns null when notes could not be loaded, when there is no head, or when reading the
	 * head's note throws. In each case a missing note only blanks the detection time.
	 */
	private TsConflictNote loadConflictNote(TsCommitNotes notes, TsConflictHead head) {
		if (notes == null || head == null) {
			return null;
		}
		try {
			return head.loadConflictNote(notes);
		} catch (TsException e) {
			// ignore
		}
		return null;
	}

	/**
	 * Returns the text captured by CONFLICT_NOTE_DATE_PATTERN, or null when there is no note or
	 * the message does not match in full. The pattern's .+ is greedy and DOTALL lets it span
	 * lines, so the capture runs to the last ';' in the message: "... has been detected at T; x;
	 * y" yields "T; x".
	 */
	private String getDetectionTime(TsConflictNote note) {
		if (note == null) {
			return null;
		}

		String noteMessage = note.getMessage();
		Matcher matcher = CONFLICT_NOTE_DATE_PATTERN.matcher(noteMessage);
		if (matcher.matches()) {
			return matcher.group(1);
		}

		return null;
	}

}
