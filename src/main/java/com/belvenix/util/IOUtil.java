/*
 * Copies everything from a reader to a writer, or from an input to an output stream, through
 * Commons IO copyLarge.
 */
package com.belvenix.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

import org.apache.commons.io.IOUtils;

/**
 * Stream copying.  Neither method closes its streams.
 */
public class IOUtil {

    public static void copyCharacterStreams(Reader in, Writer out) throws IOException {
        IOUtils.copyLarge(in, out);
        // Only the character copy flushes; the byte copy below does not.
        out.flush();
    }

    public static void copyStreams(InputStream in, OutputStream out) throws IOException {
        IOUtils.copyLarge(in, out);
    }
}
