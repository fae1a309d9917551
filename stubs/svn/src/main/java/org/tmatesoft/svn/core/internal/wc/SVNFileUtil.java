// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.internal.wc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;

/** File helpers over java.nio.file. */
public class SVNFileUtil  {
    private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
    public static final boolean isWindows = OS.startsWith("windows");
    public static final boolean isOSX = OS.startsWith("mac");
    public static final boolean isLinux = OS.startsWith("linux");
    public static final boolean isBSD = OS.contains("bsd");
    public static final boolean isSolaris = OS.startsWith("sunos") || OS.startsWith("solaris");
    public static final boolean isOS2 = OS.startsWith("os/2");
    public static final boolean isOpenVMS = OS.startsWith("openvms");
    public static final InputStream DUMMY_IN = new InputStream() {
        public int read() { return -1; }
    };
    public static final OutputStream DUMMY_OUT = new OutputStream() {
        public void write(int b) {}
        public void write(byte[] b, int off, int len) {}
    };

    public static void closeFile(InputStream is) {
        try {
            if (is != null) is.close();
        } catch (IOException ignored) {
            // closing quietly
        }
    }

    public static void closeFile(OutputStream os) {
        try {
            if (os != null) os.close();
        } catch (IOException ignored) {
            // closing quietly
        }
    }

    public static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String toHex(byte[] digest) {
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        return hex.toString();
    }

    /** Hex MD5 of the UTF-8 bytes of the string. */
    public static String computeChecksum(String line) {
        return line == null ? null : toHex(md5().digest(line.getBytes(StandardCharsets.UTF_8)));
    }

    public static void copy(File src, File dst, boolean flag1, boolean flag2) throws SVNException {
        try {
            Path source = src.toPath();
            if (Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS)) {
                Files.createDirectories(dst.toPath());
                File[] children = src.listFiles();
                if (children != null) {
                    for (File child : children) copy(child, new File(dst, child.getName()), flag1, flag2);
                }
            } else {
                if (dst.getParentFile() != null) Files.createDirectories(dst.getParentFile().toPath());
                Files.copy(source, dst.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS);
            }
        } catch (IOException e) {
            throw ioError(e);
        }
    }

    public static File createTempDirectory(String name) throws SVNException {
        try {
            return Files.createTempDirectory(name == null ? "svn" : new File(name).getName()).toFile();
        } catch (IOException e) {
            throw ioError(e);
        }
    }

    /** A fresh file dir/name[.N].suffix, created empty. */
    public static File createUniqueFile(File parent, String name, String suffix, boolean flag) throws SVNException {
        try {
            Files.createDirectories(parent.toPath());
            for (int i = 0; ; i++) {
                String extension = suffix == null || suffix.length() == 0 ? "" : suffix.startsWith(".") ? suffix : "." + suffix;
                File file = new File(parent, name + (i == 0 ? "" : "." + i) + extension);
                if (file.createNewFile()) return file;
            }
        } catch (IOException e) {
            throw ioError(e);
        }
    }

    /**
     * The flag is never read, so directories are removed along with files, whereas SVNKit leaves
     * directories in place when it is false.
     */
    public static void deleteAll(File dir, boolean flag) {
        if (dir == null) return;
        if (Files.isDirectory(dir.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) deleteAll(child, flag);
            }
        }
        dir.delete();
    }

    public static boolean deleteFile(File file) throws SVNException {
        if (file == null) return false;
        try {
            return Files.deleteIfExists(file.toPath());
        } catch (IOException e) {
            throw ioError(e);
        }
    }

    /** null for text; a binary MIME type when the first block holds NUL or too many non-text bytes. */
    public static String detectMimeType(InputStream is) throws IOException {
        byte[] block = new byte[1024];
        int n = 0;
        while (n < block.length) {
            int r = is.read(block, n, block.length - n);
            if (r < 0) break;
            n += r;
        }
        int binary = 0;
        for (int i = 0; i < n; i++) {
            int c = block[i] & 0xFF;
            if (c == 0) return "application/octet-stream";
            if (c < 0x20 && c != '\n' && c != '\r' && c != '\t' && c != '\f' && c != 0x1B && c != '\b') binary++;
        }
        return n > 0 && binary * 100 / n > 15 ? "application/octet-stream" : null;
    }

    public static String getAdminDirectoryName() { return ".svn"; }

    public static File getApplicationDataPath() {
        String appData = System.getenv("APPDATA");
        return appData == null ? new File(System.getProperty("user.home")) : new File(appData);
    }

    public static File getSystemApplicationDataPath() {
        String allUsers = System.getenv("ALLUSERSPROFILE");
        return allUsers == null ? new File("/etc") : new File(allUsers, "Application Data");
    }


    public static String getSymlinkName(File link) {
        try {
            return Files.readSymbolicLink(link.toPath()).toString();
        } catch (IOException e) {
            return null;
        } catch (UnsupportedOperationException e) {
            return null;
        }
    }

    public static InputStream openFileForReading(File file) throws SVNException {
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw ioError(e);
        }
    }

    public static OutputStream openFileForWriting(File file) throws SVNException {
        try {
            if (file.getParentFile() != null) Files.createDirectories(file.getParentFile().toPath());
            return new FileOutputStream(file);
        } catch (IOException e) {
            throw ioError(e);
        }
    }

    public static RandomAccessFile openRAFileForReading(File file) throws SVNException {
        try {
            return new RandomAccessFile(file, "r");
        } catch (IOException e) {
            throw ioError(e);
        }
    }

    public static RandomAccessFile openRAFileForWriting(File file, boolean append) throws SVNException {
        try {
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            if (append) raf.seek(raf.length());
            return raf;
        } catch (IOException e) {
            throw ioError(e);
        }
    }

    public static String readFile(File file) throws SVNException {
        return new String(readFully(file), StandardCharsets.UTF_8);
    }

    public static String readFile(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = input.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static byte[] readFully(File file) throws SVNException {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw ioError(e);
        }
    }

    public static void rename(File src, File dst) throws SVNException {
        try {
            Files.move(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw ioError(e);
        }
    }

    public static boolean setExecutable(File file, boolean executable) {
        return file != null && file.setExecutable(executable, false);
    }

    public static void writeToFile(File file, String contents, String charSet) throws SVNException {
        try {
            if (file.getParentFile() != null) Files.createDirectories(file.getParentFile().toPath());
            Files.write(file.toPath(), contents.getBytes(charSet == null ? StandardCharsets.UTF_8 : Charset.forName(charSet)));
        } catch (IOException e) {
            throw ioError(e);
        }
    }

    private static SVNException ioError(IOException e) {
        return new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, e), e);
    }
}
