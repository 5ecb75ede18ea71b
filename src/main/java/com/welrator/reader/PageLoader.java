/*
 * Opens a book from a file, a byte array or a resource, parses one of several header layouts into
 * a table of page offsets, and serves decoded pages through a four-entry cache with the most
 * recent first. A background worker thread takes commands from sendCommand and lays the whole book
 * out into (page, y, style) entries by calling the renderer without graphics. It also preloads
 * neighbouring pages and draws a paint that arrived before the layout was ready. open must succeed
 * before paint is useful. close stops the worker, empties the cache and, once a layout exists and
 * a reading state is kept, writes marks, notes, layout and location back to ConfigStore. Bookmarks
 * are indices into the layout entries and are moved to matching new entries when a font or mode
 * change forces a relayout.
 */
package com.welrator.reader;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.welrator.font.FontCache;
import com.welrator.security.ByteDigest;
import com.welrator.security.KeyedCipher;
import com.welrator.util.ByteUtil;
import com.welrator.util.Decoder;
import com.welrator.util.Lz77Decoder;
import com.welrator.zlib.ZlibDecoder;

/**
 * Implements Runnable so the same object is both the API the canvas calls and the body of the
 * worker thread created in startLoading; the lock objects below coordinate the two threads.
 */
final class PageLoader implements Runnable
{
    private Document source;
    private Decoder decoder;
    /**
     * Bit 0 is set only by parseHeader's format and marks an encrypted book; verifyPassword and
     * getPage test it before using cipher.
     */
    private int flags;
    /**
     * Set when a header parser installs a decoder; getPage then decompresses each page after
     * reading and decrypting it.
     */
    private boolean compressed;
    private KeyedCipher cipher;
    private byte[] keyBytes;
    private String password;
    private BufferedSource dataSource;
    private String fileName;
    private int pageCount;
    /**
     * Two ints per page, the source offset first; getPage splits the second word into stored
     * length and decoded size.
     */
    private int[] pageOffsets;
    /**
     * Inclusive range of pages that hold text; layout walks from firstPage to lastPage, and
     * getPage refuses pages outside it unless told to bypass the bounds. The record formats set
     * firstPage to 1, leaving page 0 as a metadata record.
     */
    private int firstPage;
    private int lastPage;
    private String title;
    /**
     * Decoded pages, the most recently loaded first, held to four entries by getPage; the Vector's
     * own monitor guards every scan and change.
     */
    private Vector pageCache;
    /**
     * Held across a whole cache miss in getPage so the worker and the UI thread never decode pages
     * at the same time.
     */
    private Object cacheLock;
    private TextPageRenderer renderer;
    private ReaderCanvas host;
    private boolean keepState;
    private ReadingState pageState;
    private int currentIndex;
    private int fontSize;
    private int mode;
    /**
     * Set by invalidateLayout and cleared by remapMarks once the new layout is installed.
     */
    private boolean layoutDirty;
    private int bookSize;
    private boolean threadRunning;
    private Thread worker;
    /**
     * Written by sendCommand and read by run; zero means nothing is pending, and run resets it to
     * zero to acknowledge.
     */
    private int command;
    private int commandArg;
    /**
     * Mostly written by run; paint and stopWorker read it to tell whether the worker is idle (0).
     */
    private int state;
    /**
     * Monitor on which the worker waits for commands and on which startLoading waits for the
     * worker to start.
     */
    private Object threadLock;
    /**
     * Monitor on which sendCommand waits briefly for the worker to acknowledge a command.
     */
    private Object ackLock;
    /**
     * Guards layoutEntries and the loaded flag so a paint never runs while the worker installs a
     * finished layout.
     */
    private Object layoutLock;
    /**
     * Non-null while a paint is deferred until the layout reaches the requested spot; the worker
     * draws into graphics and then clears it.
     */
    private Object paintRequest;
    private Graphics graphics;
    /**
     * Number of laid-out entries; -1 before any layout, and raised step by step during layout so
     * the host can show how far it has got.
     */
    private int entryCount;
    /**
     * Three ints per screen of text: page number, y offset into the decoded page bytes, and the
     * style in effect at that offset. Bookmarks and currentIndex are indices into these triples.
     */
    private int[] layoutEntries;
    /**
     * Previous layout kept by invalidateLayout so remapMarks can translate bookmark indices after
     * a relayout.
     */
    private int[] oldLayout;
    private Vector notes;
    /**
     * Bookmarked entry indices, kept in ascending order by addMark so nextMark and previousMark
     * can stop at their first hit; only the first markCount slots are used.
     */
    private int[] marks;
    private int markCount;
    private long firstOpened;
    /**
     * Time base for getElapsedTime: now for a fresh book, or the saved last time when a state is
     * restored.
     */
    private long sessionStart;
    /**
     * Reading time restored from the saved state and added to the span of the current session.
     */
    private long accumulatedTime;
    /**
     * Page the layout has most recently reached, exposed through getLoadedPage; the worker calls
     * host.drawPage after each change.
     */
    private int loadedPage;
    private boolean loaded;
    /**
     * True once the source is open and the header parsed, so a repeated open after a failed
     * password skips straight to the password check.
     */
    private boolean loaderReady;
    /**
     * Target of a deferred paint: either an entry index in requestedPage, or, when requestedPage
     * is -1, a page number and y offset taken from the old layout.
     */
    private int requestedPage;
    private int requestedPageIndex;
    private int requestedY;

    /**
     * Picks the data source: a labelled document is read as a file by that name, otherwise its
     * in-memory bytes are used, or its resource when it has none. Nothing is opened here; open
     * does that.
     */
    public PageLoader(Document source, TextPageRenderer pageRenderer, ReaderCanvas canvas, int fontSize)
    {
        fileName = source.getLabel();
        byte[] sourceData;

        if (fileName == null)
        {
            if ((sourceData = source.getData()) != null)
            {
                dataSource = new ByteArraySource(sourceData);
            }
            else
            {
                dataSource = new ResourceSource(source.getSource());
            }
        }
        else
        {
            dataSource = new FileStreamSource(fileName);
        }

        renderer = pageRenderer;
        host = canvas;
        this.source = source;
        pageCache = new Vector(4);
        marks = new int[4];
        notes = new Vector();
        entryCount = -1;
        // A font size of -1 picks a default from the canvas width: 16 at 240 pixels or wider, 12
        // otherwise, so a 176-pixel canvas gets 12.
        this.fontSize = fontSize == -1 ?
                        (canvas.getWidth() >= 240 ? 16 : 12) :
                        fontSize;
        renderer.setFont(FontCache.getInstance().getFont(this.fontSize, 0, renderer.getOrientation(), 0));
        currentIndex = 0;
        keepState = false;
        loaded = false;
        threadLock = new Object();
        ackLock = new Object();
        layoutLock = new Object();
        cacheLock = new Object();
        paintRequest = null;
    }

