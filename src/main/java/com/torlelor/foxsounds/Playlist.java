/*
 * Holds an ordered list of AudioItem tracks with a current index, repeat and shuffle modes and
 * descriptive fields, and steps between tracks through next and previous, which walk either the
 * item order or a shuffled index order. PlaylistExpander builds a Playlist from parallel track
 * arrays and replaces podcast feed entries with the episodes read from their RSS feeds; another
 * thread can cancel it between entries. PlaylistFile writes a Playlist to a private app file as
 * JSON and reads one back. The Playlist(PlaylistFile, Context) constructor then copies the read
 * playlist's fields and uses the file name as source.
 */
package com.torlelor.foxsounds;

import android.content.Context;
import android.os.Looper;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with the current track, the repeat and shuffle modes, and the order in which
 * tracks follow each other.
 */
public class Playlist {

    public enum Provider {
        AUTOMATIC,
        USER
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /** What moves the playlist on: the user, or the end of a track. */
    public enum Trigger {
        MANUAL,
        TRACK_END
    }

    public String id;
    public String name;
    public String ownerClassName;
    public String folder;
    public String source;
    public String tags;
    public Provider provider = Provider.AUTOMATIC;
    public int flags;
    public long duration;
    public long timeMillis;
    public int position;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Item indices in shuffled play order; playOrder rebuilds it when its size no longer matches
     * the item count.
     */
    public List<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current track; setCurrentIndex stores any value unchecked, and the getters treat
     * an out-of-range index as no track.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /** The playlist that the file read. */
    public Playlist(PlaylistFile file, Context context) {
        // Items are the read playlist's own list, not a copy; position, player state and current
        // index are not in the file, so they keep their defaults.
        Playlist read = file.playlist;
        id = read.id;
        name = read.name;
        ownerClassName = read.ownerClassName;
        folder = read.folder;
        source = file.filename;
        tags = read.tags;
        provider = read.provider;
        flags = read.flags;
        duration = read.duration;
        timeMillis = read.timeMillis;
        repeatMode = read.repeatMode;
        shuffleMode = read.shuffleMode;
        items = read.items;
        // A shuffled playlist gets a fresh random order each time it is loaded, because write does
        // not store the order.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    /** Whether the activity's track list names a podcast feed, which must be expanded. */
    public static boolean isExpandable(Context context) {
        // True as soon as any entry of the track-type resource maps to PODCAST.
        for (String type : context.getResources().getStringArray(R.array.Audio218687_track_types)) {
            if (AudioItem.Type.from(type) == AudioItem.Type.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /** Playlists handed between the activity and the player are changed on the main thread only. */
    static void checkState() {
        // Throws on any thread whose looper is not the main one, including a thread with no
        // looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlist changed off the main thread");
        }
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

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
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // An index equal to an unset current index of -1 still answers false.
        return index == currentIndex && isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The same playlist: the same id from the same owner. */
    public boolean isSameAs(Playlist other) {
        // Two playlists with null ids and null owners count as the same.
        return other != null && ObjectUtils.equal(id, other.id)
                && ObjectUtils.equal(ownerClassName, other.ownerClassName);
    }

    /** Makes a new random order of all the item indices. */
    public void shuffle() {
        List<Integer> order = indices();
        // Collections.shuffle uses its default random source, so repeated calls give different
        // orders.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    private List<Integer> indices() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /** The item indices in the order they play. */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Adding or removing items after a shuffle changes size(); a new random order then
            // replaces the stale one, so every index appears exactly once.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // Sequential order is rebuilt on each call as 0, 1, ..., size()-1.
        return indices();
    }

    /**
     * Moves to the track that follows. At a track's end ONE_TRACK stays on it; past the last
     * track ALL_TRACKS wraps round, and OFF stays and answers false.
     */
    public boolean next(Trigger trigger) {
        if (size() == 0) {
            return false;
        }
        // ONE_TRACK repeats only at a track's end with a valid current track; a MANUAL next moves
        // on as in OFF, so it answers false past the last track.
        if (trigger == Trigger.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // indexOf answers -1 when there is no current track, so step 0 selects the first track of
        // the play order.
        int step = order.indexOf(currentIndex) + 1;
        // Example: three sequential tracks with current index 2 give step 3; OFF and ONE_TRACK
        // return false and keep index 2, while ALL_TRACKS moves to index 0.
        if (step >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            step = 0;
        }
        // With SHUFFLE the new index comes from the shuffled order: order [2, 0, 1] with current 0
        // gives step 2 and index 1.
        currentIndex = order.get(step);
        return true;
    }

    /** Moves to the track before; before the first one ALL_TRACKS wraps round to the last. */
    public boolean previous() {
        if (size() == 0) {
            return false;
        }
        List<Integer> order = playOrder();
        // With no current track indexOf answers -1 and step is -2.
        int step = order.indexOf(currentIndex) - 1;
        if (step < 0) {
            // Before the first track only ALL_TRACKS wraps; with no valid current track the last
            // track of the play order is chosen whatever the repeat mode. Example: sequential
            // order of three with current 0 under OFF answers false, while current -1 moves to
            // index 2.
            if (repeatMode != RepeatMode.ALL_TRACKS && isValidIndex(currentIndex)) {
                return false;
            }
            step = order.size() - 1;
        }
        currentIndex = order.get(step);
        return true;
    }

    /** Builds a playlist from the track arrays, fetching the episodes of its podcast feeds. */
    public static class PlaylistExpander {

        public enum ExpanderState {
            STARTED,
            EXPANDING,
            EXPANDED
        }

        /**
         * Volatile because expand may run on a worker thread while other threads poll the state;
         * it stays EXPANDING when expansion stops early.
         */
        public volatile ExpanderState state = ExpanderState.STARTED;
        public String id;
        public String name;
        public Provider provider = Provider.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public int flags;
        public long duration;
        public long timeMillis;
        public String tags;
        private List<AudioItem> items = new ArrayList<>();
        /**
         * Set by cancel from any thread and read by expand between entries, so a feed fetch that
         * has already started still runs to its end.
         */
        private volatile boolean cancelled;
        /**
         * Set when a feed can't be fetched or parsed, which makes build return null.
         */
        private boolean failed;

        public PlaylistExpander(Context context) {
            // The id is null and the name is the app's label.
            this(null, String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager())));
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Takes the entries as they are, a feed as a single item. */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items = new ArrayList<>();
            // The four arrays are read in step, indexed up to files.length, so the others must be
            // at least as long.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.from(types[i])));
            }
        }

        /** Takes the entries, each podcast feed replaced by its episodes. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Entries are first taken as they are, so after an early return items still holds the
            // unexpanded list.
            state = ExpanderState.EXPANDING;
            setTracks(files, titles, descriptions, types);
            List<AudioItem> expanded = new ArrayList<>();
            for (AudioItem item : items) {
                // A cancel leaves state at EXPANDING, and build then returns null.
                if (cancelled) {
                    return this;
                }
                if (item.type == AudioItem.Type.PODCAST) {
                    try {
                        // Feed episodes are inserted in the entry's place, keeping the order of
                        // the surrounding entries.
                        expanded.addAll(readFeed(item.uri));
                    } catch (IOException | XmlPullParserException e) {
                        // One failing feed abandons the whole expansion.
                        failed = true;
                        return this;
                    }
                } else {
                    expanded.add(item);
                }
            }
            items = expanded;
            state = ExpanderState.EXPANDED;
            return this;
        }

        /** The episodes of an RSS 2.0 feed, each item's enclosure as a url item. */
        static List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            List<AudioItem> episodes = new ArrayList<>();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect the encoding from the document.
                parser.setInput(in, null);
                AudioItem episode = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        // Title, description and enclosure count only inside an item, so the
                        // channel's own title before the first item is ignored.
                        if ("item".equals(tag)) {
                            episode = new AudioItem(null, "", "", AudioItem.Type.URL);
                        } else if (episode != null && "title".equals(tag)) {
                            // nextText reads the element's text and leaves the parser on its end
                            // tag.
                            episode.title = parser.nextText().trim();
                        } else if (episode != null && "description".equals(tag)) {
                            episode.description = parser.nextText().trim();
                        } else if (episode != null && "enclosure".equals(tag)) {
                            episode.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        // An item with no enclosure url is dropped; when an item has several
                        // enclosures the last one wins.
                        if (episode != null && episode.uri != null) {
                            episodes.add(episode);
                        }
                        episode = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            return episodes;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** The playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            // A cancel rejects the result even when every feed was read.
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.provider = provider;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.flags = flags;
            playlist.duration = duration;
            playlist.timeMillis = timeMillis;
            playlist.tags = tags;
            // The playlist gets its own copy of the item list.
            playlist.items = new ArrayList<>(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /** A playlist saved as JSON in the app's files, with the time it was written. */
    public static class PlaylistFile {

        public enum FileState {
            READING,
            WRITING,
            DONE,
            CANCELLED,
            FAILED
        }

        /**
         * Volatile so another thread can set CANCELLED while read is copying; DONE is also the
         * state before any read or write.
         */
        public volatile FileState state = FileState.DONE;
        public long timestamp;
        /**
         * Set only by the constructor or by a read that gets through the JSON step; a failed or
         * cancelled read leaves the previous value.
         */
        Playlist playlist;
        String filename;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /** Reads the file; a missing file throws FileNotFoundException, an unreadable one IOException. */
        public void read(Context context, String filename) throws IOException {
            this.filename = filename;
            state = FileState.READING;
            StringWriter text = new StringWriter();
            try (Reader in = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
                char[] buffer = new char[8192];
                // Cancellation is checked after each 8192-char read and stops before that chunk is
                // kept.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    text.write(buffer, 0, n);
                }
            } catch (FileNotFoundException e) {
                state = FileState.FAILED;
                throw e;
            }
            // A cancelled read returns with state CANCELLED and the playlist unchanged.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                Playlist p = new Playlist();
                // timestamp, provider, flags, duration, timeMillis, both modes, items and each
                // item's uri and type are required; a missing one or an unknown enum name becomes
                // an IOException.
                timestamp = json.getLong("timestamp");
                // Write omits null fields, since putting null removes a key, and optString with a
                // null fallback turns the missing key back into null.
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                p.ownerClassName = json.optString("ownerClassName", null);
                p.folder = json.optString("folder", null);
                p.tags = json.optString("tags", null);
                p.provider = Provider.valueOf(json.getString("provider"));
                p.flags = json.getInt("flags");
                p.duration = json.getLong("duration");
                p.timeMillis = json.getLong("timeMillis");
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // Title and description fall back to the empty string, not null.
                    AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"),
                            o.optString("description"), AudioItem.Type.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    p.items.add(item);
                }
                playlist = p;
                state = FileState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = FileState.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            }
        }

        public void write(Context context, String filename) throws IOException {
            state = FileState.WRITING;
            try {
                JSONObject json = new JSONObject();
                // The timestamp is the time of writing, not of the playlist's last change.
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("folder", playlist.folder);
                json.put("tags", playlist.tags);
                json.put("provider", playlist.provider.name());
                json.put("flags", playlist.flags);
                json.put("duration", playlist.duration);
                json.put("timeMillis", playlist.timeMillis);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                json.put("items", array);
                // MODE_PRIVATE replaces any existing file of that name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = FileState.DONE;
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            }
        }
    }
}
