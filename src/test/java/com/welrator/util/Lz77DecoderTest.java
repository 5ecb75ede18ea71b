/*
 * Checks Lz77Decoder.decompress on a hand-built stream that uses each kind of code, once with the
 * output size given and once with 0, and checks that output past the allowed size gives null.
 */
package com.welrator.util;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import static org.junit.Assert.*;

public class Lz77DecoderTest {

    static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void decodesLiteralRunsCharactersBackReferencesAndSpacePairs() {
        byte[] data = {
            2, (byte) 0xE9, 9,              // a literal run of two bytes
            'a', 'b', 'c',                  // codes 10..127 stand for themselves
            (byte) 0x80, (byte) 0x1B,       // back 3, length 6: overlaps what it copies
            (byte) 0xC6, (byte) 0xEF, 'x'   // space plus 'F', space plus 'o'
        };
        // 2 literal bytes, 3 characters, a 6-byte copy, two 2-byte pairs and 'x' make 16 bytes.
        assertEquals("\u00e9\tabcabcabc F ox", text(new Lz77Decoder().decompress(data, 16)));
        byte[] guessed = new Lz77Decoder().decompress(data, 0);
        // With size 0 the output is 11 * 3 = 33 bytes long, so only its first 16 bytes are
        // compared.
        assertEquals(data.length * 3, guessed.length);
        assertEquals("\u00e9\tabcabcabc F ox", text(guessed).substring(0, 16));
        // Bytes 9 and 0 outside a literal run come out as themselves.
        assertEquals("a\tb\0c", text(new Lz77Decoder().decompress(new byte[] {'a', 9, 'b', 0, 'c'}, 5)));
    }

    @Test
    public void outputOverflowingTheSetSizeGivesNull() {
        // The back reference decodes beyond 6 bytes, so the result is null.
        assertNull(new Lz77Decoder().decompress(new byte[] {'a', 'b', (byte) 0x80, 0x0F}, 6));
        // With size 0 the limit is the guessed 2 * 3 = 6 bytes, and this stream still gives null.
        assertNull(new Lz77Decoder().decompress(new byte[] {5, 'a'}, 0));
    }
}
