/*
 * Runs playback as a service that is both started and bound. Start intents carry PLAY, PAUSE,
 * STOP, PREV and NEXT, bound screens call the public methods, and changes of state, track, text,
 * position and errors go out as local broadcasts. A PLAY for a playlist that isn't held waits in
 * pendingPlay while that playlist loads; the playlist manager then calls notifyPlaylistLoaded,
 * which reaches the running instance through a weak static reference on the main thread. Each
 * state change is mirrored into the playlist's playerState.
 */
package com.cydevia.lagukangenband;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays a playlist's tracks with the platform's MediaPlayer: bundled assets, the cached copy of a
 * downloaded track, or the remote file or stream itself. It moves on at the end of a track as the
 * repeat and shuffle modes say, and tells its state to the screens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts while MediaPlayer loads a track asynchronously; Playing and Paused are set
     * only after a player has been prepared.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    /** The cache map that holds the downloaded tracks. */
    static final String CACHE_FILENAME = "audio_cache.dat";

    private static final String PREFIX = "com.cydevia.lagukangenband.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * A weak reference, so the static field does not keep a destroyed service alive; it is set in
     * onCreate, cleared in onDestroy and read by handOver.
     */
    private static volatile WeakReference<AudioService> instance = new WeakReference<>(null);

    /** Where the next track starts, in milliseconds, when the position is kept. */
    int trackOffset;
    private boolean keepPosition;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private State state = State.Stopped;
    private boolean streaming;
    private String nowPlayingText = "";
    /** A PLAY request waiting for its playlist to be loaded. */
    private Intent pendingPlay;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = new WeakReference<>(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action, so nothing is done and the service returns
        // START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause acts only while playing, since in other states the player may be null or still
            // preparing.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action) && playlist != null) {
            skipTo(playlist.previous());
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            skipTo(playlist.next(Playlist.Advance.MANUAL));
        }
        // The system does not restart this service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        instance = new WeakReference<>(null);
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether the next track starts at trackOffset instead of its beginning. */
    public void setKeepPosition(boolean keepPosition) {
        this.keepPosition = keepPosition;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** A track is loaded: playing or paused. */
    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    /** The track comes from the network rather than from the app or the cache. */
    public boolean isStreaming() {
        return streaming;
    }

    /** In milliseconds; -1 when unknown. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** In milliseconds; -1 when unknown, as for a live stream. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
            // Reports the requested position, not the one the player reaches after seeking.
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** The playlist manager loaded a playlist; it is handed over on the main thread. */
    static void notifyPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** The playlist manager rebuilt a playlist; it is handed over on the main thread. */
    static void notifyPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        // Posted to the main looper, so takePlaylist runs on the thread where start commands also
        // arrive; if the service is gone by then, the copy is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance.get();
                if (service != null) {
                    service.takePlaylist(playlist);
                }
            }
        });
    }

    /**
     * Takes a new copy of a playlist: the one a waiting PLAY asked for, which then plays, or of
     * the one held, keeping the current track. A copy without tracks is left alone.
     */
    private void takePlaylist(Playlist copy) {
        // Re-taking the held instance is skipped, and an empty copy would leave nothing to play.
        if (copy == null || copy.size() == 0 || copy == playlist) {
            return;
        }
        // Only a copy whose id matches the waiting request's PLAYLIST_ID fulfils it; pendingPlay
        // is cleared before play so the request is used once.
        if (pendingPlay != null && copy.id != null && copy.id.equals(pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID))) {
            playlist = copy;
            Intent intent = pendingPlay;
            pendingPlay = null;
            play(intent);
        } else if (copy.isSameAs(playlist)) {
            // Points the copy at the playing track by type and URL; the loop does not stop at a
            // match, so with duplicates the last one wins, and with none the copy keeps its own
            // index.
            for (int i = 0; i < copy.size(); i++) {
                if (AudioItem.isSame(copy.getItem(i), currentItem)) {
                    copy.setCurrentIndex(i);
                }
            }
            // Carries the player state over, so the new copy reports the same state as the
            // service.
            copy.playerState = state;
            playlist = copy;
        }
    }

    /**
     * Plays the track at TRACK_INDEX, or the current one without it; a paused current track
     * resumes. A request for another playlist than the one held waits until that playlist is
     * loaded through its PLAYLIST_LOAD_INTENT.
     */
    private void play(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Example: while holding playlist "a", a request for "b" waits and "b" is loaded; a
        // request with no id plays within the held playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlay = intent;
            // The requested title is shown at once, before its playlist exists.
            setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            try {
                if (loadIntent != null) {
                    loadIntent.send();
                }
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent drops the request, since no loaded playlist will come to
                // fulfil it.
                pendingPlay = null;
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        // Without TRACK_INDEX the current index is used, and a negative current index becomes the
        // first track.
        if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Resumes only when paused on the same index with the same track; otherwise the track is
        // loaded again, for example after a new copy changed what sits at that index.
        if (state == State.Paused && playlist.isCurrentIndex(index) && AudioItem.isSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(State.Playing);
        } else {
            playTrack(index);
        }
    }

    private void skipTo(int index) {
        if (index >= 0) {
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        // The old player is released first, so two players never exist at once.
        releasePlayer();
        AudioItem item = playlist.getItem(index);
        // With no item at the index, playback stops instead of loading anything.
        if (item == null) {
            setState(State.Stopped);
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setNowPlayingText(item.title);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Reset here so an asset never keeps the previous track's streaming flag.
            streaming = false;
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(item.assetPath(playlist.folder));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor can be closed once setDataSource has taken it.
                fd.close();
            } else {
                String cachedFile = getCachedFile(item.url);
                // With no downloaded copy, the URL itself is played over the network, whether it
                // is a file or a live stream.
                streaming = cachedFile == null;
                player.setDataSource(streaming ? item.url : cachedFile);
            }
            setState(State.Preparing);
            // Preparation runs asynchronously and ends in onPrepared or onError; until then the
            // state stays Preparing.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure to open the source, from a missing asset to a bad URL, ends in the
            // Stopped state and an error broadcast.
            fail();
        }
    }

    /** The downloaded copy of a track in the cache, or null when there is none. */
    static String getCachedFile(String url) {
        // Uses the map registered for CACHE_FILENAME; until that map is registered, no track
        // counts as cached.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (cacheMap != null && cacheMap.isCached(url)) {
            String path = cacheMap.getLocalPath(url);
            // A cache entry alone is not enough: the file must still exist on disk, or else the
            // track streams.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Example: with keepPosition on and trackOffset 30000, the track starts 30 seconds in; an
        // offset of 0 starts it at the beginning.
        if (keepPosition && trackOffset > 0) {
            mediaPlayer.seekTo(trackOffset);
        }
        mediaPlayer.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // AUTOMATIC marks this as the end of a track rather than a user skip; a negative index
        // means no next track, so playback stops and the service ends.
        int next = playlist != null ? playlist.next(Playlist.Advance.AUTOMATIC) : -1;
        if (next >= 0) {
            playTrack(next);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail() {
        releasePlayer();
        setState(State.Stopped);
        // currentItem still holds the failed track here, so its title goes into the message.
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.error_unable_to_play, currentItem != null ? currentItem.title : "")));
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        // Ends the started service; a screen still bound keeps it alive until it unbinds.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Nulled so that a second release does nothing.
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Kept in the playlist as well, so whoever holds the playlist can read the player's
            // state.
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
    }

    private void broadcast(Intent intent) {
        // Every broadcast gets the default category, so a receiver's filter must list
        // CATEGORY_DEFAULT to match it.
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
