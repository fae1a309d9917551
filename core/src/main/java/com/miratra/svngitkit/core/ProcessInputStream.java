/*
 * Wraps a child process's stdout so that reaching the end of the stream also checks how the
 * process ended. A read that returns -1 waits for the process and turns a non-zero exit code into
 * an IOException. close also waits for the process and then closes its stderr and stdin pipes.
 */
package com.miratra.svngitkit.core;

import com.miratra.svngitkit.core.errors.GitCommandException;

import java.io.IOException;
import java.io.InputStream;

public class ProcessInputStream extends InputStream {

    private final InputStream stream;
    private final Process process;
    private int exitCode;

    public ProcessInputStream(InputStream stream, Process process) {
        this.stream = stream;
        this.process = process;
        // Stays -1 until a read reaches the end or close waits for the process.
        this.exitCode  = -1;
    }

    public int read() throws IOException {
        int ch = stream.read();
        checkExit(ch);
        return ch;
    }

    public int read(byte b[]) throws IOException {
        int n = stream.read(b);
        checkExit(n);
        return n;
    }

    public int read(byte b[], int off, int len) throws IOException {
        int n = stream.read(b, off, len);
        checkExit(n);
        return n;
    }

    /**
     * Skipping past the end does not trigger the exit check. Only the read methods do.
     */
    public long skip(long n) throws IOException {
        return stream.skip(n);
    }

    public int available() throws IOException {
        return stream.available();
    }

    /**
     * Stdout is closed before waiting. The exit code stored here is not checked, so closing early
     * never throws for a failed command.
     */
    public void close() throws IOException {
        stream.close();
        try {
            this.exitCode = process.waitFor();
        } catch (InterruptedException e) {
            throw new IOException(e.getMessage());
        } finally {
            process.getErrorStream().close();
            process.getOutputStream().close();
        }
    }

    public void mark(int readLimit) {
        stream.mark(readLimit);
    }

    public void reset() throws IOException {
        stream.reset();
    }

    public boolean markSupported() {
        return stream.markSupported();
    }


    /**
     * Only a negative count, meaning end of stream, triggers the check, and a zero-length read
     * returns 0 and passes. For example, a process that exits with 128 makes the final read throw
     * an IOException wrapping a GitCommandException with code 128.
     */
    private void checkExit(int read) throws IOException {
        if (read < 0) {
            try {
                this.exitCode = process.waitFor();
                if (this.exitCode != 0) {
                    throw new GitCommandException(this.exitCode, "Process finished with non-zero exit code");
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            } catch (GitCommandException e) {
                throw new IOException(e);
            }
        }
    }
}