    /**
     * Returns 0 on success, 1 when the source cannot be opened or the header is rejected, 2 when
     * the book is encrypted and the password check fails, and 3 when fewer than 40960 bytes are
     * free. The steps up to the memory check run once; after a 2 the caller can call setPassword
     * and open again without reparsing.
     */
    public final int open(boolean keepState)
    {
        if (!loaderReady)
        {
            if (!dataSource.tryOpen())
            {
                dataSource = null;
                return 1;
            }

            if (!readHeader())
            {
                dataSource.close();
                dataSource = null;
                return 1;
            }

            Runtime runtime = Runtime.getRuntime();
            // Collecting first makes freeMemory include space that unreferenced objects would
            // otherwise hide.
            System.gc();
            long freeMemory = runtime.freeMemory();

            if (freeMemory < 40960L)
            {
                dataSource.close();
                dataSource = null;
                return 3;
            }

            loaderReady = true;
        }

        if (!verifyPassword())
        {
            return 2;
        }

        // keepState tells startLoading whether to restore a saved reading state or to lay the book
        // out from scratch.
        this.keepState = keepState;
        startLoading();
        return 0;
    }

    /**
     * The worker is stopped before pages are evicted so it cannot load new ones meanwhile; pinned
     * pages survive evictAllPages.
     */
    public final void close()
    {
        stopWorker();
        evictAllPages();

        // Saving needs a finished layout because the location is read from layoutEntries at
        // currentIndex; if the book is closed mid-layout, nothing is saved.
        if (pageState != null && loaded)
        {
            pageState.setTitle(title);
            pageState.setAuthor(fileName);
            pageState.setBookSize(bookSize);
            pageState.setFontSize(fontSize);
            pageState.setPageOffsets(pageOffsets);
            pageState.setLayoutEntries(layoutEntries);
            pageState.setMarks(marks, markCount);
            pageState.setNotes(notes);
            pageState.setLocation(currentIndex, layoutEntries[currentIndex * 3],
                                  layoutEntries[currentIndex * 3 + 1]);
            ConfigStore.getInstance().save(pageState);
        }

        // Only an open that got past the header leaves the source open, since every failed step
        // already closed it and set dataSource to null.
        if (loaderReady)
        {
            dataSource.close();
            loaderReady = false;
        }
    }

    /**
     * Used by the next call to open, where verifyPassword keys the cipher from it.
     */
    public final void setPassword(String password)
    {
        this.password = password;

        if (cipher != null)
        {
            cipher.setSeedB(System.currentTimeMillis());
        }
    }

    public final boolean isLoaded()
    {
        return loaded;
    }

    public final String getTitle()
    {
        return title;
    }

    public final Document getSource()
    {
        return source;
    }

    public final int getLoadedPage()
    {
        return loadedPage;
    }

    /**
     * Counts text pages only; for firstPage 1 and lastPage 120 this gives 120.
     */
    public final int getPageCount()
    {
        return lastPage - firstPage + 1;
    }

    public final int getBookSize()
    {
        return bookSize;
    }

    public final long getFirstOpened()
    {
        return firstOpened;
    }

    /**
     * Milliseconds: the restored total plus the time since sessionStart, narrowed to int.
     */
    public final int getElapsedTime()
    {
        long currentTimeMillis = System.currentTimeMillis();
        return (int) (accumulatedTime + (currentTimeMillis - sessionStart));
    }

    /**
     * Uses ConfigStore's running total when it is non-zero, adding this session's span; a zero
     * total falls back to this book's own elapsed time.
     */
    public final int getTotalElapsed()
    {
        long currentTimeMillis = System.currentTimeMillis();
        long readingTime = ConfigStore.getInstance().getTotalReadingTime();
        return (int) (readingTime == 0L ? getElapsedTime() :
                      readingTime + (currentTimeMillis - sessionStart));
    }

    /**
     * Ignored until a layout is installed. The font is refetched even for an unchanged size; only
     * a real change records the size and starts a relayout.
     */
    public final void setFontSize(int fontSize)
    {
        if (!loaded)
        {
            return;
        }

        renderer.setFont(FontCache.getInstance().getFont(fontSize, 0, renderer.getOrientation(), 0));

        if (fontSize != this.fontSize)
        {
            this.fontSize = fontSize;

            if (pageState != null)
            {
                pageState.setFontSize(fontSize);
            }

            invalidateLayout();
        }
    }

    final int getFontSize()
    {
        return fontSize;
    }

    /**
     * Not gated on loaded, unlike setFontSize; the mode goes to the font cache in the orientation
     * position, and a change forces a relayout just as a new font size does.
     */
    public final void setMode(int mode)
    {
        renderer.setFont(FontCache.getInstance().getFont(fontSize, 0, mode, 0));

        if (this.mode != mode)
        {
            this.mode = mode;

            if (pageState != null)
            {
                pageState.setMode(mode);
            }

            invalidateLayout();
        }
    }

    public final boolean isLayoutDirty()
    {
        return layoutDirty;
    }

    /**
     * Keeps the current entries for remapMarks, discards notes and sends command 2. Clearing
     * loaded sends later paints through requestPaint until the worker installs the new layout.
     */
    private void invalidateLayout()
    {
        oldLayout = layoutEntries;
        notes = new Vector();
        sendCommand(2, 0);
        loaded = false;
        layoutDirty = true;
    }

    /**
     * Runs on the worker under layoutLock right after new entries are installed. Each mark's old
     * page and y are looked up in oldLayout, and the mark moves to the first new entry on that
     * page at or past that y. Example: old entry 10 was (page 3, y 400) and the new entries on
     * page 3 start at y 0, 380 and 420, so the mark becomes the index of (3, 420). A mark with no
     * such entry keeps its old index.
     */
    private void remapMarks()
    {
        layoutDirty = false;

        if (oldLayout != null)
        {
            for (int index = 0; index < markCount; ++index)
            {
                int markEntry = marks[index];
                int pageNumber = oldLayout[markEntry * 3];
                int pageOffset = oldLayout[markEntry * 3 + 1];

                for (int newIndex = 0; newIndex < entryCount; ++newIndex)
                {
                    if (layoutEntries[newIndex * 3] == pageNumber &&
                        layoutEntries[newIndex * 3 + 1] >= pageOffset)
                    {
                        marks[index] = newIndex;
                        break;
                    }
                }
            }

            // Dropped so a later call without a relayout leaves the marks alone.
            oldLayout = null;
        }

        // bookSize is refreshed from the source length after every layout.
        bookSize = dataSource.length;
    }

