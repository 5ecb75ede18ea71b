/*
 * Holds one book's reading position, layout and timing, and converts them to and from the byte
 * record ConfigStore keeps. toBytes first writes a fixed part: version, location, title, author,
 * font size, page offsets, layout entries as shorts, book size, start time, elapsed and mode.
 * After that come optional fields for marks, notes and the page block, each a tag int, a length
 * int and a payload. fromBytes reads the same order and skips unknown tags. patchLocation rewrites
 * only the three location ints of an existing record.
 */
package com.welrator.reader;

import com.welrator.util.ByteUtil;
import java.util.Vector;

// ---------------------------------------------------------------------------
// Reading state container
// ---------------------------------------------------------------------------

final class ReadingState
{
    /**
     * Written at offset 0. fromBytes rejects any lower value, and patchLocation edits only records
     * carrying exactly this value.
     */
    private static final int VERSION = 0x0102;

    private String title;
    private String author;
    private int fontSize;
    private int mode;

    // Page structure
    private int[] pageOffsets;
    private int[] layoutEntries;

    // Book size in bytes
    private int bookSize;

    // Timing
    private long startTime;
    /**
     * Time up to which elapsed has been counted. toBytes advances it, and fromBytes resets it to
     * the load time.
     */
    private long lastTime;
    /**
     * Milliseconds of reading, serialized as an int.
     */
    private int elapsed;

    // Location (screen page, and the page and offset it starts at)
    private int pageNumber;
    private int pageOffset;
    private int entryIndex;

    // Optional data
    private Vector notes;
    /**
     * setPageBlock calls setPinned(true) on it, but fromBytes assigns it without doing so.
     */
    private DataBlock pageBlock;
    private int[] marks;
    /**
     * Number of leading entries of marks that toBytes writes; it need not equal marks.length.
     */
    private int markCount;

    // Field tags for optional data block
    private static final int FIELD_PAGE_BLOCK = 2;
    /**
     * fromBytes recognizes tags 2 to 4 and skips any other tag by its length.
     */
    private static final int FIELD_MARKS = 3;
    private static final int FIELD_NOTES = 4;

    public ReadingState()
    {
        title = "No Title";
        fontSize = 12;
        mode = 1;
        // Both timestamps start at construction, so elapsed counts from here until fromBytes
        // replaces them.
        startTime = System.currentTimeMillis();
        lastTime = startTime;
    }

    public final void setTitle(String str)   { title = str; }
    public final String getTitle()           { return title; }

    public final void setAuthor(String str)  { author = str; }
    public final String getAuthor()          { return author; }

    public final void setFontSize(int n)     { fontSize = n; }
    public final int getFontSize()           { return fontSize; }

    public final void setMode(int m)         { mode = m; }
    public final int getMode()               { return mode; }

    public final void setBookSize(int s)     { bookSize = s; }
    public final int getBookSize()           { return bookSize; }

    public final long getStartTime()         { return startTime; }
    public final long getLastTime()          { return lastTime; }
    public final int getElapsed()            { return elapsed; }

    public final void setPageOffsets(int[] s)  { pageOffsets = s; }
    public final int[] getPageOffsets()        { return pageOffsets; }

    public final void setLayoutEntries(int[] e) { layoutEntries = e; }
    public final int[] getLayoutEntries()       { return layoutEntries; }

    /**
     * Clears the flag on the block being replaced before flagging the new one, so only the current
     * page block is flagged; a null argument throws after the old one is cleared.
     */
    public final void setPageBlock(DataBlock t)
    {
        if (pageBlock != null)
            pageBlock.setPinned(false);

        pageBlock = t;
        t.setPinned(true);
    }

    public final DataBlock getPageBlock() { return pageBlock; }

    /**
     * The marks field is written only when count is above 0.
     */
    public final void setMarks(int[] m, int count)
    {
        markCount = count;
        marks = m;
    }

    public final int[] getMarks() { return marks; }

    public final void setNotes(Vector v) { notes = v; }
    public final Vector getNotes()       { return notes; }

    public final void setLocation(int index, int page, int offset)
    {
        entryIndex = index;
        pageNumber = page;
        pageOffset = offset;
    }

