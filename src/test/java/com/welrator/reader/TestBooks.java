/*
 * Builds book files as byte arrays for the tests: a generated story, PalmDOC and eReader Palm
 * databases, LIBR files with zlib pages, and the LZ77 and zlib coders they need. The format
 * builders split the ISO-8859-1 bytes of the text into records or pages of a fixed size and encode
 * each one. They write big-endian headers with putShort and putInt, whose offsets point past the
 * header to each record. The story uses a fixed Random seed, so every call returns the same text.
 */
package com.welrator.reader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.zip.Deflater;

/** Builds books as bytes, from text the tests hold. */
final class TestBooks {

    /** A story of several screen pages and three chapters, in the reader's markup. */
    static String story() {
        // Seed 7 gives the same words on every run, so the page counts and offsets the tests
        // assert stay stable.
        Random random = new Random(7);
        StringBuilder text = new StringBuilder("Preface: a short book for the reader.\r\n");
        String[] chapters = {"Chapter One", "Chapter Two", "Chapter Three"};
        for (int c = 0; c < chapters.length; c++) {
            // Each heading is wrapped in \x marks, which the contents test reads back as the three
            // chapters.
            text.append("\\x").append(chapters[c]).append("\\x\r\n");
            for (int i = 0; i < 12; i++) {
                for (int w = 0; w < 8; w++) {
                    // Each paragraph has 12 sentences, each of eight words of 2 to 8 letters
                    // followed by "said the fox. ".
                    for (int letters = 2 + random.nextInt(7); letters > 0; letters--) {
                        text.append((char) ('a' + random.nextInt(26)));
                    }
                    text.append(' ');
                }
                text.append("said the fox. ");
            }
            text.append("\r\n");
        }
        return text.toString();
    }

