package com.belvenix.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Writes to a temporary file beside the target and moves it over the target on close(), so the
 * target keeps its old content until then and readers never see a half-written file.
 */
public class AtomicFileOutputStream extends OutputStream {

    private File target;
    private File temp;
    private OutputStream out;
    private boolean closed;

    public AtomicFileOutputStream(File file) throws IOException {
        // Made absolute so that getParentFile is not null for a bare file name.
        target = file.getAbsoluteFile();
        // The temporary file sits in the target's directory, so the move below is a rename within
        // one file system, which an atomic move needs.
        temp = File.createTempFile(target.getName() + ".", ".tmp", target.getParentFile());
        out = new FileOutputStream(temp);
    }

    public void write(int b) throws IOException {
        out.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    public void flush() throws IOException {
        out.flush();
    }

    /** PrintStream and Config.persistProperty both close it, so a second close does nothing. */
    public void close() throws IOException {
        if (closed) return;
        // Set before any step that can throw, so a second close returns at once even when this one
        // failed.
        closed = true;
        out.close();
        // Moves only after the stream is closed, so every written byte is in the temporary file
        // before it replaces the target.
        Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                   StandardCopyOption.ATOMIC_MOVE);
    }

    /** Drops what was written and leaves the target as it was; a later close does nothing. */
    public void discard() throws IOException {
        // Marks the stream closed so that a later close cannot move the deleted temporary file
        // over the target.
        closed = true;
        out.close();
        temp.delete();
    }
}