    /**
     * Returns a fresh array in the order entry index, page number, page offset, matching the byte order at
     * offsets 4, 8 and 12.
     */
    public final int[] getLocation()
    {
        int[] loc = new int[3];
        loc[0] = entryIndex;
        loc[1] = pageNumber;
        loc[2] = pageOffset;
        return loc;
    }

    /**
     * Patch location values in pre-serialized byte array.
     * Used when state is restored from cache for re-save.
     */
    public final void patchLocation(final byte[] bytes)
    {
        // Writes into the caller's array, which ConfigStore then stores. If offset 0 holds a
        // different version, the bytes are left as they are.
        int version = ByteUtil.readInt(bytes, 0);

        if (version == VERSION)
        {
            ByteUtil.writeInt(bytes, 4, entryIndex);
            ByteUtil.writeInt(bytes, 8, pageNumber);
            ByteUtil.writeInt(bytes, 12, pageOffset);
        }
    }

    /**
     * Serialize the entire state to a byte array.
     * Returns null if the page data is missing or memory runs out.
     */
    public final byte[] toBytes(boolean skipPageBlock)
    {
        final long now = System.currentTimeMillis();
        // Adds the time since lastTime, then advances lastTime, so repeated calls count each
        // interval once.
        elapsed += (int)(now - lastTime);
        lastTime = now;

        // A null author is written as an empty string, and fromBytes turns an empty author back
        // into null.
        String authorText = (author == null) ? "" : author;

        int size;
        byte[] data = null;

        // elapsed and lastTime have already advanced when this returns null for missing page
        // offsets or layout entries.
        if ((pageOffsets == null) || (layoutEntries == null))
            return data;

        // Calculate total size
        size = 20;
        // The base 20 bytes are the version, the three location ints and the title length int.
        // Example: title "Abc", no author, 2 offsets, 3 layout entries and no optional fields give
        // 20+3+4+0+4+12+10+4+8+4+4 = 73 bytes.
        size += title.getBytes().length;
        size += 4;
        size += authorText.getBytes().length;
        size += 4;
        size += 4 + (pageOffsets.length * 4);
        // Layout entries are stored as shorts, so values above 32767 come back negative after a
        // round trip.
        size += 4 + (2 * layoutEntries.length);
        size += 4;  // bookSize
        size += 8;  // startTime
        size += 4;  // elapsed
        size += 4;  // mode

        if (markCount > 0)
            size += 8 + (4 * markCount);

        // noteSize counts the tag and length ints as well as the count, and the same total is
        // written as the notes length. The marks and page-block lengths cover only their payloads.
        int noteSize = 0;
        if (notes != null)
        {
            noteSize = 12;  // field tag + length + count
            noteSize += 8 * notes.size();  // position and length for each note

            for (int i = 0; i < notes.size(); i++)
                noteSize += ((Note)notes.elementAt(i)).getText().toString().getBytes().length;

            size += noteSize;
        }

        // The 12 bytes are the tag, the length and the page number written ahead of the block
        // bytes.
        if (!skipPageBlock && pageBlock != null)
            size += 12 + pageBlock.getBytes().length;

        try
        {
            data = new byte[size];
        }
        catch (OutOfMemoryError e)
        {
            // On a failed allocation, retry once without the page block, which is usually the
            // largest part; skipPageBlock is then also set so the page block is not written later.
            if (!skipPageBlock && pageBlock != null)
            {
                skipPageBlock = true;
                size -= 12 + pageBlock.getBytes().length;

                try
                {
                    data = new byte[size];
                }
                catch (OutOfMemoryError e2)
                {
                    return null;
                }
            }
            else
            {
                return null;
            }
        }

        // From here on, the writes must add up to exactly the size computed above. Offsets 4, 8
        // and 12 are the positions patchLocation rewrites.
        int pos = 0;
        int len;

        // Version
        ByteUtil.writeInt(data, 0, VERSION);
        pos += 4;

        // Location
        ByteUtil.writeInt(data, 4, entryIndex);
        ByteUtil.writeInt(data, 8, pageNumber);
        ByteUtil.writeInt(data, 12, pageOffset);
        pos += 12;

        // Title
        ByteUtil.writeInt(data, pos, title.getBytes().length);
        pos += 4;
        len = title.getBytes().length;
        System.arraycopy(title.getBytes(), 0, data, pos, len);
        pos += len;

        // Author
        ByteUtil.writeInt(data, pos, authorText.getBytes().length);
        pos += 4;
        len = authorText.getBytes().length;
        System.arraycopy(authorText.getBytes(), 0, data, pos, len);
        pos += len;

        // Font size
        ByteUtil.writeInt(data, pos, fontSize);
        pos += 4;

        // Page offsets array
        ByteUtil.writeInt(data, pos, pageOffsets.length);
        pos += 4;
        len = pageOffsets.length;
        for (int i = 0; i < len; i++)
        {
            ByteUtil.writeInt(data, pos, pageOffsets[i]);
            pos += 4;
        }

        // Layout entries array
        ByteUtil.writeInt(data, pos, layoutEntries.length);
        pos += 4;
        len = layoutEntries.length;
        for (int i = 0; i < len; i++)
        {
            ByteUtil.writeShort(data, pos, (short)layoutEntries[i]);
            pos += 2;
        }

        // Book size
        ByteUtil.writeInt(data, pos, bookSize);
        pos += 4;

        // Timing
        ByteUtil.writeLong(data, pos, startTime);
        pos += 8;
        ByteUtil.writeInt(data, pos, elapsed);
        pos += 4;

        // Mode
        ByteUtil.writeInt(data, pos, mode);
        pos += 4;

        // Optional marks
        if (markCount > 0)
        {
            // The length is markCount*4, which fromBytes divides by 4 to recover the count.
            ByteUtil.writeInt(data, pos, FIELD_MARKS);
            pos += 4;
            len = markCount * 4;
            ByteUtil.writeInt(data, pos, len);
            pos += 4;

            for (int i = 0; i < markCount; i++)
            {
                ByteUtil.writeInt(data, pos, marks[i]);
                pos += 4;
            }
        }

        // Optional notes
        if (notes != null)
        {
            ByteUtil.writeInt(data, pos, FIELD_NOTES);
            pos += 4;
            ByteUtil.writeInt(data, pos, noteSize);
            pos += 4;
            ByteUtil.writeInt(data, pos, notes.size());
            pos += 4;

            for (int i = 0; i < notes.size(); i++)
            {
                Note note = (Note)notes.elementAt(i);
                ByteUtil.writeInt(data, pos, note.getPosition());
                pos += 4;
                StringBuffer text = note.getText();
                int noteLen = text.toString().getBytes().length;
                ByteUtil.writeInt(data, pos, noteLen);
                pos += 4;
                System.arraycopy(note.getText().toString().getBytes(), 0, data, pos, noteLen);
                pos += noteLen;
            }
        }

        // Optional page block
        if (!skipPageBlock && pageBlock != null)
        {
            ByteUtil.writeInt(data, pos, FIELD_PAGE_BLOCK);
            pos += 4;
            len = pageBlock.getBytes().length;
            // The length covers the page-number int plus the block bytes, so fromBytes copies
            // fieldLen - 4 bytes.
            ByteUtil.writeInt(data, pos, len + 4);
            pos += 4;
            ByteUtil.writeInt(data, pos, pageBlock.getPageNumber());
            pos += 4;
            System.arraycopy(pageBlock.getBytes(), 0, data, pos, len);
        }

        return data;
    }