    static byte[] bytes(String text) {
        // ISO-8859-1 maps each char below 256 to one byte, so byte offsets equal string offsets,
        // as the substring checks in ReadingTest need.
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** PalmDOC: record 0 with the text record count at 8, the text in LZ77 records, a bookmark record. */
    static byte[] palmDoc(String title, String text, int recordSize) {
        byte[][] chunks = split(bytes(text), recordSize);
        byte[][] records = new byte[chunks.length + 2][];
        // Record 0 is 16 bytes: byte 1 holds 2, the text length is at 4, the text record count at
        // 8 and the record size at 10.
        records[0] = new byte[16];
        records[0][1] = 2;
        putInt(records[0], 4, text.length());
        putShort(records[0], 8, chunks.length);
        putShort(records[0], 10, recordSize);
        for (int i = 0; i < chunks.length; i++) {
            records[i + 1] = lz77(chunks[i]);
        }
        records[chunks.length + 1] = bytes("\u0080\u007fbookmark");
        return pdb(title, "TEXtREAd", records);
    }

    /** eReader: record 0 with one past the last text record at 12, zlib text records, a trailing record. */
    static byte[] eReader(String title, String text, int recordSize) {
        byte[][] chunks = split(bytes(text), recordSize);
        byte[][] records = new byte[chunks.length + 2][];
        records[0] = new byte[16];
        // Text starts at record 1, so the count plus one at offset 12 is the index just past the
        // last text record.
        putShort(records[0], 12, chunks.length + 1);
        for (int i = 0; i < chunks.length; i++) {
            records[i + 1] = zlib(chunks[i]);
        }
        // The trailing record sits after the text records, outside the range the header gives.
        records[chunks.length + 1] = bytes("trailing record");
        return pdb(title, "PNRdPPrs", records);
    }

    /** LIBR: an 80 byte header, the page table, zlib pages; flag 1 locks it with the given key bytes. */
    static byte[] libr(String title, String text, int pageSize, int flags, byte[] key) {
        byte[][] pages = split(bytes(text), pageSize);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header is 80 bytes, then 8 bytes per page: the page's file offset, then its
        // uncompressed and stored lengths packed into one int.
        byte[] header = new byte[80 + pages.length * 8];
        System.arraycopy(bytes("LIBR"), 0, header, 0, 4);
        // Flags go at 10, the page count at 12, header size 80 at 14 and the title from 16. When a
        // key is given, its first 16 bytes go at 48, so it must hold at least 16 bytes.
        putShort(header, 10, flags);
        putShort(header, 12, pages.length);
        putShort(header, 14, 80);
        byte[] name = bytes(title);
        System.arraycopy(name, 0, header, 16, name.length);
        if (key != null) {
            System.arraycopy(key, 0, header, 48, 16);
        }
        int offset = header.length;
        byte[][] stored = new byte[pages.length][];
        for (int i = 0; i < pages.length; i++) {
            stored[i] = zlib(pages[i]);
            putInt(header, 80 + i * 8, offset);
            // Example: a 700 byte page stored in 400 bytes gives 700 << 16 | 400, with the
            // uncompressed length in the high 16 bits; both lengths must stay below 65536.
            putInt(header, 84 + i * 8, pages[i].length << 16 | stored[i].length);
            offset += stored[i].length;
        }
        out.write(header, 0, header.length);
        for (byte[] page : stored) {
            out.write(page, 0, page.length);
        }
        return out.toByteArray();
    }

    /** A Palm database: the 78 byte header, the record list and the records. */
    static byte[] pdb(String title, String typeAndCreator, byte[][] records) {
        // 78 header bytes, 8 per record entry and 2 after; with 4 records that is 112, the offset
        // of record 0.
        byte[] header = new byte[78 + records.length * 8 + 2];
        byte[] name = bytes(title);
        System.arraycopy(name, 0, header, 0, name.length);
        // Type and creator are 8 bytes at offset 60 and the record count is at 76. Each entry
        // stores only its offset in its first 4 bytes; the other 4 stay zero.
        System.arraycopy(bytes(typeAndCreator), 0, header, 60, 8);
        putShort(header, 76, records.length);
        int offset = header.length;
        for (int i = 0; i < records.length; i++) {
            putInt(header, 78 + i * 8, offset);
            offset += records[i].length;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header, 0, header.length);
        for (byte[] record : records) {
            out.write(record, 0, record.length);
        }
        return out.toByteArray();
    }

    /** PalmDOC LZ77: back references of 3 to 10 bytes, space plus character pairs, literal runs. */
    static byte[] lz77(byte[] text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < text.length) {
            int bestLength = 0, bestDistance = 0;
            // Searches back at most 2047 bytes, the largest distance an 11 bit field holds, for
            // the longest match of up to 10 bytes; a match may run into the bytes it copies.
            for (int distance = 1; distance <= Math.min(i, 2047); distance++) {
                int length = 0;
                while (length < 10 && i + length < text.length && text[i + length - distance] == text[i + length]) {
                    length++;
                }
                if (length > bestLength) {
                    bestLength = length;
                    bestDistance = distance;
                }
            }
            int c = text[i] & 255;
            if (bestLength >= 3) {
                // Example: distance 5 and length 4 give 0x8000 | 40 | 1 = 0x8029, written high
                // byte first.
                int pair = 0x8000 | bestDistance << 3 | (bestLength - 3);
                out.write(pair >> 8);
                out.write(pair);
                i += bestLength;
            } else if (c == ' ' && i + 1 < text.length && text[i + 1] >= 0x40) {
                out.write(text[i + 1] ^ 0x80);
                i += 2;
            } else if (c >= 10 && c <= 127) {
                out.write(c);
                i++;
            } else {
                out.write(1);
                out.write(c);
                i++;
            }
        }
        return out.toByteArray();
    }

    static byte[] zlib(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        // One deflate call fills a buffer 64 bytes longer than the input, which leaves room for
        // the zlib header and checksum.
        byte[] buffer = new byte[data.length + 64];
        int length = deflater.deflate(buffer);
        byte[] result = new byte[length];
        System.arraycopy(buffer, 0, result, 0, length);
        return result;
    }

    static byte[][] split(byte[] data, int size) {
        // Rounds up: 1450 bytes in 700 byte chunks give 3 chunks, the last of 50 bytes; empty data
        // gives no chunks.
        byte[][] chunks = new byte[(data.length + size - 1) / size][];
        for (int i = 0; i < chunks.length; i++) {
            chunks[i] = new byte[Math.min(size, data.length - i * size)];
            System.arraycopy(data, i * size, chunks[i], 0, chunks[i].length);
        }
        return chunks;
    }

    static void putShort(byte[] data, int offset, int value) {
        // High byte first; putInt writes the high half before the low one, so numbers are
        // big-endian as the headers here read them.
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    static void putInt(byte[] data, int offset, int value) {
        putShort(data, offset, value >> 16);
        putShort(data, offset + 2, value);
    }
}
