/*
 * A base type for background lookups, holding a static ID3v2 parser. readTags reads the ten-byte
 * header, loads exactly the declared tag bytes and walks its frames. It picks out the title,
 * artist, album, year and genre. TagTask joins them: a subclass supplies open(), doInBackground
 * parses and closes the stream, and onPostExecute hands the result to the callback on the main
 * thread.
 */
package net.ixrevio.quranmp3;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * A track-info lookup running in the background; the screens keep the running one to cancel it.
 * Holds the ID3v2 (2.2, 2.3, 2.4) tag reader of the file lookups.
 */
public abstract class TrackInfoTask<P, Result> extends AsyncTask<P, Void, Result> {

    /** The tags at the start of in; a stream without an ID3v2 tag gives empty ones. */
    static TrackInfo readTags(InputStream in) throws IOException {
        TrackInfo info = new TrackInfo();
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[10];
        try {
            // Fewer than ten bytes cannot hold a header, so empty tags are returned.
            data.readFully(header);
        } catch (EOFException tooShort) {
            return info;
        }
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
            return info;
        }
        // Byte 3 is the major version. Byte 5 holds the flags, and bytes 6 to 9 hold the tag size
        // without this header.
        int version = header[3];
        byte[] tag = new byte[syncsafe(header, 6)];
        // A stream shorter than the declared size throws EOFException, which TagTask turns into
        // null.
        data.readFully(tag);
        int pos = 0;
        if ((header[5] & 0x40) != 0) {
            // extended header: 2.3 gives its size without these four bytes, 2.4 with them
            pos = version == 3 ? 4 + number(tag, 0, 4) : syncsafe(tag, 0);
        }
        int idLength = version == 2 ? 3 : 4;
        int frameHeader = version == 2 ? 6 : 10;
        // The walk stops at padding (a zero byte) or when no full frame header fits.
        while (pos + frameHeader <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, idLength, "ISO-8859-1");
            // 2.2 frames have a 3-character id and a 3-byte size. 2.4 sizes are syncsafe, and
            // other versions use a plain 4-byte size.
            int size = version == 2 ? number(tag, pos + 3, 3)
                    : version == 4 ? syncsafe(tag, pos + 4) : number(tag, pos + 4, 4);
            int start = pos + frameHeader;
            // An empty frame or one running past the tag ends the walk, keeping what was found so
            // far.
            if (size <= 0 || start + size > tag.length) {
                break;
            }
            // A repeated frame overwrites the earlier value.
            if (id.equals("TIT2") || id.equals("TT2")) {
                info.title = text(tag, start, size);
            } else if (id.equals("TPE1") || id.equals("TP1")) {
                info.artist = text(tag, start, size);
            } else if (id.equals("TALB") || id.equals("TAL")) {
                info.album = text(tag, start, size);
            } else if (id.equals("TYER") || id.equals("TYE") || id.equals("TDRC")) {
                info.year = text(tag, start, size);
            } else if (id.equals("TCON") || id.equals("TCO")) {
                info.genre = text(tag, start, size);
            }
            // Frames of other ids are skipped by moving past their body.
            pos = start + size;
        }
        return info;
    }

    /**
     * A big-endian unsigned read. The bytes 00 00 01 00 give 256.
     */
    private static int number(byte[] b, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            value = (value << 8) | (b[offset + i] & 0xFF);
        }
        return value;
    }

    /**
     * Uses only seven bits per byte. The bytes 00 00 02 01 give 2 << 7 | 1 = 257.
     */
    private static int syncsafe(byte[] b, int offset) {
        return (b[offset] & 0x7F) << 21 | (b[offset + 1] & 0x7F) << 14
                | (b[offset + 2] & 0x7F) << 7 | (b[offset + 3] & 0x7F);
    }

    /** A text frame's body: an encoding byte, then the text, maybe ending in NULs. */
    private static String text(byte[] b, int offset, int size) {
        String[] charsets = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};
        // Encoding bytes 0 to 3 select ISO-8859-1, UTF-16 with BOM, UTF-16BE or UTF-8. Other
        // values fall back to ISO-8859-1.
        int encoding = b[offset] >= 0 && b[offset] < 4 ? b[offset] : 0;
        String text = new String(b, offset + 1, size - 1, Charset.forName(charsets[encoding]));
        // Text is cut at its first NUL, so extra strings in the frame are dropped.
        int end = text.indexOf('\0');
        return (end >= 0 ? text.substring(0, end) : text).trim();
    }

    /** Reads the tags of the file that open() gives and hands them to the callback, null when unreadable. */
    abstract static class TagTask<P> extends TrackInfoTask<P, TrackInfo> {

        private final InfoCallback callback;

        TagTask(InfoCallback callback) {
            this.callback = callback;
        }

        abstract InputStream open(P source) throws IOException;

        @Override
        protected TrackInfo doInBackground(P... sources) {
            try {
                InputStream in = open(sources[0]);
                try {
                    return readTags(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(TrackInfo info) {
            // Runs on the main thread and passes null through when reading failed.
            callback.onInfo(info);
        }
    }
}
