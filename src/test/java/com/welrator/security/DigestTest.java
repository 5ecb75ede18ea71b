/*
 * Checks ByteDigest and Sha1Digest against known input and hash pairs, hashing each input's ASCII
 * bytes with a fresh digest object and comparing the lower-case hex of the result.
 */
package com.welrator.security;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import static org.junit.Assert.*;

/** Published test vectors: RFC 1321 for MD5 (ByteDigest), FIPS 180 for SHA-1. */
public class DigestTest {

    static String hex(byte[] digest) {
        StringBuilder text = new StringBuilder();
        for (byte b : digest) {
            // Masking turns the signed byte into 0 to 255, so byte -1 prints as "ff".
            text.append(String.format("%02x", b & 255));
        }
        return text.toString();
    }

    static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void byteDigestIsMd5() {
        // From the empty input to 80 bytes, which is longer than one 64-byte block.
        String[][] vectors = {
            {"", "d41d8cd98f00b204e9800998ecf8427e"},
            {"abc", "900150983cd24fb0d6963f7d28e17f72"},
            {"message digest", "f96b697d7cb7938d525a2f31aaf161d0"},
            {"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789",
             "d174ab98d277d9f5a5611c2c9f419d9f"},
            {"12345678901234567890123456789012345678901234567890123456789012345678901234567890",
             "57edf4a22be3c955ac49da2e2107b67a"},
        };
        for (String[] vector : vectors) {
            // The input is the assertion message, so a failure names its vector.
            assertEquals(vector[0], vector[1], hex(new ByteDigest().digest(ascii(vector[0]))));
        }
    }

    @Test
    public void sha1DigestIsSha1() {
        String[][] vectors = {
            {"", "da39a3ee5e6b4b0d3255bfef95601890afd80709"},
            {"abc", "a9993e364706816aba3e25717850c26c9cd0d89d"},
            {"abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq",
             "84983e441c3bd26ebaae4aa1f95129e5e54670f1"},
            {"a".repeat(1000000), "34aa973cd4c4daa4f61eeb2bdbad27316534016f"},
        };
        for (String[] vector : vectors) {
            // A new digest per vector, so no state carries from one input to the next.
            assertEquals(vector[1], hex(new Sha1Digest().digest(ascii(vector[0]))));
        }
    }
}
