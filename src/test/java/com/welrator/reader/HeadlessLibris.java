package com.welrator.reader;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts Libris in MicroEmulator's Headless mode, with a user.home of its own, and drives the
 * running canvas as the keypad does. Each test class runs in a JVM of its own (see pom.xml), so it
 * starts Libris once.
 */
final class HeadlessLibris {

    /** Key codes of the default device: the game keys and the left soft key. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT1 = -6;

    static File home;
    static ReaderCanvas canvas;

    static ReaderCanvas start(String... options) throws Exception {
        home = Files.createTempDirectory("libris-home").toFile();
        // Set before the emulator starts, so its file system and stores go under the temporary
        // folder.
        System.setProperty("user.home", home.getPath());
        // Three fixed options, then the caller's options, then the MIDlet class name last: four
        // slots beyond the options.
        String[] args = new String[options.length + 4];
        args[0] = "--usesystemclassloader";
        args[1] = "--impl";
        args[2] = "org.microemu.cldc.file.FileSystem";
        System.arraycopy(options, 0, args, 3, options.length);
        args[args.length - 1] = "Libris";
        Headless.main(args);
        // State 2 is the splash.
        waitFor("the splash", () -> ReaderCanvas.getCanvas() != null
                && ((Integer) field(ReaderCanvas.getCanvas(), "state")) == 2);
        canvas = (ReaderCanvas) ReaderCanvas.getCanvas();
        return canvas;
    }

    /** Releases keys: characters stand for the keypad ('0'..'9', '*', '#'), ints for key codes. */
    static void press(Object... keys) {
        for (Object key : keys) {
            if (key instanceof String) {
                for (char c : ((String) key).toCharArray()) {
                    // Keys act on release. A character is passed as its own key code.
                    canvas.keyReleased(c);
                }
            } else {
                canvas.keyReleased((Integer) key);
            }
        }
    }

    interface EventCode {
        void run() throws Exception;
    }

    /**
     * Runs code on the emulator's event thread, where the keypad delivers keys and
     * Display.callSerially runs, and fails when it has not ended in 10 seconds. Then the threads
     * that wait for the event thread to paint are interrupted, which ends that wait, so a freeze
     * fails this test without hanging the ones after it.
     */
    static void onEventThread(EventCode code) throws Exception {
        // An array so the lambda can hand the failure back.
        Throwable[] failure = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        ReaderCanvas.getDisplay().callSerially(() -> {
            try {
                code.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            // Counts down after the catch, so a throwing job still ends the wait.
            done.countDown();
        });
        if (!done.await(10, TimeUnit.SECONDS)) {
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                // A thread whose stack holds serviceRepaints is waiting for the event thread to
                // paint.
                if (Arrays.toString(thread.getValue()).contains("serviceRepaints")) {
                    thread.getKey().interrupt();
                }
            }
            fail("the event thread froze");
        }
        if (failure[0] != null) {
            // Rethrown here so the failure is reported on the test thread.
            throw new AssertionError(failure[0]);
        }
    }

    /** Opens Menu and walks down to the item at index, then into it. */
    static void menu(int index, Object... then) {
        press("*");
        for (int i = 0; i < index; i++) {
            press(DOWN);
        }
        press(SELECT);
        press(then);
    }

    /** Opens a book made in memory, as {@link #choose}, and waits for its pagination. */
    static PageLoader open(String title, byte[] bytes) throws Exception {
        PageLoader loader = choose(title, bytes);
        if (loader == null) {
            fail("no book opened");
        }
        paginated(loader);
        return loader;
    }

    /** Waits until the book has laid out all its pages. */
    static void paginated(PageLoader book) throws Exception {
        // Both conditions are needed: the book is loaded and no layout is pending.
        waitFor("pagination", () -> book.isLoaded() && !book.isLayoutDirty());
    }

    /**
     * Chooses a book made in memory as the program does with a list entry: the list, then select.
     * Such a document is read without the trial signature check. Returns the current book.
     */
    static PageLoader choose(String title, byte[] bytes) throws Exception {
        Document book = new Document(bytes);
        book.setText(title);
        Vector entries = new Vector();
        entries.addElement(book);
        canvas.onItemsLoaded(entries);
        // The open book, if any, heads the list: walk down to the new entry.
        for (int i = 1; i < entries.size(); i++) {
            press(DOWN);
        }
        press(SELECT);
        // Read by reflection. It is null when the chosen book was refused.
        return (PageLoader) field(canvas, "currentBook");
    }

    static int state() throws Exception {
        return (Integer) field(canvas, "state");
    }

    static int currentPage() throws Exception {
        return (Integer) field(canvas, "currentPage");
    }

    static Object field(Object owner, String name) throws Exception {
        // Looks only at the runtime class, so a field declared in a superclass is not found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // 200 tries 50 ms apart, about 10 seconds in all.
        for (int i = 0; i < 200; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }
}
