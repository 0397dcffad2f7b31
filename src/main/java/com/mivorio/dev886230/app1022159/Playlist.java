/*
 * Keeps the tracks in a fixed list and moves a current index through it by play order, which is
 * index order when sequential and the stored shuffled array when shuffling; previous and advance
 * update the index in place and report whether a track was found. Builder makes the item list from
 * resource arrays and, in build, replaces m3u list tracks with the entries read over http.
 * PlaylistLoader writes every field, the shuffled order and the tracks to a JSON file with save,
 * and rebuilds a Playlist by calling open and then read.
 */
package com.mivorio.dev886230.app1022159;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, a repeat mode and a shuffle mode. The key
 * ("folder/name") is the playlist's id; its folder part is where the asset tracks live.
 */
public class Playlist {

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum LoadMode { AUTOMATIC }

    /**
     * MANUAL is the next button; COMPLETED is the end of a track, where repeat one stays.
     */
    enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Shared by every playlist, so all shuffles draw from one generator.
     */
    private static final Random random = new Random();

    /**
     * May be null, for a Builder without a key or a saved file without one; sameAs then never
     * matches and folder is empty.
     */
    final String id;
    String playlistId;
    String title;
    String description;
    String info;
    String author;
    String image;
    final String folder;
    LoadMode loadMode = LoadMode.AUTOMATIC;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Not changed in this class; PlaylistLoader saves and restores it by name.
     */
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Set once by the constructor and never resized in this class, so order stays as long as the
     * list.
     */
    private final List<AudioItem> items;
    /** The shuffled play order, as item indexes, drawn when the list is made. */
    private int[] order;
    /**
     * -1 means no current track; setCurrentIndex turns any out-of-range index into -1.
     */
    private int currentIndex = -1;

