package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * File and stream helpers. Failures are reported as GsException naming the file.
 */
public class GsFileUtil {
  private static final int BUFFER_SIZE = 8192;

  /**
   * Null-safe; an error while closing is ignored.
   */
  public static void close(@Nullable Closeable closeable) {
    if (closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch (IOException e) {
      GsAssert.getLogger().debug("Could not close: " + e.getMessage());
    }
  }

  /**
   * Copies the stream to its end; neither stream is closed. Returns the number of bytes copied.
   */
  public static long copy(@NotNull InputStream in, @NotNull OutputStream out) throws GsException {
    final byte[] buffer = new byte[BUFFER_SIZE];
    long total = 0;
    try {
      int read;
      while ((read = in.read(buffer)) >= 0) {
        out.write(buffer, 0, read);
        total += read;
      }
      out.flush();
    } catch (IOException e) {
      throw new GsException(e.getMessage(), e);
    }
    return total;
  }

  /**
   * Copies the file's contents over the destination, creating its parent directories.
   */
  public static void copy(@NotNull File source, @NotNull File destination) throws GsException {
    mkdirs(destination.getParentFile());
    final InputStream in = openFileForReading(source);
    try {
      final OutputStream out = openFileForWriting(destination, false);
      try {
        copy(in, out);
      } finally {
        close(out);
      }
    } finally {
      close(in);
    }
    destination.setExecutable(source.canExecute());
  }

  public static void copyDirectoryRecursively(@NotNull File source, @NotNull File destination) throws GsException {
    ensureDirectoryExists(destination);
    for (File child : listFiles(source)) {
      final File target = new File(destination, child.getName());
      if (child.isDirectory()) {
        copyDirectoryRecursively(child, target);
      } else {
        copy(child, target);
      }
    }
  }

  public static void createEmptyFile(@NotNull File file) throws GsException {
    mkdirs(file.getParentFile());
    try {
      if (!file.createNewFile() && !file.isFile()) {
        throw new GsException("Could not create file " + file);
      }
    } catch (IOException e) {
      throw new GsException("Could not create file " + file + ": " + e.getMessage(), e);
    }
  }

  public static File createTempFile() throws GsException {
    try {
      return File.createTempFile("svngitkit", ".tmp");
    } catch (IOException e) {
      throw new GsException("Could not create a temporary file: " + e.getMessage(), e);
    }
  }

  /**
   * Deletes the file or the directory with everything in it; a missing file is not an error.
   * Whatever cannot be deleted is left in place.
   */
  public static void deleteAll(@Nullable File file) {
    if (file == null) {
      return;
    }
    if (file.isDirectory() && !isSymlink(file)) {
      for (File child : listFiles(file)) {
        deleteAll(child);
      }
    }
    file.delete();
  }

  public static void deleteAllChildren(@NotNull File directory) throws GsException {
    for (File child : listFiles(directory)) {
      deleteAll(child);
      if (child.exists() || isSymlink(child)) {
        throw new GsException("Could not delete " + child);
      }
    }
  }

  /**
   * Deletes a single file; a missing file is not an error.
   */
  public static void deleteFile(@Nullable File file) throws GsException {
    if (file == null || (!file.exists() && !isSymlink(file))) {
      return;
    }
    if (!file.delete()) {
      throw new GsException("Could not delete file " + file);
    }
  }

  public static void ensureDirectoryExists(@NotNull File directory) throws GsException {
    if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
      throw new GsException("Could not create directory " + directory);
    }
  }

  /**
   * Never null: a missing or unreadable directory gives an empty array.
   */
  @NotNull
  public static File[] listFiles(@NotNull File directory) {
    final File[] files = directory.listFiles();
    return files == null ? new File[0] : files;
  }

  /**
   * Creates the directory and its parents; null or an existing directory is left alone.
   */
  public static void mkdirs(@Nullable File directory) {
    if (directory != null && !directory.isDirectory()) {
      directory.mkdirs();
    }
  }

  @NotNull
  public static InputStream openFileForReading(@NotNull File file) throws GsException {
    try {
      return new FileInputStream(file);
    } catch (IOException e) {
      throw new GsException("Could not open file " + file + " for reading: " + e.getMessage(), e);
    }
  }

  @NotNull
  public static OutputStream openFileForWriting(@NotNull File file, boolean append) throws GsException {
    mkdirs(file.getParentFile());
    try {
      return new FileOutputStream(file, append);
    } catch (IOException e) {
      throw new GsException("Could not open file " + file + " for writing: " + e.getMessage(), e);
    }
  }

  @NotNull
  public static byte[] readFully(@NotNull File file) throws GsException {
    final InputStream in = openFileForReading(file);
    try {
      final ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(0, file.length()));
      copy(in, out);
      return out.toByteArray();
    } finally {
      close(in);
    }
  }

  /**
   * Renames the file to the destination, or, if that exists, to the destination name with a
   * numeric suffix (".1", ".2" ...), trying at most the given number of names.
   */
  public static boolean renameToUnique(@NotNull File source, @NotNull File destination, int attempts) {
    File target = destination;
    for (int i = 1; i <= attempts; i++) {
      if (!target.exists() && source.renameTo(target)) {
        return true;
      }
      target = new File(destination.getParentFile(), destination.getName() + "." + i);
    }
    return false;
  }

  /**
   * Reads the stream to its end and returns the number of bytes read.
   */
  public static long skipFully(@NotNull InputStream in) throws GsException {
    final byte[] buffer = new byte[BUFFER_SIZE];
    long total = 0;
    try {
      int read;
      while ((read = in.read(buffer)) >= 0) {
        total += read;
      }
    } catch (IOException e) {
      throw new GsException(e.getMessage(), e);
    }
    return total;
  }

  public static void writeFileContents(@NotNull File file, @NotNull byte[] contents) throws GsException {
    final OutputStream out = openFileForWriting(file, false);
    try {
      out.write(contents);
    } catch (IOException e) {
      throw new GsException("Could not write file " + file + ": " + e.getMessage(), e);
    } finally {
      close(out);
    }
  }

  private static boolean isSymlink(@NotNull File file) {
    return java.nio.file.Files.isSymbolicLink(file.toPath());
  }
}
