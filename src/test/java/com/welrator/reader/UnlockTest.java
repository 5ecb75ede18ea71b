/*
 * Starts the headless Libris app once, then each test opens its own book locked with random key
 * bytes, so the unlock dialog, state 11, always appears. Simulated key presses drive the dialog's
 * keypad editor, and the tests check the pending character, the name and number texts, and what
 * reaches ConfigStore and the loader's password. The last test writes config record 1 with save,
 * clears the fields in memory, reads them back with load, and compares.
 */
package com.welrator.reader;

import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.welrator.util.ByteUtil;

import static com.welrator.reader.HeadlessLibris.*;
import static org.junit.Assert.*;

/** The unlock dialog of a locked LIBR book, and the config record that keeps what it takes. */
public class UnlockTest {

    @BeforeClass
    public static void startLibris() throws Exception {
        start();
        press("1");
    }

    /** Opens a LIBR book with flag 1 and random key bytes: no name and number unlock it. */
    static PageLoader openLocked() throws Exception {
        // New random bytes on every call, so no fixed name and number can match the key.
        byte[] key = new byte[16];
        new Random().nextBytes(key);
        PageLoader locked = choose("Locked Story", TestBooks.libr("Locked Story", TestBooks.story(), 700, 1, key));
        assertEquals("the unlock dialog", 11, state());
        return locked;
    }

    @Test
    public void typedNameAndNumberAreStoredRetriedAndAWrongOneRefused() throws Exception {
        PageLoader locked = openLocked();
        assertFalse(locked.isLoaded());
        // 2 then 3 give the name "ad", SELECT moves to the number, 4 then 2 give "42", and the
        // last SELECT submits both.
        press("2", "3", SELECT, "4", "2", SELECT);
        assertEquals("ad", ConfigStore.getInstance().getLastFile());
        assertEquals("42", ConfigStore.getInstance().getLastFolder());
        // The password is the name followed by the number.
        assertEquals("retried with both", "ad42", field(locked, "password"));
        assertEquals("refused: the dialog comes back", 11, state());
        // After the refusal the same locked loader stays current and unloaded, and openBook stays
        // null.
        assertSame(locked, field(canvas, "currentBook"));
        assertFalse(locked.isLoaded());
        assertNull(field(canvas, "openBook"));
    }

    @Test
    public void keypadCyclesLettersTogglesCaseDeletesWithPoundAndSpacesWithStar() throws Exception {
        openLocked();
        // A second press of the same key moves from 'a' to 'b' while the character is still
        // pending.
        press("2", "2");
        assertEquals('b', field(canvas, "currentChar"));
        // After these presses the name holds "b " and the pending character is 'H', upper case,
        // from two presses of 4.
        press("*", "0", "4", "4");
        assertEquals("b ", field(canvas, "nameText").toString());
        assertEquals('H', field(canvas, "currentChar"));
        // Two presses of # take away the pending 'H' and the space; four presses of 5 run past the
        // key's letters to the digit.
        press("#", "#", "5", "5", "5", "5");
        assertEquals('5', field(canvas, "currentChar"));
        press(SELECT);
        assertEquals("b5", field(canvas, "nameText").toString());
        // 7, 0 and 9 are typed and # removes the 9.
        press("7", "0", "9", "#");
        assertEquals("70", field(canvas, "numberText").toString());
    }

    @Test
    public void configRecordOneKeepsNamesAutoRefreshAndReadingTime() throws Exception {
        // Opened without creating it, the store must already exist; record 1 begins with the int
        // 1.
        byte[] first = RecordStore.openRecordStore("Libris", false).getRecord(1);
        assertEquals(1, ByteUtil.readInt(first, 0));

        ConfigStore config = ConfigStore.getInstance();
        ReadingState state = ReadingStateTest.sample();
        // The pause lets reading time build up, so the total after save is above zero.
        Thread.sleep(20);
        config.setLastFile(null);
        config.setLastFolder(null);
        config.save(state);
        // Read after save so the value compared after load is the one written.
        long readingTime = config.getTotalReadingTime();
        assertTrue(readingTime > 0);
        config.load();
        assertNull("no names saved", config.getLastFile());
        assertEquals(readingTime, config.getTotalReadingTime());

        // 150 characters, more than a signed byte's 127, so a long name must still round-trip.
        String name = "Ann".repeat(50);
        config.setLastFile(name);
        config.setLastFolder("1234");
        config.setAutoRefresh(false);
        config.save(state);
        readingTime = config.getTotalReadingTime();
        // Clearing the fields in memory first proves load brings the values back from the record.
        config.setLastFile(null);
        config.setLastFolder(null);
        config.setAutoRefresh(true);
        config.load();
        assertEquals("a name of over 127 characters", name, config.getLastFile());
        assertEquals("1234", config.getLastFolder());
        assertFalse(config.isAutoRefresh());
        assertEquals(readingTime, config.getTotalReadingTime());
        assertEquals("Kept Story", config.readState().getTitle());
    }
}
