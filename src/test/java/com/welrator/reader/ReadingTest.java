/*
 * Drives the running reader with keys to open books that TestBooks builds in memory. It checks
 * page turning, bookmarks, the contents list, go to page, font and orientation changes, book info,
 * and what is kept when a book is closed and reopened. Libris starts once for the class and 1
 * leaves the splash. The tests share one canvas and ConfigStore, so each test opens its own book
 * and reads state and private fields by reflection.
 */
package com.welrator.reader;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.welrator.reader.HeadlessLibris.*;
import static org.junit.Assert.*;

/** The reading jobs, with books made in memory: no file passes the trial signature check. */
public class ReadingTest {

    static final String STORY = TestBooks.story();

    @BeforeClass
    public static void startLibris() throws Exception {
        start();
        press("1");
    }

    /**
     * Decodes with ISO-8859-1, the charset TestBooks uses to turn text into bytes, so each byte
     * maps back to one character of the story.
     */
    static String text(DataBlock page, int length) {
        return new String(page.getBytes(), 0, length, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void readsEachFormatAndTurnsPagesWithTheKeys() throws Exception {
        PageLoader palm = open("Palm Story", TestBooks.palmDoc("Palm Story", STORY, 700));
        // In PalmDOC and eReader books record 0 is the header, so page 1 holds the first 700
        // characters and page 2 the next 700; the plain text file is all of page 0.
        assertEquals(STORY.substring(0, 700), text(palm.getPage(1, 0), 700));
        PageLoader ereader = open("Reader Story", TestBooks.eReader("Reader Story", STORY, 700));
        assertEquals(STORY.substring(700, 1400), text(ereader.getPage(2, 0), 700));
        PageLoader plain = open("Plain Story", TestBooks.bytes(STORY));
        assertEquals("Plain Story", plain.getTitle());
        assertEquals(STORY, text(plain.getPage(0, 0), STORY.length()));
        PageLoader libr = open("Libr Story", TestBooks.libr("Libr Story", STORY, 700, 0, null));
        assertEquals("Palm Story", palm.getTitle());
        assertEquals("Reader Story", ereader.getTitle());
        assertEquals("Libr Story", libr.getTitle());
        // Screen pages count from 0, so last is the index of the final page; three chapters of
        // twelve sentences give more than five pages.
        int last = libr.getEntryCount() - 1;
        assertTrue(last > 4);

        assertEquals(0, currentPage());
        // 8 moves forward one page, so two presses go from 0 to 2, and 2 goes back one; the pairs
        // 9, 8 and 3, 2 end on the last page and on page 0.
        press("8", "8");
        assertEquals(2, currentPage());
        press("2");
        assertEquals(1, currentPage());
        press("9", "8");
        assertEquals(last, currentPage());
        press("3", "2");
        assertEquals(0, currentPage());
        press(DOWN, SELECT, UP);
        assertEquals(1, currentPage());
    }

    @Test
    public void bookmarksToggleAndKeysOneAndSevenJumpBetweenThem() throws Exception {
        open("Marked Story", TestBooks.libr("Marked Story", STORY, 700, 0, null));
        // 8 turns forward and 4 marks the page, which puts marks on pages 1 and 3. From the start,
        // 7 goes to mark 1, then to mark 3, and stays there, and 1 moves back to mark 1.
        press("8", "4", "8", "8", "4", "3");
        press("7");
        assertEquals(1, currentPage());
        press("7", "7");
        assertEquals(3, currentPage());
        press("1");
        assertEquals(1, currentPage());
        // 4 on page 1 clears its mark, so from the last page 1 reaches page 3; with no mark before
        // it, the next 1 stays on page 3.
        press("4", "9", "1");
        assertEquals("the mark on page 1 was cleared", 3, currentPage());
        press("1");
        assertEquals(3, currentPage());
    }

    @Test
    public void contentsListsTheChaptersAndChoosingOneGoesToItsPage() throws Exception {
        PageLoader book = open("Chaptered Story", TestBooks.palmDoc("Chaptered Story", STORY, 700));
        // Menu item 5 with SELECT opens the contents list, state 9; the notes are the three
        // headings that the story marks with \x, in page order.
        menu(5, SELECT);
        assertEquals(9, state());
        Vector chapters = book.getNotes();
        assertEquals(3, chapters.size());
        assertEquals("Chapter Two", ((Note) chapters.elementAt(1)).getText().toString());
        int chapterTwo = ((Note) chapters.elementAt(1)).getPosition();
        assertTrue(chapterTwo > ((Note) chapters.elementAt(0)).getPosition());

        press(DOWN, SELECT);
        assertEquals(3, state());
        assertEquals(chapterTwo, currentPage());
        // layoutEntries holds three ints per screen page. For the chapter's page the first is the
        // page passed to getPage and the second the offset where the screen page starts, so the 11
        // characters from there spell the heading.
        int[] layout = (int[]) field(book, "layoutEntries");
        int start = layout[chapterTwo * 3 + 1];
        assertEquals("Chapter Two", text(book.getPage(layout[chapterTwo * 3], 0), start + 11).substring(start));
    }

    @Test
    public void goToPageTakesDigitsDeletesWithPoundAndJumpsOnlyWithinTheBook() throws Exception {
        PageLoader book = open("Numbered Story", TestBooks.eReader("Numbered Story", STORY, 700));
        menu(5, DOWN, SELECT);
        assertEquals(10, state());
        // 99 is beyond the book, so SELECT clears the entry to 0 and stays in state 10. Then 4, 5
        // and pound deletes the 5, leaving 4, which goes to index 3 because entered numbers count
        // from 1.
        press("9", "9", SELECT);
        assertEquals("out of range: cleared", 0, field(canvas, "gotoPage"));
        assertEquals(10, state());
        press("4", "5", "#");
        assertEquals(4, field(canvas, "gotoPage"));
        press(SELECT);
        assertEquals(3, state());
        assertEquals(3, currentPage());
        press("9");
        menu(5, DOWN, SELECT);
        // Entering the page count itself, the last page when counted from 1, lands on index count
        // minus 1.
        press(Integer.toString(book.getEntryCount()), SELECT);
        assertEquals(book.getEntryCount() - 1, currentPage());
    }

    @Test
    public void fontAndViewRepaginateAndAreKeptInTheReadingState() throws Exception {
        PageLoader book = open("Sized Story", TestBooks.libr("Sized Story", STORY, 700, 0, null));
        // pageState is the book's ReadingState; it is held here to see that font and mode changes
        // are written into it.
        ReadingState state = (ReadingState) field(book, "pageState");
        // Menu item 8 with SELECT picks the first font entry, and with DOWN, SELECT the second;
        // the second gives size 16 and more pages than the first.
        menu(8, SELECT);
        paginated(book);
        int small = book.getEntryCount();
        menu(8, DOWN, SELECT);
        paginated(book);
        assertEquals(16, book.getFontSize());
        assertEquals(16, state.getFontSize());
        assertTrue(book.getEntryCount() > small);
        int[] portrait = ((int[]) field(book, "layoutEntries")).clone();

        TextPageRenderer screen = (TextPageRenderer) field(canvas, "screenLayout");
        // Item 6 with DOWN, SELECT sets orientation 2 and mode 2, and the new layout gives entries
        // different from the portrait ones.
        menu(6, DOWN, SELECT);
        paginated(book);
        assertEquals(2, screen.getOrientation());
        assertEquals(2, state.getMode());
        assertFalse(Arrays.equals(portrait, (int[]) field(book, "layoutEntries")));

        // Item 6 with SELECT returns to orientation 1 and item 8 with SELECT returns to font 12,
        // which gives the same page count as the first small layout.
        menu(6, SELECT);
        paginated(book);
        menu(8, SELECT);
        paginated(book);
        assertEquals(1, screen.getOrientation());
        assertEquals(1, state.getMode());
        assertEquals(12, state.getFontSize());
        assertEquals(small, book.getEntryCount());
    }

    @Test
    public void aFontChosenRightAfterTurningThePageRepaginates() throws Exception {
        // Four copies of the story give a long book. setFontSmall comes first, so the large font
        // below is a change that the book must lay out again.
        PageLoader book = open("Turned Story", TestBooks.libr("Turned Story", STORY.repeat(4), 700, 0, null));
        canvas.setFontSmall();
        paginated(book);
        Thread.sleep(100); // the layout thread waits for commands again
        press("8");
        // What Menu > Font > large calls, at once, while the layout thread rests after the preload.
        canvas.setFontLarge();
        paginated(book);
        // Size 16 here shows that the book was laid out again with the new font, not only that the
        // change was recorded.
        assertEquals(16, book.getFontSize());
    }

    @Test
    public void bookInfoShowsTitleReadingTimeAndPagesAndPoundReturns() throws Exception {
        PageLoader book = open("Informed Story", TestBooks.palmDoc("Informed Story", STORY, 700));
        // Item 3 with two SELECTs shows the book info as a separate PageLoader over generated
        // text; each label ends in \B: followed by a line break and then the value.
        menu(3, SELECT, SELECT);
        PageLoader info = (PageLoader) field(canvas, "currentBook");
        assertNotSame(book, info);
        String shown = new String(info.getSource().getData(), StandardCharsets.ISO_8859_1);
        assertTrue(shown, shown.contains("Title\\B:\r\nInformed Story\r\n"));
        assertTrue(shown, shown.contains("Reading Time\\B:\r\n0 seconds\r\n"));
        assertTrue(shown, shown.contains("Number of Pages\\B:\r\n" + book.getEntryCount() + "\r\n"));

        // Pound brings back the same book instance, in state 3.
        press("#");
        assertSame(book, field(canvas, "currentBook"));
        assertEquals(3, state());
    }

    @Test
    public void closingAndReopeningABookRestoresPageMarksAndFontSize() throws Exception {
        // Font 16, then 8, 8, 4, 8: this puts a mark on page 2 and leaves the reader on page 3,
        // and the reopened book must restore all of these.
        byte[] bytes = TestBooks.libr("Kept Story", STORY, 700, 0, null);
        PageLoader book = open("Kept Story", bytes);
        menu(8, DOWN, SELECT);
        paginated(book);
        press("8", "8", "4", "8");

        // Item 7 with DOWN, SELECT goes to browsing, state 8, and the open book is closed.
        menu(7, DOWN, SELECT);
        waitFor("the browse list", () -> state() == 8);
        assertNull(field(canvas, "openBook"));

        PageLoader reopened = open("Kept Story", bytes);
        assertNotSame(book, reopened);
        assertEquals(16, reopened.getFontSize());
        assertEquals(3, currentPage());
        assertEquals(2, reopened.nextMark(-1));
        assertEquals(-1, reopened.nextMark(2));
    }
}
