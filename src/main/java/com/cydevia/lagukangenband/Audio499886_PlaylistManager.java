/*
 * Runs playlist work on a background queue: it loads a playlist file, expands the current playlist
 * with tracks from string-array resources, and saves a playlist back to a file. Each request
 * arrives as an Intent, either from createLoadIntent or carrying one of the ACTION constants, and
 * each outcome goes out as a local broadcast carrying the file name, playlist id or status. The
 * latest playlist is kept in a static field shared by every instance and by callers. Each status
 * change is also written to private shared preferences, so other components can poll it through
 * getStatus and the is* helpers. A CANCEL intent is acted on at once in onStartCommand by flagging
 * the running loader or builder, rather than waiting its turn in the queue.
 */
package com.cydevia.lagukangenband;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio499886_PlaylistManager extends IntentService {
    /**
     * Shared across the process and replaced only when a loaded or expanded playlist is broadcast;
     * EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    // Service related
    private LocalBroadcastManager broadcastManager;

    // Status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Callers strip the trailing dot to form the shared preferences file name, so putStatus and
     * getStatus both use "com.cydevia.lagukangenband.Audio499886.PlaylistManager".
     */
    public static String getActionPrefix() {
        return "com.cydevia.lagukangenband.Audio499886.PlaylistManager.";
    }

    // Status-related methods
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
            getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the value is stored before
                // the broadcast that usually follows.
                editor.commit();
            }
        }
    }
    /**
     * Reads the persisted status from any context and returns UNKNOWN when the key has never been
     * written; the stored string must be a PlaylistStatus name for valueOf to accept it.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
            getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // static Intent creators
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio499886_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Action and broadcast names share the getActionPrefix value, while the extras use a shorter
     * prefix without the Audio499886 segment.
     */
    static final String
            ACTION_LOAD = "com.cydevia.lagukangenband.Audio499886.PlaylistManager.action.LOAD",
            ACTION_EXPAND = "com.cydevia.lagukangenband.Audio499886.PlaylistManager.action.EXPAND",
            ACTION_SAVE = "com.cydevia.lagukangenband.Audio499886.PlaylistManager.action.SAVE",
            ACTION_CANCEL = "com.cydevia.lagukangenband.Audio499886.PlaylistManager.action.CANCEL",
            BROADCAST_PLAYLIST_LOADED = "com.cydevia.lagukangenband.Audio499886.PlaylistManager.broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = "com.cydevia.lagukangenband.Audio499886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = "com.cydevia.lagukangenband.Audio499886.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = "com.cydevia.lagukangenband.Audio499886.PlaylistManager.broadcast.PLAYLIST_SAVED",
            BROADCAST_ERROR = "com.cydevia.lagukangenband.Audio499886.PlaylistManager.broadcast.ERROR",
            EXTRA_FILENAME = "com.cydevia.lagukangenband.PlaylistManager.extra.FILENAME",
            EXTRA_PLAYLIST_ID = "com.cydevia.lagukangenband.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_STATUS = "com.cydevia.lagukangenband.PlaylistManager.extra.STATUS",
            EXTRA_FILES_RES_ID = "com.cydevia.lagukangenband.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.cydevia.lagukangenband.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TITLES_RES_ID = "com.cydevia.lagukangenband.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.cydevia.lagukangenband.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_MAX_AGE_MILLISECS = "com.cydevia.lagukangenband.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_SAVE_AFTER_EXPANDING = "com.cydevia.lagukangenband.PlaylistManager.extra.SAVE_AFTER_EXPANDING",

    // Prefs keys
            STATUS = "STATUS";

    // Constant
    static final long ONE_DAY_IN_MILLISECS = 24L * 60L * 60L * 1000L;

    /**
     * Written on the worker thread while a load or save runs, and set to CANCELLED from the main
     * thread by onStartCommand and onDestroy; hence volatile.
     */
    private volatile Playlist.FileStore loader;
    private volatile Playlist.Builder expander;
    /**
     * Set by a CANCEL intent and never cleared in this class, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;

    public Audio499886_PlaylistManager() {
        super("Audio499886_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get the local broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Clean up
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.state == Playlist.FileStore.State.PENDING || loader.state == Playlist.FileStore.State.RUNNING)) {
            loader.state = Playlist.FileStore.State.CANCELLED;
        }
        if (expander != null &&
                (expander.state == Playlist.Builder.State.PENDING || expander.state == Playlist.Builder.State.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before this call, which tells receivers which step failed;
        // the filename and id extras are optional.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on a single worker thread, one intent at a time in arrival
        // order, so LOAD, EXPAND and SAVE never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                            ONE_DAY_IN_MILLISECS);

                // A missing or empty name fails fast with ERROR_LOADING before any file store is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Checked after loading, so a cancel that arrives mid-load turns even a successful
                // read into CANCELLED_LOADING and leaves currentPlaylist unchanged.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null playlist goes out as PLAYLIST_NOT_LOADED, and receivers read the reason
                // that loadPlaylist set from EXTRA_STATUS.
                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // Expansion builds on whatever playlist the last LOAD or EXPAND installed; without
                // one there is nothing to extend.
                Playlist basePlaylist = getCurrentPlaylist();
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Each of the four resource-id extras must name a string-array resource.
                int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the flag is set, a missing filename still yields true here; savePlaylist
                // then rejects the null name and broadcasts ERROR_SAVING after the expansion
                // broadcast.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else if (basePlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder takes the base playlist's id and name and copies its
                        // description, genre, author and artwork, so the expanded playlist carries
                        // the base playlist's identity and metadata.
                        expander = new Playlist.Builder(basePlaylist.id, basePlaylist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = basePlaylist.description;
                            expander.genre = basePlaylist.genre;
                            expander.author = basePlaylist.author;
                            expander.artwork = basePlaylist.artwork;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel can land while addTracks or build runs on the worker thread.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                }

                if (playlist != null) {
                    // AudioService is notified with the old playlist before the broadcast replaces
                    // currentPlaylist with the new one.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Let the AudioService know about the expansion of the old playlist
                    AudioService.notifyPlaylistExpanded(basePlaylist);

                    broadcastPlaylistExpanded(playlist);

                    // Save the expanded playlist if requested
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Nothing is checked here; savePlaylist reports ERROR_SAVING when there is no
                // current playlist or no file name.
                savePlaylist(getCurrentPlaylist(),
                    intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent is delivered, ahead of anything queued,
        // which is why cancellation happens here; the intent is still passed to super and later
        // reaches onHandleIntent, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // Stop any current loading/expanding
            if (loader != null) {
                loader.state = Playlist.FileStore.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancellation for any work
            // still pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is replaced before sending, so receivers that call getCurrentPlaylist
        // see the new playlist.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the playlist only when the read completes without being cancelled or failing and the
     * copy is young enough; every other path returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.FileStore();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before the load, so the read's own duration does not count
                // toward the age.
                long millisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && loader.state != Playlist.FileStore.State.FAILED) {
                    // Example: with the one-day default and a timestamp 30 hours old, the age is
                    // 108,000,000 ms, which exceeds 86,400,000, so the copy is STALE; a timestamp
                    // in the future gives a negative age and is also treated as stale.
                    long ageMillisecs = millisecs - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        // Stale copy
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // Hand the loaded playlist to the AudioService
                    AudioService.notifyPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reuses the loader field for the save so that onDestroy and CANCEL can see it; success sets
     * SAVED and broadcasts the file name, while a null playlist, an empty or null name, or an
     * IOException falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.FileStore(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status, so they reflect the last value written by any
     * instance, even after the service has stopped; isLoading and isSaving both also return true
     * for EXPANDING.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
