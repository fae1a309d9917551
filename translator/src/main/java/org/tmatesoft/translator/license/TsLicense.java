/*
 * Holds a registration key as two ordered lists of key/value entries, one kept as readable text
 * and one kept in an encrypted block, and converts it to and from a UTF-8 text file. Reading
 * parses the plain lines, gathers the lines that look like cipher text, decrypts them with
 * TsCipher and parses the result the same way. readFromFile then discards the key unless isSigned
 * confirms three things: a stored SHA-1 checksum of the plain entries, a license identifier, and a
 * repository id for trial keys. Issuing a key goes through sign, which moves entries after a '###'
 * marker into the encrypted list and adds the checksum and identifier. writeTo then prints the
 * plain entries followed by the encrypted block. Setters replace a value by removing every
 * matching key and appending, so entry order, which the checksum depends on, follows the order of
 * calls.
 */
package org.tmatesoft.translator.license;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TsLicense {

  /**
   * Trial lengths in days; nothing in this class reads them.
   */
  public static final long EAP_TRIAL_DAYS = 90;
  public static final long TRIAL_DAYS = 5;

  /**
   * Used both for the file bytes and for the bytes fed to the digest, so a checksum matches only
   * when reading and signing use the same encoding.
   */
  private static final String LICENSE_FILE_ENCODING = "UTF-8";
  private static final String HASH_FUNCTION = "SHA-1";
  private static final String KEY_VALUE_SEPARATOR = ":";
  private static final String COMMENT_SIGN = "#";
  /**
   * Text form of a negative (no limit) integer; putIntegerPlain writes it and Entry.getInteger
   * turns it back into -1, in any letter case.
   */
  private static final String UNLIMITED_VALUE = "unlimited";
  /**
   * A plain line starting with these characters marks where sign moves the following plain entries
   * into the encrypted list; because it also starts with the comment sign, it is read back as a
   * keyless comment entry.
   */
  private static final String PLAIN_TO_BE_ENCRYPTED_SEPARATOR = "###";

  private static final String NAME = "Name";

  private static final String PURCHASE_ID = "Purchase ID";

  private static final String EMAIL = "Email";
  private static final String ADDRESS = "Address";
  private static final String SUPPORTED_VERSIONS = "Supported versions";
  private static final String REPOSITORY_COMMITTERS_LIMIT = "Committers per repository";
  private static final String GLOBAL_COMMITTERS_LIMIT = "Committers";
  private static final String REPOSITORIES_LIMIT = "Repositories";
  private static final String UPGRADE_UNTIL = "Free upgrades until";
  private static final String EXPIRATION_DATE = "Expiration date";

  /**
   * This key and the next three are looked up only in the encrypted list, so a plain line with the
   * same key has no effect on their getters or on isSigned.
   */
  private static final String REPOSITORY_ID = "RID";
  private static final String CHECKSUM = "CS";
  private static final String LICENSE_ID = "LID";
  private static final String TRIAL = "Trial";

  /**
   * Used with Locale.ENGLISH and the JVM default time zone, both for writing and for parsing
   * dates.
   */
  private static final String DATE_FORMAT_STRING = "yyyy-MM-dd";

  @Nullable
  public static TsLicense readFromFile(File licenseFile) throws TsLicenseException {
    // Accepts any cipher version listed in TsCipherVersion.ALL_LICENSE_CIPHER_VERSIONS.
    return readFromFile(licenseFile, TsCipherVersion.ALL_LICENSE_CIPHER_VERSIONS);
  }

  @Nullable
  static TsLicense readFromFile(File licenseFile, Set<TsCipherVersion> supportedVersions) throws TsLicenseException {
    // File and permission problems surface as exceptions here, while an unreadable encrypted block
    // only leaves the encrypted list empty, which isSigned then reports as a missing checksum.
    final TsLicense license = readFromFileSkipChecks(licenseFile, supportedVersions);
    final boolean isSigned = license.isSigned();
    // An unsigned or altered key is reported as null rather than as an exception; the reason is
    // only logged by isSigned.
    if (!isSigned) {
      return null;
    }
    return license;
  }

  @NotNull
  static TsLicense readFromFileSkipChecks(File licenseFile, Set<TsCipherVersion> supportedCipherVersions) throws TsLicenseException {
    // Checked up front so the user gets a specific message instead of a generic I/O error.
    if (!licenseFile.isFile()) {
      throw TsLicenseException.createUserException("Registration key file '%s' does not exist", licenseFile);
    }
    if (!licenseFile.canRead()) {
      throw TsLicenseException.createUserException("Not enough permissions to read a registration key at '%s'", licenseFile);
    }

    final TsLicense license = new TsLicense();

    final InputStream is;
    final Reader fileReader;
    try {
      is = new BufferedInputStream(new FileInputStream(licenseFile));
      fileReader = new InputStreamReader(is, LICENSE_FILE_ENCODING);
    } catch (IOException e) {
      throw TsLicenseException.wrap(e);
    }

    try {
      // Parses the plain entries and decrypts the encrypted block into the same license object.
      license.load(fileReader, supportedCipherVersions);
    } finally {
      // Close failures are only logged so they cannot mask an exception thrown by load; closing
      // the reader also closes the stream beneath it, so the second close is only a fallback.
      try {
        fileReader.close();
      } catch (IOException e) {
        TsLicenseHost.getInstance().logInfo(e, e.getMessage());
      }
      try {
        is.close();
      } catch (IOException e) {
        TsLicenseHost.getInstance().logInfo(e, e.getMessage());
      }
    }

    return license;
  }

  /**
   * Kept in file order, including keyless comment and text lines; this order is what
   * computePlainEntriesChecksum hashes.
   */
  @NotNull
  private final List<Entry> plainEntries;
  /**
   * Filled by decrypting on load or by sign, and written inside the encrypted block; the checksum,
   * license id, repository id and trial flag are looked up only here.
   */
  @NotNull
  private final List<Entry> encryptedEntries;

  public TsLicense() {
    plainEntries = new ArrayList<Entry>();
    encryptedEntries = new ArrayList<Entry>();
  }

  /**
   * Plain entries come first, so getEntry prefers a plain entry over an encrypted one with the
   * same key.
   */
  private List<Entry> getAllEntries() {
    final List<Entry> allEntries = new ArrayList<Entry>(plainEntries.size() + encryptedEntries.size());
    allEntries.addAll(plainEntries);
    allEntries.addAll(encryptedEntries);
    return allEntries;
  }

  @Nullable
  private Entry getEntry(@NotNull String key) {
    return findEntry(key, getAllEntries());
  }

  @Nullable
  private Entry getEncryptedEntry(@NotNull String key) {
    return findEntry(key, encryptedEntries);
  }

  @Nullable
  private Entry findEntry(@NotNull String key, List<Entry> entries) {
    for (Entry encryptedEntry : entries) {
      if (encryptedEntry.matches(key)) {
        return encryptedEntry;
      }
    }
    return null;
  }

  @Nullable
  private String getString(@NotNull String key) {
    final Entry e = getEntry(key);
    return e == null
        ? null
        : e.getValue();
  }

  @Nullable
  private Date getDate(@NotNull String key) throws TsLicenseException {
    final Entry e = getEntry(key);
    return e == null
        ? null
        : e.getDate();
  }

  /**
   * A missing entry gives -1, the same value as 'unlimited', so callers see an absent limit and an
   * unlimited one alike.
   */
  private int getInteger(@NotNull String key) throws TsLicenseException {
    final Entry e = getEntry(key);
    return e == null
        ? -1
        : e.getInteger();
  }

  private void putIntegerPlain(@NotNull String key, int value) {
    // Example: -1 or -7 is stored as 'unlimited' and read back as -1, while 0 is stored as '0'.
    final String rawValue = value < 0
        ? UNLIMITED_VALUE
        : String.valueOf(value);
    putPlain(key, rawValue);
  }

  /**
   * Appends without removing earlier entries with the same key; the public setters call remove
   * first so that each key appears once.
   */
  private void putPlain(@NotNull String key, String value) {
    plainEntries.add(new Entry(key, value));
  }

  private void putEncrypted(@NotNull String key, String value) {
    encryptedEntries.add(new Entry(key, value));
  }

  private void putDatePlain(@NotNull String key, Date date) {
    // A new formatter per call avoids sharing SimpleDateFormat's mutable state.
    putPlain(key, new SimpleDateFormat(DATE_FORMAT_STRING, Locale.ENGLISH).format(date));
  }

  /**
   * Removes every matching entry from both lists, ignoring key case, so a following put leaves
   * exactly one entry, placed at the end of its list.
   */
  private void remove(@NotNull String key) {
    for (Iterator<Entry> iterator = plainEntries.iterator(); iterator.hasNext();) {
      final Entry entry = iterator.next();
      if (entry.matches(key)) {
        iterator.remove();
      }
    }

    for (Iterator<Entry> iterator = encryptedEntries.iterator(); iterator.hasNext();) {
      final Entry entry = iterator.next();
      if (entry.matches(key)) {
        iterator.remove();
      }
    }
  }

  @Nullable
  public String getUserName() {
    return getString(NAME);
  }

  /**
   * Passing null only removes the entry.
   */
  public void setUserName(@Nullable String name) {
    remove(NAME);
    if (name != null) {
      putPlain(NAME, name);
    }
  }

  @Nullable
  public String getPurchaseID() {
    return getString(PURCHASE_ID);
  }

  public void generatePurchaseID(@Nullable TsLicenseKind kind) throws TsLicenseException {
    final StringBuilder buffer = new StringBuilder();

    // An empty kind id adds no prefix, so the ID is just the generated part.
    if (kind != null && !"".equals(kind.getId())) {
      buffer.append(kind.getId());
      buffer.append('-');
    }

    // The email entry must already be present, or computeEmailChecksum throws; the same email then
    // always yields the same ID.
    if (kind == TsLicenseKind.FREE_AUTO_GENERATED) {
      // for FREE_AUTO_GENERATED keys, generate purchase ID as signature of user's email

      buffer.append(computeEmailChecksum().toUpperCase());
    } else {
      // for all other key types, generate purchase ID as random digits and timestamp

      final Random random = new Random();
      // Three random decimal digits, each 0 to 9.
      buffer.append(random.nextInt(10));
      buffer.append(random.nextInt(10));
      buffer.append(random.nextInt(10));

      // Example: a millisecond value of 1234567890123 drops its first digit and becomes
      // 234567890123, so with random digits 4, 0 and 7 and kind id X the ID is X-407234567890123.
      long time = System.currentTimeMillis();
      String timeString = String.valueOf(time);
      if (timeString.length() > 2) {
        timeString = timeString.substring(1);
      }

      buffer.append(timeString);
    }

    // Replaces any previous ID, which moves the entry to the end of the plain list.
    setPurchaseID(buffer.toString());
  }

  public void setPurchaseID(@Nullable String purchaseID) {
    remove(PURCHASE_ID);
    if (purchaseID != null) {
      putPlain(PURCHASE_ID, purchaseID);
    }
  }

  @NotNull
  public TsLicenseKind getLicenseKind() {
    final String purchaseID = getPurchaseID();
    if (purchaseID == null) {
      return TsLicenseKind.UNKNOWN;
    }

    return TsLicenseKind.fromPurchaseId(purchaseID);
  }

  @Nullable
  public String getEmail() {
    return getString(EMAIL);
  }

  public void setEmail(@Nullable String email) {
    remove(EMAIL);
    if (email != null) {
      putPlain(EMAIL, email);
    }
  }

  @Nullable
  public String getAddress() {
    return getString(ADDRESS);
  }

  public void setAddress(@Nullable String address) {
    remove(ADDRESS);
    if (address != null) {
      putPlain(ADDRESS, address);
    }
  }

  @NotNull
  public TsLicenseVersions getSupportedVersions() throws TsLicenseException {
    // A missing entry means ANY_VERSION, so removing the line widens the key rather than narrowing
    // it.
    final String versionsValue = getString(SUPPORTED_VERSIONS);
    if (versionsValue == null) {
      return TsLicenseVersions.ANY_VERSION;
    }
    return TsLicenseVersions.parse(versionsValue);
  }

  public void setSupportedVersions(@Nullable TsLicenseVersions versions) {
    remove(SUPPORTED_VERSIONS);
    if (versions != null) {
      putPlain(SUPPORTED_VERSIONS, versions.toString());
    }
  }

  public int getGlobalCommittersLimit() throws TsLicenseException {
    return getInteger(GLOBAL_COMMITTERS_LIMIT);
  }

  public void setGlobalCommittersLimit(int globalCommittersLimit) {
    remove(GLOBAL_COMMITTERS_LIMIT);
    putIntegerPlain(GLOBAL_COMMITTERS_LIMIT, globalCommittersLimit);
  }

  public int getRepositoryCommittersLimit() throws TsLicenseException {
    return getInteger(REPOSITORY_COMMITTERS_LIMIT);
  }

  public void setRepositoryCommittersLimit(int repositoryCommittersLimit) {
    remove(REPOSITORY_COMMITTERS_LIMIT);
    putIntegerPlain(REPOSITORY_COMMITTERS_LIMIT, repositoryCommittersLimit);
  }

  public int getRepositoriesLimit() throws TsLicenseException {
    return getInteger(REPOSITORIES_LIMIT);
  }

  public void setRepositoriesLimit(int repositoriesLimit) {
    remove(REPOSITORIES_LIMIT);
    putIntegerPlain(REPOSITORIES_LIMIT, repositoriesLimit);
  }

  @Nullable
  public Date getUpgradeUntil() throws TsLicenseException {
    return getDate(UPGRADE_UNTIL);
  }

  /**
   * The date is written in yyyy-MM-dd form, so its time of day is dropped and it reads back as
   * midnight in the default time zone.
   */
  public void setUpgradeUntil(@NotNull Date date) {
    remove(UPGRADE_UNTIL);
    putDatePlain(UPGRADE_UNTIL, date);
  }

  @Nullable
  public Date getExpirationDate() throws TsLicenseException {
    return getDate(EXPIRATION_DATE);
  }

  public void setExpirationDate(@NotNull Date date) {
    remove(EXPIRATION_DATE);
    putDatePlain(EXPIRATION_DATE, date);
  }

  @Nullable
  public String getRepositoryId() {
    // Looked up only among encrypted entries, unlike getString, so a plain RID line cannot supply
    // it.
    final Entry repositoryIdEntry = getEncryptedEntry(REPOSITORY_ID);
    return repositoryIdEntry == null
        ? null
        : repositoryIdEntry.getValue();
  }

  /**
   * Stored encrypted; isSigned requires it on trial keys.
   */
  public void setRepositoryId(@NotNull String repositoryId) {
    remove(REPOSITORY_ID);
    putEncrypted(REPOSITORY_ID, repositoryId);
  }

  @Nullable
  public String getLicenseId() {
    final Entry licenseIdEntry = getEncryptedEntry(LICENSE_ID);
    return licenseIdEntry == null
        ? null
        : licenseIdEntry.getValue();
  }

  @Nullable
  public String getChecksum() {
    final Entry checksumEntry = getEncryptedEntry(CHECKSUM);
    return checksumEntry == null
        ? null
        : checksumEntry.getValue();
  }

  /**
   * false removes the entry instead of storing 'false'; isTrial treats an absent entry as false.
   */
  public void setTrial(boolean trial) {
    remove(TRIAL);
    if (trial) {
      putEncrypted(TRIAL, String.valueOf(trial));
    }
  }

  public boolean isTrial() {
    final Entry entry = getEncryptedEntry(TRIAL);
    if (entry == null) {
      return false;
    }

    // 'true' in any letter case counts.
    return Boolean.TRUE.toString().equalsIgnoreCase(entry.getValue());
  }

  /**
   * Builds a new license and leaves this one unchanged, though both share the same immutable Entry
   * objects.
   */
  public TsLicense sign() throws TsLicenseException {
    final TsLicense signedLicense = new TsLicense();

    // mark all entries before special separator PLAIN_TO_BE_ENCRYPTED_SEPARATOR as plain, after it as encrypted
    boolean addEntriesAsEncrypted = false;
    // Example: plain entries Name, ###, Email give a signed license with Name plain and Email
    // encrypted, and the marker itself is dropped; without a marker every plain entry stays plain.
    for (Entry plainEntry : plainEntries) {
      if (plainEntry.isPlainToBeEncryptedSeparator()) {
        addEntriesAsEncrypted = true;
        continue;
      }

      if (addEntriesAsEncrypted) {
        signedLicense.encryptedEntries.add(plainEntry);
      } else {
        signedLicense.plainEntries.add(plainEntry);
      }
    }

    // Existing encrypted entries follow any entries moved from the plain list.
    for (Entry encryptedEntry : encryptedEntries) {
      signedLicense.encryptedEntries.add(encryptedEntry);
    }

    // The old checksum and id are cleared first, so the new id's digest does not include them and
    // re-signing never duplicates them.
    signedLicense.remove(CHECKSUM);
    signedLicense.remove(LICENSE_ID);

    // The checksum covers only the final plain entries; changing, reordering or adding a
    // non-comment plain line afterwards makes isSigned fail.
    final String checksum = signedLicense.computePlainEntriesChecksum();
    // Computed before CS and LID are added, so the id hashes the plain entries and the remaining
    // encrypted entries.
    final String licenseId = signedLicense.generateLicenseId();

    signedLicense.putEncrypted(CHECKSUM, checksum);
    signedLicense.putEncrypted(LICENSE_ID, licenseId);

    return signedLicense;
  }

  /**
   * Recomputes the checksum from the current plain entries and compares it with the encrypted CS
   * value; each failed check returns false instead of throwing, and all but the trial check log a
   * reason.
   */
  boolean isSigned() throws TsLicenseException {
    // special checks

    final Entry checksumEntry = getEncryptedEntry(CHECKSUM);
    if (checksumEntry == null) {
      TsLicenseHost.getInstance().logInfo(null, "Invalid registration key: 'Checksum' entry is missing");
      return false;
    }

    final String actualChecksum = computePlainEntriesChecksum();
    if (!actualChecksum.equals(checksumEntry.getValue())) {
      TsLicenseHost.getInstance().logInfo(null, "Invalid registration key: checksum mismatch");
      return false;
    }

    final Entry licenseIdEntry = getEncryptedEntry(LICENSE_ID);
    if (licenseIdEntry == null) {
      TsLicenseHost.getInstance().logInfo(null, "Invalid registration key: 'License Identifier' entry is missing");
      return false;
    }

    // A trial key must carry an encrypted repository id; this case returns false without logging.
    if (isTrial() && getRepositoryId() == null) {
      return false;
    }

    return true;
  }

  @NotNull
  private String computePlainEntriesChecksum() throws TsLicenseException {
    final MessageDigest digest = createDigest();

    updateDigest(digest, plainEntries);

    return digestToString(digest);
  }

  @NotNull
  private String computeEmailChecksum() throws TsLicenseException {
    final MessageDigest digest = createDigest();

    final Entry e = getEntry(EMAIL);
    if (e == null) {
      throw TsLicenseException.create("Invalid registration key: missing '" + EMAIL + "' entry");
    }

    updateDigest(digest, Collections.singletonList(e));

    return digestToString(digest);
  }

  private String generateLicenseId() throws TsLicenseException {
    // combines timestamp and several random numbers in order to decrease the probability of collision.

    final MessageDigest digest = createDigest();

    // Hashing all entries plus 16 random bytes and the nanosecond clock makes two signings of
    // identical content yield different ids.
    updateDigest(digest, plainEntries);
    updateDigest(digest, encryptedEntries);


    final Random random = createRandom();
    final byte[] randomBytes = new byte[16];
    random.nextBytes(randomBytes);
    digest.update(randomBytes);


    final long currentTime = System.nanoTime();

    // The eight bytes of the clock value go in most significant byte first.
    digest.update((byte) ((currentTime >>> 56) & 0xFF));
    digest.update((byte) ((currentTime >>> 48) & 0xFF));
    digest.update((byte) ((currentTime >>> 40) & 0xFF));
    digest.update((byte) ((currentTime >>> 32) & 0xFF));
    digest.update((byte) ((currentTime >>> 24) & 0xFF));
    digest.update((byte) ((currentTime >>> 16) & 0xFF));
    digest.update((byte) ((currentTime >>> 8) & 0xFF));
    digest.update((byte) ((currentTime) & 0xFF));

    return digestToString(digest);
  }

  private Random createRandom() {
    return new Random();
  }

  /**
   * Feeds each non-comment entry as its canonical 'key: value' text (or bare value) in UTF-8, with
   * nothing between entries, so the hash depends on the canonical form rather than on the original
   * file spacing.
   */
  private void updateDigest(MessageDigest digest, List<Entry> entries) throws TsLicenseException {
    for (Entry entry : entries) {
      if (entry.isComment()) {
        continue;
      }

      try {
        digest.update(entry.toString().getBytes(LICENSE_FILE_ENCODING));
      } catch (UnsupportedEncodingException e) {
        throw TsLicenseException.wrap(e);
      }
    }
  }

  private String digestToString(MessageDigest digest) {
    final byte[] rawDigest = digest.digest();

    // The text form of the hash comes from TsLicenseHost.digestToString, so checksums are compared
    // as strings.
    return TsLicenseHost.digestToString(rawDigest);
  }

  private MessageDigest createDigest() throws TsLicenseException {
    try {
      return MessageDigest.getInstance(HASH_FUNCTION);
    } catch (NoSuchAlgorithmException e) {
      throw TsLicenseException.wrap(e);
    }
  }

  private void load(Reader input, Set<TsCipherVersion> supportedCipherVersions) throws TsLicenseException {
    // Plain lines go into plainEntries while the cipher-looking lines are joined into one string;
    // if there are no such lines, there are no encrypted entries.
    String encryptedData = load(input, plainEntries);
    if (encryptedData.length() == 0) {
      return;
    }

    // A null result means decryption failed and was logged; the license then holds only plain
    // entries, which isSigned rejects for lacking a checksum.
    final String decryptedData = decrypt(encryptedData, supportedCipherVersions);
    if (decryptedData != null) {
      final Reader decryptedInput = new StringReader(decryptedData);
      try {
        // The decrypted text uses the same line format; any cipher-looking lines inside it are not
        // added as entries, because the returned buffer is ignored here.
        load(decryptedInput, encryptedEntries);
      } finally {
        try {
          decryptedInput.close();
        } catch (IOException e) {
          TsLicenseHost.getInstance().logInfo(e, e.getMessage());
        }
      }
    }
  }

  /**
   * Adds one entry per non-blank line to the given list and returns the encrypted-data lines
   * joined in file order without line breaks.
   */
  private static String load(Reader input, List<Entry> entries) throws TsLicenseException {
    final BufferedReader reader = new BufferedReader(input);
    final StringBuilder encryptedDataBuffer = new StringBuilder();
    while (true) {
      final String line;
      try {
        line = reader.readLine();
      } catch (IOException e) {
        throw TsLicenseException.wrap(e);
      }
      if (line == null) {
        break;
      }

      final String trimmedLine = line.trim();
      // Blank lines are not stored, so they never affect the checksum or the rewritten file.
      if (trimmedLine.length() == 0) {
        continue;
      }

      // Comment lines are kept as keyless entries so they are written back, but updateDigest skips
      // them.
      if (trimmedLine.startsWith(COMMENT_SIGN)) {
        entries.add(new Entry(null, trimmedLine));
        continue;
      }

      // Only the first colon splits the line, so 'Address: a: b' gives key 'Address' and value 'a:
      // b'; whitespace around both parts is trimmed.
      final int keyValueSeparatorIdx = trimmedLine.indexOf(KEY_VALUE_SEPARATOR);
      if (keyValueSeparatorIdx < 0) {
        // no key-value separator found -- either a chunk of encrypted data or a plain line without a key

        if (isEncryptedLine(trimmedLine)) {
          // line is a chunk of encrypted data => collect it for decryption.
          encryptedDataBuffer.append(trimmedLine);
        } else {
          // A colon-free line with any character outside the cipher alphabet is kept as a keyless
          // plain entry and is included in the checksum.
          entries.add(new Entry(null, trimmedLine));
        }

        continue;
      }

      final String key = trimmedLine.substring(0, keyValueSeparatorIdx).trim();
      final String value = trimmedLine.substring(keyValueSeparatorIdx + 1).trim();

      final Entry entry = new Entry(key, value);

      entries.add(entry);
    }
    // Leading and trailing whitespace of the joined block is dropped, and an empty result tells
    // the caller to skip decryption.
    return encryptedDataBuffer.toString().trim();
  }

  private static boolean isEncryptedLine(String line) {
    // a line is encrypted data if it consists only of cipher symbols and key chars.

    for (int i = 0; i < line.length(); i++) {
      // Every character must be '@', one of TsCipher.PRESERVED_CHARACTERS or one of the
      // key-generator characters; the first other character makes the whole line plain text.
      final char ch = line.charAt(i);

      boolean found = false;

      if (ch == '@') {
        found = true;
      }

      for (char preservedCharacter : TsCipher.PRESERVED_CHARACTERS) {
        if (ch == preservedCharacter) {
          found = true;
          break;
        }
      }

      for (char possibleKeyChar : TsKeyGenerator.getKeyCharsTable()) {
        if (ch == possibleKeyChar) {
          found = true;
          break;
        }
      }

      if (!found) {
        return false;
      }
    }

    return true;
  }

  @Nullable
  private String decrypt(String encryptedData, Set<TsCipherVersion> supportedCipherVersions) throws TsLicenseException {
    final TsCipher cipher = TsCipher.createDecryptMode();
    try {
      return cipher.decrypt(encryptedData, supportedCipherVersions);
    } catch (IOException e) {
      TsLicenseHost.getInstance().logInfo(e, e.getMessage());
    } catch (InvalidKeyException e) {
      TsLicenseHost.getInstance().logInfo(e, e.getMessage());
    } catch (BadPaddingException e) {
      TsLicenseHost.getInstance().logInfo(e, e.getMessage());
    } catch (NoSuchAlgorithmException e) {
      TsLicenseHost.getInstance().logInfo(e, e.getMessage());
      throw TsLicenseException.wrap(e, "Failed to read a registration key: try to use newer version of JVM or contact us at support@vendor.example");
    } catch (IllegalBlockSizeException e) {
      TsLicenseHost.getInstance().logInfo(e, e.getMessage());
    } catch (NoSuchPaddingException e) {
      TsLicenseHost.getInstance().logInfo(e, e.getMessage());
      throw TsLicenseException.wrap(e, "Failed to read a registration key: try to use newer version of JVM or contact us at support@vendor.example");
    }

    return null;
  }

  public void writeTo(File licenseFile, TsCipherVersion cipherVersion) throws TsLicenseException {
    // Writes to a sibling '.tmp' file first, so an I/O failure while writing leaves the existing
    // key file untouched.
    final File tmpFile = new File(licenseFile.getParentFile(), licenseFile.getName() + ".tmp");

    OutputStream os = null;
    Writer fileWriter = null;
    try {
      os = new BufferedOutputStream(new FileOutputStream(tmpFile));
      fileWriter = new OutputStreamWriter(os, LICENSE_FILE_ENCODING);
      writeTo(fileWriter, cipherVersion);
    } catch (IOException e) {
      // The partially written temp file is deleted before the error is rethrown.
      boolean deleted = tmpFile.delete();
      if (!deleted) {
        TsLicenseHost.getInstance().logInfo(null, "Failed to delete tmp file '%s'", tmpFile);
      }

      throw TsLicenseException.wrap(e);
    } finally {
      if (fileWriter != null) {
        try {
          fileWriter.close();
        } catch (IOException e) {
          TsLicenseHost.getInstance().logInfo(e, e.getMessage());
        }
      }
      if (os != null) {
        try {
          os.close();
        } catch (IOException e) {
          TsLicenseHost.getInstance().logInfo(e, e.getMessage());
        }
      }
    }

    // Deleting first lets renameTo work where it does not replace an existing file; failures of
    // either step are only logged, so this method can return normally without the key file being
    // replaced.
    if (licenseFile.exists()) {
      boolean deleted = licenseFile.delete();
      if (!deleted) {
        TsLicenseHost.getInstance().logInfo(null, "Failed to delete a registration key file '%s'", licenseFile);
      }
    }
    boolean renamed = tmpFile.renameTo(licenseFile);
    if (!renamed) {
      TsLicenseHost.getInstance().logInfo(null, "Failed to rename tmp file to a registration key file", renamed);
    }
  }

  /**
   * The writer is flushed but not closed, so the caller owns it; no '###' marker is written, since
   * sign has already moved the entries that followed it.
   */
  public void writeTo(Writer output, TsCipherVersion cipherVersion) throws TsLicenseException {
    writeTo(output, plainEntries);

    appendEncryptedData(output, cipherVersion);
  }

  private void appendEncryptedData(Writer output, TsCipherVersion cipherVersion) throws TsLicenseException {
    final String encryptedData = encrypt(cipherVersion);

    final BufferedReader reader = new BufferedReader(new StringReader(encryptedData));
    final BufferedWriter writer = new BufferedWriter(output);

    IOException error = null;
    try {
      // A line break is written before each cipher line and once more at the end, so two cipher
      // lines produce a break, line one, a break, line two and a final break, which separates the
      // block from the plain part.
      for (;;) {
        final String line = reader.readLine();
        writer.newLine();
        if (line == null) {
          break;
        }
        writer.write(line);
      }
    } catch (IOException e) {
      error = e;
    } finally {
      // Flushing in finally pushes buffered text to the caller's writer; an error from the flush
      // replaces one from the loop.
      try {
        writer.flush();
      } catch (IOException e) {
        error = e;
      }
    }

    if (error != null) {
      throw TsLicenseException.wrap(error);
    }
  }

  private String encrypt(TsCipherVersion cipherVersion) throws TsLicenseException {
    // Encryption needs the version's private key; reading a key never takes this path.
    if (cipherVersion == null || cipherVersion.getPrivateKey() == null) {
      throw TsLicenseException.create("Failed to encrypt data: private key is missing.");
    }

    final StringWriter output = new StringWriter();
    try {
      // The encrypted entries are serialized in the same line form that load parses after
      // decryption.
      writeTo(output, encryptedEntries);
    } finally {
      try {
        output.close();
      } catch (IOException e) {
        TsLicenseHost.getInstance().logInfo(e, e.getMessage());
      }
    }
    final String plainData = output.getBuffer().toString();
    // Uses TsSymmetricCipher.DEFAULT together with the given cipher version.
    final TsCipher cipher = TsCipher.createEncryptMode(cipherVersion, TsSymmetricCipher.DEFAULT);
    try {
      return cipher.encrypt(plainData);
    } catch (IOException e) {
      throw TsLicenseException.wrap(e, "Failed to encrypt registration data");
    } catch (GeneralSecurityException e) {
      throw TsLicenseException.wrap(e, "Failed to encrypt registration data");
    }
  }

  /**
   * Each entry becomes one line ending in the platform line separator; the flush after each line
   * matters because this BufferedWriter is never closed, so anything left in its buffer would be
   * lost.
   */
  private void writeTo(Writer output, List<Entry> entries) throws TsLicenseException {
    final BufferedWriter writer = new BufferedWriter(output);
    for (Entry entry : entries) {
      try {
        writer.write(entry.toString());
        writer.write(System.getProperty("line.separator", "\n"));
        writer.flush();
      } catch (IOException e) {
        throw TsLicenseException.wrap(e);
      }
    }
  }

  @Override
  public int hashCode() {
    // Both lists are compared in order and with case-sensitive keys, unlike matches, so the same
    // data in a different order or key case counts as a different license.
    int result = plainEntries.hashCode();
    result = 31 * result + encryptedEntries.hashCode();
    return result;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    TsLicense other = (TsLicense) o;

    if (!encryptedEntries.equals(other.encryptedEntries)) return false;
    if (!plainEntries.equals(other.plainEntries)) return false;

    return true;
  }

  @Override
  public String toString() {
    // Shows both entry groups, including the encrypted values, in readable form.
    return "License " + plainEntries + "; " + encryptedEntries;
  }

  /**
   * One line of a key file: a key/value pair, or, with a null key, a comment or a bare text line;
   * immutable once built.
   */
  static class Entry {
    @Nullable
    private final String key;
    @NotNull
    private final String value;

    private Entry(String key, @NotNull String value) {
      this.key = canonicalize(key);
      this.value = canonicalize(value);
    }

    /**
     * Trims and turns CRLF into LF, so values read from files with different line endings or
     * padding compare and hash the same.
     */
    private String canonicalize(@Nullable String text) {
      if (text == null) {
        return null;
      }

      text = text.trim();
      text = text.replace("\r\n", "\n");
      return text;
    }

    @Nullable
    private String getKey() {
      return key;
    }

    @NotNull
    private String getValue() {
      return value;
    }

    private boolean matches(@NotNull String key) {
      return key.equalsIgnoreCase(getKey());
    }

    @NotNull
    private Integer getInteger() throws TsLicenseException {
      // Example: 'Unlimited' or 'UNLIMITED' gives -1, '25' gives 25, and '25 users' throws with
      // the key in the message.
      if (UNLIMITED_VALUE.equalsIgnoreCase(value)) {
        return -1;
      }

      try {
        return Integer.parseInt(value);
      } catch (NumberFormatException e) {
        throw TsLicenseException.wrap(e, "Invalid registration key: '%s' entry is not an integer", key);
      }
    }

    @NotNull
    private Date getDate() throws TsLicenseException {
      // The parser is lenient and reads from the start of the value, so out-of-range fields roll
      // over instead of failing, and text after the date is ignored.
      try {
        return new SimpleDateFormat(DATE_FORMAT_STRING, Locale.ENGLISH).parse(value);
      } catch (ParseException e) {
        throw TsLicenseException.wrap(e, "Invalid registration key: '%s' entry is not a date", key);
      }
    }

    private boolean isComment() {
      // Checks the rendered text, so a keyless line starting with '#' counts as a comment.
      return toString().startsWith(COMMENT_SIGN);
    }

    private boolean isPlainToBeEncryptedSeparator() {
      // Any rendered text starting with '###' qualifies; sign only checks plain entries for it.
      return toString().startsWith(PLAIN_TO_BE_ENCRYPTED_SEPARATOR);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      Entry entry = (Entry) o;

      // Exact, case-sensitive key comparison, unlike matches.
      if (key != null ? !key.equals(entry.key) : entry.key != null) return false;
      if (!value.equals(entry.value)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = key != null ? key.hashCode() : 0;
      result = 31 * result + value.hashCode();
      return result;
    }

    @Override
    public String toString() {
      // This canonical text is used both for writing and for hashing: key, colon, one space,
      // value; for example, key 'Repositories' and value '3' give 'Repositories: 3'.
      if (key == null) {
        return value;
      }
      return key + KEY_VALUE_SEPARATOR + " " + value;
    }
  }

}
