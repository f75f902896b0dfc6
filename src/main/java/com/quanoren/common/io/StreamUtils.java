/*
 * readString only forwards to asString, so both read a stream to its end as UTF-8 through
 * commons-io.
 */
package com.quanoren.common.io;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a whole stream as UTF-8 text. The stream is left open for its owner to close.
 */
public final class StreamUtils {
    private StreamUtils() {
    }

    public static String asString(InputStream stream) throws IOException {
        // Blocks until the end of the stream and holds the whole text in memory.
        return IOUtils.toString(stream, StandardCharsets.UTF_8);
    }

    public static String readString(InputStream stream) throws IOException {
        return asString(stream);
    }
}
