package com.cydevia.lagukangenband;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with the current track, the play order and the repeat mode.
 */
public class Playlist {
    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum RefreshMode { AUTOMATIC }

    /** MANUAL is a skip the user asked for; AUTOMATIC is the move at the end of a track. */
    enum Advance { MANUAL, AUTOMATIC }

    String id;
    String name;
    String description;
    String genre;
    String author;
    String artwork;
    /** The asset folder of the bundled tracks. */
    String folder;
    List<AudioItem> items;
    List<Integer> shuffleOrder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    RefreshMode refreshMode = RefreshMode.AUTOMATIC;
    long timestamp;
    Task.State expansionState;
    AudioService.State playerState = AudioService.State.Stopped;
    private int currentIndex = -1;

    Playlist(Builder builder) {
        id = builder.id;
        name = builder.name;
        description = builder.description;
        genre = builder.genre;
        author = builder.author;
        artwork = builder.artwork;
        // A playlist's bundled tracks are kept in the asset folder named after it.
        folder = builder.name;
        items = builder.items;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        refreshMode = builder.refreshMode;
        timestamp = builder.timestamp;
        expansionState = builder.state;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    /**
     * A playlist read from its file; the context is not needed to read it.
     */
    Playlist(FileStore store, Context context) {
        JSONObject json = store.json;
        id = json.optString("id", null);
        name = json.optString("name", null);
        description = json.optString("description", null);
        genre = json.optString("genre", null);
        author = json.optString("author", null);
        artwork = json.optString("artwork", null);
        folder = json.optString("folder", null);
        timestamp = store.timestamp;
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        expansionState = Task.State.LOADED;
        items = new ArrayList<>();
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            try {
                items.add(AudioItem.fromJson(array.getJSONObject(i)));
            } catch (JSONException | IllegalArgumentException e) {
                // A track that can't be read is left out.
            }
        }
        JSONArray order = json.optJSONArray("shuffleOrder");
        if (order != null && order.length() == items.size()) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < order.length(); i++) {
                shuffleOrder.add(order.optInt(i));
            }
        }
        setCurrentIndex(json.optInt("currentIndex", -1));
    }

    JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < size(); i++) {
            array.put(items.get(i).toJson());
        }
        return new JSONObject().put("id", id).put("name", name).put("description", description)
                .put("genre", genre).put("author", author).put("artwork", artwork).put("folder", folder)
                .put("timestamp", timestamp).put("shuffleMode", shuffleMode.name())
                .put("repeatMode", repeatMode.name()).put("currentIndex", currentIndex)
                .put("shuffleOrder", shuffleOrder != null ? new JSONArray(shuffleOrder) : null)
                .put("items", array);
    }

    int size() {
        return items != null ? items.size() : 0;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getTrackUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list clears the current track. */
    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The same playlist, perhaps another copy of it: the same id. */
    boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** A new random play order of all tracks. */
    void shuffle() {
        shuffleOrder = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order and returns its index. At the end of a track, repeat
     * one stays on it; past the last track only repeat all wraps to the first. -1, with the
     * current track unchanged, when there is no next track.
     */
    int next(Advance advance) {
        if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS || order.isEmpty()) {
                return -1;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order and returns its index; before the first track
     * only repeat all wraps to the last. -1, with the current track unchanged, when there is none.
     */
    int previous() {
        List<Integer> order = playOrder();
        int position = isValidIndex(currentIndex) ? order.indexOf(currentIndex) - 1 : 0;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = order.size() - 1;
        }
        if (position >= order.size()) {
            return -1;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Makes the shared playlist's shuffle order cover its tracks again after its tracks changed.
     */
    static void checkConsistency() {
        Playlist shared = Audio499886_PlaylistManager.getCurrentPlaylist();
        if (shared != null && shared.shuffleOrder != null && shared.shuffleOrder.size() != shared.size()) {
            shared.shuffle();
        }
    }

    /**
     * True when the bundled track list holds tracks from outside the app, which a rebuild of the
     * playlist can bring up to date; such a playlist is built and kept in its file by the
     * playlist manager.
     */
    static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio499886_track_types)) {
            if (!AudioItem.Type.ASSET.name().equals(type)) {
                return true;
            }
        }
        return false;
    }

    /** A step that builds, loads or saves a playlist; it can be cancelled while it runs. */
    abstract static class Task {
        enum State { PENDING, RUNNING, LOADING, LOADED, DONE, FAILED, CANCELLED }

        volatile State state = State.PENDING;
        long timestamp;

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /** Builds a playlist from its properties and the bundled track lists. */
    static class Builder extends Task {
        String id;
        String name;
        String description;
        String genre;
        String author;
        String artwork;
        List<AudioItem> items;
        RefreshMode refreshMode = RefreshMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds a track for each entry of the four lists, which must be of the same length; each
         * type names an AudioItem.Type. Lists that don't match fail the build.
         */
        Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            if (files == null || titles == null || descriptions == null || types == null
                    || files.length != titles.length || files.length != descriptions.length
                    || files.length != types.length) {
                state = State.FAILED;
                return this;
            }
            items = new ArrayList<>(files.length);
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                AudioItem.Builder itemBuilder = new AudioItem.Builder();
                itemBuilder.url = files[i];
                itemBuilder.title = titles[i];
                itemBuilder.description = descriptions[i];
                itemBuilder.type = AudioItem.Type.valueOf(types[i]);
                items.add(itemBuilder.build());
            }
            timestamp = System.currentTimeMillis();
            state = State.LOADED;
            return this;
        }

        /** The playlist, or null when the track lists failed. */
        Playlist build() {
            return state == State.FAILED ? null : new Playlist(this);
        }
    }

    /** The builder the screen fills itself. */
    static class PlaylistExpander extends Builder {
        PlaylistExpander(Context context) {
            super(null, null);
        }
    }

    /** Reads and writes a playlist's file in the app's files folder. */
    static class FileStore extends Task {
        private final Playlist playlist;
        JSONObject json;

        FileStore() {
            this(null);
        }

        FileStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; FileNotFoundException when there is none. A file that isn't a playlist
         * ends FAILED.
         */
        void load(Context context, String name) throws IOException {
            state = State.RUNNING;
            StringBuilder text = new StringBuilder();
            try (InputStream in = new FileInputStream(context.getFileStreamPath(name))) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0 && !isCancelled(); ) {
                    text.append(new String(buffer, 0, count, "UTF-8"));
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        /** Writes the playlist to a new file that then takes the name's place. */
        void save(Context context, String name) throws IOException {
            state = State.RUNNING;
            File file = context.getFileStreamPath(name);
            File temporary = new File(file.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(temporary)) {
                out.write(playlist.toJson().toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            if (!temporary.renameTo(file)) {
                state = State.FAILED;
                throw new IOException("Unable to write " + file);
            }
            state = State.DONE;
        }
    }
}
