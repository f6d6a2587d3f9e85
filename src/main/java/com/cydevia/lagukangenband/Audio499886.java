/*
 * Runs a screen that lists a bundled set of audio tracks and plays them through a bound
 * AudioService. Alongside it, AudioCacheService handles downloads, and a background CacheSyncTask
 * keeps each row's cache state in step with the files on storage and with the player. The playlist
 * is either built inline from four resource arrays or loaded, saved and expanded by
 * Audio499886_PlaylistManager. That manager answers through local broadcasts, and
 * PlaylistManagerReceiver turns each answer into a new playlist for both the list adapter and the
 * service. onStart binds both services and registers four receivers, and onStop saves, unbinds and
 * unregisters them, so service-dependent work belongs between those two calls. Row context menus
 * drive set-as ringtone, notification or alarm through two permission steps, as well as sharing,
 * track info dialogs and download actions.
 */
package com.cydevia.lagukangenband;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio499886 extends AndromoActivity implements View.OnClickListener,
        AudioTrackAdapter.OnTrackClickListener, AudioTrackAdapter.OnTrackContextMenuListener {
    private static boolean enabled = true;
    /**
     * One resolver is shared by every instance of this screen. isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();
    private int toolbarColor;
    /**
     * Holds the text last put in the track title, even when the view was missing at the time. It
     * is saved under "StatusText" and restored in onCreate. Several branches compare it with the
     * no_track string to decide whether the title may be replaced.
     */
    private String statusText;
    /**
     * Filled in by playerConnection when the binding arrives and set to null in onDestroy. Until
     * the first connection every use is guarded by a null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Set to true in onStart before bindService returns, not in the connection callback. It
     * therefore means "bound or binding", and it tells onStop whether unbindService must be
     * called.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one task is referenced here. startCacheSync cancels the previous task before
     * starting a new one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The fields from here to trackInfoDescription are the content of the track info dialog (id
     * 2). fillTrackInfo or the tag listener fills them, onPrepareDialog reads them, and
     * onSaveInstanceState keeps them so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up while the progress dialog (id 3) is open. If it is
     * non-null at save time it is restored in onCreate, which also makes the playlist load with a
     * maximum age of 0.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * This URL is saved across recreation under the key "LastBad7Html". A live stream whose URL
     * equals it skips the network lookup and opens the info dialog with only its title. Because
     * the field is volatile, a write from another thread is visible to the UI thread.
     */
    volatile String lastFailedUrl;
    /**
     * When true, the playlist comes from the manager's load/expand path and is saved in onStop.
     * When false, onCreate builds it inline from resources.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    private boolean retainingConfiguration;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made while the refresh menu item did not exist yet, so that
     * onCreateOptionsMenu can apply it later. It is saved across recreation under
     * "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen. The dialog's OK button and cancel
     * listener clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheController cacheController;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays -1 until onCreate resolves it with AppInfo.getNameResId. The share fallbacks use it to
     * name the app.
     */
    int appNameResId = -1;
    /**
     * -1 means no set-as request is pending. It is set and cleared together with pendingTrackIndex.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * activeColor and inactiveColor start at the same built-in value. applyThemeColors replaces
     * both from onCreate and again when the toolbar swatch is ready.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBinding marks a bindService
     * call whose callback has not arrived yet. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    private boolean blinkVisible = false;
    /**
     * The handler is created with the activity, so work posted through it runs on the UI thread.
     * This holds even when the result comes from a lookup task's listener.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Holds the row index taken from the launching intent's "AutoPlayTrack" extra, or -1 when
     * there is none. Whichever of onServiceConnected or refreshPlaylistView first sees both a
     * playlist and a service consumes it and resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Handles the binding to AudioService. On connect it reconciles this screen's playlist with
     * the one the service already holds, performs any pending auto-play and refreshes the
     * controls.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is taken from the binder's reference. Later uses check the result for
            // null.
            Audio499886.this.audioService = (AudioService) ((LocalBinder) binder).reference.get();
            Audio499886.this.serviceBound = true;
            Audio499886.this.updateSeekBarState();
            // If the service is paused on this screen's playlist, the elapsed-time label starts
            // blinking at once so the paused state is visible.
            if (Audio499886.this.audioService != null && Audio499886.this.isPlayingThisPlaylist()
                    && Audio499886.this.audioService.getState() == AudioService.State.Paused) {
                Audio499886.this.startBlinking();
            }
            // There are three cases. If the service holds a non-empty playlist that isSameAs this
            // one, the screen adopts the service's instance so both share one object. If the
            // service holds an empty playlist or none, this screen's playlist is handed over. If
            // the service holds a different non-empty playlist, it is left untouched.
            if (Audio499886.this.playlist != null && Audio499886.this.audioService != null) {
                Playlist servicePlaylist = Audio499886.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio499886.this.playlist.isSameAs(servicePlaylist)) {
                        Audio499886.this.playlist = servicePlaylist;
                        // trackOffset and keep-position are reset in the same way playTrackAt
                        // resets them before handing a playlist to the service.
                        Audio499886.this.audioService.trackOffset = 0;
                        Audio499886.this.audioService.setKeepPosition(false);
                        AudioTrackAdapter adapter = (AudioTrackAdapter) Audio499886.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio499886.this.audioService.setPlaylist(Audio499886.this.playlist);
                    Audio499886.this.audioService.trackOffset = 0;
                    Audio499886.this.audioService.setKeepPosition(false);
                }
                // The intent's explicit track index takes priority over pendingAutoPlay, and both
                // flags are cleared. For example, a launch with AutoPlayTrack=3 calls
                // playTrackAt(3), after which autoPlayTrack becomes -1.
                if (Audio499886.this.autoPlayTrack >= 0) {
                    Audio499886.this.playTrackAt(Audio499886.this.autoPlayTrack);
                    Audio499886.this.autoPlayTrack = -1;
                    Audio499886.this.pendingAutoPlay = false;
                } else if (Audio499886.this.pendingAutoPlay) {
                    Audio499886.this.playTrackAt(0);
                    Audio499886.this.pendingAutoPlay = false;
                }
            }
            // This runs even without a playlist, because getShuffleMode and getRepeatMode read the
            // saved preferences first.
            Audio499886.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio499886.this.serviceBound = false;
        }
    };
    /**
     * Handles the binding to AudioCacheService. On connect it points the service at the shared
     * cache file, asks for this screen's own cache file to be merged when the service reports one,
     * and starts a cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio499886.this.audioCacheService = (AudioCacheService) ((LocalBinder) binder).reference.get();
            Audio499886.this.cacheServiceBound = true;
            AudioCacheService cacheService = Audio499886.this.audioCacheService;
            // The active cache file is switched to AudioService.CACHE_FILENAME. With no cache map
            // loaded, the file is simply made active. With a map that has no current file name,
            // setActiveFile gets true. With a map for another named file, that file is saved and
            // closed before the switch.
            if (AudioService.CACHE_FILENAME.length() > 0) {
                if (cacheService.cacheMap != null) {
                    if (!AudioService.CACHE_FILENAME.equals(cacheService.currentFileName)) {
                        if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
                            cacheService.setActiveFile(AudioService.CACHE_FILENAME, true);
                        } else {
                            cacheService.saveCache(cacheService.currentFileName);
                            cacheService.closeCache(cacheService.currentFileName);
                            cacheService.setActiveFile(AudioService.CACHE_FILENAME, false);
                        }
                    }
                } else {
                    cacheService.setActiveFile(AudioService.CACHE_FILENAME, false);
                }
            }
            if ("Audio499886_cache.dat".length() > 0
                    && !AudioCacheService.isNotFound(cacheService, "Audio499886_cache.dat")
                    && !"Audio499886_cache.dat".equals(cacheService.currentFileName)) {
                // Merges this screen's own cache file into the shared one.
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.cydevia.lagukangenband.extra.FILENAME", "Audio499886_cache.dat");
                intent.putExtra("com.cydevia.lagukangenband.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // The rows are brought in line with the cache as soon as the service is reachable.
            // Until then CacheSyncTask does nothing, because it needs audioCacheService.
            Audio499886.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheController is dropped together with the cache service.
            Audio499886.this.cacheServiceBound = false;
            Audio499886.this.cacheController = null;
        }
    };
    /**
     * Toggles the elapsed-time label between INVISIBLE and VISIBLE, and INVISIBLE keeps
     * the label's space so the row does not shift. Because blinkVisible starts false, the first
     * tick hides the label.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio499886.this.currentTimeView != null) {
                Audio499886.this.currentTimeView.setVisibility(Audio499886.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio499886.this.blinkVisible = !Audio499886.this.blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and the elapsed time once per second. updateSeekBarState starts it,
     * and it reposts itself through seekBar.postDelayed.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio499886.this.audioService != null && Audio499886.this.seekBar != null) {
                int position = Audio499886.this.audioService.getCurrentPosition();
                // A position of -1 means the service has none. The bar then gets -1, which the
                // SeekBar clamps to its minimum, and the label shows 0:00.
                if (position != -1) {
                    Audio499886.this.seekBar.setProgress(position);
                    Audio499886.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Audio499886.this.seekBar.setProgress(position);
                    Audio499886.this.setCurrentTimeText("0:00");
                }
                // The runnable reposts only while the service is playing, so a pause or stop ends
                // the loop. A later Playing broadcast starts it again through updateSeekBarState.
                if (Audio499886.this.audioService.isPlaying()) {
                    Audio499886.this.seekBar.postDelayed(Audio499886.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item and returns it wrapped in the listening_to string. A title
     * gets its non-empty artist, album and year appended in brackets, separated by commas. A web
     * URL follows after a space. Without a title, the URL alone is used.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // For example, a title "Song" with no artist and an album "Best" gives "Song
                // (Best)". With no artist, album or year, the bare title is used.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                description = item.hasWebUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else if (item.url != null && item.url.length() > 0) {
                description = item.url;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * This is the second step of a set-as request, after WRITE_SETTINGS has been granted, and it
     * also needs WRITE_EXTERNAL_STORAGE. requestCode 1, 2 and 3 select ringtone, notification and
     * alarm, and are passed on as RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM. trackIndex is kept in pendingTrackIndex while a dialog or the system prompt is
     * open. Every path that finishes or abandons the request clears both pending fields.
     */
    private void setAsWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Any result other than PERMISSION_GRANTED means the permission is still missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the explanation is shown first. Only the positive button
            // goes on to the system prompt. The stored request code goes with it so
            // onRequestPermissionsResult knows which action to finish.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // The same listener serves both buttons, as showConfirmDialog registers it
                        // twice. Only the positive button keeps the pending fields for the
                        // permission result.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio499886.this.pendingRequestCode = -1;
                                Audio499886.this.pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio499886.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio499886.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Audio499886.this.pendingRequestCode = -1;
                                Audio499886.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio499886.this.pendingRequestCode = -1;
                        Audio499886.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale is due, so the system prompt is shown directly. The pending fields stay
            // set until onRequestPermissionsResult receives the same request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // From here on the storage permission is already held, so the chosen sound type is set
        // straight away.
        switch (requestCode) {
            case 1: {
                this.setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, and the answer comes back to
     * PlaylistManagerReceiver. Callers pass ONE_DAY_IN_MILLISECS as the usual maximum age, or 0
     * while the track info dialog is open or pending.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.cydevia.lagukangenband.Audio499886.PlaylistManager.action.LOAD", null, this, Audio499886_PlaylistManager.class);
        intent.putExtra("com.cydevia.lagukangenband.PlaylistManager.extra.FILENAME", "Audio499886_playlist.json");
        intent.putExtra("com.cydevia.lagukangenband.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the track info fields from the playlist item, plus optional stream statistics. Artist,
     * album and year are always cleared to "", so onPrepareDialog hides those three sections for
     * items handled here.
     */
    void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // The check against ShoutcastInfo.empty() uses reference comparison, so only that exact
        // instance counts as "no info".
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // When the stream reports a song title, the dialog title becomes the item title, then
            // a blank line, then the song title. Otherwise the dialog title is the item title
            // alone.
            this.trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // The statistics are five lines joined by the platform line separator: status, current
            // and unique listeners, peak, maximum and bitrate. Any non-zero serverStatus selects
            // the online label.
            shoutcastText = new StringBuilder()
                    .append(getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Called when a stream lookup finishes. The task fields are cleared at once on the caller's
     * thread, and the dialog work is posted to the UI thread.
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog, so the next showDialog(3)
                    // builds a new one through onCreateDialog.
                    Audio499886.this.removeDialog(3);
                    Audio499886.this.fillTrackInfo(item, info);
                    Audio499886.this.trackInfoScrollY = 0;
                    Audio499886.this.showingTrackInfo = true;
                    Audio499886.this.showDialog(2);
                    Audio499886.this.isNewFailedUrl(item.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the icon and gets the inactive tint. SHUFFLE keeps the current icon and
     * gets the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView == null) {
            return;
        }

        int color;
        switch (mode) {
            case SEQUENTIAL: {
                shuffleView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.inactiveColor;
                break;
            }
            case SHUFFLE: {
                color = this.activeColor;
                break;
            }
            default: {
                shuffleView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, updates the
     * indicator, and stores the mode name under PLAYLIST_MODE. The stored name is what
     * getShuffleMode reports from then on. A non-empty message is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // After onServiceConnected adopts the service's instance, servicePlaylist and
        // this.playlist can be the same object.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse this screen's shuffle order so both playlists play in the same order.
                boolean orderCopied = false;
                // The order is copied only when the service's list is empty or the sizes match.
                // For example, a screen order of 10 entries and a service list of 10 items leads
                // to a copy. A service list of 12 items makes the service playlist shuffle itself
                // instead.
                if (this.playlist != null && this.playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || this.playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                    orderCopied = true;
                }
                if (!orderCopied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(mode);
        // commit writes synchronously, so a getShuffleMode call right after this one already
        // returns the new value.
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon with the inactive tint. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both with the active tint applied at the end.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView == null) {
            return;
        }

        int color;
        switch (mode) {
            case OFF: {
                repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.inactiveColor;
                break;
            }
            case ONE_TRACK: {
                repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = this.activeColor;
                break;
            }
            case ALL_TRACKS: {
                repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = this.activeColor;
                break;
            }
            default: {
                repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The same steps as setShuffleMode: the service first, then this playlist, the indicator, the
     * REPEAT_MODE preference read back by getRepeatMode, and an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Callers pass one click listener that is registered twice, so it tells the choices apart by
     * which: BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause shows. Pause is VISIBLE only when playing is true and the
     * service holds this playlist, and the other button is GONE. Both views are looked up
     * lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * A file counts as available only when the cache service is bound, the name is non-empty, and
     * the path the service resolves for that name exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Returns false for a null URL and for the last URL that failed. For example, with
     * lastFailedUrl "a" the URL "b" gives true and "a" gives false.
     */
    private boolean isNewFailedUrl(String url) {
        return url != null && !url.equals(this.lastFailedUrl);
    }

    /**
     * This is the first step of a set-as request on devices where WRITE_SETTINGS must be granted
     * by the user. The positive button opens the system settings page for this package with
     * request code 50. onActivityResult then checks again and continues with setAsWithPermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio499886.this.pendingRequestCode = -1;
                        Audio499886.this.pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The pending fields stay set while the settings page is open, because
                        // onActivityResult needs them to finish the request.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.cydevia.lagukangenband"));
                        Audio499886.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio499886.this.pendingRequestCode = -1;
                        Audio499886.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio499886.this.pendingRequestCode = -1;
                Audio499886.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's
     * current track. If the service already holds a different playlist that is not isSameAs the
     * new one, the method returns without handing it over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            // When the service holds no playlist, the new one is handed over directly, with no
            // index matching.
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                Playlist current = this.playlist;
                boolean unchanged = true;
                // Holding the same instance counts as unchanged. Otherwise every listed field must
                // match for the playlist to count as unchanged. When nothing changed, the new
                // playlist keeps its own current index.
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!Equality.areEqual(servicePlaylist.name, current.name)
                                || !Equality.areEqual(servicePlaylist.id, current.id)
                                || !Equality.areEqual(servicePlaylist.refreshMode, current.refreshMode)
                                || !Equality.areEqual(servicePlaylist.folder, current.folder)
                                || !Equality.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !Equality.areEqual(servicePlaylist.timestamp, current.timestamp)
                                || !Equality.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                                || !Equality.areEqual(servicePlaylist.expansionState, current.expansionState)
                                || !Equality.areEqual(servicePlaylist.items, current.items)
                                || !Equality.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            unchanged = false;
                        }
                    } else {
                        unchanged = false;
                    }
                }
                if (!unchanged) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the reloaded playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is reused only if the item at that index is still the
                    // service's current item. Otherwise the current item is searched for in the
                    // new list, first by equals and then by URL, ignoring case.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = -1;
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            // For example, if the service plays an item with URL "A.mp3" and the
                            // new list holds "a.mp3" at position 2 but no equal item, the index
                            // becomes 2.
                            if (index == -1) {
                                String url = currentItem.url;
                                if (newPlaylist.items != null && url != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(n).url)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A -1 or out-of-range index leaves the new playlist's own current index in
                    // place. This happens when the playing track is no longer in the list.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so that saveListIndex later records the service's
                // real state for this playlist.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.trackOffset = 0;
        }
    }

    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The color -1 means "take it from the toolbar theme": the theme's text color becomes
     * activeColor. inactiveColor is derived from activeColor through the theme, or equals it when
     * no toolbar theme is set. The transport controls and times use activeColor, and the shuffle
     * and repeat indicators start with inactiveColor.
     */
    private void applyThemeColors(int color) {
        // With -1 and no toolbar theme, activeColor keeps its previous value.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeResId));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, themeResId), this.activeColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeColor);
        }
    }

    /**
     * ringtoneType is RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. The checks
     * run in this order: mounted external storage, a playlist, a valid item, not a live stream,
     * and for a ringtone a phone radio. Every failure shows a long toast. On two error paths
     * getSetAsLabel throws for any other type. SetRingtoneService gets the item together with the
     * playlist folder.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAsLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.cydevia.lagukangenband.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.cydevia.lagukangenband.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.cydevia.lagukangenband.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up on first use and then cached. onStop does not drop this one, unlike
     * trackTitleView and seekBar.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Makes the row the current index and, if the adapter has an item there and the service is
     * bound, sends the play intent for that index. Without a service, only the playlist's current
     * index moves.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioTrackAdapter adapter = (AudioTrackAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.trackOffset = 0;
            this.audioService.setKeepPosition(false);
            // The play request goes through startService with the service's own play action, and
            // the TRACK_INDEX extra selects the row.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.cydevia.lagukangenband.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached view lets updateSeekBarState see trackTitleView == null, so the
            // title is rewritten from the service's now-playing text.
            this.trackTitleView = null;
            // If the binding was lost, the play intent is reused to bind again, and the connection
            // callback refreshes the seek bar.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updateSeekBarState();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the ringtone, notification and alarm types have labels; any other value throws
     * IllegalArgumentException.
     */
    private String getSetAsLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * statusText is stored even when the view cannot be found, so the text survives in the saved
     * state.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service. An empty descriptor
     * carrying the name, modes and id is stored as the manager's current playlist before the
     * EXPAND intent goes out. The result arrives as a PLAYLIST_EXPANDED broadcast, which also
     * stops the refresh spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cydevia.lagukangenband.Audio499886.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio499886_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio499886/" + "playlist_937181_804629_499886";
        playlistExpander.refreshMode = Playlist.RefreshMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.id = this.getClass().getName();
        // The manager reads this static playlist, so it must be set before startService.
        Audio499886_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.cydevia.lagukangenband.PlaylistManager.extra.FILES_RES_ID", R.array.Audio499886_track_files);
        intent.putExtra("com.cydevia.lagukangenband.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio499886_track_titles);
        intent.putExtra("com.cydevia.lagukangenband.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio499886_track_descriptions);
        intent.putExtra("com.cydevia.lagukangenband.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio499886_track_types);
        intent.putExtra("com.cydevia.lagukangenband.PlaylistManager.extra.FILENAME", "Audio499886_playlist.json");
        intent.putExtra("com.cydevia.lagukangenband.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded list to the same JSON file
        // that loadPlaylistFile reads.
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Creates the adapter the first time, with this activity as its click and context-menu
     * listener. On later calls it swaps in the current playlist. It then restores the scroll
     * position and handles any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioTrackAdapter(this, this, this, this.playlist));
        } else {
            AudioTrackAdapter adapter = (AudioTrackAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListIndex();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, because || binds weaker than &&. A session paused or playing on this
                // playlist, or one playing another playlist, is not interrupted.
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                // The request is cleared even when it was not honoured, so a later refresh does
                // not start playback unexpectedly.
                this.autoPlayTrack = -1;
            } else {
                if (!this.pendingAutoPlay) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }
            }
            this.pendingAutoPlay = false;
        }
    }

    /**
     * This preference file holds the repeat and shuffle modes and is separate from the
     * per-activity getPreferences file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.cydevia.lagukangenband.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. When nothing is stored, valueOf receives the OFF default, so the
     * fallbacks below matter only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.readSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.readSavedShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException. The same applies to the shuffle mode below.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            return Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            return Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Uses the activity's own preferences from getPreferences, not the shared AudioActivity
     * file. With no saved index the list scrolls to position 0.
     */
    private void restoreListIndex() {
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * A result of NO_POSITION (no row fully visible) is stored as 0. The playlist's player state
     * and current index are saved alongside it.
     */
    private void saveListIndex() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The bar is reset to 0 and the label to 0:00, but the maximum and the total time are left as
     * they are.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * False when either side is missing. Otherwise Playlist.isSameAs decides whether the service
     * is working on this screen's list.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before Android M the permission is granted at install time, so the method reports true
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * BlinkTimer's own fields are used here. The running flag keeps a second call from posting
     * another tick chain, and hideStatusText stops the timer again.
     */
    private void startBlinking() {
        if (this.blinkTimer != null) {
            BlinkTimer timer = this.blinkTimer;
            if (!timer.running) {
                timer.handler.postDelayed(timer.runnable, timer.intervalMillis);
                timer.running = true;
            }
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED. A read-only medium does not count here,
     * unlike in CacheSyncTask.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present, the refresh_progress layout replaces its icon. Otherwise the
     * request is kept in refreshSpinning for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.refreshSpinning = false;
        } else {
            this.refreshSpinning = true;
        }
    }

    /**
     * Restores the normal refresh icon and drops any remembered spin request.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.refreshSpinning = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. The bar
     * is looked up again on every call because onStop drops the cached view.
     */
    private void updateSeekBarState() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The enabled branch applies only while the service holds this playlist. Otherwise the
            // controls are reset to the no-track state below.
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when the view was dropped, nothing
                    // has been shown yet, or no_track is shown. An error message set by
                    // AudioServiceReceiver therefore stays until one of these holds.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    // Here -1 means no position or duration is known, and those labels show 0:00.
                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }
                    // Starts the one-second progress loop. It is posted on the seek bar and ends
                    // by itself once playback stops.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on every call.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek the service, and only while this playlist is
                        // the one playing. Programmatic setProgress calls arrive with fromUser
                        // false and are ignored.
                        if (fromUser && Audio499886.this.audioService != null) {
                            if (Audio499886.this.isPlayingThisPlaylist()) {
                                Audio499886.this.audioService.seekTo(progress);
                            }
                            Audio499886.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            // Showing no_track here allows the next prepared state to replace the title with the
            // service's text.
            this.setTrackTitle(this.getString(R.string.no_track));
            this.hideStatusText();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager saves whatever playlist is set as its current one, so setCurrentPlaylist must
     * come before startService.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.cydevia.lagukangenband.Audio499886.PlaylistManager.action.SAVE", null, this, Audio499886_PlaylistManager.class);
        intent.putExtra("com.cydevia.lagukangenband.PlaylistManager.extra.FILENAME", "Audio499886_playlist.json");
        Audio499886_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Stopping the blink alone could leave the label INVISIBLE on an off phase, so it is forced
     * back to VISIBLE.
     */
    private void hideStatusText() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getEventName();
        this.getActivityTitleForAnalytics();
        AnalyticsHolder.logEvent("Audio", "Play", "Audio499886");
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Only rows with an item offer track info. Rows without one get the generic header
                // but still show the set-as and share choices.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone choice is hidden on devices without a phone radio, the same case that
            // setAsRingtone refuses with a toast.
            if (this.showRingtoneOption && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (audioItem != null) {
                this.addTrackActions(menu, position, audioItem);
            }
        }
    }

    /**
     * Offers the play and download choices that apply to the row: pause or resume and stop for
     * the current track of the playing list, play for the others; download (and play) for a
     * downloadable track the cache doesn't hold, cancel while it downloads, delete once it is
     * downloaded; reset position for a track that can keep one.
     */
    private void addTrackActions(ContextMenu menu, int position, AudioItem audioItem) {
        // A row counts as current when the service plays this playlist, the row is the playlist's
        // current index, and the service is not stopped.
        boolean current = this.isPlayingThisPlaylist() && this.playlist.isCurrentIndex(position)
                && !this.audioService.isStopped();
        // Group 14 plays another row, 15 resumes the paused current row, and 16 pauses it. Groups
        // 14 and 15 share the same handler.
        if (!current) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        } else if (this.audioService.isPaused()) {
            menu.add(15, position, 0, R.string.audio_context_menu_play);
        } else {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (current) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Live streams end the menu here, so they never get reset-position or download choices.
        if (audioItem.type.isLiveStream()) {
            return;
        }
        menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        // Download choices need a bound cache service and a downloadable item.
        if (this.audioCacheService == null || !audioItem.isDownloadable()) {
            return;
        }
        CacheItem.Status status = this.audioCacheService.getItem(audioItem.url).status;
        // Queued or downloading items offer cancel (13). A cached item offers delete (19).
        // Anything else offers download-and-play (11) and download (12).
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        } else if (this.audioCacheService.isCached(audioItem.url)) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        } else {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio499886_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setAsWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // Play always hands this screen's playlist to the service first. It then plays the
                // playlist's current index, or index 0 when there is no playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.trackOffset = 0;

                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                playIntent.putExtra("com.cydevia.lagukangenband.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.cydevia.lagukangenband.extra.PLAYER_TYPE", 0);
                this.startService(playIntent);

                getEventName();
                this.getActivityTitleForAnalytics();
                AnalyticsHolder.logEvent("Audio", "Play", "Audio499886");
            }
            return;
        }
        if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            return;
        }
        if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            return;
        }
        if (id == R.id.prev) {
            // While the service plays this playlist, previous and next go to the service.
            // Otherwise only this playlist's current index moves and the rows are redrawn, with no
            // playback.
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.Advance.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the mode read back from the
        // preferences.
        if (id == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
            return;
        }
        // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
        // naming the new mode.
        if (id == R.id.indicator_repeat) {
            switch (this.getRepeatMode()) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        if (menuItemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1: {
                        // The show flag is checked again so a disabled option does nothing, even
                        // if a menu built earlier still shows it.
                        if (!this.showRingtoneOption) break;
                        if (this.canWriteSettings()) {
                            this.setAsWithPermission(1, menuItemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(1, menuItemId);
                        break;
                    }
                    case 2: {
                        if (!this.showNotificationOption) break;
                        if (this.canWriteSettings()) {
                            this.setAsWithPermission(2, menuItemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(2, menuItemId);
                        break;
                    }
                    case 3: {
                        if (!this.showAlarmOption) break;
                        if (this.canWriteSettings()) {
                            this.setAsWithPermission(3, menuItemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(3, menuItemId);
                        break;
                    }
                    // Share sends the describeTrack text as plain text. Without a playlist or an
                    // item there, a toast is shown and no chooser opens.
                    case 4: {
                        if (!this.showShareOption) break;
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(menuItemId);
                            if (audioItem != null) {
                                String shareText = this.describeTrack(audioItem);
                                // An empty text falls back to "listening to" followed by the app
                                // name.
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, AppInfo.getName(this, this.appNameResId));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                        break;
                    }
                    default: {
                        boolean logPlayEvent = false;
                        switch (groupId) {
                            case 11: {
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(menuItemId);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        // Download-and-play hands the cache service a
                                        // PendingIntent that later sends PLAY for this row to
                                        // AudioService. That way playback can start when the
                                        // download completes, even if this screen is gone.
                                        int requestCode = RequestCodes.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("com.cydevia.lagukangenband.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.cydevia.lagukangenband.extra.TRACK_INDEX", menuItemId);
                                        playIntent.putExtra("com.cydevia.lagukangenband.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.cydevia.lagukangenband.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        // The manager prefix and the nested load PendingIntent let
                                        // the service reload this screen's playlist file by
                                        // itself.
                                        playIntent.putExtra("com.cydevia.lagukangenband.extra.PLAYLIST_MANAGER_PREFIX", Audio499886_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.cydevia.lagukangenband.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio499886_PlaylistManager.createLoadIntent(this, "Audio499886_playlist.json");
                                        // Each PendingIntent gets its own request code from
                                        // RequestCodes.next(). PendingIntent equality ignores
                                        // extras, so a shared code would let a later request
                                        // overwrite an earlier one.
                                        playIntent.putExtra("com.cydevia.lagukangenband.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (autoplayIntent != null) {
                                            // When the cache service is bound it is called
                                            // directly. Otherwise a DOWNLOAD intent with the same
                                            // URL and autoplay extras starts it.
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.download(audioItem.url, false, true, autoplayIntent);
                                            } else {
                                                Intent downloadIntent = new Intent("com.cydevia.lagukangenband.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.cydevia.lagukangenband.extra.FROM_URI", audioItem.url);
                                                downloadIntent.putExtra("com.cydevia.lagukangenband.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.cydevia.lagukangenband.extra.AUTOPLAY_INTENT", autoplayIntent);
                                                this.startService(downloadIntent);
                                            }
                                            // Analytics is logged only when the download request
                                            // went out.
                                            logPlayEvent = true;
                                        } else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                break;
                            }
                            // A plain download, either by a direct call or by a DOWNLOAD intent
                            // with AUTOPLAY false, depending on whether the cache service is
                            // bound.
                            case 12: {
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(menuItemId);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        if (this.audioCacheService == null) {
                                            Intent intent = new Intent("com.cydevia.lagukangenband.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.cydevia.lagukangenband.extra.FROM_URI", audioItem.url);
                                            intent.putExtra("com.cydevia.lagukangenband.extra.AUTOPLAY", false);
                                            this.startService(intent);
                                        } else {
                                            this.audioCacheService.download(audioItem.url);
                                        }
                                    }
                                }
                                break;
                            }
                            // Cancel works only with a bound cache service, and only while the
                            // URL's status is QUEUED or DOWNLOADING. The CANCEL intent names the
                            // active cache file and a timestamp.
                            case 13: {
                                if (this.playlist != null && this.audioCacheService != null) {
                                    AudioItem audioItem = this.playlist.getItem(menuItemId);
                                    if (audioItem != null) {
                                        AudioCacheService audioCacheService = this.audioCacheService;
                                        String fromUri = audioItem.url;
                                        if (audioCacheService.cacheMap != null && fromUri != null && fromUri.length() > 0) {
                                            CacheItem.Status status = audioCacheService.cacheMap.getStatus(fromUri);
                                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                                Intent intent = new Intent("com.cydevia.lagukangenband.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                                intent.putExtra("com.cydevia.lagukangenband.extra.FROM_URI", fromUri);
                                                intent.putExtra("com.cydevia.lagukangenband.extra.TIMESTAMP", System.currentTimeMillis());
                                                intent.putExtra("com.cydevia.lagukangenband.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFileName);
                                                audioCacheService.startService(intent);
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                            case 14:
                            case 15: {
                                this.playTrackAt(menuItemId);
                                logPlayEvent = true;
                                break;
                            }
                            // Pause and stop act only if the row is still the current row of the
                            // playing playlist, since the menu may have been built before the
                            // track changed.
                            case 16: {
                                if (this.audioService != null && this.playlist != null && (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemId))) {
                                    this.audioService.trackOffset = 0;
                                    this.audioService.setKeepPosition(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                }
                                break;
                            }
                            case 17: {
                                if (this.audioService != null && this.playlist != null && (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemId))) {
                                    this.audioService.trackOffset = 0;
                                    this.audioService.setKeepPosition(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                }
                                break;
                            }
                            // Reset position on the current row also seeks the player to 0. Any
                            // other row just has its saved progress cleared, which needs the cache
                            // service.
                            case 18: {
                                if (this.audioService != null && this.playlist != null) {
                                    boolean executeUpdate = false;
                                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemId)) {
                                        this.audioService.trackOffset = 0;
                                        this.audioService.setKeepPosition(false);
                                        this.audioService.seekTo(0);
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setItemProgress(this.playlist.getTrackUrl(menuItemId), 0);
                                        }
                                        executeUpdate = true;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setItemProgress(this.playlist.getTrackUrl(menuItemId), 0);
                                        executeUpdate = true;
                                    }
                                    if (executeUpdate) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                break;
                            }
                            // Delete uses the bound cache service when it is available, and a
                            // DELETE intent otherwise.
                            case 19: {
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(menuItemId);
                                    if (audioItem != null) {
                                        if (this.audioCacheService == null) {
                                            Intent intent = new Intent("com.cydevia.lagukangenband.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.cydevia.lagukangenband.extra.FROM_URI", audioItem.url);
                                            this.startService(intent);
                                        } else {
                                            this.audioCacheService.deleteCache(audioItem.url);
                                        }
                                    }
                                }
                                break;
                            }
                            // Unknown groups return through the superclass without logging
                            // analytics.
                            default: {
                                return super.onContextItemSelected(item);
                            }
                        }
                        if (logPlayEvent) {
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            AnalyticsHolder.logEvent("Audio", "Play", "Audio499886");
                        }
                        break;
                    }
                }
            } else if (this.playlist != null) {
                // Group 6 stores the item and opens the progress dialog. onPrepareDialog(3) then
                // starts the tag or stream lookup for it.
                AudioItem audioItem = this.playlist.getItem(menuItemId);
                if (audioItem != null) {
                    this.gettingTrackInfo = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio499886_activity_title);
        // The music_controls stub holds the transport controls. If inflation yields nothing, the
        // stub is hidden.
        ViewStub stub = this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Every control is wired to onClick, which dispatches by view id.
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton stopButton = this.findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The list assumes fixed-size rows and uses a vertical linear layout. layoutManager is
        // also used by restoreListIndex and saveListIndex.
        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getNameResId(this);
        }
        boolean trackInfoPending;
        // The keys here mirror onSaveInstanceState. A saved gettingTrackInfo counts as a pending
        // info request.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfo != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // Spinner and refresh-item state are restored so that onCreateOptionsMenu can rebuild
            // the menu as it was.
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // The "AutoPlayTrack" extra defaults to -1, which means no auto-play.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;
        // While the manager is already loading, no second load is started. The flags are restored
        // instead, and the spinner is shown if an expansion is running.
        if (!Audio499886_PlaylistManager.isLoading(this)) {
            // In the expandable case the playlist arrives later through PlaylistManagerReceiver,
            // not in onCreate.
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylistFile(!this.showingTrackInfo && !trackInfoPending ? Audio499886_PlaylistManager.ONE_DAY_IN_MILLISECS : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio499886/" + "playlist_937181_804629_499886";
                playlistExpander.state = Playlist.PlaylistExpander.State.LOADING;
                Resources resources = this.getResources();
                // The four arrays are parallel: entry i of each describes track i.
                String[] files = resources.getStringArray(R.array.Audio499886_track_files);
                String[] titles = resources.getStringArray(R.array.Audio499886_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio499886_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio499886_track_types);
                playlistExpander.items = null;
                playlistExpander.state = Playlist.PlaylistExpander.State.LOADING;
                boolean cancelled = false;
                // All four arrays must exist and have equal lengths. Otherwise items stays null,
                // but the playlist is still marked LOADED with a timestamp. For example, 5 files
                // with 4 titles give no items.
                if (files != null && titles != null && descriptions != null && types != null
                        && files.length == titles.length && files.length == descriptions.length
                        && files.length == types.length) {
                    playlistExpander.items = new ArrayList<>(files.length);
                    int length = files.length;
                    for (int i = 0; i < length; i++) {
                        if (playlistExpander.state == Playlist.PlaylistExpander.State.CANCELLED) {
                            cancelled = true;
                            break;
                        }
                        // Each type string must name an AudioItem.Type constant, or valueOf throws
                        // IllegalArgumentException.
                        AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                        AudioItem.Builder itemBuilder = new AudioItem.Builder();
                        itemBuilder.url = files[i];
                        itemBuilder.title = titles[i];
                        itemBuilder.description = descriptions[i];
                        itemBuilder.type = type;
                        playlistExpander.items.add(itemBuilder.build());
                    }
                }
                if (!cancelled) {
                    playlistExpander.timestamp = System.currentTimeMillis();
                    playlistExpander.state = Playlist.PlaylistExpander.State.LOADED;
                }
                // The saved modes are applied, so an inline playlist starts with the user's last
                // shuffle and repeat choice.
                playlistExpander.refreshMode = Playlist.RefreshMode.AUTOMATIC;
                playlistExpander.shuffleMode = this.getShuffleMode();
                playlistExpander.repeatMode = this.getRepeatMode();
                playlistExpander.id = this.getClass().getName();
                // With the playlist built, the view is filled at once. Auto-play waits for the
                // service if it is not bound yet.
                this.playlist = playlistExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            // Without saved state the flags are worked out fresh. With saved state, the values
            // restored above are kept.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio499886_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // The volume keys change playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AppInitializer.loadAd(this, this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the colors from the toolbar theme, until
        // onToolbarSwatchReady supplies real ones.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio499886.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio499886.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the lookup task and removes the
                        // dialog, so its result can no longer show the info dialog through cleared
                        // fields.
                        if (Audio499886.this.trackInfoTask != null) {
                            Audio499886.this.trackInfoTask.cancel(true);
                            Audio499886.this.trackInfoTask = null;
                            Audio499886.this.gettingTrackInfo = null;
                            Audio499886.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * The refresh item stays only when needRefreshAction is set, and a spin requested before the
     * menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The spinner request is applied here only after refreshMenuItem is set, since
        // showRefreshAction needs the item.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AppInitializer.loadAd(this, this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfo = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Scrolls to the playing row only while this playlist is active and not stopped.
            // Otherwise a toast says there is no current track.
            case R.id.goto_current_track: {
                if (this.isPlayingThisPlaylist() && !this.audioService.isStopped()) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding, so restoreListIndex returns to it
                // when the new list arrives.
                this.saveListIndex();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                AnalyticsHolder.logEvent("Audio", "Refresh", "Audio499886");
                handled = true;
                break;
            }
            // Each repeat item needs a playlist to count as handled.
            case R.id.repeat_mode_all: {
                handled = this.playlist != null;
                if (handled) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            case R.id.repeat_mode_off: {
                handled = this.playlist != null;
                if (handled) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                handled = this.playlist != null;
                if (handled) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.share: {
                String text = "";
                // A prepared service shares its now-playing text, unless that text is no_track,
                // followed by the current item's web URL. Without that, the playlist's current
                // item is described.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeTrack(this.playlist.getCurrentItem());
                }
                // When there is nothing to share, the text falls back to the app name.
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, AppInfo.getName(this, this.appNameResId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.saveListIndex();
        this.retainingConfiguration = false;
    }

    /**
     * Each optional section (artist, album, year, Shoutcast, description) shows its heading,
     * divider and text only when the text is non-empty; otherwise all three are GONE. The
     * title falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set and the view exists.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to track_has_no_title.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restores the scroll position once the dialog has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio499886.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for gettingTrackInfo. A live stream queries Shoutcast
            // unless its URL is lastFailedUrl, in which case the dialog opens with the title only.
            // Assets are read through an asset file descriptor and other items by URL. Without an
            // item the progress dialog is removed with a toast that no info could be had.
            final AudioItem trackItem = this.gettingTrackInfo;
            // Without an item, the last branch posts TrackInfoUnavailable.
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (this.isNewFailedUrl(trackItem.url)) {
                        this.gettingTrackInfo = trackItem;
                        // A failed lookup also records the URL in lastFailedUrl.
                        ShoutcastInfoTask.Listener shoutcastListener = new TrackInfoShoutcastListener(this, trackItem);
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastListener);
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{trackItem.url});
                        return;
                    }
                    // A live stream whose URL already failed opens the info dialog at once with
                    // the empty stream info, so only its title and description show.
                    this.showTrackInfoDialog(trackItem, ShoutcastInfo.empty());
                    return;
                }
                this.gettingTrackInfo = trackItem;
                // Called with the tags the reader found. The fields are cleared at once, and the
                // dialog update is posted to the UI thread.
                TrackTagsListener tagsListener = new TrackTagsListener() {
                    @Override
                    public void onTagsRead(final String title, final String artist, final String album, final String year) {
                        Audio499886.this.trackInfoTask = null;
                        Audio499886.this.gettingTrackInfo = null;
                        if (Audio499886.this.handler != null) {
                            Audio499886.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio499886.this.removeDialog(3);
                                    // An empty tag title falls back to the playlist title. Artist,
                                    // album and year are taken as read, and the description comes
                                    // from the playlist.
                                    Audio499886.this.trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
                                    Audio499886.this.trackInfoArtist = artist;
                                    Audio499886.this.trackInfoAlbum = album;
                                    Audio499886.this.trackInfoYear = year;
                                    Audio499886.this.trackInfoShoutcast = "";
                                    Audio499886.this.trackInfoDescription = trackItem.description;
                                    Audio499886.this.trackInfoScrollY = 0;
                                    Audio499886.this.showingTrackInfo = true;
                                    Audio499886.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are read through a file descriptor. Other items go to UrlTagReaderTask by
                // URL.
                if (trackItem.isAsset()) {
                    AssetTagReaderTask assetTask = new AssetTagReaderTask(tagsListener);
                    this.trackInfoTask = assetTask;
                    try {
                        String fileName = trackItem.url;
                        String folder = this.playlist.folder;
                        // The asset path is the playlist folder plus "/" plus the URL, or the URL
                        // alone when the folder is null or empty. For example, folder "music" and
                        // URL "a.mp3" give "music/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException iOException) {
                        // If the asset cannot be opened as a descriptor, the info dialog still
                        // opens, filled only from the playlist item.
                        iOException.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackInfo = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio499886.this.removeDialog(3);
                                    Audio499886.this.fillTrackInfo(trackItem, null);
                                    Audio499886.this.trackInfoScrollY = 0;
                                    Audio499886.this.showingTrackInfo = true;
                                    Audio499886.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                UrlTagReaderTask urlTask = new UrlTagReaderTask(tagsListener);
                this.trackInfoTask = urlTask;
                urlTask.execute(new String[]{trackItem.url});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new TrackInfoUnavailable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the ones setAsWithPermission uses. An empty grantResults, which the
     * platform delivers when the prompt is interrupted, counts as denied. The track comes from
     * pendingTrackIndex, which is cleared here whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AppInitializer.refresh();
            PlaylistStatus status = Audio499886_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistFile(Audio499886_PlaylistManager.ONE_DAY_IN_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }
        outState.putString("LastBad7Html", this.lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view, so the info dialog reopens
        // at the same spot.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * serviceBinding keeps a second bindService from starting before the first callback arrives.
     * Each receiver is registered with LocalBroadcastManager only
     * when none is present, and onStop removes it.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type comes from PodcastPreferences on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The START action asks for player type 0. Playback state then arrives through
        // playerConnection and AudioServiceReceiver.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.cydevia.lagukangenband.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cydevia.lagukangenband.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            // The flag is set before bindService so that a repeated onStart does not bind twice.
            this.cacheServiceBound = true;
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // All four receivers listen through LocalBroadcastManager, so only broadcasts sent inside
        // this app reach them.
        if (this.audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(AudioCacheService.ACTION_STATUS_CHANGE);
            intentFilter.addAction(AudioCacheService.ACTION_DOWNLOADED);
            intentFilter.addAction(AudioCacheService.ACTION_DELETED);
            intentFilter.addAction(AudioCacheService.ACTION_LOADED);
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, intentFilter);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cydevia.lagukangenband.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cydevia.lagukangenband.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cydevia.lagukangenband.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cydevia.lagukangenband.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cydevia.lagukangenband.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cydevia.lagukangenband.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.cydevia.lagukangenband.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cydevia.lagukangenband.Audio499886.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.cydevia.lagukangenband.Audio499886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.cydevia.lagukangenband.Audio499886.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.cydevia.lagukangenband.Audio499886.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.cydevia.lagukangenband.Audio499886.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // The controls are brought in line at once. If the service is not bound yet, they show the
        // no-track state until the connection arrives.
        this.updateSeekBarState();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio499886_PlaylistManager.isSaving(this)) {
            this.savePlaylistFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // serviceBinding is included because a bind whose callback has not arrived still has to be
        // matched by unbindService.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping these views makes the next lookup go through findViewById again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColorPrimary) {
        if (vibrantColor != -1) {
            this.toolbarColor = vibrantColor;
            LinearLayout controlsLayout = this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColorPrimary);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cydevia.lagukangenband.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.cydevia.lagukangenband.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Handles the manager's answers. LOADED and EXPANDED install the manager's current playlist,
     * NOT_LOADED falls back to expanding from resources, and an ERROR with ERROR_EXPANDING stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // playThis is decided before this.playlist is replaced. It becomes false when there is
            // no service, or when the service holds a playlist that is not isSameAs the old one.
            boolean playThis = true;
            if ("com.cydevia.lagukangenband.Audio499886.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Because && binds tighter than ||, a service that holds no playlist still allows
                // the hand-over.
                if (Audio499886.this.audioService == null || Audio499886.this.audioService.getPlaylist() != null
                        && !Audio499886.this.audioService.getPlaylist().isSameAs(Audio499886.this.playlist)) {
                    playThis = false;
                }
                // The saved modes override whatever the loaded file contained.
                Playlist.RepeatMode repeatMode = Audio499886.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio499886.this.getShuffleMode();
                Playlist newPlaylist = Audio499886_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio499886.this.playlist = newPlaylist;
                    Audio499886.this.playlist.repeatMode = repeatMode;
                    Audio499886.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may already hand the playlist over while carrying the
                    // playing track's index. The playThis step below repeats the hand-over for the
                    // case where the service is free.
                    Audio499886.this.syncServicePlaylist(Audio499886.this.playlist);
                    Audio499886.this.refreshPlaylistView();
                    Audio499886.this.updateModeIndicators();
                    // Saving writes the list back with the modes applied above.
                    Audio499886.this.savePlaylistFile();
                    if (playThis) {
                        Audio499886.this.audioService.setPlaylist(Audio499886.this.playlist);
                        Audio499886.this.audioService.trackOffset = 0;
                    }
                    Audio499886.this.updateSeekBarState();
                    if (Audio499886.this.audioService != null && Audio499886.this.isPlayingThisPlaylist()
                            && Audio499886.this.audioService.getState() == AudioService.State.Paused) {
                        Audio499886.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.cydevia.lagukangenband.Audio499886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio499886.this.expandPlaylist();
                return;
            }
            if ("com.cydevia.lagukangenband.Audio499886.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio499886.this.audioService == null || Audio499886.this.audioService.getPlaylist() != null
                        && !Audio499886.this.audioService.getPlaylist().isSameAs(Audio499886.this.playlist)) {
                    playThis = false;
                }
                Playlist.RepeatMode repeatMode = Audio499886.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio499886.this.getShuffleMode();
                Playlist newPlaylist = Audio499886_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio499886.this.playlist = newPlaylist;
                    Audio499886.this.playlist.repeatMode = repeatMode;
                    Audio499886.this.playlist.shuffleMode = shuffleMode;
                    Audio499886.this.syncServicePlaylist(Audio499886.this.playlist);
                    Audio499886.this.refreshPlaylistView();
                    Audio499886.this.updateModeIndicators();
                    if (playThis) {
                        Audio499886.this.audioService.setPlaylist(Audio499886.this.playlist);
                        Audio499886.this.audioService.trackOffset = 0;
                    }
                }
                // The spinner stops even if the manager had no playlist to offer.
                Audio499886.this.hideRefreshAction();
                return;
            }
            if (!"com.cydevia.lagukangenband.Audio499886.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.cydevia.lagukangenband.Audio499886.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.cydevia.lagukangenband.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio499886.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A cache change redraws the rows and brings their cache states in line with the files.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every cache broadcast (status change, downloaded, deleted, loaded) redraws the rows
            // and starts a fresh sync.
            RecyclerView.Adapter adapter = Audio499886.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            Audio499886.this.startCacheSync();
        }
    }

    /**
     * Runs a new CacheSyncTask in place of one still running.
     */
    private void startCacheSync() {
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    /**
     * Reflects the service's broadcasts in the controls. Broadcasts are ignored unless the service
     * is working on this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio499886.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("com.cydevia.lagukangenband.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.cydevia.lagukangenband.extra.STATE");
                intent.getIntExtra("com.cydevia.lagukangenband.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw, so the service must always send it.
                switch (AudioService.State.valueOf(state)) {
                    // Preparing shows the pause button before playback starts and resets the bar
                    // to 0:00.
                    case Preparing:
                        if (Audio499886.this.audioService != null) {
                            Audio499886.this.setTrackTitle(Audio499886.this.audioService.getNowPlayingText());
                        }
                        Audio499886.this.updatePlayPauseButtons(true);
                        Audio499886.this.hideStatusText();
                        if (Audio499886.this.seekBar != null) {
                            Audio499886.this.seekBar.setProgress(0);
                        }
                        Audio499886.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar and blanks the title, unless the title already shows
                    // no_track.
                    case Stopped:
                        Audio499886.this.resetSeekBar();
                        Audio499886.this.updatePlayPauseButtons(false);
                        Audio499886.this.hideStatusText();
                        if (Audio499886.this.statusText != null
                                && !Audio499886.this.statusText.equals(Audio499886.this.getString(R.string.no_track))) {
                            Audio499886.this.setTrackTitle("");
                        }
                        break;
                    // Playing refreshes everything through updateSeekBarState, which also restarts
                    // the progress loop.
                    case Playing:
                        Audio499886.this.updateSeekBarState();
                        Audio499886.this.updatePlayPauseButtons(true);
                        Audio499886.this.hideStatusText();
                        break;
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        Audio499886.this.updatePlayPauseButtons(false);
                        Audio499886.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after each state change so their play markers follow the
                // service.
                RecyclerView.Adapter adapter = Audio499886.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.cydevia.lagukangenband.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio499886.this.seekBar != null) {
                    int position = intent.getIntExtra("com.cydevia.lagukangenband.extra.SEEK_POSITION", 0);
                    Audio499886.this.seekBar.setProgress(position);
                    Audio499886.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // An empty now-playing text shows no_track. While the service is stopped, any other
            // text is blanked unless no_track is already shown.
            if ("com.cydevia.lagukangenband.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.cydevia.lagukangenband.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Audio499886.this.audioService != null && Audio499886.this.audioService.getState() == AudioService.State.Stopped
                            && Audio499886.this.statusText != null
                            && !Audio499886.this.statusText.equals(Audio499886.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio499886.this.getString(R.string.no_track);
                }
                Audio499886.this.setTrackTitle(text);
                return;
            }
            // Error messages replace the title. TRACK_CHANGED needs no handling here.
            if (!"com.cydevia.lagukangenband.broadcast.TRACK_CHANGED".equals(action)
                    && "com.cydevia.lagukangenband.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.cydevia.lagukangenband.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio499886.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Runs doInBackground off the UI thread and reads the activity's playlist and services from
     * there. It returns whether any cache entry changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute, because this task reads everything through the
         * activity.
         */
        Audio499886 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // A read-only mount counts as available, since only the presence of the cached
                // files is checked.
                String externalStorageState = Environment.getExternalStorageState();
                boolean storageAvailable = "mounted".equals(externalStorageState) || "mounted_ro".equals(externalStorageState);
                boolean connected = ConnectivityCheck.isAvailable();
                // With the player bound, the play state of the current track is also written into
                // the cache. Without it, only the file checks in the else branch run.
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When another playlist is playing, AudioItem.empty() stands in for the
                    // current item, so no row counts as current unless that item carries a URL.
                    if (playingThis) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every row, so a replacement sync or onStop
                    // ends it early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem trackItem = activity.playlist.getItem(index);
                        if (trackItem != null) {
                            String url = trackItem.url;
                            boolean isCurrent;
                            // URLs are compared after normalizeUrl and without regard to case, so
                            // the same stream written differently still counts as current.
                            if (currentItem != null && trackItem.url != null && currentItem.url != null) {
                                isCurrent = AudioItem.normalizeUrl(trackItem.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
                            } else {
                                isCurrent = false;
                            }
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A cached flag whose file is gone or unreadable is cleared.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // A DOWNLOADED entry without the flag gets it when the file
                                    // exists, and falls back to NONE when it does not.
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                // Queued items are downloaded again only when ConnectivityCheck
                                // reports a connection, and only if they are downloadable and not
                                // live.
                                CacheItem.Status status = cacheItem.status;
                                if (connected && status == CacheItem.Status.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(trackItem.url);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    // A row still marked PLAYING or STREAMING that is no longer
                                    // the service's current track is set to STOPPED.
                                    activity.audioCacheService.setItemState(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row gets STREAMING or PLAYING while the service plays,
                            // depending on isStreaming, and PAUSED while it is paused.
                            if (playingThis && isCurrent) {
                                CacheItem.Status status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.Status.STREAMING;
                                    } else {
                                        status = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused, such as
                                    // one preparing or stopped, keeps its cache state.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setItemState(url, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the cached flag and the DOWNLOADED state are
                    // checked against the files.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem trackItem = activity.playlist.getItem(index);
                        if (trackItem != null) {
                            String url = trackItem.url;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result is autoboxed to Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only when something changed and the task was not cancelled, so
            // a superseded sync does not touch the list.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
