/*
 * Holds a list of AudioItems, a current index, and a permutation of positions that is the play
 * order in SHUFFLE mode; step moves the current index through that order according to the repeat
 * mode. PlaylistBuilder collects tracks from resource arrays, or from string arrays whose
 * "playlist" entries it expands by fetching remote .m3u or .pls lists; build then makes the
 * Playlist, shuffling when asked. PlaylistStorage writes a Playlist, permutation included, as one
 * JSON object and reads it back. Its volatile state lets another thread cancel a load between
 * steps.
 */
package com.zenroZo;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with the current track, the repeat and shuffle modes and the play
 * order; built by PlaylistBuilder and kept on disk by PlaylistStorage.
 */
public class Playlist {

    private static final String TAG = "Playlist";

    /** What happens at the end of a track or of the list. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Whether tracks play in list order or in a shuffled order. */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** How a screen's playlist is obtained. */
    public enum LoadMode { AUTOMATIC }

    /** Why the current track moves on: the user asked for another, or the player ended one. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public String id;
    public String name;
    /** Assets sub-folder of the tracks, the builder's id ("Audio601206/playlist_1"). */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    public String creator;
    public String image;
    public String category;
    public String description;
    public String baseUrl;
    public String baseTitle;
    public String baseCredentials;
    public String directory;
    public String trackType;
    public String reciter;
    public String rewaya;

