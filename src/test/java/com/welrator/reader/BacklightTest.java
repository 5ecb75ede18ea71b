/*
 * Starts Libris in the headless emulator and reads what the emulator prints to standard output. It
 * checks that running the MIDlet sets the backlight to level 100 and that pausing it sets the
 * level to 0.
 */
package com.welrator.reader;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static com.welrator.reader.HeadlessLibris.*;

public class BacklightTest {

    @Test
    public void runningKeepsTheBacklightOnAndPausingTurnsItOff() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // The stream flushes on each line, so the polls see each printed message as soon as it is
        // written.
        System.setOut(new PrintStream(printed, true));
        try {
            start();
            waitFor("the backlight at 100", () -> printed.toString().contains("DeviceControl: lights 0 level 100"));
            MIDletBridge.getMIDletAccess().pauseApp();
            waitFor("the backlight at 0", () -> printed.toString().contains("DeviceControl: lights 0 level 0"));
        } finally {
            System.setOut(console);
        }
    }
}
