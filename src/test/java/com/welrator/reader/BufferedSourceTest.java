/*
 * Reads a 3000 byte array through ByteArraySource at chosen positions and compares each read with
 * the same slice of the array. The reads cover data inside an earlier read, data before it, and
 * reads that run past the end; a missing resource must also fail to open.
 */
package com.welrator.reader;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.*;

public class BufferedSourceTest {

    static final byte[] FILE = new byte[3000];
    static {
        for (int i = 0; i < FILE.length; i++) {
            FILE[i] = (byte) (i * 7);
        }
    }

    final ByteArraySource source = new ByteArraySource(FILE);

    public BufferedSourceTest() {
        assertTrue(source.tryOpen());
    }

    void assertReads(int position, int count, int expected) {
        byte[] read = new byte[count];
        assertEquals(expected, source.readAt(position, read, 0, count));
        // Only the first expected bytes are compared: at 2900 with 200 asked, expected is 100,
        // which are the bytes 2900 to 2999.
        assertArrayEquals(Arrays.copyOfRange(FILE, position, position + expected), Arrays.copyOf(read, expected));
    }

    @Test
    public void readsBackInsideTheBufferAndBeforeItByReopening() {
        assertReads(1000, 500, 500);
        assertReads(1200, 600, 600);
        assertReads(1300, 100, 100);
        assertReads(1250, 100, 100);
        assertReads(100, 50, 50);
    }

    @Test
    public void aMissingResourceDoesNotOpen() {
        assertFalse(new ResourceSource("/missing.bin").tryOpen());
    }

    @Test
    public void readingPastTheEndGivesWhatThereIs() {
        assertReads(2900, 200, 100);
        assertReads(2950, 200, 50);
        // A position at or past the length gives -1, not 0.
        assertEquals(-1, source.readAt(3000, new byte[10], 0, 10));
        assertEquals(-1, source.readAt(3100, new byte[10], 0, 10));
    }
}
