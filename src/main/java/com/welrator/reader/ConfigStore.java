/*
 * Persists the reader's settings and one saved reading state in a single record store. Record 1
 * holds the config: auto-refresh, the last file and folder names, the total reading time and the
 * id of the state record. A second record holds the bytes produced by ReadingState.toBytes.
 * getInstance creates the one shared instance, which probes file-connection support once. load
 * must run before save or readState, because both use the store it opens, and close releases that
 * store. save writes the state record and then rewrites record 1 so it names it; readState and
 * findState read it back through ReadingState.fromBytes.
 */
package com.welrator.reader;

import com.welrator.util.ByteUtil;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

// ---------------------------------------------------------------------------
// Config persistence via RecordStore
// ---------------------------------------------------------------------------

final class ConfigStore
{
    private static ConfigStore instance;

    private boolean loaded;
    private boolean fileSupported;

    private RecordStore store;
    /**
     * Id of the state record, or -1 when there is none. It is stored at offset 4 of record 1, so a
     * fresh store records -1 there.
     */
    private int recordId = -1;
    /**
     * Milliseconds accumulated across saves, stored as the last eight bytes of record 1.
     */
    private long totalReadingTime;

    /**
     * Bytes of the last state record written by save or read by readState. save falls back to them
     * when toBytes yields null, and findState clears them when the title does not match.
     */
    private byte[] cachedRecord;
    private String lastFolder;
    private String lastFile;

    private boolean autoRefresh;

    private ConfigStore()
    {
        autoRefresh = true;
        recordId = -1;
        // Runs once per singleton, so fileSupported stays fixed afterwards.
        checkFileSupport();
    }

    /**
     * Synchronized so that concurrent first calls cannot build two instances.
     */
    public static synchronized ConfigStore getInstance()
    {
        if (instance == null)
        {
            instance = new ConfigStore();
        }
        return instance;
    }

    /**
     * Reads record 1 into the fields, or creates the store with a 17-byte default record when none
     * exists. The RecordStoreNotFoundException handler has to come before the general
     * RecordStoreException handler because it is a subclass of it.
     */
    public final void load()
    {
        // Open or create the record store
        try
        {
            // Config record layout: int 1, state record id, auto-refresh byte, then optional
            // length-prefixed last file and folder names, then the total reading time as a long.
            store = RecordStore.openRecordStore("Libris", false);

            try
            {
                // A store that opens but has no record 1 lands in the catch below and is left with
                // no state record.
                byte[] data = store.getRecord(1);
                recordId = ByteUtil.readInt(data, 4);

                int pos = 8;
                // Records shorter than 9 bytes keep the default auto-refresh value and leave pos
                // at 8.
                if (data.length >= 9)
                {
                    autoRefresh = (data[8] != 0);
                    pos++;
                }
                // A record with no names is 17 bytes long, its reading time at 9
                if (data.length > 17)
                {
                    // Last file and folder names
                    int strLen = data[pos] & 0xFF;
                    // Each name is a length byte followed by that many bytes, file first and
                    // folder second, the order save writes. Example: "a.txt" and "/b/" make a
                    // 27-byte record: the file's length byte at 9, the file at 10 to 14, the
                    // folder's length byte at 15, the folder at 16 to 18, and the time at 19 to
                    // 26.
                    pos++;
                    lastFile = new String(data, pos, strLen);
                    pos += strLen;

                    strLen = data[pos] & 0xFF;
                    pos++;
                    lastFolder = new String(data, pos, strLen);
                    pos += strLen;
                }

                // The time is read only when eight bytes remain after pos. In a 17-byte record pos
                // is 9, and 9+8 = 17 fits.
                if (data.length >= pos + 8)
                {
                    totalReadingTime = ByteUtil.readLong(data, pos);
                }
            }
            catch (RecordStoreException e)
            {
                recordId = -1;
            }
        }
        catch (RecordStoreNotFoundException e)
        {
            // Create new store
            byte[] data = new byte[17];
            // The default record is the marker int 1, the current recordId (-1 on a new instance),
            // the flag and the time: 4+4+1+8 = 17 bytes.
            ByteUtil.writeInt(data, 0, 1);
            ByteUtil.writeInt(data, 4, recordId);
            data[8] = (byte)(autoRefresh ? 1 : 0);
            ByteUtil.writeLong(data, 9, totalReadingTime);

            try
            {
                store = RecordStore.openRecordStore("Libris", true);
                // A new record store gives its first record id 1, which the config layout depends
                // on. Any other id shows a message and throws IllegalStateException out of load
                // before markLoaded runs.
                int id = store.addRecord(data, 0, data.length);
                if (id != 1)
                {
                    ByteUtil.showMessage("Error: main recordid is not 1");
                    throw new IllegalStateException();
                }
            }
            catch (RecordStoreException e2)
            {
                System.out.println("Config.open: " + e2.getMessage());
            }
        }
        catch (RecordStoreException e)
        {
            System.out.println("Config.open: " + e.getMessage());
        }

        // Also reached after the logged failures above, so loaded can be true while no store is
        // open.
        markLoaded();
    }

    public final void close()
    {
        if (store != null)
        {
            try
            {
                store.closeRecordStore();
            }
            catch (RecordStoreException e)
            {
                System.out.println("Config.close: " + e.getMessage());
            }
            // A later load reopens the store, and save and readState need that before they use it
            // again.
            store = null;
        }
    }