    public final int getCurrentIndex()
    {
        return currentIndex;
    }

    public final int getEntryCount()
    {
        return entryCount;
    }

    /**
     * Adds the mark when absent and removes it when present; index is a layout entry index.
     */
    public final void toggleMark(int index)
    {
        if (isMarked(index))
        {
            removeMark(index);
        }
        else
        {
            addMark(index);
        }
    }

    /**
     * Finds the first slot holding a larger value and shifts the tail right, which keeps marks
     * sorted; an equal value returns early, so there are no duplicates. Example: marks 2, 7, 9 and
     * index 5 give insertPos 1 and then 2, 5, 7, 9. A full array is doubled first.
     */
    private void addMark(int index)
    {
        int insertPos = 0;

        for (insertPos = 0; insertPos < markCount; ++insertPos)
        {
            if (marks[insertPos] == index)
            {
                return;
            }

            if (marks[insertPos] > index)
            {
                break;
            }
        }

        if (markCount >= marks.length)
        {
            int[] newMarks = new int[markCount * 2];
            System.arraycopy(marks, 0, newMarks, 0, markCount);
            marks = newMarks;
        }

        if (insertPos < markCount)
        {
            System.arraycopy(marks, insertPos, marks, insertPos + 1, markCount - insertPos);
        }

        marks[insertPos] = index;
        ++markCount;
    }

    /**
     * Shifts the tail left over the removed slot; an index that is not marked changes nothing.
     */
    private void removeMark(int index)
    {
        for (int pos = 0; pos < markCount; ++pos)
        {
            if (marks[pos] == index)
            {
                if (pos < markCount - 1)
                {
                    System.arraycopy(marks, pos + 1, marks, pos, markCount - (pos + 1));
                }

                --markCount;
                return;
            }
        }
    }

    /**
     * Returns the smallest mark strictly after startIndex, or -1; the ascending order lets the
     * scan stop at the first hit. With marks 2, 5, 9, startIndex 5 gives 9.
     */
    public final int nextMark(int startIndex)
    {
        int result = -1;

        for (int pos = 0; pos < markCount; ++pos)
        {
            if (marks[pos] > startIndex)
            {
                result = marks[pos];
                break;
            }
        }

        return result;
    }

    /**
     * Scans from the end for the largest mark strictly before startIndex, or -1. With marks 2, 5,
     * 9, startIndex 5 gives 2.
     */
    public final int previousMark(int startIndex)
    {
        int result = -1;

        for (int pos = markCount - 1; pos >= 0; --pos)
        {
            if (marks[pos] < startIndex)
            {
                result = marks[pos];
                break;
            }
        }

        return result;
    }

