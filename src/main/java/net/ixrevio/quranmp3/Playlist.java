/*
 * Holds an ordered, mutable list of AudioItem with a current index, where -1 means none, and moves
 * through it with next() and previous() under the shuffle and repeat modes. Builder makes a
 * playlist from the parallel string arrays of a screen's resources. PlaylistBuilder does the same
 * on a worker thread but swaps each feed entry for the episodes its RSS feed lists. PlaylistLoader
 * saves a playlist with its modes and current index as JSON in private app storage and reads it
 * back; both of these share LoaderState, which stays CANCELLED once set.
 */
package net.ixrevio.quranmp3;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a player screen with a current index, the modes the player follows, and the
 * metadata the playlist managers carry from one playlist to its expanded copy.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves on: the user asked for it, or the track ended. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** Whether the player goes on to the next track by itself when one ends. */
    public enum LoadMode { AUTOMATIC, MANUAL }

    public String id;
    public String title;
    public String description;
    public String author;
    public String artwork;
    public String website;
    public String language;
    /** Asset tracks are under this folder of the app's assets; null or "" for the top. */
    public String audioFolder;
    /** The activity that shows this playlist's tracks. */
    public String ownerClassName;
    /** The screen part of the id: "Podcast37022" of "Podcast37022/podcast_playlist_3". */
    public String ownerName;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Neither the builders nor PlaylistLoader set or save it, so every new or loaded playlist
     * starts as Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 means no current track; the setters here only store -1 or an index that is in range.
     */
    private int currentIndex = -1;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        // Keeps the given list itself, not a copy; the builders hand it a fresh ArrayList, which
        // also lets shuffle() reorder it in place.
        this.items = items;
        // The part before the first slash, or the whole id when it has none; a null id gives "".
        ownerName = id == null ? "" : id.split("/")[0];
    }

    /** True when a bundled entry is a feed, which a playlist manager must expand. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Types and files are read by the same index, so the files array must be at least as long
        // as the types array; a feed entry with an empty file does not count.
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.TrackType.fromWord(types[i]) == AudioItem.TrackType.FEED
                    && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Debugging hook of the screens; no playlist state is kept statically, so it has nothing to show. */
    public static void debugDump() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index is ignored, and the current track stays as it was.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // With no current track, an index of -1 would otherwise equal currentIndex, so -1 never
        // counts as current.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items without a uri are skipped, and a null uri argument finds nothing; the first
            // match wins.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist, perhaps another copy of it: the ids match. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public boolean hasSameOrder(Playlist other) {
        // Compared position by position with isSameItem; a null playlist or one of another length
        // never has the same order.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameItem(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same playlist with the same tracks in the same order and the same current track. */
    public boolean isEqualTo(Playlist other) {
        // Ids, track order and current index must all agree; the modes and metadata are not
        // compared.
        return isSamePlaylist(other) && hasSameOrder(other) && currentIndex == other.currentIndex;
    }

    /** Reorders the tracks at random; the current track stays current. */
    public void shuffle() {
        // Collections.shuffle reorders the list in place. The old current item is then found again
        // by List.indexOf, so the index follows the track rather than the position.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * Moves to the next track as the repeat mode says: a track that ended is played again under
     * ONE_TRACK; past the last track ALL_TRACKS (or a manual move under ONE_TRACK) starts over,
     * shuffled anew in SHUFFLE mode, and OFF stays. Returns whether there is a track to play.
     */
    public boolean next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        // Example with three tracks: from -1 the first call goes to 0. From 2, OFF returns false
        // and stays at 2, and ALL_TRACKS goes to 0. ONE_TRACK stays at 2 and returns true on an
        // AUTOMATIC call, but goes to 0 on a MANUAL one.
        if (currentIndex == -1) {
            currentIndex = 0;
        } else if (repeatMode == RepeatMode.ONE_TRACK && mode == AdvanceMode.AUTOMATIC) {
            return true;
        } else if (currentIndex < items.size() - 1) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.OFF) {
            return false;
        } else {
            // shuffle() keeps the ended track current, but the index is then reset to 0, so the
            // new round starts at the top of the new order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                shuffle();
            }
            currentIndex = 0;
        }
        return true;
    }

    /** Moves to the previous track; before the first one only a repeat mode goes round to the last. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // Example with three tracks at index 0: OFF returns false and stays, while any repeat mode
        // moves to 2; from -1 it goes to 0, the same start that next() makes.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (currentIndex == -1) {
            currentIndex = 0;
        } else if (repeatMode != RepeatMode.OFF) {
            currentIndex = items.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    private static AudioItem arrayItem(String[] files, String[] titles, String[] descriptions,
            String[] types, int i) {
        // Entry i of the four parallel arrays; the type word becomes a TrackType through fromWord.
        return new AudioItem(files[i], titles[i], descriptions[i],
                AudioItem.TrackType.fromWord(types[i]));
    }

    /** Builds a playlist from the four string arrays of a screen, as they are. */
    public static class Builder {
        public String id;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public Builder(Context context) {
        }

        public Builder addTracks(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            // The files array sets the count; the other three must have at least as many entries,
            // or the lookup throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                items.add(arrayItem(files, titles, descriptions, types, i));
            }
            return this;
        }

        public Playlist build() {
            // The builder's list is copied, so further addTracks calls on this builder do not
            // change a playlist already built.
            Playlist playlist = new Playlist(id, new ArrayList<AudioItem>(items));
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            // A SHUFFLE playlist starts in random order with no current track, because
            // currentIndex is still -1 and shuffle() leaves it so.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Expands the feed entries of the four arrays into their episodes, fetching each RSS feed
     * over HTTP; other entries are kept as they are. It runs on a worker thread and can be
     * cancelled from another; a feed that cannot be had or read makes build() return null.
     */
    public static class PlaylistBuilder {
        public String description;
        public String author;
        public String artwork;
        public String website;
        public String language;
        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel() and the state checks may run on a thread other than the one
         * running addTracks. The state is STARTED while walking the arrays and RUNNING while a
         * feed is fetched, then DONE, FAILED or CANCELLED.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.IDLE;
        /**
         * The feed connection in flight, so that cancel() can disconnect it; null between feeds.
         */
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            setState(PlaylistLoader.LoaderState.STARTED);
            // The loop stops at the first failed feed or at a cancel, since either one moves the
            // state off STARTED.
            for (int i = 0; i < files.length && state == PlaylistLoader.LoaderState.STARTED; i++) {
                AudioItem item = arrayItem(files, titles, descriptions, types, i);
                if (item.type != AudioItem.TrackType.FEED) {
                    items.add(item);
                    continue;
                }
                setState(PlaylistLoader.LoaderState.RUNNING);
                try {
                    // A feed entry is replaced by all its episodes in feed order; a feed with no
                    // usable items adds nothing.
                    items.addAll(readFeed(item.uri));
                    setState(PlaylistLoader.LoaderState.STARTED);
                } catch (IOException e) {
                    setState(PlaylistLoader.LoaderState.FAILED);
                } catch (XmlPullParserException e) {
                    setState(PlaylistLoader.LoaderState.FAILED);
                } catch (RuntimeException e) {
                    // cancel() disconnecting from another thread as the answer comes in
                    setState(PlaylistLoader.LoaderState.FAILED);
                }
            }
            // Only a walk that ended in STARTED becomes DONE; FAILED and CANCELLED are kept as
            // they are.
            setState(state == PlaylistLoader.LoaderState.STARTED
                    ? PlaylistLoader.LoaderState.DONE : state);
            return this;
        }

        /** Null when a feed failed or the builder was cancelled. */
        public Playlist build() {
            // A failure throws away the tracks gathered so far rather than giving a partial
            // playlist.
            if (state == PlaylistLoader.LoaderState.FAILED || isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(id, new ArrayList<AudioItem>(items));
            // Unlike Builder, this leaves the modes, ownerClassName and current index at their
            // defaults.
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.website = website;
            playlist.language = language;
            return playlist;
        }

        public void cancel() {
            // Set directly, not through setState, so it overrides any state; the loops and
            // setState both read it.
            state = PlaylistLoader.LoaderState.CANCELLED;
            HttpURLConnection current = connection;
            if (current != null) {
                // Disconnecting makes a blocked read fail, and addTracks catches that. The local
                // copy keeps the null check and the call on the same object even if readFeed
                // clears the field meanwhile.
                current.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isStarted() {
            return state == PlaylistLoader.LoaderState.STARTED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        private void setState(PlaylistLoader.LoaderState newState) {
            // Once CANCELLED, no later change sticks, so the worker cannot overwrite a cancel.
            if (!isCancelled()) {
                state = newState;
            }
        }

        private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection feed = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection = feed;
            try {
                // Only 200 is read; any other code fails the whole build through an IOException.
                if (feed.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + feed.getResponseCode() + " for " + feedUrl);
                }
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser find the encoding from the XML declaration.
                parser.setInput(feed.getInputStream(), null);
                return parseFeed(parser);
            } finally {
                // Cleared so that a later cancel() finds no connection to close once this feed is
                // done.
                connection = null;
                feed.disconnect();
            }
        }

        /**
         * The RSS items with an enclosure, as remote tracks; the album is the channel's title.
         * Names are local ones (the parser minds namespaces): itunes:duration is "duration".
         */
        private List<AudioItem> parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            String channelTitle = null;
            AudioItem episode = null;
            // Also stops between events when cancelled; the episodes read so far are returned, but
            // build() then gives null anyway.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                    event = parser.next()) {
                String name = parser.getName();
                // An item ends here; it is kept only if an enclosure gave it a URL.
                if (event == XmlPullParser.END_TAG && "item".equals(name) && episode != null) {
                    if (episode.uri != null) {
                        episodes.add(episode);
                    }
                    episode = null;
                } else if (event != XmlPullParser.START_TAG) {
                    continue;
                } else if ("item".equals(name)) {
                    // Starts with no uri, so an item without an enclosure is dropped at its end
                    // tag; the album is the channel title read before the first item.
                    episode = new AudioItem(null, "", "", AudioItem.TrackType.REMOTE);
                    episode.album = channelTitle;
                } else if (episode == null) {
                    // Outside any item only the first title counts, the channel's; later ones,
                    // such as an image title, are ignored.
                    if ("title".equals(name) && channelTitle == null) {
                        channelTitle = parser.nextText();
                    }
                } else if ("enclosure".equals(name)) {
                    // Takes the url attribute of the enclosure, read without a namespace.
                    episode.uri = parser.getAttributeValue(null, "url");
                } else if ("title".equals(name)) {
                    episode.title = parser.nextText();
                } else if ("description".equals(name)) {
                    episode.description = parser.nextText();
                } else if ("pubDate".equals(name)) {
                    episode.date = parser.nextText();
                } else if ("author".equals(name)) {
                    episode.artist = parser.nextText();
                } else if ("duration".equals(name)) {
                    episode.duration = toSeconds(parser.nextText());
                }
            }
            return episodes;
        }

        /** "1:02:03", "02:03" or "123" in seconds; 0 when unreadable. */
        private static int toSeconds(String text) {
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    // "1:02:03" gives (1 * 60 + 2) * 60 + 3 = 3723 and "02:03" gives 123. An empty
                    // part, as in "" or "1::3", makes parseInt throw, which gives 0.
                    seconds = seconds * 60 + Integer.parseInt(part);
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Writes a playlist to a file in the app's storage with the time it was saved, and reads it
     * back: open() reads the file and its time, readPlaylist() makes the playlist.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, STARTED, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile so it can be read from another thread while open() or save() runs.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;
        /**
         * The parsed file from open(); readPlaylist reads it, so open() must succeed first.
         */
        private JSONObject saved;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isStarted() {
            return state == LoaderState.STARTED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private void setState(LoaderState newState) {
            if (!isCancelled()) {
                state = newState;
            }
        }

        /**
         * FileNotFoundException when there is no such file; a file that is no playlist leaves the
         * loader FAILED, which the managers report as ERROR_LOADING.
         */
        public void open(Context context, String fileName) throws IOException {
            setState(LoaderState.STARTED);
            InputStream in = context.openFileInput(fileName);
            try {
                setState(LoaderState.RUNNING);
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads the whole file into memory, checking for a cancel between chunks of 8 KB.
                for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
                    text.write(buffer, 0, n);
                }
                // After a cancel, saved and timestamp keep their earlier values, and setState
                // below leaves the state CANCELLED.
                if (!isCancelled()) {
                    saved = new JSONObject(text.toString("UTF-8"));
                    // A file without a timestamp fails here with a JSONException and so ends
                    // FAILED.
                    timestamp = saved.getLong("timestamp");
                }
                setState(LoaderState.DONE);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
            } finally {
                in.close();
            }
        }

        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // getJSONObject, getString and getInt throw on a missing key, which ends as FAILED
                // and an IOException.
                JSONObject json = saved.getJSONObject("playlist");
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"),
                            text(track, "description"), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = text(track, "artist");
                    item.album = text(track, "album");
                    item.date = text(track, "date");
                    // A missing duration reads as 0.
                    item.duration = track.optInt("duration");
                    items.add(item);
                }
                Playlist loaded = new Playlist(text(json, "id"), items);
                loaded.title = text(json, "title");
                loaded.description = text(json, "description");
                loaded.author = text(json, "author");
                loaded.artwork = text(json, "artwork");
                loaded.website = text(json, "website");
                loaded.language = text(json, "language");
                loaded.audioFolder = text(json, "audioFolder");
                loaded.ownerClassName = text(json, "ownerClassName");
                loaded.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // A saved index out of range is ignored by setCurrentIndex, which leaves it at -1.
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                return loaded;
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException("unreadable playlist", e);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            setState(LoaderState.RUNNING);
            try {
                JSONArray tracks = new JSONArray();
                // Needs the PlaylistLoader(Playlist) constructor, because the no-argument one
                // leaves playlist null.
                for (AudioItem item : playlist.items) {
                    // Null values are not written, since JSONObject.put removes the key for null;
                    // text() reads a missing key back as null, so nulls survive the round trip.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("date", item.date)
                            .put("duration", item.duration).put("type", item.type.name()));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("artwork", playlist.artwork).put("website", playlist.website)
                        .put("language", playlist.language).put("audioFolder", playlist.audioFolder)
                        .put("ownerClassName", playlist.ownerClassName)
                        .put("loadMode", playlist.loadMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("tracks", tracks);
                // The time of this save becomes the timestamp, both in the file and on the loader.
                timestamp = System.currentTimeMillis();
                byte[] bytes = new JSONObject().put("timestamp", timestamp).put("playlist", json)
                        .toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                setState(LoaderState.DONE);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException("playlist not written", e);
            }
        }

        private static String text(JSONObject json, String key) {
            // isNull is true for a missing key as well as for JSON null, so both give null; any
            // other value comes back as a string.
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
