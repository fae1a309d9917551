/*
 * Describes a set of classpath jars plus a version that can be installed into a lib directory,
 * read back from one and checked, and searched for resources. Installing merges the jars into one
 * fat jar, extracts the JNA native dispatch library beside it, records each written file's SHA-1
 * in a ".files" properties list and writes the version. Reading back accepts the directory only
 * when every listed file's hash matches. Resource lookups open each .jar or .zip in order and pass
 * matching entries to a callback: bundles merge properties across jars, while raw content takes
 * the first entry that copies. An upgrade happens only when the directory holds no valid install
 * or the installed version allows moving to this one, and a failed install is rolled back through
 * an undoer.
 */
package org.tmatesoft.translator.client;

import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsFileUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.client.undo.TsUndoer;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsFileUtil;
import org.tmatesoft.translator.util.TsPlatform;
import org.tmatesoft.translator.util.TsResourceBundle;
import org.tmatesoft.translator.util.TsVersion;

public class TsInstallableJars {

  /**
   * Name of the properties file in the lib directory that maps each installed file name to its
   * SHA-1.
   */
  private static final String FILES_LIST_FILE = ".files";
  public static final String JNI_DISPATCH_LIBRARY_NAME = "jnidispatch";

  /**
   * Uses the running process's classpath and version; the result is null when any classpath entry
   * is a directory, as checked by isInstallable.
   */
  @Nullable
  public static TsInstallableJars getCurrentProcessJars(@NotNull TsPlatform platform) {
    final TsClasspath classpath = platform.getClasspathInstance();
    return createForClasspath(classpath, TsVersion.getInstance());
  }

  @Nullable
  public static TsInstallableJars createForClasspath(@NotNull TsClasspath classpath, @NotNull TsVersion version) {
    if (!isInstallable(classpath)) {
      return null;
    }

    final List<File> classpathFiles = classpath.getClasspathFiles();
    return new TsInstallableJars(classpathFiles, version);
  }

  /**
   * Returns null when the directory has no readable version, no readable ".files" list, or any
   * listed file fails its hash check. The version read from the directory, not the running one, is
   * attached to the result.
   */
  @Nullable
  public static TsInstallableJars readFromLibDirectory(@NotNull File libDirectory) throws TsException {
    final TsVersion version = TsVersion.getCurrentVersion(libDirectory);
    if (version == null) {
      return null;
    }

    final List<File> jars = readAndValidateJars(libDirectory);
    if (jars == null) {
      return null;
    }

    return new TsInstallableJars(jars, version);
  }

  @NotNull
  private final List<File> jars;
  @NotNull
  private final TsVersion version;

  public TsInstallableJars(@NotNull List<File> jars, @NotNull TsVersion version) {
    this.jars = jars;
    this.version = version;
  }

  @NotNull
  public List<File> getJars() {
    return jars;
  }

  @NotNull
  public TsVersion getVersion() {
    return version;
  }

  /**
   * Builds all three bundles together; a MissingResourceException while doing so is logged and
   * yields null instead of a partial result.
   */
  @Nullable
  public TsResourceBundle loadResourceBundle() {
    try {
      final ResourceBundle commandsBundle = loadResourceBundleFromJars("org.tmatesoft.translator.client.commands");
      final ResourceBundle optionsBundle = loadResourceBundleFromJars("org.tmatesoft.translator.client.options");
      final ResourceBundle configBundle = loadResourceBundleFromJars("org.tmatesoft.translator.client.config");
      return new TsResourceBundle(commandsBundle, optionsBundle, configBundle);
    } catch (MissingResourceException e) {
      TsLogger.getLogger().info("Cannot load resource bundle from jar(s) file", e);
    }
    return null;
  }

  /**
   * Turns a dotted name into an entry path, e.g. "org.tmatesoft.translator.client.options" becomes
   * "org/tmatesoft/translator/client/options.properties", and merges that entry from every jar.
   * When several jars define the same key, the jar later in the list wins, because each
   * addProperties call overwrites existing keys.
   */
  private ResourceBundle loadResourceBundleFromJars(String bundleName) {
    final PropertiesResourceBundle bundle = new PropertiesResourceBundle();
    // A null name yields an empty bundle rather than an error.
    if (bundleName == null) return bundle;

    bundleName = bundleName.replace('.', '/') + ".properties";

    Callback<InputStream> cb = new Callback<InputStream>() {

      public void call(InputStream t) {

        final Properties props = new Properties();
        try {
          props.load(t);
          bundle.addProperties(props);
        } catch (IOException e) {
          TsLogger.getLogger().info(e);
        }

      }

    };

    iterateOverJarEntries(bundleName, cb);

    return bundle;
  }

