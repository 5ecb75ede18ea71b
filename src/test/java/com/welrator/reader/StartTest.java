/*
 * Starts Libris, checks the splash state, then has 1 load the bundled book, which ends on the
 * reading screen with no book. The same bytes opened from memory give 0, while the resource path
 * gives 1, so only the way the bytes arrive differs.
 */
package com.welrator.reader;

import org.junit.Test;

import static com.welrator.reader.HeadlessLibris.*;
import static org.junit.Assert.*;

public class StartTest {

    @Test
    public void splashThenBundledBookIsRefusedByTheTrialCheck() throws Exception {
        start();
        assertEquals("splash", 2, state());

        press("1");
        waitFor("the reading screen", () -> state() == 3 && !(Boolean) field(canvas, "loading"));
        assertNull(field(canvas, "currentBook"));
        assertNull(field(canvas, "openBook"));

        // The same bytes from memory open: only the signature check refused the resource.
        byte[] bundled = readResource("/book.bin");
        PageLoader fromMemory = new PageLoader(new Document(bundled), new TextPageRenderer(), canvas, -1);
        assertEquals(0, fromMemory.open(false));
        fromMemory.close();
        PageLoader fromResource = new PageLoader(new Document("/book.bin"), new TextPageRenderer(), canvas, -1);
        assertEquals(1, fromResource.open(false));
    }

    /**
     * Reads a resource from the test classpath into one array.
     */
    static byte[] readResource(String name) throws Exception {
        java.io.InputStream in = StartTest.class.getResourceAsStream(name);
        byte[] bytes = in.readAllBytes();
        in.close();
        return bytes;
    }
}
