/*
 * Decides, for one tree entry, whether its working-tree file needs its line endings rewritten, and
 * passes such files to a checkouter that only adds them to the caller's collection. visit resolves
 * the path against the work tree and skips anything that is not an existing regular or executable
 * file. It then compares the file with the blob through GsEolCheckout.areCanonicalEqual. Only when
 * that reports them equal does it build the blob's expected checkout bytes from the text and eol
 * attributes, autocrlf and the working tree options. The file is handed on only if those bytes
 * differ from the file on disk.
 */
package com.miratra.svngitkit.core.internal.checkout;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsFileUtil;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsRepositoryUtils;
import com.miratra.svngitkit.core.internal.eol.GsEolAttributeValue;
import com.miratra.svngitkit.core.internal.walk.config.GsAttributeValue;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.IGsAuthenticationManager;
import com.miratra.svngitkit.core.operations.IGsRepositoryOptionsProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import org.eclipse.jgit.lib.CoreConfig;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.treewalk.WorkingTreeOptions2;

class GsEolCheckoutEnumerateEntriesToFixEolsVisitor implements IGsEolCheckoutEntryVisitor {

	private final IGsEolCheckoutEntryCheckouter checkouter;

	/**
	 * The caller owns this collection and reads it after the walk; each file that needs fixing is
	 * added to it through the checkouter.
	 */
	public GsEolCheckoutEnumerateEntriesToFixEolsVisitor(Collection<File> filesToFixEols) {
		this.checkouter = new GsEolCheckoutEnumerateEntriesToFixEolsCheckouter(filesToFixEols);
	}

	@Override
	public void visit(String decodedPath, FileMode fileMode,
			GsObjectId blobId,
			Repository repository, WorkingTreeOptions2 workingTreeOptions2,
			IGsRepositoryOptionsProvider optionsProvider, GsEolCheckoutTextEolCollector textEol) throws IOException, GsException {
		fixEolInEntry(decodedPath, fileMode, blobId, repository, workingTreeOptions2, optionsProvider, checkouter, textEol);
	}

	private static void fixEolInEntry(String decodedPath, FileMode fileMode,
                                      GsObjectId blobId,
                                      Repository repository, WorkingTreeOptions2 workingTreeOptions2, IGsRepositoryOptionsProvider optionsProvider, IGsEolCheckoutEntryCheckouter checkouter, GsEolCheckoutTextEolCollector textEol) throws IOException, GsException {

		// decodedPath is relative to the work tree. A missing path or a directory returns before
		// any blob is read.
		final File file = new File(repository.getWorkTree(),
				decodedPath);

		// Consider only files
		if (!file.exists() || !file.isFile()) {
			return;
		}

		// TODO: Consider symlinks?
		if (fileMode.equals(FileMode.EXECUTABLE_FILE) || fileMode.equals(FileMode.REGULAR_FILE)) {

			// 1. Check canonical version equality:
			//  - if equal, compare eol filtered version with
			//	the file
			// 2. If they differ, pass the file to the checkouter
			InputStream is = GsRepositoryUtils.loadBlobAsStream(repository, blobId, null);

			// If areCanonicalEqual is false the file is left alone and not collected. The blob
			// stream is closed in finally even when the comparison throws.
			try {
				if (GsEolCheckout.areCanonicalEqual(file, is)) {
					changeFileContents(repository, workingTreeOptions2, optionsProvider, file, checkouter, textEol, blobId);
				}
			} finally {
				is.close();
			}
		}
	}

	private static void changeFileContents(Repository repository, WorkingTreeOptions2 workingTreeOptions2, IGsRepositoryOptionsProvider optionsProvider, File file, IGsEolCheckoutEntryCheckouter checkouter, GsEolCheckoutTextEolCollector textEol, GsObjectId blobId) throws GsException, IOException {

		// Despite the name, true here means the file already matches the expected output, so
		// nothing is handed on. The flag starts true only for an existing regular file and is then
		// replaced by the byte comparison. If the file vanished since the earlier check, it stays
		// false and goes straight to the checkouter.
		boolean canSkipContentChange = file.exists() && file.isFile();

		if (canSkipContentChange) {

			InputStream fileInputStream = null;
			InputStream eolConvertedStream = null;

			try {
				fileInputStream = new BufferedInputStream(new FileInputStream(file));
				eolConvertedStream = createBlobInputStream(repository, workingTreeOptions2, optionsProvider, textEol, blobId);

				canSkipContentChange = GsEolCheckout.areStreamContentsEqual(fileInputStream, eolConvertedStream);
			} finally {
				GsFileUtil.close(fileInputStream);
				GsFileUtil.close(eolConvertedStream);
			}
		}

		if (!canSkipContentChange) {
			checkouter.checkout(repository, workingTreeOptions2, optionsProvider, file, textEol, blobId);
		}
	}

	private static InputStream createBlobInputStream(Repository repository,
                                                     WorkingTreeOptions2 workingTreeOptions2, IGsRepositoryOptionsProvider optionsProvider,
                                                     GsEolCheckoutTextEolCollector textEol,
                                                     GsObjectId blobId) throws GsException, IOException {
        return createEolConverterStream(repository, blobId, workingTreeOptions2, optionsProvider, textEol);
	}

