/*
 * Calls redraw on the reader about once a second from a background thread while running is true;
 * startRefreshing starts that thread and stopRefreshing clears the flag and joins it, each
 * optionally recording the setting in ConfigStore.
 */
package com.welrator.reader;

final class AutoRefresher implements Runnable {
   
    Thread thread;

    volatile boolean running;

    /**
     * Set when a start arrives while running is false but the old thread is not yet joined;
     * stopRefreshing then restarts once at its end.
     */
    boolean pending;

    ReaderCanvas reader;

    AutoRefresher (ReaderCanvas reader) {
        this.reader = reader;
        running = false;
        thread = null;
    }

    public final void run () {
        while (running) {
            try { Thread.sleep (1000); } catch (InterruptedException ie) {}
            // Rechecked after the sleep so that a stop during it skips the redraw.
            if (running) {
                try {
                    reader.redraw ();
                } catch (Throwable t) {
                    // ignore errors so the refresh loop keeps running
                }
            }
        }
    }

    public final void startRefreshing (boolean save) {
        if (! running) {
            if (thread == null) {
                thread = new Thread (this);
                running = true;
                thread.start ();
                if (save) {
                    ConfigStore.getInstance ().setAutoRefresh (true);
                }
            } else {
                pending = true;
            }
        }
    }

    public final void stopRefreshing (boolean save) {
        if (running) {
            running = false;
            if (thread != null) {
                try { thread.join (); } catch (InterruptedException ie) {}
                thread = null;
            }
        }
        if (save) {
            ConfigStore.getInstance ().setAutoRefresh (false);
        }
        if (pending) {
            pending = false;
            startRefreshing (save);
        }
    }

}
