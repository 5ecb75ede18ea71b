/*
 * Opens a PalmDOC book and turns two pages with 8, then presses pound and waits until the current
 * MIDlet is no longer Libris. It then reloads the configuration and checks that the saved reading
 * state holds the book's title and page 2.
 */
package com.welrator.reader;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static com.welrator.reader.HeadlessLibris.*;
import static org.junit.Assert.*;

public class ExitTest {

    @Test
    public void poundInTheOpenBookSavesItsStateAndEndsTheMidlet() throws Exception {
        start();
        press("1");
        open("Last Story", TestBooks.palmDoc("Last Story", TestBooks.story(), 700));
        press("8", "8", "#");
        waitFor("the MIDlet to end", () -> !"Libris".equals(MIDletBridge.getCurrentMIDlet().getClass().getName()));

        ConfigStore config = ConfigStore.getInstance();
        config.load();
        ReadingState saved = config.readState();
        assertEquals("Last Story", saved.getTitle());
        assertEquals(2, saved.getLocation()[0]);
    }
}
