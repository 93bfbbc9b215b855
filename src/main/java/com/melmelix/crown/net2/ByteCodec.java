/*
 * Inflates a zlib-wrapped byte range into a fresh array, reading 4 KB at a time; the static field
 * keeps the last Inflater so that reset can free it.
 */
package com.melmelix.crown.net2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Decodes zlib streams (RFC 1950: 2-byte header, deflate data, Adler-32), as written by
 * java.util.zip.Deflater with default settings. Used for .ui pages and the encoded entries of
 * packages, map packages and sprite sheets.
 */
public final class ByteCodec {

    /** The inflater of the last decode, until reset() releases it. */
    private static Inflater inflater;

    /** Decodes the first len bytes of src (-1 = the whole array) into a new array. */
    public static byte[] decode(byte[] src, int len) throws IOException {
        if (len < 0) {
            len = src.length;
        }
        // Each call replaces the field, so reset only ends the inflater of the latest decode.
        inflater = new Inflater();
        InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(src, 0, len), inflater);
        // Twice the input length is only a starting size; the stream grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(len * 2);
        byte[] chunk = new byte[4096];
        int n;
        // Truncated or corrupt data ends in an IOException from the stream rather than a short
        // result.
        while ((n = in.read(chunk)) != -1) {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }

    public static void reset() {
        if (inflater != null) {
            inflater.end();
            inflater = null;
        }
    }
}