    /**
     * A copy of the list given to the constructor, so later changes to that list do not reach it.
     * Nothing here adds or removes items, which keeps order a permutation of 0..size-1.
     */
    private final List<AudioItem> items;
    /** Play order used in SHUFFLE mode: positions into items. */
    private final List<Integer> order = new ArrayList<Integer>();
    /**
     * -1 means no current track; setCurrentIndex and step only ever store -1 or a valid index.
     */
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = id;
        this.items = new ArrayList<AudioItem>(items);
        // Starts as the identity permutation, so SHUFFLE mode plays in list order until shuffle()
        // runs.
        for (int i = 0; i < this.items.size(); i++) {
            order.add(i);
        }
    }

    /** True when an entry of the screen's track types is a remote "playlist" to expand. */
    public static boolean isExpandable(Context context, int trackTypesArrayRes, int filesArrayRes) {
        String[] types = context.getResources().getStringArray(trackTypesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        for (int i = 0; i < types.length; i++) {
            // Only a PLAYLIST entry with a non-blank file counts, and a types array longer than
            // files is never read past the end of files.
            if ((AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST)
                    && (i < files.length) && !"".equals(files[i].trim())) {
                return true;
            }
        }
        return false;
    }

    /** Marks, in the log, the start of handing a playlist over to the service. */
    public static void beginUpdate() {
        Log.d(TAG, "playlist update");
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Sets the current track; an index outside the list means none (-1). */
    public void setCurrentIndex(int index) {
        // With 3 tracks, both 5 and -2 become -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** True when index is the current track. */
    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && (index == currentIndex);
    }

    /** The address of a track, the key under which the cache keeps it; null for a bad index. */
    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return (null != item) ? item.url : null;
    }

    /** Index of this very item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares references, not contents, so an equal copy of a track is not found.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first track at this address, or -1. */
    public int indexOfUri(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url never matches, and among duplicate addresses the first wins.
            if ((null != url) && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** True when other is the same playlist (same id), though perhaps another copy of it. */
    public boolean isSameAs(Playlist other) {
        // Two playlists with null ids are never the same.
        return (null != other) && (null != id) && id.equals(other.id);
    }

    /** True when other is this very playlist object. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** True when other holds the same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        // Lists of different sizes differ at once. Otherwise the i-th track of each is taken
        // through its order list, whatever its shuffle mode, and compared with
        // AudioItem.isSameTrack.
        if ((null == other) || (other.size() != size())) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.isSameTrack(items.get(order.get(i)), other.items.get(other.order.get(i)))) {
                return false;
            }
        }
        return true;
    }

    /** Draws a new shuffled play order of the same tracks, used in SHUFFLE mode. */
    public void shuffle() {
        // Only order changes. currentIndex still names the same track, whose play position moves.
        Collections.shuffle(order);
    }

    /** Moves to the track before the current one in play order, per the repeat mode. */
    public void previous() {
        step(-1, AdvanceReason.MANUAL);
    }

    /** Moves to the next track in play order, per the repeat mode. */
    public void advance(AdvanceReason reason) {
        step(1, reason);
    }

    // At a track's end ONE_TRACK stays on the current track; ALL_TRACKS wraps round, OFF stops
    // (-1) after the last track and stays on the first before it. Without a current track, play
    // order starts.
    private void step(int direction, AdvanceReason reason) {
        int count = items.size();
        // With no current track, step starts at play position 0, which in SHUFFLE is order.get(0)
        // rather than index 0. This holds for previous as well as advance, and an empty list stays
        // at -1.
        if ((count == 0) || (currentIndex == -1)) {
            currentIndex = (count == 0) ? -1 : playOrder(0);
            return;
        }
        // Only an ended track repeats. A manual move under ONE_TRACK goes as under OFF, ending
        // after the last track.
        if ((repeatMode == RepeatMode.ONE_TRACK) && (reason == AdvanceReason.TRACK_ENDED)) {
            return;
        }
        // Works in play positions, not list indices. In SHUFFLE with order [2,0,1] and current
        // index 0, the position is 1, the next is 2, and the new index is order.get(2) = 1.
        int position = playPosition(currentIndex) + direction;
        if ((position >= 0) && (position < count)) {
            currentIndex = playOrder(position);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // Adding count before the modulo keeps -1 in range: with 3 tracks, -1 wraps to 2 and 3
            // wraps to 0.
            currentIndex = playOrder((position + count) % count);
        } else {
            // With 3 tracks in SEQUENTIAL under OFF, advancing from index 2 gives -1, while
            // previous from index 0 stays at 0.
            currentIndex = (direction > 0) ? -1 : playOrder(0);
        }
    }

    private int playOrder(int position) {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order.get(position) : position;
    }

    private int playPosition(int index) {
        // A linear search of order; it can give -1 only for an index missing from order, which a
        // valid currentIndex rules out.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order.indexOf(index) : index;
    }

    /**
     * Builds a playlist: from the screen's resource arrays, or (on a worker thread) from the
     * arrays with each "playlist" entry replaced by the entries of the remote list it names.
     */
    public static class PlaylistBuilder {

        private enum BuildState { PENDING, RUNNING, FINISHED }

        public String id;
        public String ownerClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        public String creator;
        public String image;
        public String category;
        public String description;
        public String baseUrl;
        public String baseTitle;
        public String baseCredentials;
        public String directory;
        public String trackType;
        public String reciter;
        public String rewaya;

        private String name;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * buildState and cancelled are volatile, so a cancel or a state check from another thread
         * is seen by the addTracks loop; failed is not volatile.
         */
        private volatile BuildState buildState = BuildState.PENDING;
        private volatile boolean cancelled;
        private boolean failed;

        /**
         * Leaves id and name null, so a playlist built this way has a null id and isSameAs never
         * matches it.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the screen's fixed tracks from its four arrays; nothing is fetched. */
        public PlaylistBuilder fromResources(Context context, int filesArrayRes, int titlesArrayRes,
                int descriptionsArrayRes, int trackTypesArrayRes) {
            String[] files = context.getResources().getStringArray(filesArrayRes);
            String[] titles = context.getResources().getStringArray(titlesArrayRes);
            String[] descriptions = context.getResources().getStringArray(descriptionsArrayRes);
            String[] types = context.getResources().getStringArray(trackTypesArrayRes);
            // files drives the loop, and any title, description or type missing past the end of
            // its array becomes "" via entry.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i].trim(),
                        AudioItem.TrackType.fromName(entry(types, i))));
            }
            return this;
        }

        /**
         * Adds the tracks of the four arrays, fetching each "playlist" entry's .m3u or .pls list
         * and putting its entries, live streams, in its place. Blocks; stops between entries once
         * cancelled. A list that cannot be fetched makes build() give null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            buildState = BuildState.RUNNING;
            // Cancel and failure take effect only here, between entries: a fetch under way is not
            // interrupted, and after the first failed list no later entry is read.
            for (int i = 0; (i < files.length) && !cancelled && !failed; i++) {
                String file = files[i].trim();
                AudioItem.TrackType type = AudioItem.TrackType.fromName(entry(trackTypes, i));
                if (type != AudioItem.TrackType.PLAYLIST) {
                    tracks.add(new AudioItem(entry(titles, i), entry(descriptions, i), file, type));
                    continue;
                }
                try {
                    addListEntries(fetch(file), entry(titles, i), entry(descriptions, i));
                } catch (IOException e) {
                    Log.w(TAG, "cannot fetch playlist " + file, e);
                    // failed is only a flag: tracks already added are kept, but build() returns
                    // null.
                    failed = true;
                }
            }
            // FINISHED is set after a cancel or a failure too, so isRunning is false afterwards
            // either way.
            buildState = BuildState.FINISHED;
            return this;
        }

        /** The playlist built so far; null when a remote list could not be fetched. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist(id, name, tracks);
            // Null modes fall back to the defaults instead of reaching the playlist.
            playlist.repeatMode = (null != repeatMode) ? repeatMode : RepeatMode.OFF;
            playlist.shuffleMode = (null != shuffleMode) ? shuffleMode : ShuffleMode.SEQUENTIAL;
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                // The new playlist has no current track, so in SHUFFLE its first advance begins at
                // order.get(0) of this fresh shuffle.
                playlist.shuffle();
            }
            playlist.creator = creator;
            playlist.image = image;
            playlist.category = category;
            playlist.description = description;
            playlist.baseUrl = baseUrl;
            playlist.baseTitle = baseTitle;
            playlist.baseCredentials = baseCredentials;
            playlist.directory = directory;
            playlist.trackType = trackType;
            playlist.reciter = reciter;
            playlist.rewaya = rewaya;
            return playlist;
        }

        /**
         * Stays PENDING until addTracks starts; fromResources never changes the state.
         */
        public boolean isPending() {
            return buildState == BuildState.PENDING;
        }

        public boolean isRunning() {
            return buildState == BuildState.RUNNING;
        }

        /** Stops addTracks before its next entry; may be called from any thread. */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        // A .pls ("FileN=" and "TitleN=" lines, other "key=" lines skipped) or an .m3u (address
        // lines, which may hold "=" in their query, and "#EXTINF:len,title").
        private void addListEntries(String list, String title, String description) {
            List<String> urls = new ArrayList<String>();
            List<String> names = new ArrayList<String>();
            String extTitle = null;
            // Splits on both CRLF and LF line ends.
            for (String line : list.split("\r?\n")) {
                line = line.trim();
                String lower = line.toLowerCase();
                if (lower.startsWith("file") && line.contains("=")) {
                    urls.add(line.substring(line.indexOf('=') + 1).trim());
                    // substring(4, …) is the entry number after "file", as written: "File12=x"
                    // gives "12".
                    names.add(plsTitle(list, line.substring(4, line.indexOf('='))));
                } else if (lower.startsWith("#extinf") && line.contains(",")) {
                    // extTitle is held for the next address line only and cleared after it, so one
                    // "#EXTINF:-1,Radio" names just the stream that follows.
                    extTitle = line.substring(line.indexOf(',') + 1).trim();
                } else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("[")
                        && !line.matches("\\w+=.*")) {
                    urls.add(line);
                    names.add(extTitle);
                    extTitle = null;
                }
            }
            for (int i = 0; i < urls.size(); i++) {
                String entryTitle = names.get(i);
                // An entry with a missing or empty title takes the screen entry's title, and every
                // entry shares the screen entry's description.
                tracks.add(new AudioItem((null != entryTitle) && !entryTitle.isEmpty() ? entryTitle : title,
                        description, urls.get(i), AudioItem.TrackType.STREAM));
            }
        }

        private static String plsTitle(String list, String number) {
            for (String line : list.split("\r?\n")) {
                line = line.trim();
                // The first "TitleN=" line with the same number wins, whatever its case; the whole
                // list is scanned again for each File line.
                if (line.toLowerCase().startsWith("title" + number + "=")) {
                    return line.substring(line.indexOf('=') + 1).trim();
                }
            }
            return null;
        }

        private static String fetch(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Any final status but 200 fails the fetch, and with it the whole build.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                // The body is read whole and decoded as UTF-8, whatever charset the server names.
                return new String(readAll(connection.getInputStream()), "UTF-8");
            } finally {
                connection.disconnect();
            }
        }

        private static String entry(String[] values, int index) {
            // A missing or short array gives "" instead of throwing.
            return ((null != values) && (index < values.length)) ? values[index] : "";
        }
    }

    /**
     * Saves a playlist as JSON in the app's files directory with the time of saving, and loads
     * it back. A manager's worker thread runs it; the main thread may set state to CANCELLED.
     */
    public static class PlaylistStorage {

        public enum StorageState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile, so the worker sees a CANCELLED set by the main thread at load's checks.
         */
        public volatile StorageState state = StorageState.PENDING;
        /** When the loaded or saved playlist was saved, in ms. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == StorageState.PENDING;
        }

        public boolean isRunning() {
            return state == StorageState.RUNNING;
        }

        public boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        /** True when the file was read but holds no playable list. */
        public boolean hasFailed() {
            return state == StorageState.FAILED;
        }

        /**
         * Reads fileName from the files directory. FileNotFoundException when it is missing,
         * IOException when it cannot be read as a saved playlist.
         */
        public void load(Context context, String fileName) throws IOException {
            // A storage cancelled before load starts reads nothing and keeps its state.
            if (isCancelled()) {
                return;
            }
            state = StorageState.RUNNING;
            // state is already RUNNING when a missing file throws here.
            InputStream in = new FileInputStream(new File(context.getFilesDir(), fileName));
            String text;
            try {
                text = new String(readAll(in), "UTF-8");
            } finally {
                in.close();
            }
            // A cancel during the read stops before parsing, and playlist stays as it was.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // optString without a fallback gives "" for a missing title or description,
                    // while artist, album and year fall back to null. A missing url or source, or
                    // an unknown source name, throws and fails the load.
                    AudioItem item = new AudioItem(track.optString("title"), track.optString("description"),
                            track.getString("url"), AudioItem.TrackType.valueOf(track.getString("source")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(json.getString("id"), json.optString("name", null), items);
                // An unknown mode name makes valueOf throw IllegalArgumentException, which is
                // caught below like a JSON error.
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray order = json.optJSONArray("order");
                // The saved order is used only when its length matches the track count; otherwise
                // the constructor's identity order stays.
                if ((null != order) && (order.length() == items.size())) {
                    for (int i = 0; i < order.length(); i++) {
                        loaded.order.set(i, order.getInt(i));
                    }
                }
                loaded.creator = json.optString("creator", null);
                loaded.image = json.optString("image", null);
                loaded.category = json.optString("category", null);
                loaded.description = json.optString("description", null);
                loaded.baseUrl = json.optString("baseUrl", null);
                loaded.baseTitle = json.optString("baseTitle", null);
                loaded.baseCredentials = json.optString("baseCredentials", null);
                loaded.directory = json.optString("directory", null);
                loaded.trackType = json.optString("trackType", null);
                loaded.reciter = json.optString("reciter", null);
                loaded.rewaya = json.optString("rewaya", null);
                // timestamp is required, so a file without it fails as a whole.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = StorageState.FAILED;
                throw new IOException("not a saved playlist: " + fileName, e);
            }
            // A cancel that arrives during parsing leaves state CANCELLED, though playlist is
            // already replaced. An empty track list gives FAILED without an exception.
            if (!isCancelled()) {
                state = (playlist.size() > 0) ? StorageState.FINISHED : StorageState.FAILED;
            }
        }

        /** Writes the playlist to fileName in the files directory, stamped with the time now. */
        public void save(Context context, String fileName) throws IOException {
            state = StorageState.RUNNING;
            // The stamp is taken before building the JSON, and the file carries this same value.
            timestamp = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                // org.json's put with a null value removes the key, so null fields are left out of
                // the file; load's optString fallbacks read them back as null.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("timestamp", timestamp);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                // Saved in both shuffle modes, so the permutation survives a save and load even
                // while SEQUENTIAL.
                json.put("order", new JSONArray(playlist.order));
                json.put("creator", playlist.creator);
                json.put("image", playlist.image);
                json.put("category", playlist.category);
                json.put("description", playlist.description);
                json.put("baseUrl", playlist.baseUrl);
                json.put("baseTitle", playlist.baseTitle);
                json.put("baseCredentials", playlist.baseCredentials);
                json.put("directory", playlist.directory);
                json.put("trackType", playlist.trackType);
                json.put("reciter", playlist.reciter);
                json.put("rewaya", playlist.rewaya);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("url", item.url);
                    track.put("source", item.source.name());
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                // Replaces any existing fileName whole, written as UTF-8 to match load.
                OutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName));
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                state = StorageState.FAILED;
                throw new IOException("cannot write playlist " + fileName, e);
            }
            state = StorageState.FINISHED;
        }

        /** The loaded playlist, or null when none was loaded. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }
    }

    /**
     * Reads to the end of the stream into memory and leaves closing the stream to the caller.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toByteArray();
    }
}
