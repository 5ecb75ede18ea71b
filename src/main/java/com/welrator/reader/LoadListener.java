/*
 * Four callbacks: item lists loaded or updated, a data stream ready, and a document loaded.
 */
package com.welrator.reader;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * Callback interface for loading events.
 */
interface LoadListener
{
    void onItemsLoaded(final Vector items);
    void onItemsUpdated(final Vector items);
    void onStreamReady(final DataInputStream stream);
    void onDocumentLoaded(final Document doc);
}