  /**
   * Strips one leading slash because jar entry names are relative. Returns the bytes from the
   * first jar whose entry copies successfully; if copying fails, the next jar gets a chance.
   * Returns null when no jar has the entry.
   */
  public byte[] loadResourceContent(String resourcePath) {
    if (resourcePath == null) return null;

    if (resourcePath.startsWith("/"))
      resourcePath = resourcePath.substring(1);

    // A one-element array lets the anonymous callback hand its result back to this method.
    final Object[] content = new Object[1];

    Callback<InputStream> cb = new Callback<InputStream>() {

      public void call(InputStream t) {
        if (content[0] == null) {

          final ByteArrayOutputStream target = new ByteArrayOutputStream();
          try {
            GsFileUtil.copy(t, target);
            content[0] = target.toByteArray();
          } catch (GsException e) {
            TsLogger.getLogger().info(e);
          }
        }
      }

    };

    iterateOverJarEntries(resourcePath, cb);

    return (byte[]) content[0];
  }

  /**
   * Visits jars in list order and skips anything that is not a readable file ending in .jar or
   * .zip, compared case-insensitively. Directory entries are ignored, and an I/O error on one jar
   * is logged before moving on to the next. The stream and the jar are closed right after each
   * callback, so the callback must consume the stream before it returns.
   */
  private void iterateOverJarEntries(String entryPath, Callback<InputStream> callback) {
    final List<File> files = getJars();

    for (File file : files) {
      if (file.isFile() && file.canRead()) {
        final String fileName = file.getName().toLowerCase();
        if (fileName.endsWith(".jar") || fileName.endsWith(".zip")) {
          JarFile jarFile = null;
          try {
            jarFile = new JarFile(file);
            final JarEntry jarEntry = jarFile.getJarEntry(entryPath);
            if (jarEntry != null && !jarEntry.isDirectory()) {
              InputStream is = null;
              try {
                is = jarFile.getInputStream(jarEntry);
                callback.call(is);
              } finally {
                if (is != null) {
                  try {
                    is.close();
                  } catch (IOException e) {
                    TsLogger.getLogger().info(e);
                  }
                }
              }
            }

          } catch (IOException e) {
            TsLogger.getLogger().info("error opening jar file '%s'", file);
            TsLogger.getLogger().info(e);
          } finally {
            if (jarFile != null) {
              try {
                jarFile.close();
              } catch (IOException e) {
                TsLogger.getLogger().info(e);
              }
            }
          }
        }
      }
    }
  }

  /**
   * True when the directory holds no valid install, meaning a missing version, a missing list or a
   * hash mismatch, or when the installed version allows upgrading to this one.
   */
  public boolean mayUpgradeTarget(@NotNull File libDirectory) throws TsException {
    final TsInstallableJars installedClasspath = readFromLibDirectory(libDirectory);
    final boolean installedClasspathIsInvalid = installedClasspath == null; 
    return installedClasspathIsInvalid || mayUpgrade(installedClasspath);
  }

  /**
   * The decision is made by the other set's version: the installed version decides whether these
   * binaries may replace it.
   */
  public boolean mayUpgrade(@NotNull TsInstallableJars otherJars) {
    final TsVersion targetVersion = otherJars.getVersion();
    final TsVersion myVersion = getVersion();
    return targetVersion.mayUpgradeBinariesTo(myVersion);
  }

  /**
   * Returns false without touching the directory when an upgrade is not allowed; otherwise install
   * replaces the directory's contents.
   */
  public boolean upgrade(@NotNull File libDirectory) throws TsException {
    if (!mayUpgradeTarget(libDirectory)) {
      return false;
    }

    install(libDirectory);
    return true;
  }

  /**
   * Each entry in the list must match its SHA-1, and a single failed check rejects the whole
   * directory. An empty list yields an empty jar list, not null.
   */
  @Nullable
  private static List<File> readAndValidateJars(@NotNull File libDirectory) {
    final Properties filesList = readFilesList(libDirectory);
    if (filesList == null) {
      return null;
    }

    final List<File> classpathFiles = new ArrayList<File>();
    final Set<?> keys = filesList.keySet();
    for (Object key : keys) {
      final String name = (String) key;
      final String sha1 = filesList.getProperty(name);
      final File file = new File(libDirectory, name);
      if (!isFileValid(file, sha1)) {
        return null;
      }
      classpathFiles.add(file);
    }

    return classpathFiles;
  }

