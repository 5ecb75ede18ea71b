/*
 * Runs one background job at a time for a LoadListener: scanning every file root for books,
 * listing one directory or file, opening a file as a stream, or fetching a word definition over
 * HTTP. Each public starter first joins any worker still running, then stores its arguments and a
 * mode number in shared fields and starts a new thread whose run method switches on that mode.
 * Books are recognized by readBookHeader from the first bytes of a file, or by a .txt name, and
 * returned as Document entries whose label holds a URL. Results reach the listener on the worker
 * thread, after thread has been cleared.
 */
package com.welrator.reader;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

import com.welrator.util.ByteUtil;

/**
 * Handles background loading of books, files and dictionary lookups.
 *
 * Uses a singleton; loading calls wait for the current worker thread
 * to finish by joining it.
 */
final class BookLoader implements Runnable {

    /**
     * Receiver of the current job's result; replaced by each starter only after the previous
     * worker has been joined.
     */
    private LoadListener listener;

    // thread to run the loading (single - threaded)
    private Thread thread;

    // singleton instance
    private static BookLoader instance;

    /**
     * Selects the job in run: 0 full scan, 1 directory listing, 2 file stream, 3 word lookup.
     */
    private int mode;
    private String word;
    /**
     * Used by modes 1 and 2; for mode 1 a null path means list the file system roots.
     */
    private String path;

    /**
     * Return the singleton instance
     */
    public static BookLoader getInstance () {
        // Created on first call; later calls return the same object, so all callers share one
        // worker slot.
        if (instance == null) {
            instance = new BookLoader ();
        }
        return instance;
    }

    /**
     * Joining first keeps the fields below from being replaced while a worker still reads them;
     * Thread.start then makes the written fields visible to the new worker.
     */
    public final void loadAllBooks (LoadListener listener) {
        awaitWorker ();
        this.listener = listener;
        mode = 0;
        thread = new Thread (this);
        thread.start ();
    }

    public final void loadDirectory (String path, LoadListener listener) {
        awaitWorker ();
        this.listener = listener;
        this.path = path;
        mode = 1;
        thread = new Thread (this);
        thread.start ();
    }

    /**
     * The finished Document, holding either the server reply or an error text, goes to
     * onDocumentLoaded.
     */
    public final void startWordLookup (String word, LoadListener listener) {
        awaitWorker ();
        this.listener = listener;
        this.word = word;
        mode = 3;
        thread = new Thread (this);
        thread.start ();
    }

    public final void run () {
        switch (mode) {
        case 0: {
            Vector results = scanAllBooks ();
            // Clearing thread before the callback lets the listener start the next job from inside
            // it: awaitWorker then sees null instead of joining the current thread on itself,
            // which would block forever.
            thread = null;
            listener.onItemsLoaded (results);
            return;
        }
        case 1: {
            Vector results = listDirectory (path);
            thread = null;
            listener.onItemsUpdated (results);
            return;
        }
        case 2: {
            DataInputStream results = openFileStream (path);
            thread = null;
            listener.onStreamReady (results);
            return;
        }
        case 3: {
            HttpConnection connection = null;
            InputStream in = null;
            byte[] content = null;
            // undo the character shift of the stored string: even positions -1, odd positions +1
            StringBuffer buf = new StringBuffer ();
            buf.append ("isuo;.0vxv/gjkmajkmxjmuds`dsjuf-dnn.XnscMnpjvo/`toy>Mnpjvo>");
            for (int i = 0; i < buf.length (); i += 1) {
                if ((i & 1) == 0) {
                    buf.setCharAt(i, (char) (buf.charAt (i) - 1));
                } else {
                    buf.setCharAt(i, (char) (buf.charAt (i) + 1));
                }
            }
            String url = buf.toString ();
            try {
                // The word is appended unchanged after the built URL; a non-200 status becomes an
                // IOException so it takes the same path as a network failure.
                connection = (HttpConnection) Connector.open (url + word);
                int responseCode = connection.getResponseCode ();
                if (responseCode != HttpConnection.HTTP_OK) {
                    throw new IOException ("HTTP response code: " + responseCode);
                }

                in = connection.openInputStream ();
                connection.getType ();
                // HttpConnection reports -1 when the server sends no length, which, like a length
                // of 0, falls to the read-until-end branch.
                int remaining = (int) connection.getLength ();
                if (remaining > 0) {
                    content = new byte [remaining];
                    int totalRead = 0;
                    int lastRead = 0;
                    // One read may return fewer bytes than asked, so this repeats, advancing
                    // totalRead, until the buffer is full or the stream ends.
                    while (totalRead != remaining && lastRead != -1) {
                        lastRead = in.read (content, totalRead, remaining - totalRead); 
                        totalRead += lastRead;
                    }
                } else {
                    ByteArrayOutputStream out = new ByteArrayOutputStream ();
                    int b;
                    while ((b = in.read ()) != -1) {
                        out.write (b);
                    }
                    content = out.toByteArray ();
                }
                if (in != null) {
                    try { in.close (); } catch (IOException ioe) {}
                }
                if (connection != null) {
                    try { connection.close (); } catch (IOException ioe) {}
                }
            } catch (Throwable t) {
                if (in != null) {
                    try { in.close (); } catch (IOException ioe) {}
                }
                if (connection != null) {
                    try { connection.close (); } catch (IOException ioe) {}
                }
                // Any failure, even after part of the body was read, replaces content with a short
                // message, so the listener always receives a Document; a SecurityException gets
                // the permission wording.
                StringBuffer msg = new StringBuffer ();
                msg.append ("\\c\\B" + word + "\\B\\c\r\n");
                if (t instanceof SecurityException) {
                    msg.append ("Unable to access internet for word definition - permission denied.");
                } else {
                    msg.append ("Unable to contact dictionary server.  Please try again later.");
                }
                msg.append ("\r\n\r\n");
                msg.append ("Press # or select menu,exit to return to book\r\n");
                content = msg.toString ().getBytes ();
            }
            Document doc = new Document (content);
            thread = null;
            listener.onDocumentLoaded (doc);
            return;
        }
        }
    }