	private static InputStream createEolConverterStream(Repository repository,
			GsObjectId objectId,
			WorkingTreeOptions2 workingTreeOptions2, IGsRepositoryOptionsProvider optionsProvider, GsEolCheckoutTextEolCollector textEolCollector) throws IOException, GsException {

		GsAttributeValue eolValue = textEolCollector.getEol();
		GsAttributeValue textValue = textEolCollector.getText();

		return createEolConverterStream(repository, objectId, eolValue, textValue, workingTreeOptions2, optionsProvider);
	}

	/**
	 * SET and UNSET are matched by identity. With text set, the blob is converted using the eol
	 * attribute; with text unset, it is returned raw. With text=auto, it is returned raw if it
	 * looks binary and converted otherwise. With any other text value, including null, autocrlf
	 * decides: FALSE or INPUT returns the raw blob, and anything else converts to CRLF, ignoring
	 * the eol attribute. Example: no text attribute and autocrlf true turn the blob's LF lines
	 * into CRLF.
	 */
	private static InputStream createEolConverterStream(Repository repository,
			GsObjectId objectId,
			GsAttributeValue eolValue, GsAttributeValue textValue,
			WorkingTreeOptions2 workingTreeOptions2, IGsRepositoryOptionsProvider optionsProvider) throws IOException, GsException {

		InputStream result;
		if (textValue == GsAttributeValue.SET) {
			result = createEolConverterStream(repository, objectId,
					eolValue,
					workingTreeOptions2);
		} else if (textValue == GsAttributeValue.UNSET) {
			result = createInputStream(repository, objectId);
		} else if (GsAttributeValue.createValue("auto").equals(textValue)) {

			InputStream inputStream = GsRepositoryUtils.loadBlobAsStream(repository, objectId, null);
			boolean binary = GsRepositoryUtils.binaryCheck(inputStream, true);

			if (binary) {
				result = createInputStream(repository, objectId);
			} else {
				result = createEolConverterStream(repository, objectId,
						eolValue,
						workingTreeOptions2);
			}
		} else {

			CoreConfig.AutoCRLF autoCRLF = getAutoCrlf(repository, workingTreeOptions2, optionsProvider);

			if (autoCRLF == CoreConfig.AutoCRLF.FALSE || autoCRLF == CoreConfig.AutoCRLF.INPUT) {
				result = createInputStream(repository, objectId);
			} else {
				result = createEolConverterStream(createInputStream(repository, objectId), GsEolAttributeValue.CRLF);
			}
		}
		return result;
	}

	/**
	 * With an options provider, core.autocrlf is read through a temporary GsRepository opened on
	 * the work tree and closed afterwards, defaulting to false. That path yields only TRUE or
	 * FALSE, so INPUT can come only from workingTreeOptions2 when the provider is null.
	 */
	private static CoreConfig.AutoCRLF getAutoCrlf(Repository gitRepository, WorkingTreeOptions2 workingTreeOptions2, IGsRepositoryOptionsProvider optionsProvider) throws GsException {

		CoreConfig.AutoCRLF autoCRLF;

		if (optionsProvider != null) {
			GsRepository repository = GsRepository.createInstance(gitRepository.getWorkTree(), IGsAuthenticationManager.DUMMY, optionsProvider);

			try {
				boolean v = optionsProvider.getBooleanValue(repository, "core", "autocrlf", false);
				autoCRLF = v ? CoreConfig.AutoCRLF.TRUE : CoreConfig.AutoCRLF.FALSE;
			} finally {
				repository.close();
			}
		} else {
			autoCRLF = workingTreeOptions2.getAutoCRLF();
		}
		return autoCRLF;
	}

	private static InputStream createInputStream(Repository repository, GsObjectId objectId) throws GsException {
		return GsRepositoryUtils.loadBlobAsStream(repository, objectId, null);
	}

	/**
	 * The eol attribute wins, then the working tree eol option, then LF. Example: an unset eol
	 * attribute and a null working tree eol both map to null, so the stream converts to LF.
	 */
	private static InputStream createEolConverterStream(Repository repository, GsObjectId objectId,
			GsAttributeValue eolValue, WorkingTreeOptions2 workingTreeOptions2) throws GsException {

		GsEolAttributeValue eol = createEol(eolValue);
		if (eol == null) {
			eol = createEol(workingTreeOptions2.getEol());
		}
		if (eol == null) {
			eol = GsEolAttributeValue.LF;
		}

		return createEolConverterStream(GsRepositoryUtils.loadBlobAsStream(repository, objectId, null), eol);
	}

	private static InputStream createEolConverterStream(InputStream inputStream, GsEolAttributeValue eol) {
		return new GsEolConverterInputStream(inputStream, eol);
	}

	/**
	 * A null string gives no preference; any other string is parsed into an attribute value and
	 * mapped like one.
	 */
	private static GsEolAttributeValue createEol(String eolValue) {
		GsAttributeValue value = eolValue == null ? null : GsAttributeValue.createValue(eolValue);
		return createEol(value);
	}

	private static GsEolAttributeValue createEol(GsAttributeValue value) {

		// A missing or explicitly unset eol yields null so the caller falls through to its next
		// source, while a bare set eol maps to LF.
		if (value == null || value == GsAttributeValue.UNSET) {
			return null;
		}

		if (value == GsAttributeValue.SET) {
			return GsEolAttributeValue.LF;
		}

		// A value that names no line ending gives no preference either.
		GsEolAttributeValue eol = GsEolAttributeValue.fromAttributeValue(value);
		return eol == GsEolAttributeValue.UNDEF ? null : eol;
	}
}
