/*
 * Lays out text with TextPageRenderer on a 176 by 220 area with markup on, and checks where each
 * page ends, which style bits a Segment carries forward, and what a chapter mark adds to the
 * PageLoader's notes. Every test goes through layout, which ties the segment to the shared loader
 * and a fresh DataBlock before calling renderText with a null first argument.
 */
package com.welrator.reader;

import org.junit.Test;

import static org.junit.Assert.*;

/** The renderer's markup, seen in the pagination pass that draws nothing. */
public class TextPageRendererTest {

    final TextPageRenderer renderer = new TextPageRenderer();
    /**
     * The loader wraps an empty Document; chapter marks found during layout are collected in its
     * notes.
     */
    final PageLoader book = new PageLoader(new Document(new byte[0]), renderer, null, 12);

    public TextPageRendererTest() {
        // Every offset asserted below depends on this area, so changing it moves the expected page
        // breaks.
        renderer.setBounds(0, 0, 176, 220);
        renderer.setMarkupEnabled(true);
    }

    /** Lays out one screen page from start; the segment keeps the style it ended in. */
    int layout(byte[] page, int start, Segment segment) {
        segment.loader = book;
        segment.block = new DataBlock(0, page);
        return renderer.renderText(null, page, start, segment);
    }

    @Test
    public void chapterMarkEndsThePageAndCollectsItsTitleWithDecodedCharacters() {
        byte[] page = TestBooks.bytes("Before \\xA\\U00e9B&#233;C\\a233D&amp;\\vhidden\\v \\BE\\B\\iF\\i\\U2014G\\x after");
        Segment segment = new Segment();
        int next = layout(page, 0, segment);
        // "Before " is 7 bytes and the mark is 2, so 7 + 2 = 9.
        assertEquals("the page ends just past the opening mark", 9, next);
        // The note records this value as its position, as the check on getPosition shows.
        segment.entryIndex = 4;
        // The second pass starts just after the mark and reads the title up to the closing \x.
        layout(page, next, segment);
        Note chapter = (Note) book.getNotes().elementAt(0);
        // Each escape for 233 yields é, &amp; stays as typed, the \v text and the \B and \i marks
        // vanish, and \U2014 comes out as '-'.
        assertEquals("A\u00e9B\u00e9C\u00e9D&amp; EF-G", chapter.getText().toString());
        assertEquals(4, chapter.getPosition());
    }

    @Test
    public void stylesCarryToTheNextPageAndBackslashPEndsIt() {
        Segment segment = new Segment();
        String text = "\\cTitle\\c \\B\\ibold italic \\pnext page";
        assertEquals(text.indexOf("next"), layout(TestBooks.bytes(text), 0, segment));
        // \c was closed before the page ended but \B and \i were not, so only their bits remain.
        assertEquals("bold and italic", 0x10 | 8, segment.style);
        // The leading \c of "\centered" adds bit 1 to the bits carried from the last page.
        layout(TestBooks.bytes("\\centered"), 0, segment);
        assertEquals("bold, italic and centred", 0x10 | 8 | 1, segment.style);
    }

    @Test
    public void aFullPageEndsOnAWordBoundary() {
        StringBuilder words = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            words.append("word").append(i).append(' ');
        }
        byte[] page = TestBooks.bytes(words.toString());
        int next = layout(page, 0, new Segment());
        assertTrue(next > 0 && next < page.length);
        // A word boundary means a space just before the break and the start of the next word just
        // after it.
        assertEquals(' ', page[next - 1]);
        assertEquals('w', page[next]);
    }
}
