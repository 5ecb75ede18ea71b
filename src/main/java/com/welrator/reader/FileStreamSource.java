/*
 * Feeds a BufferedSource from a file opened through a JSR-75 FileConnection. open creates the
 * read-only connection lazily, replaces any earlier stream, and resets position and length to the
 * start and size of the file. close releases both the stream and the connection. Of the listener
 * callbacks, only onStreamReady acts: it installs the delivered stream and wakes a waiter.
 */
package com.welrator.reader;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Buffered source that reads from a file via JSR-75 FileConnection.
 */
final class FileStreamSource extends BufferedSource implements LoadListener
{
    private String path;
    private FileConnection connection;

    public FileStreamSource(final String url)
    {
        path = url;
        connection = null;
    }

    // -- LoadListener callbacks --

    public final void onItemsLoaded(Vector v)   {}
    public final void onItemsUpdated(Vector v)  {}
    public final void onStreamReady(DataInputStream s) {
        input = s;
        // notify requires holding this monitor, so any waiter must synchronize on the same path
        // string object.
        synchronized (path) {
            path.notify();
        }
    }
    public final void onDocumentLoaded(Document d) {}

    protected final void open() throws IOException
    {
        if (connection == null)
        {
            connection = (FileConnection) Connector.open(path, Connector.READ);
        }
        if (connection == null)
        {
            return;
        }
        if (input != null)
        {
            input.close();
        }
        input = connection.openDataInputStream();
        position = 0;
        length = (int) connection.fileSize();
    }

    /**
     * Closes the stream and then the connection, which the next open makes again.
     */
    public final void close()
    {
        super.close();
        if (connection != null)
        {
            try
            {
                connection.close();
            }
            catch (IOException e)
            {
            }
            connection = null;
        }
    }
}
