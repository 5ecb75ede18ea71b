/*
 * Walks the reader's screens with the keypad: the soft key menu, About with the version from a
 * JAD, Help, browsing the emulated file system roots, the list of all books, and turning auto
 * refresh on and off with repeated keys. Setup writes books and other files into roots c and e
 * under the emulator's home, and each test starts from the reading screen. The bundled help and
 * the files chosen from the file system fail the trial signature check, so those tests expect no
 * current book.
 */
package com.welrator.reader;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.welrator.reader.HeadlessLibris.*;
import static org.junit.Assert.*;

/** Menus, About, Help, browsing the JSR-75 roots, the open-book list and auto refresh. */
public class ScreensTest {

    static File c;

    @BeforeClass
    public static void startLibris() throws Exception {
        // The JAD passed with --propertiesjad gives the MIDlet its properties, so getAppProperty
        // reads version 9.8.7 from it.
        File jad = File.createTempFile("Libris", ".jad");
        Files.write(jad.toPath(), TestBooks.bytes("MIDlet-Name: Libris\nMIDlet-Version: 9.8.7\nMIDlet-Vendor: Welrator\n"));
        start("--propertiesjad", jad.getPath());
        press("1");
        // The emulator keeps each root as a folder under .microemulator/filesystem in user.home,
        // which start set to a new temporary folder.
        File roots = new File(home, ".microemulator/filesystem");
        c = new File(roots, "c");
        File e = new File(roots, "e");
        new File(c, "sub").mkdirs();
        e.mkdirs();
        String story = TestBooks.story();
        Files.write(new File(c, "palm.pdb").toPath(), TestBooks.palmDoc("Palm Story", story, 700));
        Files.write(new File(c, "sub/reader.pdb").toPath(), TestBooks.eReader("Reader Story", story, 700));
        // picture.png is not a book, and the book list test expects only the four book names.
        Files.write(new File(c, "picture.png").toPath(), new byte[100]);
        Files.write(new File(e, "story.libr").toPath(), TestBooks.libr("Libr Story", story, 700, 0, null));
        Files.write(new File(e, "notes.txt").toPath(), TestBooks.bytes(story));
    }

    @Before
    public void backToTheReadingScreen() {
        canvas.showReading();
    }

    /**
     * fileList holds the entries of the list the canvas shows: the roots, a folder, or all books.
     */
    static Vector list() throws Exception {
        return (Vector) field(canvas, "fileList");
    }

    static Document entry(int index) throws Exception {
        return (Document) list().elementAt(index);
    }

