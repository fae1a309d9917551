/*
 * Keeps the lines of a Git alternates file in memory. load reads every line of the file, or none
 * when it does not exist. Callers then add lines or change the list returned by getLines, and save
 * writes the whole list back, replacing the file.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class GsGitAlternates {
    /**
     * getLines hands out this same list, so changes made through it are written by save.
     */
    private final List<String> lines;
    private final File alternatesFile;

    public static GsGitAlternates load(File file) throws GsException {
        GsGitAlternates gitAlternates = new GsGitAlternates(file);
        gitAlternates.load();
        return gitAlternates;
    }

    private GsGitAlternates(File file) {
        this.alternatesFile = file;
        this.lines = new ArrayList<String>();
    }

    public List<String> getLines() {
        return this.lines;
    }

    public void addLine(File file) {
        // Absolute path with platform separators turned into '/', e.g. "C:\repo\objects" becomes
        // "C:/repo/objects".
        String portablePath = file.getAbsolutePath().replace(File.separatorChar, '/');
        this.lines.add(portablePath);
    }

    public void addLine(String line) {
        this.lines.add(line);
    }

    public void save() throws GsException {
        // No file is created just to hold an empty list; an existing file is still rewritten, so
        // emptying the list empties the file.
        if (!this.alternatesFile.exists() && this.lines.size() == 0) {
            return;
        }

        GsFileUtil.ensureDirectoryExists(this.alternatesFile.getParentFile());

        OutputStream outputStream = null;
        PrintWriter printWriter = null;
        try {
            outputStream = GsFileUtil.openFileForWriting(this.alternatesFile, false);
            printWriter = new PrintWriter(outputStream);

            for (String line : this.lines) {
                printWriter.print(line);
                // Each line ends with '\n' on every platform rather than with the platform line
                // separator.
                printWriter.print('\n');
            }
            // PrintWriter does not throw on write failures, so its error flag is checked and
            // turned into a GsException.
            if (printWriter.checkError()) {
                throw GsException.wrap(new IOException("Failed to write " + this.alternatesFile));
            }
        } finally {
            GsFileUtil.close(printWriter);
            GsFileUtil.close(outputStream);
        }
    }

    private void load() throws GsException {
        // A missing file leaves the list empty rather than failing.
        if (!this.alternatesFile.exists()) {
            return;
        }

        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        InputStreamReader inputStreamReader = null;
        try {
            inputStream = GsFileUtil.openFileForReading(this.alternatesFile);
            inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    return;
                }
                this.lines.add(line);
            }
        } catch (IOException e) {
            throw GsException.wrap(e);
        } finally {
            GsFileUtil.close(bufferedReader);
            GsFileUtil.close(inputStreamReader);
            GsFileUtil.close(inputStream);
        }
    }
}