  /**
   * A null hash from computeSha1 counts as invalid.
   */
  private static boolean isFileValid(@NotNull File file, @NotNull String sha1) {
    final String fileSha1 = TsFileUtil.computeSha1(file);
    return fileSha1 != null && fileSha1.equals(sha1);
  }

  /**
   * The undoer first removes the existing children of the lib directory, using a temp subdirectory
   * created inside it. The fat jar, native library, hash list and version are then written in that
   * order. Any failure runs undoAll and is rethrown as a TsException, and the temp directory is
   * deleted in every case.
   */
  private void install(@NotNull File libDirectory) throws TsException {
    final TsUndoer undoer = new TsUndoer();

    undoer.createDirectoryIfMissing(libDirectory);

    final File tempDirectory = TsFileUtil.createTempDirectoryIn(libDirectory);
    try {
      undoer.deleteAllChildrenUsingTempSubdirectory(libDirectory, tempDirectory);

      final Properties hashes = new Properties();
      final List<File> jars = copyJarsTo(libDirectory, hashes);
      extractJniDispatchLibrary(libDirectory, jars, hashes);

      // Written after both the jar and the native library, so the list holds both hashes that
      // readAndValidateJars later checks.
      saveFilesList(libDirectory, hashes);

      getVersion().writeTo(libDirectory);

    } catch (Throwable th) {
      undoer.undoAll();
      throw TsException.wrap(th);
    } finally {
      GsFileUtil.deleteAll(tempDirectory);
    }
  }

  /**
   * Merges every jar into one file named program-version_build_fat.jar; for example, program "x",
   * version "1.2" and build "345" give "x-1.2_345_fat.jar". The name comes from
   * TsVersion.getInstance(), not from this.version. The checksum returned by close() is recorded
   * under that name, and the method returns a list holding only the fat jar.
   */
  @NotNull
  private List<File> copyJarsTo(@NotNull File libDirectory, @NotNull Properties hashes) throws TsException {
    final TsVersion version = TsVersion.getInstance();
    final String fatJarName = version.getProgramName() + "-" + version.getVersion() + "_" + version.getBuildNumber() + "_fat.jar";

    final File fatJarFile = new File(libDirectory, fatJarName);
    final TsFatJar fatJar = new TsFatJar(fatJarFile);

    for (File jar : getJars()) {
      fatJar.addJar(jar);
    }

    final String checksum = fatJar.close();
    fatJar.test(false);
    hashes.setProperty(fatJarName, checksum);

    return Collections.singletonList(fatJarFile);
  }

  /**
   * Loads JNA's Platform and Native classes from the newly written jar through a separate
   * URLClassLoader. It then finds the resource-prefix method by trying three method names in turn
   * and copies "<prefix>/<library file name>" out of that jar. Any failure is only logged, so the
   * install goes on without the library, and a hash is recorded only if the file was fully
   * written.
   */
  private void extractJniDispatchLibrary(File libDirectory, List<File> jars, Properties hashes) {
    URL[] urls = getJarUrls(jars);
    if (urls == null || urls.length == 0) return;

    File libFile = null;
    URLClassLoader classLoader = null;

    try {
      // Produces the platform-specific file name, e.g. "libjnidispatch.so" on Linux or
      // "jnidispatch.dll" on Windows.
      String libName = System.mapLibraryName(JNI_DISPATCH_LIBRARY_NAME);
      String arch = System.getProperty("os.arch");
      String name = System.getProperty("os.name");

      classLoader = new URLClassLoader(urls);
      Class<?> platformClass = classLoader.loadClass(Platform.class.getName());
      Class<?> nativeClass = classLoader.loadClass(Native.class.getName());

      Method method;
      try {
        method = platformClass.getDeclaredMethod("getNativeLibraryResourcePrefix", int.class, String.class, String.class);
      } catch (Throwable th) {
        try {
          method = nativeClass.getDeclaredMethod("getNativeLibraryResourcePrefix", int.class, String.class, String.class);
        } catch (Throwable th2) {
          method = nativeClass.getDeclaredMethod("getNativeLibraryResourcePath", int.class, String.class, String.class);
        }
      }

      method.setAccessible(true);

      // Invoked statically. The OS type comes from this process's own Platform class, while the
      // architecture and OS name come from system properties.
      String resourceBaseName = (String) method.invoke(null, Platform.getOSType(), arch, name);
      String resourceName = resourceBaseName + "/" + libName;
      // Looked up through the class loaded from the new jar, so the resource comes from that jar.
      // A name without a leading slash is resolved relative to the class's package.
      InputStream is = platformClass.getResourceAsStream(resourceName);
      // When no library exists for this platform, nothing is extracted and no hash is recorded.
      if (is == null) return;

      libFile = new File(libDirectory, libName);
      OutputStream fos = null;
      OutputStream os = null;

      try {
        fos = new FileOutputStream(libFile);
        os = new BufferedOutputStream(fos);

        byte[] buffer = new byte[4096];
        int read;
        while ((read = is.read(buffer)) >= 0) {
          os.write(buffer, 0, read);
        }
        os.close();

      } catch (IOException e) {
        TsLogger.getLogger().info(e);
        SVNFileUtil.closeFile(os);
        SVNFileUtil.closeFile(fos);
        libFile.delete();
        libFile = null;
      } finally {
        SVNFileUtil.closeFile(is);
        SVNFileUtil.closeFile(os);
        SVNFileUtil.closeFile(fos);
      }
    } catch (Throwable th) {
      TsLogger.getLogger().info(th);
    } finally {
      GsFileUtil.close(classLoader);
    }

    // Only a file that exists after extraction gets its hash added to the list.
    if (libFile != null && libFile.isFile()) {
      String hash = TsFileUtil.computeSha1(libFile);
      if (hash != null) {
        hashes.setProperty(libFile.getName(), hash);
      }
    }
  }