    private boolean isMarked(int index)
    {
        boolean result = false;

        for (int pos = 0; pos < markCount; ++pos)
        {
            if (marks[pos] == index)
            {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Stores a trimmed copy, so later changes to the caller's buffer do not reach the note;
     * invalidateLayout replaces the whole list.
     */
    public final void addNote(StringBuffer text, int position)
    {
        notes.addElement(new Note(new StringBuffer(text.toString().trim()), position));
    }

    public final Vector getNotes()
    {
        return notes;
    }

    /**
     * Draws entry index when a layout is installed; otherwise records a deferred request for the
     * worker. Holding layoutLock stops the worker from swapping layoutEntries mid-draw.
     */
    public final void paint(Graphics graphics, int index)
    {
        Segment segment = new Segment();
        synchronized (layoutLock)
        {
            if (loaded)
            {
                int pageNum = layoutEntries[index * 3];
                int pageY = layoutEntries[index * 3 + 1];
                int pageStyle = layoutEntries[index * 3 + 2];
                boolean isCached;

                // The busy indicator is shown only when the page has to be read and decoded now.
                if (!(isCached = isPageCached(pageNum)))
                {
                    host.drawBusy(true);
                }

                DataBlock dataBlock;
                if ((dataBlock = getPage(pageNum, 0)) != null)
                {
                    segment.loader = this;
                    segment.block = dataBlock;
                    segment.style = pageStyle;
                    renderer.renderText(graphics, dataBlock.getBytes(), pageY, segment);

                    if (isMarked(index))
                    {
                        renderer.drawBookmark(graphics);
                    }

                    // The page just drawn is handed to the saved state; startLoading puts it back
                    // into the cache when that state is restored.
                    if (pageState != null)
                    {
                        pageState.setPageBlock(dataBlock);
                    }
                }

                if (!isCached)
                {
                    host.drawBusy(false);
                }

                // Preload the neighbouring page in the reading direction
                if (state == 0)
                {
                    // Preloading is asked for only while the worker is idle. Moving forward or
                    // staying put queues the next page and moving back queues the previous one;
                    // going from entry 40 to 41 on page 6 queues page 7 unless it is already
                    // cached.
                    if (index >= currentIndex)
                    {
                        if (pageNum < pageCount - 1 && !isPageCached(pageNum + 1))
                        {
                            sendCommand(3, pageNum + 1);
                        }
                    }
                    else if (pageNum > 0 && !isPageCached(pageNum - 1))
                    {
                        sendCommand(3, pageNum - 1);
                    }
                }

                // Updated only after the direction test, which compares against the previous
                // index.
                currentIndex = index;
            }
            else
            {
                // requestPaint takes layoutLock again, which Java monitors allow for the thread
                // that already holds it.
                requestPaint(graphics, index);
            }
        }
    }

    /**
     * Starts the worker once. The thread is started while this thread holds threadLock, and run
     * first takes that lock to notify it, so the wait here cannot miss the signal and returns only
     * once the worker is running.
     */
    private void startLoading()
    {
        if (!threadRunning)
        {
            threadRunning = true;
            state = 0;
            worker = new Thread(this);
            // Priority 4 is one below Thread.NORM_PRIORITY.
            worker.setPriority(4);

            synchronized (threadLock)
            {
                worker.start();

                try
                {
                    threadLock.wait();
                }
                catch (InterruptedException interruptedEx)
                {
                }
            }

            try
            {
                Thread.sleep(100L);
            }
            catch (InterruptedException interruptedEx)
            {
            }

            if (keepState)
            {
                // Saved states are looked up by book title, which the header parser has already
                // set.
                pageState = ConfigStore.getInstance().findState(title);

                if (pageState == null)
                {
                    // No saved state for this book: a new one is made, mode and font size are
                    // copied from the last saved state when one exists, and a full layout starts.
                    pageState = new ReadingState();

                    ReadingState lastState;
                    if ((lastState = ConfigStore.getInstance().readState()) != null)
                    {
                        mode = lastState.getMode();
                        pageState.setMode(mode);

                        if (mode == 1)
                        {
                            host.setPortrait();
                        }
                        else
                        {
                            host.setLandscape();
                        }

                        fontSize = lastState.getFontSize();
                        pageState.setFontSize(fontSize);
                        renderer.setFont(FontCache.getInstance().getFont(fontSize, 0, renderer.getOrientation(), 0));
                    }

                    invalidateLayout();
                }
                else
                {
                    // A saved state supplies the layout, so no relayout runs and loaded is set
                    // directly. location[0] is the entry index and location[1] its page, the order
                    // in which close stores them.
                    pageOffsets = pageState.getPageOffsets();
                    pageCount = pageOffsets.length / 2;
                    layoutEntries = pageState.getLayoutEntries();
                    entryCount = layoutEntries.length / 3;
                    int[] location = pageState.getLocation();
                    currentIndex = location[0];

                    DataBlock pageBlock;
                    if ((pageBlock = pageState.getPageBlock()) != null)
                    {
                        // The saved page block goes to the front of the cache so the first paint
                        // need not read the source.
                        pageCache.insertElementAt(pageBlock, 0);
                    }
                    else
                    {
                        getPage(location[1], 0);
                    }

                    bookSize = pageState.getBookSize();
                    int[] markedPages;
                    if ((markedPages = pageState.getMarks()) != null)
                    {
                        // Every element of the restored array counts as a mark.
                        marks = markedPages;
                        markCount = markedPages.length;
                    }

                    notes = pageState.getNotes();
                    mode = pageState.getMode();

                    if (mode == 1)
                    {
                        host.setPortrait();
                    }
                    else
                    {
                        host.setLandscape();
                    }

                    fontSize = pageState.getFontSize();
                    renderer.setFont(FontCache.getInstance().getFont(fontSize, 0, renderer.getOrientation(), 0));
                    host.resumeAutoRefresh();
                    loaded = true;
                }

                // Restored times; the saved last time becomes sessionStart for getElapsedTime.
                firstOpened = pageState.getStartTime();
                sessionStart = pageState.getLastTime();
                accumulatedTime = pageState.getElapsed();
            }
            else
            {
                // Without a saved state the session clock starts now and a full layout runs.
                sessionStart = System.currentTimeMillis();
                invalidateLayout();
            }
        }
    }

    /**
     * Clearing threadRunning ends run's loop after its current pass. The decoder is flushed, and
     * an idle worker, which may be blocked in threadLock.wait, is woken with command 1 so join can
     * return.
     */
    private void stopWorker()
    {
        if (threadRunning)
        {
            threadRunning = false;

            if (decoder != null)
            {
                decoder.onFlush();
            }

            if (state == 0)
            {
                sendCommand(1, 0);
            }

            try
            {
                worker.join();
            }
            catch (InterruptedException interruptedEx)
            {
            }
        }
    }

    /**
     * Keeps at most one pending request. With an old layout the target is stored as its page and
     * y, which still mean the same text after a relayout; with none it is stored as a plain entry
     * index. The busy indicator is drawn only when the target is a different entry.
     */
    private void requestPaint(Graphics graphics, int index)
    {
        if (!loaded)
        {
            if (paintRequest != null)
            {
                return;
            }

            if (currentIndex != index)
            {
                host.drawBusy(true);
            }

            synchronized (layoutLock)
            {
                if (layoutEntries != null)
                {
                    requestedPage = -1;
                    requestedPageIndex = layoutEntries[index * 3];
                    requestedY = layoutEntries[index * 3 + 1];
                }
                else
                {
                    requestedPage = index;
                }
            }

            // graphics is written before paintRequest becomes non-null, and the worker serves a
            // request only once paintRequest is set.
            Object paintLock;
            synchronized (paintLock = new Object())
            {
                this.graphics = graphics;
                paintRequest = paintLock;
            }
        }
    }

    /**
     * Posts the command under threadLock and wakes the worker, then waits up to 10 ms on ackLock
     * for run to reset command. ackLock is taken first so the worker's notify on it cannot come
     * before this wait starts. A command not yet taken is overwritten by the next one.
     */
    private void sendCommand(int commandCode, int parameter)
    {
        synchronized (ackLock)
        {
            synchronized (threadLock)
            {
                command = commandCode;
                commandArg = parameter;
                threadLock.notify();
            }

            try
            {
                ackLock.wait(10L);
            }
            catch (InterruptedException interruptedEx)
            {
            }
        }
    }

    /**
     * Notifies startLoading, then loops until threadRunning is cleared, each pass taking any
     * command, moving the state machine on by one step and sleeping 20 ms. Layout makes one
     * renderText call per pass, so a command can cut in between steps.
     */
    public final void run()
    {
        synchronized (threadLock)
        {
            threadLock.notify();
        }

        int pageIndex = 0;
        int entryIndex = 0;
        int y = 0;
        int textLen = 0;
        int[] entries = null;
        byte[] pageText = null;
        DataBlock dataBlock = null;
        Segment segment = new Segment();

        while (threadRunning)
        {
            synchronized (threadLock)
            {
                // Waits only when idle with nothing posted; during a layout or a preload the loop
                // keeps running.
                if (state == 0 && command == 0)
                {
                    try
                    {
                        threadLock.wait();
                    }
                    catch (InterruptedException interruptedEx)
                    {
                    }
                }

                // Commands: 1 stop, 2 relayout, 3 preload page
                switch (command)
                {
                    case 1:
                        state = 0;
                        break;

                    case 2:
                        state = 1;
                        break;

                    case 3:
                        state = 3;
                        break;
                }

                if (command != 0)
                {
                    // Resetting command under ackLock and notifying ends sendCommand's bounded
                    // wait early.
                    synchronized (ackLock)
                    {
                        command = 0;
                        ackLock.notify();
                    }
                }
            }

            // States: 0 idle, 1 start layout, 2 laying out, 3 preload page
            switch (state)
            {
                case 1:
                    // pageIndex starts one before firstPage and textLen at -1, so the first layout
                    // pass sees y 0 at or past textLen, moves on to firstPage and loads it.
                    state = 2;
                    entryCount = -1;
                    pageIndex = firstPage - 1;
                    textLen = -1;
                    y = 0;
                    entryIndex = 0;
                    entries = new int[3];
                    segment = new Segment();
                    break;

                case 2:
                    if (pageIndex > lastPage)
                    {
                        // Trims entries to exactly entryIndex triples and pageOffsets to pageCount
                        // pairs, so a saved state's array lengths give the counts startLoading
                        // derives from them (length / 3 and length / 2).
                        if (entries.length > entryIndex * 3)
                        {
                            int[] trimmedOffsets = new int[pageCount * 2];
                            System.arraycopy(pageOffsets, 0, trimmedOffsets, 0, pageCount * 2);
                            pageOffsets = trimmedOffsets;
                            int[] trimmedEntries = new int[entryIndex * 3];
                            System.arraycopy(entries, 0, trimmedEntries, 0, entryIndex * 3);
                            entries = trimmedEntries;
                        }

                        // Installed under layoutLock so paint never sees the new entries with a
                        // stale loaded flag or unmapped marks.
                        synchronized (layoutLock)
                        {
                            layoutEntries = entries;
                            entryCount = entryIndex;
                            remapMarks();
                            loaded = true;
                            host.resumeAutoRefresh();
                            host.drawPage();
                        }

                        state = 0;
                    }
                    else
                    {
                        // The current page is used up, so the next one is loaded. A page that
                        // cannot be loaded lowers pageCount while y and textLen stay as they are,
                        // so later passes keep stepping pageIndex until it passes lastPage.
                        if (y >= textLen)
                        {
                            entryCount = entryIndex;
                            ++pageIndex;
                            loadedPage = pageIndex;
                            host.drawPage();

                            if (pageIndex <= lastPage)
                            {
                                if ((dataBlock = getPage(pageIndex, 0)) == null)
                                {
                                    pageCount = pageIndex;
                                }
                                else
                                {
                                    pageText = dataBlock.getBytes();
                                    textLen = pageText.length;
                                    y = 0;
                                }
                            }
                        }
                        else
                        {
                            // Grows to room for 2 * entryIndex + 1 triples: a full array of 1
                            // entry (3 ints) becomes 9 ints, and one full at 3 entries becomes 21.
                            if (entryIndex * 3 >= entries.length)
                            {
                                int[] expandedEntries = new int[entryIndex * 6 + 3];
                                System.arraycopy(entries, 0, expandedEntries, 0, entryIndex * 3);
                                entries = expandedEntries;
                            }

                            // The entry records where this screen starts and the style left over
                            // from the previous render.
                            entries[entryIndex * 3] = pageIndex;
                            entries[entryIndex * 3 + 1] = y;
                            entries[entryIndex * 3 + 2] = segment.style;
                            segment.loader = this;
                            segment.block = dataBlock;
                            segment.entryIndex = entryIndex;
                            // With null graphics the renderer only measures, returning the y where
                            // the next screen begins.
                            y = renderer.renderText(null, pageText, y, segment);
                            ++entryIndex;

                            // The renderer moved segment.block to a different block, so the text
                            // ran on into another page. A non-negative y is an offset into that
                            // block, which becomes current; a negative y is shifted by the length
                            // of the text just left.
                            if (segment.block != dataBlock)
                            {
                                if (y >= 0)
                                {
                                    dataBlock = segment.block;
                                    pageText = dataBlock.getBytes();
                                    textLen = pageText.length;
                                    pageIndex = dataBlock.getPageNumber();
                                    entryCount = entryIndex;
                                    loadedPage = pageIndex;
                                    host.drawPage();
                                }
                                else
                                {
                                    y += textLen;
                                }
                            }
                        }
                    }

                    // Serve a pending paint once the layout has reached the requested spot
                    if (paintRequest != null && (requestedPage >= 0 &&
                                                 entryIndex > requestedPage + 1 || requestedPage < 0 &&
                                                                                   pageIndex >= requestedPageIndex && y > requestedY))
                    {
                        // An entry-index target waits until entryIndex exceeds requestedPage + 1,
                        // so requestedPage 5 is served at entryIndex 7. A page-and-y target waits
                        // until the layout has reached that page and gone past that y.
                        synchronized (paintRequest)
                        {
                            Object paintLockObj = paintRequest;
                            int targetStyle = 0;
                            boolean targetFound = false;
                            DataBlock targetBlock;
                            int targetY;

                            // Finds the first entry on the requested page that starts after
                            // requestedY and takes the one before it, the screen holding that y;
                            // reaching the last laid-out entry takes that entry instead. Example:
                            // entries on page 3 at y 0, 380, 420 and requestedY 400 give the entry
                            // at 380.
                            if (requestedPage < 0)
                            {
                                targetBlock = getPage(requestedPageIndex, 0);
                                targetY = requestedY;

                                for (int i = 0; i < entryIndex; ++i)
                                {
                                    if (i == entryIndex - 1)
                                    {
                                        targetStyle = entries[i * 3 + 2];
                                        currentIndex = i;
                                        targetFound = true;
                                        break;
                                    }

                                    if (entries[i * 3] == requestedPageIndex &&
                                        entries[i * 3 + 1] > requestedY)
                                    {
                                        targetStyle = entries[(i - 1) * 3 + 2];
                                        currentIndex = i - 1;
                                        targetFound = true;
                                        break;
                                    }
                                }
                            }
                            else
                            {
                                targetBlock = getPage(entries[requestedPage * 3], 0);
                                targetY = entries[requestedPage * 3 + 1];
                                targetStyle = entries[requestedPage * 3 + 2];
                                currentIndex = requestedPage;
                                targetFound = true;
                            }

                            if (targetFound)
                            {
                                paintRequest = null;
                                Segment targetSegment;
                                (targetSegment = new Segment()).loader = this;
                                targetSegment.block = targetBlock;
                                targetSegment.style = targetStyle;

                                if (pageState != null)
                                {
                                    pageState.setPageBlock(targetBlock);
                                }

                                // The old layout is dropped so later deferred requests are stored
                                // as entry indices, and the host is told the new current index.
                                if (layoutEntries != null)
                                {
                                    layoutEntries = null;
                                    host.setCurrentPage(currentIndex);
                                }

                                // Draws straight into the graphics handed to requestPaint, then
                                // notifies the request object.
                                renderer.fillBackground(graphics);
                                renderer.renderText(graphics, targetBlock.getBytes(), targetY, targetSegment);

                                if (isMarked(currentIndex))
                                {
                                    renderer.drawBookmark(graphics);
                                }

                                paintLockObj.notify();
                            }
                        }
                    }
                    break;

                case 3:
                    // Yields before the load so other threads get a turn; the page lands in the
                    // cache and the worker goes idle.
                    Thread.yield();
                    getPage(commandArg, 0);
                    state = 0;
                    break;
            }

            // Each pass sleeps 20 ms and lays out at most one screen, so 500 screens take at least
            // 10 seconds.
            try
            {
                Thread.sleep(20L);
            }
            catch (InterruptedException interruptedEx)
            {
            }
        }
    }

    /**
     * Fails unless 80 header bytes can be read. Sources other than ByteArraySource must also pass
     * the digest check on their first 512 bytes. The first 4-byte word then picks parseHeader for
     * one value and parseAltHeader for every other.
     */
    private boolean readHeader()
    {
        byte[] headerBuf = new byte[80];
        int bytesRead;

        if ((bytesRead = dataSource.readAt(0, headerBuf, 0, headerBuf.length)) !=
            headerBuf.length)
        {
            return false;
        }
        else
        {
            // Accept only files whose leading 512 bytes hash to one of the known signatures
            if (!(dataSource instanceof ByteArraySource))
            {
                boolean isValidSignature = false;
                byte[] digestInput = new byte[512];

                if ((bytesRead = dataSource.readAt(0, digestInput, 0, digestInput.length))
                        != digestInput.length)
                {
                    return false;
                }

                ByteDigest byteDigest;
                // Each expected array is compared byte by byte; the loop stops at the first
                // mismatch, so compareIndex reaches 16 only on a full match, and matching any one
                // of the three sets isValidSignature.
                byte[] digestOutput = (byteDigest = new ByteDigest()).digest(digestInput);
                byte[] expected1 = new byte[]
                                   {63, -20, 35, 6, -102, 75, -13, 38, 18, 5, 35, 91, 69, 61, -95, -74};
                int compareIndex;

                for (compareIndex = 0; compareIndex < expected1.length &&
                     expected1[compareIndex] == digestOutput[compareIndex]; ++compareIndex)
                {
                }

                if (compareIndex == expected1.length)
                {
                    isValidSignature = true;
                }

                byte[] expected2 = new byte[]
                                   {17, -33, -44, 27, -122, -54, 5, 52, -63, -91, -98, 16, 50, 121, 33, -49};

                for (compareIndex = 0; compareIndex < expected2.length &&
                     expected2[compareIndex] == digestOutput[compareIndex];
                     ++compareIndex)
                {
                }

                if (compareIndex == expected2.length)
                {
                    isValidSignature = true;
                }

                byte[] expected3 = new byte[]
                                   {24, 105, 20, 9, -125, 43, -12, -7, -123, -121, 17, 29, 7, 70, 60, -124};

                for (compareIndex = 0; compareIndex < expected3.length &&
                     expected3[compareIndex] == digestOutput[compareIndex];
                     ++compareIndex)
                {
                }

                if (compareIndex == expected3.length)
                {
                    isValidSignature = true;
                }

                if (!isValidSignature)
                {
                    return false;
                }
            }

            int creator;

            if ((creator = (int) ByteUtil.readUnsignedInt(headerBuf, 0)) ==
                1279869522)
            {
                return parseHeader(headerBuf);
            }
            else
            {
                return parseAltHeader(headerBuf);
            }
        }
    }

    private boolean parseHeader(byte[] headerBuf)
    {
        // An existing decoder with id 1 is kept. Header fields: flags at byte 10, page count at
        // 12, offset table position at 14, 32 title bytes at 16 and, for encrypted books, 16 key
        // bytes at 48.
        if (decoder == null || decoder.getId() != 1)
        {
            decoder = new ZlibDecoder();
            compressed = true;
        }

        renderer.setMarkupEnabled(true);
        flags = ByteUtil.readUnsignedShort(headerBuf, 10);

        if ((flags & 1) != 0)
        {
            cipher = new KeyedCipher();
        }

        pageCount = ByteUtil.readUnsignedShort(headerBuf, 12);
        int offsetTableStart = ByteUtil.readUnsignedShort(headerBuf, 14);

        if (cipher != null)
        {
            cipher.setSeedA(3549216002486605699L);
        }

        // Decoded with the platform default encoding, then trimmed of padding.
        title = new String(headerBuf, 16, 32).trim();

        if (cipher != null)
        {
            keyBytes = new byte[16];
            System.arraycopy(headerBuf, 48, keyBytes, 0, 16);
        }

        // The table holds 8 bytes per page: a 4-byte offset and a 4-byte length word kept whole
        // for getPage to split. Example: a length word of 0x20000C00 means 3072 stored bytes that
        // decode to 8192.
        byte[] offsetTableBuf = new byte[pageCount * 8];
        int bytesRead;

        if ((bytesRead = dataSource.readAt(offsetTableStart, offsetTableBuf, 0, offsetTableBuf.length)) !=
            offsetTableBuf.length)
        {
            return false;
        }

        pageOffsets = new int[pageCount * 2];

        for (int pageNum = 0; pageNum < pageCount; ++pageNum)
        {
            int pageOffset = (int) ByteUtil.readUnsignedInt(offsetTableBuf,
                    pageNum * 8);
            int pageLength = (int) ByteUtil.readUnsignedInt(offsetTableBuf,
                    pageNum * 8 + 4);

            if (cipher != null)
            {
                cipher.setSeedB(System.currentTimeMillis());
            }

            pageOffsets[pageNum * 2] = pageOffset;
            pageOffsets[pageNum * 2 + 1] = pageLength;
        }

        // Every page in this format holds text, so the range is 0 to pageCount - 1.
        firstPage = 0;
        lastPage = pageCount - 1;
        return true;
    }

    private boolean parseAltHeader(byte[] headerBuf)
    {
        // The words at 60 and 64 select one of two record formats, each with its own decoder; any
        // other pair falls back to fixed 10240-byte pages.
        int typeId = (int) ByteUtil.readUnsignedInt(headerBuf, 60);
        int creatorId = (int) ByteUtil.readUnsignedInt(headerBuf, 64);

        int offsetTableStart;
        byte[] offsetTableBuf;
        int bytesRead;

        if (typeId == 1347310180 && creatorId == 1347449459)
        {
            if (decoder == null || decoder.getId() != 1)
            {
                decoder = new ZlibDecoder();
                compressed = true;
            }

            renderer.setMarkupEnabled(true);
            int titleEnd;
            // The title ends at the first zero byte within the first 32 bytes, or after all 32.
            for (titleEnd = 0; titleEnd < 32 && headerBuf[titleEnd] != 0;
                 ++titleEnd)
            {
            }

            title = new String(headerBuf, 0, titleEnd).trim();
            pageCount = ByteUtil.readUnsignedShort(headerBuf, 76);
            offsetTableBuf = new byte[pageCount * 8];
            // Record entries start at byte 78, 8 bytes each; only the first 4 bytes of each are
            // read, as an offset.
            offsetTableStart = 78;

            if ((bytesRead = dataSource.readAt(offsetTableStart, offsetTableBuf, 0,
                                               offsetTableBuf.length)) !=
                offsetTableBuf.length)
            {
                return false;
            }

            pageOffsets = new int[pageCount * 2];

            for (int pageNum = 0; pageNum < pageCount; ++pageNum)
            {
                int pageOffset = (int) ByteUtil.readUnsignedInt(offsetTableBuf,
                        pageNum * 8);
                // A record's length is the gap to the next record's offset: offsets 1000 and 5096
                // give 4096. The last record gets 100000.
                int pageLength = pageNum < pageCount - 1 ?
                                 (int) ByteUtil.readUnsignedInt(offsetTableBuf, (pageNum + 1) * 8) -
                                 pageOffset : 100000;
                pageOffsets[pageNum * 2] = pageOffset;
                pageOffsets[pageNum * 2 + 1] = pageLength;
            }

            // Record 0 must exist, fit in the source and be at least 14 bytes long, since its
            // field at byte 12 is read below.
            if (pageCount < 1 || !isRecordInFile(pageOffsets[0], pageOffsets[1], 14))
            {
                return false;
            }

            byte[] firstPageBuf = new byte[pageOffsets[1]];

            if ((bytesRead = dataSource.readAt(pageOffsets[0], firstPageBuf, 0, firstPageBuf.length))
                    != firstPageBuf.length)
            {
                return false;
            }

            // Record 0 holds metadata, so text starts at record 1; the count stored at its byte
            // 12, minus 1, becomes the last text page.
            firstPage = 1;
            lastPage = ByteUtil.readUnsignedShort(firstPageBuf, 12) - 1;
        }
        else if (typeId == 1413830772 && creatorId == 1380270436)
        {
            // An existing decoder with id 2 is kept; otherwise an Lz77Decoder replaces whatever
            // was there.
            if (decoder == null || decoder.getId() != 2)
            {
                decoder = new Lz77Decoder();
                compressed = true;
            }

            renderer.setMarkupEnabled(true);
            int titleEnd;
            for (titleEnd = 0; titleEnd < 32 && headerBuf[titleEnd] != 0;
                 ++titleEnd)
            {
            }

            title = new String(headerBuf, 0, titleEnd).trim();
            pageCount = ByteUtil.readUnsignedShort(headerBuf, 76);
            offsetTableBuf = new byte[pageCount * 8];
            offsetTableStart = 78;

            if ((bytesRead = dataSource.readAt(offsetTableStart, offsetTableBuf, 0,
                                               offsetTableBuf.length)) !=
                offsetTableBuf.length)
            {
                return false;
            }

            pageOffsets = new int[pageCount * 2];

            for (int pageNum = 0; pageNum < pageCount; ++pageNum)
            {
                int pageOffset = (int) ByteUtil.readUnsignedInt(offsetTableBuf,
                        pageNum * 8);
                int pageLength;
                if (pageNum < pageCount - 1)
                {
                    pageLength = (int) ByteUtil.readUnsignedInt(offsetTableBuf,
                                                                (pageNum + 1) * 8) - pageOffset;
                }
                else
                {
                    // The last record runs to the end of the source when its length is known,
                    // otherwise 100000.
                    int fileLength;
                    pageLength = (fileLength = dataSource.length) > 0 ?
                                 fileLength - pageOffset : 100000;
                }

                pageOffsets[pageNum * 2] = pageOffset;
                pageOffsets[pageNum * 2 + 1] = pageLength;
            }

            // At least 10 bytes, so the field at byte 8 of record 0 can be read.
            if (pageCount < 1 || !isRecordInFile(pageOffsets[0], pageOffsets[1], 10))
            {
                return false;
            }

            byte[] firstPageBuf = new byte[pageOffsets[1]];

            if ((bytesRead = dataSource.readAt(pageOffsets[0], firstPageBuf, 0, firstPageBuf.length))
                    != firstPageBuf.length)
            {
                return false;
            }

            firstPage = 1;
            // Unlike the other record format, the stored value is used as lastPage without
            // subtracting 1.
            lastPage = ByteUtil.readUnsignedShort(firstPageBuf, 8);
        }
        else
        {
            System.out.println("type= " + Integer.toHexString(typeId));
            System.out.println("creator= " + Integer.toHexString(creatorId));
            // Fixed layout of 50 pages of 10240 bytes from offset 0. A short read in getPage cuts
            // it back: if readAt returns 4520 bytes for page 2 of a 25000-byte source, pageCount
            // and lastPage both become 3, and page 3 is then refused.
            pageCount = 50;
            pageOffsets = new int[pageCount * 2];
            int offset = 0;

            for (int pageNum = 0; pageNum < pageCount; ++pageNum)
            {
                pageOffsets[pageNum * 2] = offset;
                pageOffsets[pageNum * 2 + 1] = 10240;
                offset += 10240;
            }

            firstPage = 0;
            lastPage = pageCount - 1;
            title = source.getText();
        }

        return true;
    }

    /**
     * Fails on a negative offset or a length below minLength. An unknown source length (zero or
     * less) accepts; otherwise the record must end within the source. Example: with 5000 bytes, a
     * 14-byte record at 4990 fails because only 10 bytes remain.
     */
    private boolean isRecordInFile(int offset, int length, int minLength)
    {
        if (offset < 0 || length < minLength)
        {
            return false;
        }

        int fileLength = dataSource.length;
        return fileLength <= 0 || length <= fileLength - offset;
    }

    /**
     * Unencrypted books always pass. Otherwise a password is required; the cipher is keyed from it
     * and decodes a copy of the 16 header key bytes. Each of the first 8 decoded bytes must equal
     * its partner 8 positions later XORed with 170 or with 85; a partner of 0x0F needs 0xA5 or
     * 0x5A. One mismatch fails.
     */
    private boolean verifyPassword()
    {
        if ((flags & 1) != 0)
        {
            if (password == null)
            {
                return false;
            }

            cipher.setSeedC(698538797208149L);
            cipher.setSeedD(System.currentTimeMillis());
            cipher.encodeSecret(password);
            byte[] encryptedData = new byte[16];
            System.arraycopy(keyBytes, 0, encryptedData, 0, 16);
            byte[] decryptedData = cipher.decodeBytes(encryptedData);

            for (int i = 0; i < 8; ++i)
            {
                if ((decryptedData[i] & 255) != ((decryptedData[i + 8] ^ 170) & 255) &&
                    (decryptedData[i] & 255) != ((decryptedData[i + 8] ^ 85) & 255))
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Pages at or past pageCount report as not cached; the lookup leaves the cache order alone.
     */
    private boolean isPageCached(int pageNum)
    {
        boolean cached = false;

        synchronized (pageCache)
        {
            if (pageNum < pageCount)
            {
                int cacheSize = pageCache.size();

                for (int i = 0; i < cacheSize; ++i)
                {
                    DataBlock block;
                    if ((block = (DataBlock) pageCache.elementAt(i)).getPageNumber() == pageNum)
                    {
                        cached = true;
                        break;
                    }
                }
            }
        }

        return cached;
    }

    /**
     * Returns the decoded page or null. Any bypassBounds other than 0 allows pages outside
     * firstPage..lastPage, such as record 0, but pageCount is always a hard limit. A hit in the
     * first scan returns without moving the block to the front.
     */
    public final DataBlock getPage(int pageNum, int bypassBounds)
    {
        DataBlock dataBlock = null;

        if (pageNum >= pageCount)
        {
            return null;
        }
        else if (bypassBounds == 0 && (pageNum < firstPage || pageNum > lastPage))
        {
            return null;
        }
        else
        {
            synchronized (pageCache)
            {
                int cacheSize = pageCache.size();

                for (int i = 0; i < cacheSize; ++i)
                {
                    DataBlock cachedBlock;
                    if ((cachedBlock = (DataBlock) pageCache.elementAt(i)).getPageNumber() == pageNum)
                    {
                        dataBlock = cachedBlock;
                        break;
                    }
                }
            }

            if (dataBlock == null)
            {
                // On a miss cacheLock makes loading one thread at a time, and the cache is scanned
                // again because the other thread may have loaded the page while this one waited.
                synchronized (cacheLock)
                {
                    synchronized (pageCache)
                    {
                        int cacheSize = pageCache.size();

                        for (int checkIndex = 0;
                             checkIndex < cacheSize; ++checkIndex)
                        {
                            DataBlock checkedBlock;
                            if ((checkedBlock = (DataBlock) pageCache.elementAt(checkIndex)).getPageNumber() ==
                                pageNum)
                            {
                                dataBlock = checkedBlock;
                                break;
                            }
                        }
                    }

                    if (dataBlock == null)
                    {
                        // Low 16 bits hold the stored length, the high bits the uncompressed size
                        int pageOffset = pageOffsets[pageNum * 2];
                        int pageLength = pageOffsets[pageNum * 2 + 1] & 0xFFFF;
                        int uncompressedSize = pageOffsets[pageNum * 2 + 1] >>> 16;

                        if (pageNum < 0 || pageOffset < 0)
                        {
                            return null;
                        }

                        byte[] pageData = new byte[pageLength];
                        int bytesRead;

                        // A negative count means the read failed. A short count is taken as the
                        // end of the source: pageCount shrinks to end at this page, and lastPage
                        // too when it lies beyond.
                        if ((bytesRead = dataSource.readAt(pageOffset, pageData, 0, pageLength)) < 0)
                        {
                            return null;
                        }

                        if (bytesRead != pageLength)
                        {
                            byte[] truncatedData = new byte[bytesRead];
                            System.arraycopy(pageData, 0, truncatedData, 0,
                                             bytesRead);
                            pageData = truncatedData;
                            pageCount = pageNum + 1;

                            if (pageCount < lastPage)
                            {
                                lastPage = pageCount;
                            }
                        }

                        // Decryption runs on the stored bytes before any decompression.
                        if ((flags & 1) != 0)
                        {
                            pageData = cipher.decodeBytes(pageData);
                        }

                        if (compressed)
                        {
                            boolean retry;
                            // Each attempt runs onStart, then onFinish as the loop's update step
                            // whether or not it succeeded. On OutOfMemoryError the canvas is asked
                            // to free memory and the attempt repeats; if nothing could be freed
                            // the error is thrown again. Any other failure gives null.
                            for (retry = true; retry;
                                 decoder.onFinish())
                            {
                                try
                                {
                                    decoder.onStart();
                                    pageData = decoder.decompress(pageData, uncompressedSize);
                                    retry = false;
                                }
                                catch (OutOfMemoryError outOfMemoryEx)
                                {
                                    if (!(retry = ((ReaderCanvas) ReaderCanvas.getCanvas())
                                                  .freeMemory()))
                                    {
                                        throw new OutOfMemoryError();
                                    }
                                }
                                catch (Throwable throwable)
                                {
                                    pageData = null;
                                    retry = false;
                                }
                            }

                            if (pageData == null)
                            {
                                return null;
                            }
                        }

                        dataBlock = new DataBlock(pageNum, pageData);
                    }
                    else
                    {
                        // Found by the second scan, so the block is only moved to the front
                        // instead of being read again.
                        synchronized (pageCache)
                        {
                            pageCache.removeElement(dataBlock);
                        }
                    }

                    // The page goes to the front; past four entries the fifth is dropped, or the
                    // fourth when the fifth is pinned.
                    synchronized (pageCache)
                    {
                        pageCache.insertElementAt(dataBlock, 0);

                        if (pageCache.size() > 4)
                        {
                            pageCache.removeElementAt(((DataBlock)pageCache.elementAt(4)).isPinned() ? 3 : 4);
                        }

                        return dataBlock;
                    }
                }
            }
            else
            {
                return dataBlock;
            }
        }
    }

    /**
     * Removes the most recently used unpinned page and reports whether one was removed; pinned
     * pages are never removed here.
     */
    final boolean evictPage()
    {
        synchronized (pageCache)
        {
            int cacheSize = pageCache.size();

            for (int i = 0; i < cacheSize; ++i)
            {
                DataBlock block;
                if (!(block = (DataBlock) pageCache.elementAt(i)).isPinned())
                {
                    pageCache.removeElementAt(i);
                    return true;
                }
            }

            return false;
        }
    }


    /**
     * Repeats until only pinned pages remain.
     */
    private void evictAllPages()
    {
        while (evictPage())
        {
        }
    }
}
