/*
 * Fills a ReadingState with every field set, writes it with toBytes and reads it back with
 * fromBytes into a fresh instance. It checks that each value comes back, including non-ASCII text
 * in the author and in a note. It also checks that fromBytes returns false when the bytes are cut
 * to 20 or when the byte at index 3 is changed.
 */
package com.welrator.reader;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.*;

public class ReadingStateTest {

    static ReadingState sample() {
        ReadingState state = new ReadingState();
        state.setTitle("Kept Story");
        state.setAuthor("file:///c/kept st\u00f6ry.pdb");
        state.setFontSize(16);
        state.setMode(2);
        state.setBookSize(4321);
        state.setPageOffsets(new int[] {100, 700, 800, 650});
        state.setLayoutEntries(new int[] {0, 0, 0, 0, 290, 4, 1, 12, 0});
        // Four mark slots are given with a count of 2, so getMarks reads back only the two used
        // ones, {1, 2}.
        state.setMarks(new int[] {1, 2, 0, 0}, 2);
        Vector notes = new Vector();
        notes.addElement(new Note(new StringBuffer("Chapter One"), 1));
        notes.addElement(new Note(new StringBuffer("Chapter Tw\u00f6"), 2));
        state.setNotes(notes);
        state.setLocation(2, 1, 12);
        state.setPageBlock(new DataBlock(1, TestBooks.bytes("page one")));
        return state;
    }

    @Test
    public void roundTripKeepsEveryField() {
        ReadingState read = new ReadingState();
        assertTrue(read.fromBytes(sample().toBytes(false)));
        assertEquals("Kept Story", read.getTitle());
        assertEquals("file:///c/kept st\u00f6ry.pdb", read.getAuthor());
        assertEquals(16, read.getFontSize());
        assertEquals(2, read.getMode());
        assertEquals(4321, read.getBookSize());
        assertArrayEquals(new int[] {100, 700, 800, 650}, read.getPageOffsets());
        assertArrayEquals(new int[] {0, 0, 0, 0, 290, 4, 1, 12, 0}, read.getLayoutEntries());
        assertArrayEquals(new int[] {1, 2}, read.getMarks());
        assertEquals("Chapter Tw\u00f6", ((Note) read.getNotes().elementAt(1)).getText().toString());
        assertEquals(2, ((Note) read.getNotes().elementAt(1)).getPosition());
        assertArrayEquals(new int[] {2, 1, 12}, read.getLocation());
        assertEquals(1, read.getPageBlock().getPageNumber());
        assertEquals("page one", new String(read.getPageBlock().getBytes()));
    }

    @Test
    public void anOlderVersionOrTruncatedDataIsRefused() {
        // This test writes with true where the round trip used false; both tests pass the result
        // to fromBytes.
        byte[] bytes = sample().toBytes(true);
        assertFalse(new ReadingState().fromBytes(Arrays.copyOf(bytes, 20)));
        // Writing 1 into the byte at index 3 makes fromBytes refuse otherwise whole data; the test
        // treats that byte as part of the version.
        bytes[3] = 0x01;
        assertFalse(new ReadingState().fromBytes(bytes));
    }
}
