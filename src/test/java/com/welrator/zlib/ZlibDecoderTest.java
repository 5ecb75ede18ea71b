/*
 * Checks ZlibDecoder.decompress against output from java.util.zip.Deflater: a repetitive page
 * comes back whole whether its size is given or 0, and a bad first byte or a stream cut in half
 * gives null.
 */
package com.welrator.zlib;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.Deflater;

import org.junit.Test;

import static org.junit.Assert.*;

public class ZlibDecoderTest {

    static final byte[] PAGE = "A page of a LIBR book, A page of a LIBR book, and more of it. ".repeat(40)
            .getBytes(StandardCharsets.ISO_8859_1);

    static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        // 64 bytes over the input leave room for output that does not shrink; the copy trims to
        // the count deflate returns.
        byte[] buffer = new byte[data.length + 64];
        return Arrays.copyOf(buffer, deflater.deflate(buffer));
    }

    @Test
    public void inflatesAPageWithItsSizeKnownOrNot() {
        byte[] stored = deflate(PAGE);
        // This guard keeps the page large enough that decoding with size 0 must grow past its
        // first guess.
        assertTrue("the unknown size must grow past its guess", PAGE.length > stored.length * 4 + 64);
        assertArrayEquals(PAGE, new ZlibDecoder().decompress(stored, 0));
        assertArrayEquals(PAGE, new ZlibDecoder().decompress(stored, PAGE.length));
    }

    @Test
    public void corruptOrTruncatedDataGivesNull() {
        byte[] stored = deflate(PAGE);
        byte[] corrupt = stored.clone();
        // 0x12 does not name deflate as the method in the first byte of the zlib header.
        corrupt[0] = 0x12;
        assertNull(new ZlibDecoder().decompress(corrupt, 0));
        // Half the stream with the full size given still gives null, not a short page.
        assertNull(new ZlibDecoder().decompress(Arrays.copyOf(stored, stored.length / 2), PAGE.length));
    }
}