    private Vector listDirectory (String path) {
        System.out.println ("getBookListIncremental: start");
        Vector v = new Vector ();
        if (ConfigStore.getInstance ().isFileSupported ()) {
            FileConnection fc = null;
            try {
                if (path == null) {
                    Enumeration e = FileSystemRegistry.listRoots ();
                    while (e.hasMoreElements ()) {
                        String root = (String) e.nextElement ();
                        System.out.println ("getBookListIncremental: root=" + root);
                        Document doc = new Document ();
                        doc.setText (root);
                        doc.setLabel ("file:///" + root);
                        v.addElement (doc);
                    }
                } else {
                    fc = (FileConnection) Connector.open (path, Connector.READ);
                    if (fc != null) {
                        if (fc.isDirectory ()) {
                            System.out.println ("list for=" + path + ":");
                            int lastSlash = path.lastIndexOf ('/');
                            if (lastSlash >= 0) {
                                String partialPath = path.substring (0, lastSlash);
                                int parentSlash = partialPath.lastIndexOf ('/');
                                if (parentSlash >= 0) {
                                    partialPath = partialPath.substring (0, parentSlash + 1);
                                    if (partialPath.equals ("file:///")) {
                                        partialPath = null;
                                    }
                                    Document doc = new Document ();
                                    doc.setText ("..");
                                    doc.setLabel (partialPath);
                                    v.addElement (doc);
                                    System.out.println ("parent url=" + partialPath);
                                }
                            }
                            Enumeration e = fc.list ();
                            while (e.hasMoreElements ()) {
                                String name = (String) e.nextElement ();
                                System.out.println ("entry: " + name);
                                Document doc = new Document ();
                                doc.setText (name);
                                // Child URLs are the directory URL plus the listed name, which
                                // again relies on the trailing slash.
                                doc.setLabel (path + name);
                                v.addElement (doc);
                            }
                        } else {
                            DataInputStream in = null;
                            try {
                                in = fc.openDataInputStream ();
                            } catch (Throwable t) {}
                            if (in != null) {
                                Document doc = readBookHeader (fc.getName (), in);
                                if (doc != null) {
                                    doc.setLabel (fc.getURL ());
                                    v.addElement (doc);
                                    // When a single book file is opened, a . entry with no label
                                    // is put ahead of it.
                                    doc = new Document ();
                                    doc.setText (".");
                                    v.insertElementAt (doc, 0);
                                }
                                in.close ();
                            }
                        }
                        fc.close ();
                    }
                }
            } catch (Throwable t) {
                // Any failure is logged and the entries gathered so far are still returned.
                System.out.println ("Exception in getBookListIncremental:");
                t.printStackTrace ();
                if (fc != null) {
                    try { fc.close (); } catch (IOException ioe) {}
                }
            }
        }
        return v;
    }