  /**
   * A jar whose URL cannot be formed is logged and left out, so the array may be shorter than the
   * list.
   */
  @NotNull
  private URL[] getJarUrls(List<File> jars) {
    List<URL> urls = new ArrayList<URL>(jars.size());
    for (File jar : jars) {
      try {
        urls.add(jar.toURI().toURL());
      } catch (MalformedURLException e) {
        TsLogger.getLogger().info(e);
      }
    }

    return urls.toArray(new URL[urls.size()]);
  }

  /**
   * Overwrites ".files" (append is false) with name-to-hash pairs. Errors are wrapped as
   * TsException, which makes install roll back.
   */
  private static void saveFilesList(@NotNull File libDirectory, @NotNull Properties list) throws TsException {
    final File file = getFilesListFile(libDirectory);
    OutputStream os = null;
    try {
      os = GsFileUtil.openFileForWriting(file, false);
      list.store(os, "");
    } catch (GsException e) {
      throw TsException.wrap(e);
    } catch (IOException e) {
      throw TsException.wrap(e);
    } finally {
      GsFileUtil.close(os);
    }
  }

  /**
   * Returns null when the list cannot be opened or parsed, which readAndValidateJars treats as
   * meaning there is no valid install.
   */
  @Nullable
  private static Properties readFilesList(@NotNull File libDirectory) {
    final File file = getFilesListFile(libDirectory);
    InputStream is = null;
    Properties properties = new Properties();
    try {
      is = GsFileUtil.openFileForReading(file);
      properties.load(is);
    } catch (IOException e) {
      TsLogger.getLogger().info(e);
      return null;
    } catch (GsException e) {
      TsLogger.getLogger().info(e);
      return null;
    } finally {
      GsFileUtil.close(is);
    }
    return properties;
  }

  @NotNull
  private static File getFilesListFile(@NotNull File libDirectory) {
    return new File(libDirectory, FILES_LIST_FILE);
  }

  /**
   * Any directory entry makes the classpath non-installable; an empty classpath counts as
   * installable.
   */
  public static boolean isInstallable(@NotNull TsClasspath classpath) {
    for (File jarOrDir : classpath.getClasspathFiles()) {
      if (jarOrDir.isDirectory()) {
        return false;
      }
    }

    return true;
  }

  /**
   * ResourceBundle backed by a Hashtable that is filled from several Properties objects. Later
   * additions overwrite earlier keys, and non-String keys and null values are skipped.
   */
  private static class PropertiesResourceBundle extends ResourceBundle {

    private final Hashtable<String, Object> properties = new Hashtable<String, Object>();

    public void addProperties(Properties p) {
      if (p == null) return;

      Enumeration<Object> propertyNames = p.keys();
      while (propertyNames.hasMoreElements()) {
        Object propertyName = propertyNames.nextElement();
        if (propertyName instanceof String) {

          Object value = p.get(propertyName);
          if (value != null) {
            properties.put((String) propertyName, value);
          }

        }
      }
    }

    public PropertiesResourceBundle() {

    }

    @Override
    protected Object handleGetObject(String key) {
      // Hashtable.get throws on a null key, hence the guard.
      if (key == null) return null;
      return properties.get(key);
    }

    @Override
    public Enumeration<String> getKeys() {
      return properties.keys();
    }

  }

  /**
   * Receives an open entry stream that is valid only during the call.
   */
  private interface Callback<T> {

    void call(T t);

  }

}