    /**
     * Save reading state to persistent storage.
     */
    public final void save(ReadingState state)
    {
        byte[] stateData = null;
        // Read before toBytes, which moves lastTime to now; this earlier value is what gets added
        // to the total below.
        long lastTime = state.getLastTime();

        try
        {
            // Passing loaded drops the page block once the store has loaded, keeping saved records
            // smaller.
            stateData = state.toBytes(loaded);
        }
        catch (Throwable t)
        {
        }

        // When serializing fails, the bytes last written or read are saved again with only their
        // location patched. With no such bytes, nothing is written, not even the config.
        if (stateData == null)
        {
            if (cachedRecord == null)
                return;

            stateData = cachedRecord;
            state.patchLocation(stateData);
        }

        try
        {
            // The total accumulates reading time: it is seeded from elapsed the first time,
            // then extended by the time since the state's last update.
            if (totalReadingTime == 0)
                totalReadingTime = state.getElapsed();
            else
            {
                long now = System.currentTimeMillis();
                // Example: lastTime 1000 and now 5000 add 4000 ms. The seeding branch uses
                // elapsed, which toBytes advances before anything else.
                totalReadingTime += (now - lastTime);
            }

            // Write state record
            if (recordId == -1)
                recordId = store.addRecord(stateData, 0, stateData.length);
            else
                store.setRecord(recordId, stateData, 0, stateData.length);

            // Kept so that a later failed toBytes can save these bytes again.
            cachedRecord = stateData;

            // Write config record
            int configLen = 17;
            // Names are added only when both are set, each as one length byte plus its
            // default-encoding bytes. A record without names stays at the 17 bytes that load's
            // length test expects.
            if (lastFile != null && lastFolder != null)
                configLen += 1 + lastFile.getBytes().length + 1 + lastFolder.getBytes().length;

            byte[] configData = new byte[configLen];
            ByteUtil.writeInt(configData, 0, 1);
            ByteUtil.writeInt(configData, 4, recordId);
            configData[8] = (byte)(autoRefresh ? 1 : 0);

            int pos = 9;
            if (lastFile != null && lastFolder != null)
            {
                int len = lastFile.getBytes().length;
                // Only the low byte of the length is stored, matching load's read of data[pos] &
                // 0xFF.
                configData[pos++] = (byte)(len & 0xFF);
                System.arraycopy(lastFile.getBytes(), 0, configData, pos, len);
                pos += len;

                len = lastFolder.getBytes().length;
                configData[pos++] = (byte)(len & 0xFF);
                System.arraycopy(lastFolder.getBytes(), 0, configData, pos, len);
                pos += len;
            }

            ByteUtil.writeLong(configData, pos, totalReadingTime);
            // Record 1 is rewritten on every save, so its offset 4 names the state record,
            // including one just added.
            store.setRecord(1, configData, 0, configData.length);
        }
        catch (RecordStoreException e)
        {
            ByteUtil.showError(e);
        }
    }

    /**
     * Find stored state matching the given title.
     */
    public final ReadingState findState(String title)
    {
        ReadingState state = readState();
        // A mismatch also drops cachedRecord, so a later save cannot fall back to a different
        // book's bytes.
        if (state != null && state.getTitle().compareTo(title) != 0)
        {
            state = null;
            cachedRecord = null;
        }
        return state;
    }

    /**
     * Read saved reading state from store.
     */
    public final ReadingState readState()
    {
        ReadingState state = null;

        // Both -1 and 1 are excluded: -1 means there is no state record, and 1 is the config
        // record.
        if (recordId > 1)
        {
            try
            {
                byte[] data = store.getRecord(recordId);
                state = new ReadingState();
                // When parsing fails, the state is discarded and cachedRecord keeps its earlier
                // bytes.
                if (!state.fromBytes(data))
                {
                    state = null;
                }
                else
                {
                    cachedRecord = data;
                }
            }
            catch (RecordStoreException e)
            {
            }
        }

        return state;
    }

    public final boolean hasSavedState()
    {
        return (recordId != -1);
    }

    public final boolean isFileSupported()
    {
        return fileSupported;
    }

    public final boolean isAutoRefresh()
    {
        return autoRefresh;
    }

    public final void setAutoRefresh(boolean v)
    {
        autoRefresh = v;
    }

    public final void setLastFile(String f)
    {
        lastFile = f;
    }

    public final void setLastFolder(String f)
    {
        lastFolder = f;
    }

    public final String getLastFile()
    {
        return lastFile;
    }

    public final String getLastFolder()
    {
        return lastFolder;
    }

    public final long getTotalReadingTime()
    {
        return totalReadingTime;
    }

    private void checkFileSupport()
    {
        fileSupported = false;
        // The property is present only where the FileConnection API exists. listRoots then checks
        // that it can be called, and any Throwable leaves support false.
        String version = System.getProperty("microedition.io.file.FileConnection.version");
        if (version != null)
        {
            try
            {
                FileSystemRegistry.listRoots();
                fileSupported = true;
            }
            catch (Throwable t)
            {
            }
        }
    }

    private void markLoaded()
    {
        loaded = true;
    }
}