    private Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        // "rock/best" gives folder "rock"; "best" and "/best" give "", since the slash must follow
        // at least one character.
        int slash = (id != null) ? id.indexOf('/') : -1;
        folder = (slash > 0) ? id.substring(0, slash) : "";
        order = new int[items.size()];
        // currentIndex is still -1 here, so the whole order is drawn at random.
        shuffle();
    }

    /**
     * A playlist needs expanding when one of its tracks is itself a list: a track of type
     * "playlist", or a file ending in ".m3u".
     */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            // A types array shorter than the files leaves the type null, and then only the file's
            // extension is checked.
            String type = (i < types.length) ? types[i] : null;
            if (isList(type, files[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean isList(String type, String file) {
        // The name is lowercased first, so "MIX.M3U" counts too; a "playlist" type counts whatever
        // the file is.
        return "playlist".equals(type) || ((file != null) && file.toLowerCase().endsWith(".m3u"));
    }

    /**
     * Playlists are shared between the screens and the service on the main thread only.
     */
    static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlist used off the main thread");
        }
    }

    /** The same playlist, whatever its tracks and position. */
    boolean sameAs(Playlist other) {
        // A null id never matches, not even this playlist's own.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /** The same playlist with the same tracks and the same current track. */
    boolean matches(Object other) {
        if (!(other instanceof Playlist) || !sameAs((Playlist) other)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        // Size and current track are compared first as quick exits before the track-by-track pass.
        if ((playlist.size() != size()) || !AudioItem.equalTracks(getCurrent(), playlist.getCurrent())) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameTrack(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same tracks, played in the same order. */
    boolean hasSameContent(Playlist other) {
        // Compares the orders in use: two sequential lists both give 0..n-1, while a shuffled list
        // compares its drawn order, so the shuffle mode alone can make two matching lists differ.
        return matches(other) && java.util.Arrays.equals(playOrder(), other.playOrder());
    }

    boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    AudioItem get(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    int size() {
        return items.size();
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // Changes only the index; the shuffled order is not redrawn, so shuffle must be called to
        // put the new track first.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    AudioItem getCurrent() {
        return get(currentIndex);
    }

    boolean isCurrentTrack(int index) {
        // The -1 test keeps index -1 from matching when there is no current track.
        return (index != -1) && (index == currentIndex);
    }

    String uriAt(int index) {
        AudioItem item = get(index);
        return (item != null) ? item.uri : null;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first track that isSameTrack accepts wins, so a duplicate later in the list is
            // never found.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches; the first equal address wins.
            if ((uri != null) && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draws a new play order. The current track comes first, so the rest follows it at random.
     */
    void shuffle() {
        int count = items.size();
        // Works on a list of boxed indexes so the current one can be moved to the front.
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes, random);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes this remove the value currentIndex, not the element at that
            // position. With four tracks and current 2, a draw of [3, 2, 0, 1] becomes [3, 0, 1]
            // and then [2, 3, 0, 1].
            indexes.remove(Integer.valueOf(currentIndex));
            indexes.add(0, currentIndex);
        }
        for (int i = 0; i < count; i++) {
            order[i] = indexes.get(i);
        }
    }

    private int[] playOrder() {
        // The stored order is used only in shuffle mode; sequential mode builds 0..n-1 anew on
        // each call.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order : sequence(items.size());
    }

    private static int[] sequence(int count) {
        int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            result[i] = i;
        }
        return result;
    }

    /**
     * Where the current track sits in the play order, found by a linear scan; -1 when there is no
     * current track.
     */
    private int playPosition() {
        int[] sequence = playOrder();
        for (int i = 0; i < sequence.length; i++) {
            if (sequence[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the track before the current one in play order; repeating all wraps to the last.
     * Returns false when there is none.
     */
    boolean previous() {
        int[] sequence = playOrder();
        // An empty list has no track to move to.
        if (sequence.length == 0) {
            return false;
        }
        int position = playPosition();
        // With play order [2, 0, 1] and current track 0, the position is 1 and track 2 becomes
        // current.
        if (position > 0) {
            currentIndex = sequence[position - 1];
        } else if (position == -1) {
            currentIndex = sequence[0];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = sequence[sequence.length - 1];
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the track that follows the current one: the same one when a track completes under
     * repeat one, the first one after the last under repeat all. Returns false at the end of the
     * list, where the current track is kept.
     */
    boolean advance(AdvanceReason reason) {
        int[] sequence = playOrder();
        if (sequence.length == 0) {
            return false;
        }
        int position = playPosition();
        // With no current track, the first track in play order becomes current, whatever the
        // modes.
        if (position == -1) {
            currentIndex = sequence[0];
        } else if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK)) {
            return true;
        } else if (position + 1 < sequence.length) {
            currentIndex = sequence[position + 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = sequence[0];
        } else {
            // With order [2, 0, 1], current track 1 and repeat off, there is no next track and 1
            // stays current.
            return false;
        }
        return true;
    }

    /**
     * Builds a playlist from the screen's resource arrays, or, in a playlist manager, expands the
     * list tracks among them into the tracks they name. Expanding reads each list over http on
     * the caller's thread and can be cancelled from another thread.
     */
    static class Builder {
        /**
         * Becomes the built playlist's id, and so decides its folder.
         */
        String key;
        String playlistId;
        String title;
        String description;
        String info;
        String author;
        String image;
        LoadMode loadMode = LoadMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * The tracks as given, list tracks included; build expands them into a new list.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that cancel, called from another thread, is seen by build between tracks and
         * by readList between lines.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.IDLE;

        /**
         * Leaves key and title null, so the built playlist has no id and an empty folder.
         */
        Builder(Context context) {
        }

        Builder(String id, String title) {
            this.key = id;
            this.title = title;
        }

        Builder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Titles, descriptions and types are matched to the files by index; a missing one is
         * empty.
         */
        Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            for (int i = 0; i < files.length; i++) {
                String type = (i < trackTypes.length) ? trackTypes[i] : "";
                // List tracks are marked first; any other kind is left to
                // AudioItem.Source.fromType.
                AudioItem.Source source = isList(type, files[i]) ? AudioItem.Source.PLAYLIST : AudioItem.Source.fromType(type, files[i]);
                items.add(new AudioItem(files[i], (i < titles.length) ? titles[i] : "",
                        (i < descriptions.length) ? descriptions[i] : "", source));
            }
            return this;
        }

        /**
         * Returns null when cancelled. A list that cannot be read stays as it is, one track that
         * the player streams whole.
         */
        Playlist build() {
            // Marks the builder running until the playlist is made; a cancel meanwhile makes the
            // next check return null.
            state = PlaylistLoader.LoaderState.RUNNING;
            List<AudioItem> tracks = new ArrayList<>();
            for (AudioItem item : items) {
                // Checked before each track; readList also checks between lines, so a cancel takes
                // effect quickly.
                if (isCancelled()) {
                    return null;
                }
                if (item.source == AudioItem.Source.PLAYLIST) {
                    try {
                        tracks.addAll(readList(item));
                    } catch (IOException e) {
                        e.printStackTrace();
                        tracks.add(item);
                    }
                } else {
                    tracks.add(item);
                }
            }
            // readList stops early on a cancel and returns a partial list, so this check discards
            // it.
            if (isCancelled()) {
                return null;
            }
            // The constructor draws the shuffle order with no current track.
            Playlist playlist = new Playlist(key, tracks);
            playlist.playlistId = playlistId;
            playlist.title = title;
            playlist.description = description;
            playlist.info = info;
            playlist.author = author;
            playlist.image = image;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            state = PlaylistLoader.LoaderState.FINISHED;
            return playlist;
        }

        /**
         * Reads an m3u list: "#EXTINF:seconds,title" names the next entry, other lines starting
         * with '#' are skipped, and every other line is a track address, relative to the list's.
         */
        private List<AudioItem> readList(AudioItem list) throws IOException {
            List<AudioItem> tracks = new ArrayList<>();
            // The list's own address is the base that relative entries resolve against.
            URL base = new URL(list.uri);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            try {
                // Only 200 is accepted; any other status throws, and build then keeps the list as
                // one track.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + list.uri);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String name = null;
                String line;
                while (((line = reader.readLine()) != null) && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:215,Song A" names the next entry "Song A"; a line with no comma
                        // clears the name.
                        name = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                    } else if ((line.length() > 0) && !line.startsWith("#")) {
                        // Entries resolve against the list's address, so "b.mp3" in a list at
                        // "/a/list.m3u" on a server becomes "/a/b.mp3" on that server; an absolute
                        // address is kept as it is.
                        String uri = new URL(base, line).toString();
                        if (name == null) {
                            // Without a title, the name is the last path part of the address, such
                            // as "b.mp3".
                            name = uri.substring(uri.lastIndexOf('/') + 1);
                        }
                        // Every entry takes the list's description.
                        tracks.add(new AudioItem(uri, name, list.description, AudioItem.Source.fromType(null, uri)));
                        // Cleared so each #EXTINF line names only the entry right after it.
                        name = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            return tracks;
        }

        boolean isStarted() {
            return state != PlaylistLoader.LoaderState.IDLE;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }
    }

    /**
     * Saves a playlist to, and reads it back from, a JSON file in the app's files folder. The
     * file's modification time is the playlist's timestamp.
     */
    static class PlaylistLoader {
        enum LoaderState { IDLE, STARTED, RUNNING, FINISHED, ERROR, CANCELLED }

        /**
         * Volatile so other threads see changes: open sets STARTED, read and save set RUNNING and
         * then FINISHED or ERROR.
         */
        volatile LoaderState state = LoaderState.IDLE;
        /**
         * The file's modification time from the last open, in milliseconds since the epoch.
         */
        long timestamp;

        /**
         * Needed only by save; the no-argument loader is for reading.
         */
        private final Playlist playlist;
        /**
         * Parsed by open and consumed by read, so open must come first.
         */
        private JSONObject content;

        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a missing one throws FileNotFoundException, one that is not a playlist
         * leaves the loader in error.
         */
        void open(Context context, String filename) throws IOException {
            File file = new File(context.getFilesDir(), filename);
            // A missing path and a directory both count as missing.
            if (!file.isFile()) {
                throw new FileNotFoundException(file.getPath());
            }
            state = LoaderState.STARTED;
            StringBuilder text = new StringBuilder();
            InputStream input = new FileInputStream(file);
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
                char[] buffer = new char[4096];
                int count;
                // read returns -1 at the end of the file, which stops the loop.
                while ((count = reader.read(buffer)) > 0) {
                    text.append(buffer, 0, count);
                }
            } finally {
                input.close();
            }
            // Taken even when the text then fails to parse.
            timestamp = file.lastModified();
            try {
                content = new JSONObject(text.toString());
            } catch (JSONException e) {
                // content is not replaced, so for a fresh loader it stays null and read throws "No
                // playlist opened".
                state = LoaderState.ERROR;
            }
        }

        Playlist read(Context context) throws IOException {
            if (content == null) {
                throw new IOException("No playlist opened");
            }
            state = LoaderState.RUNNING;
            try {
                // Missing keys and wrong types throw JSONException, and unknown enum names throw
                // IllegalArgumentException; both end as an IOException below.
                JSONArray tracks = content.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // uri and source are required; a missing title or description reads as "",
                    // while artist, album and year read as null.
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                            track.optString("description"), AudioItem.Source.valueOf(track.getString("source")));
                    item.artist = optString(track, "artist");
                    item.album = optString(track, "album");
                    item.year = optString(track, "year");
                    items.add(item);
                }
                // The constructor draws a new random order, which the saved order then overwrites.
                Playlist result = new Playlist(optString(content, "id"), items);
                result.playlistId = optString(content, "playlistId");
                result.title = optString(content, "title");
                result.description = optString(content, "description");
                result.info = optString(content, "info");
                result.author = optString(content, "author");
                result.image = optString(content, "image");
                result.loadMode = LoadMode.valueOf(content.getString("loadMode"));
                result.repeatMode = RepeatMode.valueOf(content.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(content.getString("shuffleMode"));
                result.playbackState = AudioService.PlaybackState.valueOf(content.getString("playbackState"));
                JSONArray order = content.getJSONArray("order");
                // Copies no more entries than the list has tracks, whatever the saved array's
                // length.
                for (int i = 0; (i < order.length()) && (i < result.order.length); i++) {
                    result.order[i] = order.getInt(i);
                }
                // Set last and through the range check, so an out-of-range saved index becomes -1.
                result.setCurrentIndex(content.getInt("currentIndex"));
                state = LoaderState.FINISHED;
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.ERROR;
                throw new IOException("Not a playlist: " + e.getMessage());
            }
        }

        void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                // org.json's put removes the key for a null value, so null fields are absent from
                // the file and read back as null.
                json.put("id", playlist.id);
                json.put("playlistId", playlist.playlistId);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("info", playlist.info);
                json.put("author", playlist.author);
                json.put("image", playlist.image);
                json.put("loadMode", playlist.loadMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("playbackState", playlist.playbackState.name());
                // -1 is saved as it is and restored as no current track.
                json.put("currentIndex", playlist.currentIndex);
                JSONArray order = new JSONArray();
                // The shuffled order is saved even in sequential mode, so switching to shuffle
                // after a restore reuses it.
                for (int index : playlist.order) {
                    order.put(index);
                }
                json.put("order", order);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("source", item.source.name());
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                // Overwrites any earlier file of that name.
                Writer writer = new OutputStreamWriter(new FileOutputStream(new File(context.getFilesDir(), filename)), "UTF-8");
                try {
                    writer.write(json.toString());
                } finally {
                    writer.close();
                }
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                // Turned into an IOException like read's, so callers handle one exception type.
                state = LoaderState.ERROR;
                throw new IOException(e.getMessage());
            }
        }

        private static String optString(JSONObject json, String name) {
            // Maps both a missing key and a JSON null to null, where plain optString(name) would
            // give "" for a missing key.
            return json.isNull(name) ? null : json.optString(name, null);
        }

        boolean isStarted() {
            return state == LoaderState.STARTED;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasError() {
            return state == LoaderState.ERROR;
        }
    }
}