    /**
     * Walks every directory under every root breadth first and returns one Document per file
     * readBookHeader accepts, labeled with the file's URL; empty when file access is not
     * supported.
     */
    private Vector scanAllBooks () {
        System.out.println ("getBookList: start");
        Vector v = new Vector ();
        if (ConfigStore.getInstance ().isFileSupported ()) {
            try {
                Enumeration e = FileSystemRegistry.listRoots ();
                while (e.hasMoreElements ()) {
                    // get next root
                    String root = (String) e.nextElement ();
                    System.out.println ("getBookList: root=" + root);
                    Vector paths = new Vector ();
                    // Queue of directory paths relative to the root, seeded with the root itself.
                    paths.addElement ("");
                    while (paths.size () > 0) {
                        // The head is read here but removed only after its entries are handled, so
                        // subdirectories found meanwhile join the tail.
                        String path = (String) paths.elementAt (0);
                        String url = "file:///" + root + path;
                        FileConnection fc = null;
                        try {
                            fc = (FileConnection) Connector.open (url, Connector.READ);
                            if (fc != null) {
                                Enumeration e2 = fc.list ();
                                System.out.println ("list for=" + url + ":");
                                // go through the entries of the current directory
                                while (e2.hasMoreElements ()) {
                                    String name = (String) e2.nextElement ();
                                    System.out.println ("entry: " + name);
                                    FileConnection fc2 = null;
                                    try {
                                        fc2 = (FileConnection) Connector.open (url + name, Connector.READ);
                                    } catch (Throwable t) {}
                                    if (fc2 != null) {
                                        if (fc2.isDirectory ()) {
                                            paths.addElement (path + name);
                                        } else {
                                            DataInputStream in = null;
                                            try {
                                                in = fc2.openDataInputStream ();
                                            } catch (Throwable t) {}
                                            if (in != null) {
                                                Document doc = readBookHeader (name, in);
                                                if (doc != null) {
                                                    doc.setLabel (fc2.getURL ());
                                                    v.addElement (doc);
                                                }
                                                in.close ();
                                            }
                                        }
                                        fc2.close ();
                                    }
                                }
                                fc.close ();
                            }
                        } catch (Throwable t) {
                            // A failure inside one directory is logged, its connection closed, and
                            // the walk moves on to the next queued path.
                            System.out.println ("Exception in getBookList:");
                            t.printStackTrace ();
                            if (fc != null) {
                                try { fc.close (); } catch (IOException ioe) {}
                            }
                        }
                        paths.removeElementAt (0);
                    }
                }
            } catch (Throwable t) {
                // Reached for failures outside the per-directory handling, such as listRoots;
                // books found so far are kept.
                System.out.println ("Exception in getBookList:");
                t.printStackTrace ();
            }
        }
        return v;
    }

    /**
     * Returns a Document titled from the file header, or from the name of a .txt file, or null
     * when neither applies; callers skip null.
     */
    private static Document readBookHeader (String filename, DataInputStream in) {
        Document doc = null;
        try {
            byte[] buf = new byte [80];
            // A single read fills at most 80 bytes; any bytes it does not deliver stay zero.
            in.read (buf, 0, buf.length);
            // The 32-bit values at offsets 60 and 64, and at 0, are compared with fixed constants
            // to choose how the title is taken.
            int type = (int) ByteUtil.readUnsignedInt (buf, 60);
            int creator = (int) ByteUtil.readUnsignedInt (buf, 64);
            int format = (int) ByteUtil.readUnsignedInt (buf, 0);
            if (type == 1347310180 && creator == 1347449459 || type == 1413830772 && creator == 1380270436) {
                doc = new Document ();
                // For either accepted pair the title is the leading bytes up to the first zero,
                // scanning at most 32: a header starting with the bytes of Alice then a zero gives
                // p = 5 and the title Alice.
                int p = 0;
                while (p < 32) {
                    if (buf [p] == 0) {
                        break;
                    }
                    p += 1;
                }
                doc.setText (new String (buf, 0, p).trim ()); 
            } else if (format == 1279869522) {
                doc = new Document ();
                // Otherwise the title is the 32 bytes from offset 16; trim also strips zero
                // padding, since it removes every character at or below space from both ends.
                doc.setText (new String (buf, 16, 32).trim ()); 
            }
        } catch (IOException ioe) {}
        // An IOException above leaves doc null, so such a file still counts when its name ends in
        // .txt; the check is case sensitive.
        if (doc == null) {
            if (filename.endsWith (".txt")) {
                doc = new Document ();
                doc.setText (filename);
            }
        }
        return doc;
    }

    /**
     * Returns null when the file cannot be opened or the connection is null.
     */
    private static DataInputStream openFileStream (String url) {
        DataInputStream in = null;
        // open connection and get input stream
        try {
            FileConnection fc = (FileConnection) Connector.open (url, Connector.READ);
            if (fc != null) {
                in = fc.openDataInputStream ();
            }
        } catch (IOException ioe) {}
        return in;
    }

    /**
     * Blocks until a current worker thread finishes.
     */
    private void awaitWorker () {
        // Copied before testing so the check and the join use the same thread object even if the
        // worker clears the field meanwhile.
        Thread worker = thread;
        if (worker != null) {
            try { worker.join (); } catch (InterruptedException ie) {}
            thread = null;
        }
    }

}