    /**
     * Returns the first entry whose text matches, or -1; since DOWN steps from entry 0, the index
     * is also the number of presses needed.
     */
    static int indexOf(String text) throws Exception {
        for (int i = 0; i < list().size(); i++) {
            if (entry(i).getText().equals(text)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void menuOpensAboutWithTheJadVersionAndHelpIsRefusedByTheTrialCheck() throws Exception {
        // SOFT1 opens the menu, state 4, and * closes it to state 3. Then * with SELECT takes item
        // 0, About, state 5, and 1 returns to reading.
        press(SOFT1);
        assertEquals(4, state());
        press("*");
        assertEquals(3, state());
        press("*", SELECT);
        assertEquals(5, state());
        assertEquals("9.8.7", ((MIDlet) field(canvas, "midlet")).getAppProperty("MIDlet-Version"));
        press("1");
        assertEquals(3, state());

        // Item 1 is Help, state 6; its bundled book is refused by the trial check, so helpBook and
        // currentBook stay null.
        menu(1);
        assertEquals(6, state());
        assertNull(field(canvas, "helpBook"));
        assertNull(field(canvas, "currentBook"));
    }

    @Test
    public void browseWalksTheRootsAndFoldersAndTheChosenFileMeetsTheTrialCheck() throws Exception {
        // Item 7 with DOWN, SELECT lists the roots in state 8, one entry per root, each ending in
        // a slash.
        menu(7, DOWN, SELECT);
        waitFor("the roots", () -> state() == 8 && list().size() == 2);
        assertEquals("c/", entry(0).getText());
        assertEquals("e/", entry(1).getText());

        press(SELECT);
        // Inside a folder the first entry is .., whose label is the parent folder's URL; the .. of
        // a root has no label.
        waitFor("the folder c/", () -> "..".equals(entry(0).getText()));
        assertNull("a root has no parent folder", entry(0).getLabel());
        for (int i = indexOf("sub/"); i > 0; i--) {
            press(DOWN);
        }
        press(SELECT);
        waitFor("the folder c/sub/", () -> list().size() == 2 && "..".equals(entry(0).getText()));
        assertEquals("file:///c/", entry(0).getLabel());
        assertEquals("reader.pdb", entry(1).getText());

        // DOWN, SELECT chooses reader.pdb. The file fails the trial check, so once loading ends
        // the reader is back in state 3 with no book.
        press(DOWN, SELECT);
        waitFor("the book to be refused", () -> state() == 3 && !(Boolean) field(canvas, "loading"));
        assertNull(field(canvas, "currentBook"));
        assertNull(field(canvas, "openBook"));
    }

    @Test
    public void aKeyWhileTheFolderListIsDrawnIsHandledAndTheListShown() throws Exception {
        menu(7, DOWN);
        // SELECT and the next key run on the event thread, so the DOWN arrives while the roots are
        // being shown, not after; onEventThread fails the test if that thread freezes.
        onEventThread(() -> {
            press(SELECT);
            // The key comes after the list thread has drawn the roots: it has ended, or it waits for
            // this thread to show them.
            waitFor("the roots drawn", () -> state() == 8 && Thread.getAllStackTraces().values().stream()
                    .filter(stack -> Arrays.toString(stack).contains("BookLoader.run"))
                    .allMatch(stack -> Arrays.toString(stack).contains("serviceRepaints")));
            press(DOWN);
        });
        waitFor("the roots", () -> state() == 8 && list().size() == 2);
        // The DOWN was handled, because the selection moved from 0 to 1.
        assertEquals(1, field(canvas, "selectedIndex"));
    }

    @Test
    public void bookListNamesEveryBookOnTheRootsByItsHeaderTitle() throws Exception {
        // loadAllBooks lists in state 7 each book found on the roots, named by the title in its
        // header. notes.txt has no header and keeps its file name, and every label is a file URL.
        BookLoader.getInstance().loadAllBooks(canvas);
        waitFor("the book list", () -> state() == 7);
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < list().size(); i++) {
            titles.add(entry(i).getText());
            assertTrue(entry(i).getLabel().startsWith("file:///"));
        }
        assertEquals(Set.of("Palm Story", "Reader Story", "Libr Story", "notes.txt"), titles);
    }

    @Test
    public void releasingFiveFourTimesStopsAutoRefreshAndSixFourTimesStartsIt() throws Exception {
        // running is a field of the refresher read directly, while ConfigStore keeps the choice.
        AutoRefresher refresher = (AutoRefresher) field(canvas, "autoRefresher");
        ConfigStore config = ConfigStore.getInstance();
        press("6", "6", "6", "6");
        waitFor("auto refresh", () -> refresher.running);
        // Three 5s, then a 1, then one 5: the 1 starts the count again, so three more 5s are
        // needed before the refresher stops.
        press("5", "5", "5", "1", "5");
        assertTrue("another key starts the count again", refresher.running);
        press("5", "5", "5");
        assertFalse(refresher.running);
        assertFalse(config.isAutoRefresh());
        press("6", "6", "6", "6");
        waitFor("auto refresh", () -> refresher.running);
        assertTrue(config.isAutoRefresh());
    }

    @Test
    public void releasingFiveFourTimesStopsAutoRefreshAfterASavedBookIsChosenAgain() throws Exception {
        // Covers a book reopened from its saved state: after browsing away and opening the same
        // bytes, four 5s still stop the refresher.
        AutoRefresher refresher = (AutoRefresher) field(canvas, "autoRefresher");
        byte[] bytes = TestBooks.libr("Refreshed Story", TestBooks.story(), 700, 0, null);
        open("Refreshed Story", bytes);
        press("6", "6", "6", "6");
        waitFor("auto refresh", () -> refresher.running);
        menu(7, DOWN, SELECT);
        waitFor("the browse list", () -> state() == 8);

        open("Refreshed Story", bytes);
        press("5", "5", "5", "5");
        assertFalse(refresher.running);
        assertFalse(ConfigStore.getInstance().isAutoRefresh());
    }

    @Test
    public void choosingABookFromTheListWhileAutoRefreshDrawsEndsAtTheTrialCheck() throws Exception {
        AutoRefresher refresher = (AutoRefresher) field(canvas, "autoRefresher");
        press("6", "6", "6", "6");
        waitFor("auto refresh", () -> refresher.running);
        BookLoader.getInstance().loadAllBooks(canvas);
        waitFor("the book list", () -> state() == 7);
        // The book list is shown and auto refresh runs. SELECT comes while the refresher thread is
        // blocked on the canvas lock held on the event thread, so both reach the canvas at once,
        // and the chosen file still ends at the trial check in state 3 with no book.
        onEventThread(() -> {
            for (int i = indexOf("Palm Story"); i > 0; i--) {
                press(DOWN);
            }
            // Select comes once the refresher is about to draw: it waits for the lock held here.
            synchronized (canvas) {
                waitFor("the refresher", () -> refresher.thread.getState() == Thread.State.BLOCKED);
            }
            press(SELECT);
        });
        assertEquals(3, state());
        assertNull(field(canvas, "currentBook"));
    }
}