    /**
     * Deserialize state from a byte array.
     * Returns false if the version is too old or the data is truncated.
     */
    public final boolean fromBytes(final byte[] data)
    {
        // Fields are assigned as parsing proceeds, so after a false return the object holds a mix
        // of old and new values; ConfigStore.readState discards such a state.
        try
        {
            int pos = 0;
            int version;
            int len, count;

            // Reset to now, so time before this load is not added to elapsed by the next toBytes.
            lastTime = System.currentTimeMillis();

            // Version check
            version = ByteUtil.readInt(data, pos);
            // Versions above VERSION pass this check and are read with the same layout.
            pos += 4;

            if (version < VERSION)
                return false;

            // Location
            entryIndex = ByteUtil.readInt(data, pos);
            pos += 4;
            pageNumber = ByteUtil.readInt(data, pos);
            pos += 4;
            pageOffset = ByteUtil.readInt(data, pos);
            pos += 4;

            // Title
            len = ByteUtil.readInt(data, pos);
            pos += 4;
            // Uses the platform default encoding, as getBytes does in toBytes.
            title = new String(data, pos, len);
            pos += len;

            // Author
            len = ByteUtil.readInt(data, pos);
            pos += 4;
            author = new String(data, pos, len);
            pos += len;

            if (author.length() == 0)
                author = null;

            // Font size
            fontSize = ByteUtil.readInt(data, pos);
            pos += 4;

            // Page offsets
            count = ByteUtil.readInt(data, pos);
            pos += 4;
            pageOffsets = new int[count];
            for (int i = 0; i < count; i++)
            {
                pageOffsets[i] = ByteUtil.readInt(data, pos);
                pos += 4;
            }

            // Layout entries
            count = ByteUtil.readInt(data, pos);
            pos += 4;
            layoutEntries = new int[count];
            for (int i = 0; i < count; i++)
            {
                layoutEntries[i] = ByteUtil.readShort(data, pos);
                pos += 2;
            }

            // Remaining fields (version >= 0x0102)
            if (version >= VERSION)
            {
                // Lower versions have already returned, so these four fields are read for every
                // accepted record.
                bookSize = ByteUtil.readInt(data, pos);
                pos += 4;
                startTime = ByteUtil.readLong(data, pos);
                pos += 8;
                elapsed = ByteUtil.readInt(data, pos);
                pos += 4;
                mode = ByteUtil.readInt(data, pos);
                pos += 4;
            }

            // Parse optional data blocks
            while (pos < data.length)
            {
                // Each optional field begins with a tag int and a length int. The loop runs until
                // pos reaches the end, and a truncated header falls into the catch below.
                int fieldTag = ByteUtil.readInt(data, pos);
                pos += 4;
                int fieldLen = ByteUtil.readInt(data, pos);
                pos += 4;

                switch (fieldTag)
                {
                    case FIELD_PAGE_BLOCK:
                        int blockPage = ByteUtil.readInt(data, pos);
                        pos += 4;
                        byte[] blockData = new byte[fieldLen - 4];
                        System.arraycopy(data, pos, blockData, 0, fieldLen - 4);
                        pos += fieldLen - 4;
                        // Assigned directly, so unlike in setPageBlock no pin is set and any
                        // earlier block keeps its flag.
                        pageBlock = new DataBlock(blockPage, blockData);
                        break;

                    case FIELD_MARKS:
                        // Example: a length of 12 gives three marks.
                        int markN = fieldLen / 4;
                        marks = new int[markN];
                        for (int i = 0; i < markN; i++)
                        {
                            marks[i] = ByteUtil.readInt(data, pos);
                            pos += 4;
                        }
                        markCount = markN;
                        break;

                    case FIELD_NOTES:
                        notes = new Vector();
                        // fieldLen goes unused here; the count and each note's own length drive
                        // the reads.
                        int noteCount = ByteUtil.readInt(data, pos);
                        pos += 4;

                        for (int i = 0; i < noteCount; i++)
                        {
                            int notePos = ByteUtil.readInt(data, pos);
                            pos += 4;
                            int noteLen = ByteUtil.readInt(data, pos);
                            pos += 4;
                            // Each note is a position int, a byte length and that many text bytes,
                            // the order toBytes writes.
                            StringBuffer noteText = new StringBuffer(new String(data, pos, noteLen));
                            pos += noteLen;
                            notes.addElement(new Note(noteText, notePos));
                        }
                        break;

                    default:
                        // Skipping by length lets a record with other tags still parse.
                        pos += fieldLen;
                        break;
                }
            }

            return true;
        }
        catch (IndexOutOfBoundsException e)
        {
            // Catches a truncated record, for example a title length larger than the bytes left,
            // which makes new String throw.
            return false;
        }
    }
}
