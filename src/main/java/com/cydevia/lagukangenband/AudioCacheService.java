package com.cydevia.lagukangenband;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service that implements AudioCacheController. It keeps the cache maps,
 * downloads items into the cache and publishes cache events as local
 * broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    // Local broadcast manager used for all cache events
    LocalBroadcastManager broadcastManager;


    // Cache maps registered by file name. The map is static, so the
    // registered cache maps are shared by everything in the process.
    private static Map<String, AudioCacheMap> cacheMaps;

    /** The current file name of the cache map */
    String currentFileName = "";
    /**
     * Capacity passed to every new AudioCacheMap created by this service.
     */
    static int defaultCapacity() {
        return 1024;
    }
    /**
     * A successful delete is broadcast with the key as EXTRA_FROM_URI and the path as
     * EXTRA_TO_PATH. A failure becomes ACTION_ERROR with a message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean deleted) {
            if ( deleted ) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
                        path));
            }
        }
    };
    /**
     * Must stay below deleteListener. Field initializers run in order, so moving this line up
     * would pass a null listener to the map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);
    private CacheStatusListener statusListener;
    /**
     * Every status change stamps lastUpdateTime, which makes hasChanged true until the next
     * completed save. The broadcast carries the status name and the item key.
     */
    private CacheStatusListener statusListenerForMap = new CacheStatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            // Mark the map as changed, so that it is saved later
            lastUpdateTime = System.currentTimeMillis();

            // Broadcast the status change of the item
            Intent intent = new Intent();
            intent.setAction(ACTION_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(intent);

            if ( statusListener != null )
                statusListener.onStatusChanged(key, status);
        }
    };
    /**
     * Name of the load in flight, where "" means none. It blocks a second load of the same name
     * and is matched against loader results.
     */
    private String loadingFileName;

    /**
     * Name of a load to start after the current save finishes, where "" means none. It is cleared
     * once loadCache starts that name.
     */
    private String pendingLoadFileName = "";
    /**
     * Name of the save in flight, where "" means none. It is matched against saver results.
     */
    private String savingFileName;
    private long lastUpdateTime;
    private long lastSaveTime;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of counted downloads that still keep the service in the foreground.
     */
    private int activeDownloads;
    /**
     * Kept null while empty, and created again on the first add.
     */
    private Set<String> pendingUrls;

    /**
     * @param intent
     *            Not used.
     * @return An instance of the LocalBinder with a typed reference to itself
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Local clients get a typed reference to this service.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            // Channels exist only from Android O on. This id must match the one passed to the
            // NotificationCompat.Builder.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replace a missing or empty cache map
        if ( cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);
        }
        // Add listeners to the map
        cacheMap.statusListener = statusListenerForMap;

        // Register the receivers
        if (downloaderReceiver == null) {
            // Each receiver is created and registered once. The action strings must match what the
            // sending services broadcast.
            IntentFilter filter = new IntentFilter(
                    "com.cydevia.lagukangenband.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cydevia.lagukangenband.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cydevia.lagukangenband.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cydevia.lagukangenband.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cydevia.lagukangenband.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(
                        downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.cydevia.lagukangenband.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cydevia.lagukangenband.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cydevia.lagukangenband.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(
                        saverReceiver, filter);
                // Starts with no save in flight, so the first startSaver call is not blocked.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.cydevia.lagukangenband.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cydevia.lagukangenband.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cydevia.lagukangenband.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cydevia.lagukangenband.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(
                        loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.cydevia.lagukangenband.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cydevia.lagukangenband.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cydevia.lagukangenband.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver!=null) {
                broadcastManager.registerReceiver(
                        updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM do nothing here beyond bringing the service up.
        if (action.equals(AudioCacheService.ACTION_START)) {
        } else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            // Fall back to the current file name
            String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED, save only when the map changed after the last save
            boolean ifChanged = intent.getBooleanExtra(
                    AudioCacheService.EXTRA_ONLY_IF_CHANGED, false);
            if (!ifChanged || hasChanged()) {
                saveCache(fileName);
            }
        } else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {

            String fileName = intent
                    .getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadCache(fileName);
        } else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
        } else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // The overwrite flag is read from a literal key, not from a constant of this class.
            boolean overwrite = intent.getBooleanExtra("com.cydevia.lagukangenband.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(fromUri, overwrite, autoPlay, pi);
        } else if (action.equals(AudioCacheService.ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCache(fromUri);
        }

        // With START_NOT_STICKY the system does not restart this service after killing it, so no
        // null intent is delivered here.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Unregisters the receivers, saves the cache map if it has changed and
     * detaches the listeners from the map.
     */
    @Override
    public void onDestroy() {
        // Unregister the receivers
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(
                    downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(
                    saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(
                    loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(
                    updaterReceiver);
            updaterReceiver = null;
        }

        // Save unsaved changes
        saveIfChanged();

        // Detach the listeners from the map
        if (cacheMap != null) {
            // The map can still be reachable through the static cacheMaps registry. Clearing the
            // listeners keeps it from calling back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    // Returning true lets onRebind be called for new clients
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /** The action to START the service */
    public static final String ACTION_START = "com.cydevia.lagukangenband.AudioCache.action.START";

    /** The action to save the map */
    public static final String ACTION_SAVE_CACHE = "com.cydevia.lagukangenband.AudioCache.action.SAVE_CACHE";

    /** The action to load the map */
    public static final String ACTION_LOAD_CACHE = "com.cydevia.lagukangenband.AudioCache.action.LOAD_CACHE";

    /** The action to set item */
    public static final String ACTION_SET_ITEM = "com.cydevia.lagukangenband.AudioCache.action.SET_ITEM";

    /** The action to download */
    public static final String ACTION_DOWNLOAD = "com.cydevia.lagukangenband.AudioCache.action.DOWNLOAD";

    /** The action to delete */
    public static final String ACTION_DELETE = "com.cydevia.lagukangenband.AudioCache.action.DELETE";

    /** The file name */
    public static final String EXTRA_FILENAME = "com.cydevia.lagukangenband.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.cydevia.lagukangenband.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_AUTOPLAY = "com.cydevia.lagukangenband.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.cydevia.lagukangenband.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_MERGE_AND_DELETE = "com.cydevia.lagukangenband.extra.MERGE_AND_DELETE";
    public static final String EXTRA_STATUS = "com.cydevia.lagukangenband.extra.STATUS";
    public static final String EXTRA_PROGRESS_BYTES = "com.cydevia.lagukangenband.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.cydevia.lagukangenband.extra.TOTAL_BYTES";
    public static final String EXTRA_FILE = "com.cydevia.lagukangenband.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.cydevia.lagukangenband.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = "com.cydevia.lagukangenband.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.cydevia.lagukangenband.extra.TO_PATH";
    public static final String EXTRA_KEY = "com.cydevia.lagukangenband.extra.KEY";
    public static final String EXTRA_PATH = "com.cydevia.lagukangenband.extra.PATH";

    /**
     * Nothing happens for an empty name, a null map, or a name whose save is already in flight.
     * Only one save name is tracked, so a save of another name replaces it. The map is registered
     * before the saver starts, because the intent carries only the name.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(this.savingFileName)) {
            Intent saver = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, map);
            saver.putExtra(EXTRA_FILENAME, fileName);

            this.savingFileName = fileName;

            // On Android O and later a service started this way has to call startForeground within
            // the system time limit.
            ContextCompat.startForegroundService(this, saver);
        }
    }

    /**
     * Register a cache map under a file name, or remove the registration when
     * the map is null.
     *
     * @param fileName  The name of the file the map represents
     * @param map The map to register, or null to remove it
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        // ConcurrentHashMap rejects null values, so a null map removes the entry rather than
        // storing null. An empty or null file name changes nothing.
        if (fileName != null && fileName.length()>0) {
            if (cacheMaps==null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(fileName, map);
                else
                    cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Get the registered cache map, or null if a map hasn't been registered.
     *
     * @param fileName  The name of the file the map represents
     * @return A reference to a map object, or null
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        // Returns null for a null or empty name and before any map has been registered.
        AudioCacheMap map = null;
        if (fileName != null && fileName.length()>0 && cacheMaps != null) {
            if (cacheMaps.containsKey(fileName))
                map = cacheMaps.get(fileName);
        }
        return map;
    }
    // Methods
    final void saveCache(String fileName) {
        startSaver(fileName, this.cacheMap);
    }
    /**
     * Stops using the file's map as the current one. Its registration stays, so a save of it
     * already started still finds it.
     */
    final void closeCache(String fileName) {
        if (fileName != null && fileName.equals(currentFileName)) {
            currentFileName = "";
        }
    }
    /**
     * Only one load name is tracked. Starting a load of another name replaces it, so results of
     * the earlier load no longer match loadingFileName.
     */
    final void loadCache(String fileName) {
        // Don't start a second load of the same file
        if (fileName != null && fileName.length()>0 && !fileName.equals(loadingFileName)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);

            loader.putExtra(EXTRA_FILENAME, fileName);
            this.loadingFileName = fileName;
            startService(loader);

            // A load was started, so reset the pending map name
            if (fileName.equals(pendingLoadFileName))
                pendingLoadFileName = "";
        }
    }

    private void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set the accompanying fields
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set the accompanying fields
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set the accompanying fields
        intent.putExtra(EXTRA_FILE, "");

        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set the accompanying fields
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    /** The broadcast action to publish that an item has been downloaded */
    public static final String ACTION_DOWNLOADED = "com.cydevia.lagukangenband.AudioCache.broadcast.DOWNLOADED";

    /** The broadcast action to publish that an item is now in the downloading state */
    public static final String ACTION_DOWNLOADING = "com.cydevia.lagukangenband.AudioCache.broadcast.DOWNLOADING";

    /** The broadcast action to publish that loading or saving a cache map has been cancelled */
    public static final String ACTION_CANCELLED = "com.cydevia.lagukangenband.AudioCache.broadcast.CANCELLED";

    /** The broadcast action to publish that an error occurred */
    public static final String ACTION_ERROR = "com.cydevia.lagukangenband.AudioCache.broadcast.ERROR";

    /** The broadcast action to publish the cache map was successfully saved */
    public static final String ACTION_SAVED = "com.cydevia.lagukangenband.AudioCache.broadcast.SAVED";

    /** The broadcast action to publish the cache map was successfully loaded */
    public static final String ACTION_LOADED = "com.cydevia.lagukangenband.AudioCache.broadcast.LOADED";

    /** The broadcast action to publish that an item has been deleted */
    public static final String ACTION_DELETED = "com.cydevia.lagukangenband.AudioCache.broadcast.DELETED";

    public static final String ACTION_ALREADY_IN_CACHE = "com.cydevia.lagukangenband.AudioCache.broadcast.ALREADY_IN_CACHE";

    /** The broadcast action to publish an item has changed status */
    public static final String ACTION_STATUS_CHANGE = "com.cydevia.lagukangenband.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Downloads without overwriting and without autoplay.
     */
    public final boolean download(String fileName) {
        return download(fileName, false, false, null);
    }
    /**
     * Download an item from URI fromUri to the local cache.</p>
     *
     * @param fromUri The <code>URI</code> of the resource to download
     * @param overwrite Should it override any previously downloaded file?
     * @param autoplay Should the file be played back when available?
     * @param playIntent The <code>PendingIntent</code> to start when the file is available
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
        // A URI that is already pending returns true at once, without a new notification or
        // downloader. Returns false for an empty URI, a missing map or no connectivity. In those
        // cases the item status is not changed.
        boolean success = false;

        // Already downloading
        if (isPending(fromUri)) {
            return true;
        }

        // Keep the service in the foreground while downloading
        showForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());

        if ( cacheMap!=null && fromUri!=null && fromUri.length()>0) {
            // Unless overwriting, use a file that is already cached
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String localPath = cacheMap.getLocalPath(fromUri);
                // A cached entry whose file is gone falls through and is downloaded again.
                if ((new File(localPath)).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyCached(fromUri, localPath);
                    onDownloadFinished();
                    return true;
                }
            }

            boolean canDownload = ConnectivityCheck.isAvailable();
            if ( canDownload ) {
                // Set before the downloader starts, and replaced by DOWNLOADING once the
                // downloader reports.
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                // Create the cache directory and the local path
                File directory = new File(cacheMap.getCachePath());
                // The result is ignored, since mkdirs also returns false when the directory
                // already exists.
                directory.mkdirs();

                String localPath = cacheMap.makeLocalPath(fromUri);
                cacheMap.setLocalPath(fromUri, localPath);

                // Start a file downloader with all properties
                Intent serviceIntent = new Intent(AudioCacheService.this,
                        FileDownloader.class);
                serviceIntent.putExtra(EXTRA_FROM_URI, fromUri);
                serviceIntent.putExtra(EXTRA_TO_PATH,
                        cacheMap.getLocalPath(fromUri));
                serviceIntent
                        .putExtra("com.cydevia.lagukangenband.extra.ACCEPT_HEADER", "audio/*");
                serviceIntent
                        .putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
                // The file name of the active map links the result to its map
                serviceIntent
                        .putExtra("com.cydevia.lagukangenband.extra.AUDIO_CACHE_FILENAME", currentFileName);
                // Records when this download was requested.
                serviceIntent
                        .putExtra("com.cydevia.lagukangenband.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null)
                    serviceIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, playIntent);
                serviceIntent
                        .putExtra("com.cydevia.lagukangenband.extra.OVERWRITE", overwrite);
                // Reject HTML responses, e.g. error pages instead of the audio file
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                serviceIntent
                        .putStringArrayListExtra(
                                "com.cydevia.lagukangenband.extra.UNACCEPTABLE_MIME_TYPES",
                                list);

                startService(serviceIntent);

                // Add to the set of items that are currently downloading
                addPendingUrl(fromUri);
                success = true;
            }
        }

        // Nothing was started, so the count raised above ends here.
        if (!success) {
            onDownloadFinished();
        }
        return success;
    }

    /**
     * Delete the cached file of an item.</p>
     *
     * @param uri The <code>URI</code> of the item
     */
    public final boolean deleteCache(final String uri) {
        // Returns true when the item is cached and a connection is available, whatever the file
        // outcome. When the file exists, the outcome arrives later as ACTION_DELETED or
        // ACTION_ERROR. A missing file only resets the item and broadcasts nothing.
        boolean success = false;

        if (cacheMap!=null) {
            if ( !(uri==null || uri.length()==0) ) {
                // Deletion is refused while ConnectivityCheck reports no connection, even though
                // the file is local.
                boolean canDelete = ConnectivityCheck.isAvailable();
                if ( canDelete ) {
                    if ( cacheMap.isCached(uri) ) {
                        final String path = cacheMap.getLocalPath(uri);
                        if (path != null && path.length() > 0) {
                            if (!(new File(path)).exists()) {
                                // just reset it
                                cacheMap.setDownloaded(uri, false);
                                cacheMap.setStatus(uri, CacheItem.Status.READY);
                            } else {
                                // Delete the file
                                FileDeleteTask deleteTask = new FileDeleteTask(
                                        new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public final void onFinished(boolean deleted) {
                                                if ( deleted ) {
                                                    cacheMap.setDownloaded(uri, false);
                                                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                                                    broadcastDeleted(uri, path);
                                                } else {
                                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file,
                                                            path));
                                                }
                                            }
                                        }
                                );
                                // Runs the deletion asynchronously. The callback reads the
                                // cacheMap field when it runs, not the map that was current at
                                // this call.
                                deleteTask.execute(path);
                            }
                        }
                        success = true;
                    }
                }
            }
        }
        return success;
    }

    private static final String NOT_FOUND_PREF_NAME = "AudioCacheService";
    private static final String KEY_NOT_FOUND_PREF_PREFIX = "notfound_";

    /**
     * Get the cache item for a key.
     *
     * @param key The key of the item
     * @return The item, or an empty item when there is no cache map</p>
     */
    public final CacheItem getItem(String key) {
        if (cacheMap!=null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }
    public final boolean hasItem(String key) {
        boolean present = false;
        if (cacheMap!=null) {
            present = cacheMap.hasItem(key);
        }
        return present;
    }
    public final boolean isCached(String key) {
        boolean present = false;
        if (cacheMap!=null) {
            present = cacheMap.isCached(key);
        }
        return present;
    }
    /**
     * Get the local cache path of an item, or an empty string if there is no
     * cache map.
     *
     * @param key The item to fetch the local cache path for
     * @return The local pathname of the item</p>
     */
    public final String getCachePathFor(String key) {
        String path="";
        if (cacheMap!=null) {
            path = cacheMap.getLocalPath(key);
        }
        return path;
    }
    public final String getCachePath() {
        String path="";
        if (cacheMap!=null) {
            path = cacheMap.getCachePath();
        }
        return path;
    }
    public final String getFilePath(String fromUri) {
        String path="";
        if (cacheMap!=null) {
            path = cacheMap.getFilePath(fromUri);
        }
        return path;
    }
    /**
     * The path in the cache folder of a cached file, by the file's name.
     */
    public final String getCacheFilePath(String fileName) {
        return new File(getCachePath(), new File(fileName).getName()).getPath();
    }

    /**
     * Set the progress state of an item.</p>
     *
     * @param fromUri The item to set progress for
     */
    public final void setItemProgress(String fromUri, int progress) {
        if (cacheMap!=null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    /**
     * Set the progress state of an item with the specified status.</p>
     *
     * @param fromUri The item to set progress for
     * @param status The new status of the item
     */
    public final void setItemProgressState(String fromUri, int progress, CacheItem.Status status) {
        if (cacheMap!=null) {
            cacheMap.setProgressAndStatus(fromUri, progress, status);
        }
    }

    /**
     * Update the download status for an item with URI.</p>
     *
     * @param fromUri The item to set progress for
     * @param status Set the item to the new specified status
     */
    public final void setItemState(String fromUri, CacheItem.Status status) {
        if (cacheMap!=null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    /**
     * Set the downloaded flag of an item.</p>
     *
     * @param fromUri The item to set the flag for
     * @param value The value of the flag, true or false
     */
    public final void setItemFlag(String fromUri, boolean value) {
        if (cacheMap!=null) {
            cacheMap.setDownloaded(fromUri, value);
        }
    }

    /**
     * Make the cache map of a file active. A map that isn't registered yet is
     * created, registered and loaded.</p>
     *
     * @param filename File name of the map
     * @param merge Should the current map be merged into the registered one?
     */
    final void setActiveFile(String filename, boolean merge) {
        // A name without a registered map gets a fresh map that is registered and loaded. The
        // fresh map is empty until that load arrives.
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);
            // Add listeners to the map
            cacheMap.statusListener = this.statusListenerForMap;
            registerCacheMap(filename, cacheMap);

            loadCache(filename);
        } else {
            // Add listeners to the map
            map.deleteListener = deleteListener;
            map.statusListener = this.statusListenerForMap;

            // The registered map receives the current map's entries, and a map is never merged
            // into itself.
            if (merge && this.cacheMap != null && map != this.cacheMap) {
                map.merge(this.cacheMap);
            }

            this.cacheMap = map;
        }

        // Set last and in both branches, so the loader receiver accepts a LOADED result for this
        // name.
        currentFileName = filename;
    }

    /**
     * Every call counts one active download, and onDownloadFinished counts them down. Reusing the
     * same notification id replaces the shown notification instead of adding one.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * Does nothing unless the map file name, key and path are all non-empty. The downloader's
     * extras are copied first, then the explicit file name, key and path overwrite any copies of
     * those keys.
     */
    private void sendSetDownloaded(String fileName, String key, String path, Intent intent) {
        if ( !(
                fileName==null
                        ||fileName.isEmpty()
                        ||key==null
                        ||key.isEmpty()
                        ||path==null
                        ||path.isEmpty()
        )) {
            Intent setDownloadedIntent = new Intent("com.cydevia.lagukangenband.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null)
                setDownloadedIntent.putExtras(intent.getExtras());
            setDownloadedIntent.putExtra("com.cydevia.lagukangenband.extra.AUDIO_CACHE_FILENAME", fileName);
            setDownloadedIntent.putExtra(AudioCacheService.EXTRA_KEY, key);
            setDownloadedIntent.putExtra(AudioCacheService.EXTRA_PATH, path);
            ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
        }
    }

    /**
     * Adopts the map that a merge load registered under fileName and folds the current map into
     * it. It then re-registers the result under currentFileName, deletes the merged file and
     * unregisters fileName. Returns false for the current file name, an empty name, or a name with
     * no registered map.
     */
    private boolean mergeCacheMap(String fileName) {
        boolean successful = false;
        if (fileName != null && fileName.length()>0 && !fileName.equals(this.currentFileName)) {
            AudioCacheMap fileCacheMap = getCacheMap(fileName);
            if (fileCacheMap != null) {
                // Adopt
                if (fileCacheMap != null) {
                    // Add listeners to the map
                    fileCacheMap.deleteListener = this.deleteListener;
                    fileCacheMap.statusListener = this.statusListenerForMap;

                    if (fileCacheMap != this.cacheMap && this.cacheMap != null) {
                        fileCacheMap.merge(this.cacheMap);
                    }

                    this.cacheMap = fileCacheMap;
                    // The adopted map replaces the current map's registration, so later
                    // getCacheMap(currentFileName) calls return the merged map.
                    registerCacheMap(this.currentFileName, this.cacheMap);
                }

                // Delete the merged file
                File file = this.getFileStreamPath(fileName);
                String filePath = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(
                            new CacheMapDeleteCallback(AudioCacheService.this, filePath)
                    );
                    deleteTask.execute(filePath);
                }
                // Mark the file as not found and unregister its map
                markNotFound(this, fileName);
                if (fileName != null && fileName.length()>0 && cacheMaps != null)
                    cacheMaps.remove(fileName);

                successful = true;
            }
        }
        return successful;
    }

    static boolean isNotFound(Context context, String fileName) {
        // fileName must not be null. The flag is stored under "notfound_" followed by the file
        // name, for example "notfound_a.cache".
        boolean notFound = false;
        if (fileName.length()>0) {
            SharedPreferences prefs = context.getSharedPreferences(NOT_FOUND_PREF_NAME,
                    Context.MODE_PRIVATE);
            if ( prefs != null ) {
                notFound = prefs.getBoolean(KEY_NOT_FOUND_PREF_PREFIX + fileName, false);
            }
        }
        return notFound;
    }
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length()>0) {
            SharedPreferences prefs = context.getSharedPreferences(NOT_FOUND_PREF_NAME,
                    Context.MODE_PRIVATE);
            if ( prefs != null ) {
                SharedPreferences.Editor e = prefs.edit();
                if ( e != null ) {
                    e.putBoolean(KEY_NOT_FOUND_PREF_PREFIX + fileName, true);
                    e.apply();
                }
            }
        }
    }

    /**
     * An empty currentFileName makes startSaver do nothing, so the change stays pending.
     */
    private void saveIfChanged() {
        // Save the map if it changed after the last save
        if (hasChanged()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Uses a strict comparison, so an update and a save in the same millisecond count as
     * unchanged. lastSaveTime is taken when the SAVED broadcast arrives, so any change stamped
     * before that moment counts as saved.
     */
    private boolean hasChanged() {
        return lastUpdateTime > lastSaveTime;
    }


    /* ==============  Notification Helpers  ================ */

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused for every download, so the title and flags stay while text and
        // progress are overwritten. The channel id must match the one created in onCreate.
        if ( notificationBuilder == null )
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }
    /* ==============  Pending Urls Helpers  ================ */

    final boolean isPending(String fromUri) {
        return pendingUrls !=null && fromUri!=null && pendingUrls.contains(fromUri);
    }
    private void addPendingUrl(String fromUri) {
        if (pendingUrls == null)
            pendingUrls = new ArraySet<>();
        pendingUrls.add(fromUri);
    }
    private void removePendingUrl(String fromUri){
        if (pendingUrls !=null) {
            pendingUrls.remove(fromUri);
            if (pendingUrls.isEmpty()) {
                pendingUrls = null;
            }
        }
    }
    /**
     * The counter is clamped at 0 because finishes can arrive for downloads this service never
     * counted. At 0 the map is saved if changed and the foreground notification is removed.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            // Save the map if it has changed
            saveIfChanged();

            // No more downloads, leave the foreground
            stopForeground(true);
        }
    }

    /**
     * Example: "/music/a/song.mp3" gives "song.mp3". Backslashes are only used when no '/' is
     * present. A trailing separator gives "", and null gives "".
     */
    private static String getFileName(final String fromUri) {
        String fileName=fromUri;
        if ( fromUri==null )
            return "";
        // Strip everything up to the last path separator
        int qpos = fromUri.lastIndexOf('/');
        if (qpos<0)
            qpos = fromUri.lastIndexOf('\\');
        if (qpos>=0)
            fileName =fromUri.substring(qpos+1);
        return fileName;
    }



    /**
     * Handles the broadcasts of FileDownloader, updates the cache map and the
     * download notification, and publishes the cache events.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra(
                    "com.cydevia.lagukangenband.extra.AUDIO_CACHE_FILENAME");
            // True when the download was started for the map that is active now. Otherwise an
            // event is only applied when the current map already holds the item.
            boolean localDownloaded = cacheFileName != null && cacheFileName.equals(
                    currentFileName);
            if ("com.cydevia.lagukangenband.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Update the current cache map if it has this item
                String fromUri = intent.getStringExtra(
                        EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length()>0 && (localDownloaded || cacheMap.hasItem(fromUri))) {
                    String path = intent.getStringExtra(
                            EXTRA_TO_PATH);
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                    // Downloads not started through download() also become pending here. Their
                    // finish then runs onDownloadFinished as well, which is why that counter is
                    // clamped at 0.
                    addPendingUrl(fromUri);

                    Intent downloaderIntent = new Intent();
                    downloaderIntent.setAction(ACTION_DOWNLOADING);
                    downloaderIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set the accompanying fields
                    downloaderIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    downloaderIntent.putExtra(EXTRA_TO_PATH, path);

                    broadcastManager.sendBroadcast(downloaderIntent);
                }
            }
            if ("com.cydevia.lagukangenband.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Update the current cache map if it has this item
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length()>0) {
                    if (localDownloaded || cacheMap.hasItem(fromUri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // A cancelled PendingIntent is ignored and the download still counts as
                        // finished.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // A finish counts against activeDownloads only when it belongs to the
                        // current map or its URI was pending here.
                        boolean dequeue = localDownloaded;
                        if ( !localDownloaded && isPending(fromUri) ) {
                            dequeue = true;
                        }

                        // Removed before broadcasting, so a repeated download of this URI is no
                        // longer short-circuited.
                        removePendingUrl(fromUri);

                        broadcastDownloaded(fromUri, path);

                        if ( dequeue ) {
                            onDownloadFinished();
                        }

                    }
                    // Downloads of another cache map are stored by the updater
                    if (!localDownloaded) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        sendSetDownloaded(cacheFileName, fromUri,
                                path, intent);
                    }
                }
            }
            if ("com.cydevia.lagukangenband.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length()>0 &&  (localDownloaded ||  cacheMap.hasItem(fromUri))) {
                    long bytesRead = intent.getLongExtra(
                            EXTRA_PROGRESS_BYTES,
                            0);
                    long bytesTotal = intent.getLongExtra(
                            EXTRA_TOTAL_BYTES,
                            0);
                    String path = intent.getStringExtra(
                            EXTRA_TO_PATH);
                    // The casts to int only hold byte counts up to Integer.MAX_VALUE, about 2 GiB.
                    // A total of 0 gives the progress bar a maximum of 0.
                    String fileName = path!=null?getFileName(path):"";
                    // Show the progress in the download notification
                    Notification notification =  getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) bytesTotal, (int) bytesRead, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.cydevia.lagukangenband.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length()>0 &&  (localDownloaded || cacheMap.hasItem(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    boolean dequeue = localDownloaded;

                    // Only the current map's downloads or pending URIs end a counted download.
                    if ( localDownloaded || isPending(fromUri) ) {
                        dequeue = true;
                    }

                    if ( dequeue ) {
                        removePendingUrl(fromUri);

                        onDownloadFinished();
                    }
                }
            }
            if ("com.cydevia.lagukangenband.FileDownloader.broadcast.ERROR".equals(action)) {
                // Set the item to error if the current map has it
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length()>0  &&  (localDownloaded || cacheMap.hasItem(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // Broadcast failure
                    if ( errorMessage == null || errorMessage.length()==0 )
                        broadcastError();
                    else
                        broadcastErrorMessage(fromUri, errorMessage);

                    boolean dequeue = localDownloaded;

                    // Same rule as for cancellation.
                    if ( localDownloaded || isPending(fromUri) ) {
                        dequeue = true;
                    }

                    if ( dequeue ) {
                        removePendingUrl(fromUri);
                        onDownloadFinished();
                    }
                }
            }
        }
    }
    /**
     * Handles the broadcasts of AudioCacheSaver for the file being saved and
     * starts a pending load afterwards.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Results are matched to savingFileName by exact name, and results for other names are
         * ignored. Saved, cancelled and error all clear the save name and then start any pending
         * load.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cydevia.lagukangenband.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                // Check for an exact match
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Update the last save time
                    lastSaveTime = System.currentTimeMillis();

                    // Broadcast
                    Intent saverIntent = new Intent();
                    saverIntent.setAction(AudioCacheService.ACTION_SAVED);
                    saverIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set the accompanying fields
                    saverIntent.putExtra(EXTRA_FILENAME, fileName);

                    broadcastManager.sendBroadcast(
                            saverIntent);

                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length()>0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.cydevia.lagukangenband.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                // Check for an exact match
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length()>0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.cydevia.lagukangenband.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                // Check for an exact match
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length()>0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cydevia.lagukangenband.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (loadedFileName != null && loadedFileName.length()>0) {
                    // Merge loads never touch loadingFileName. Plain loads are applied only while
                    // their name is still the current file.
                    if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                        // Merge the loaded map into the current one
                        if ( mergeCacheMap(loadedFileName) ) {
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFileName);
                        }
                    } else if (loadedFileName.equals(currentFileName)) {
                        // Adopts the map registered under this name and merges the in-memory map
                        // into it when they differ.
                        setActiveFile(loadedFileName, true);

                        if (loadedFileName.equals(pendingLoadFileName))
                            pendingLoadFileName = "";

                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(loadedFileName);
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.cydevia.lagukangenband.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                // Check for an exact match
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.cydevia.lagukangenband.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // The file is not found
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // For merge loads a missing file is only recorded, so isNotFound reports it later.
                // No error is broadcast.
                if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    // Check for an exact match
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.cydevia.lagukangenband.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // Errors of merge loads are ignored
                if (!intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Handles the broadcasts of AudioCacheUpdater, which stores downloads of
     * cache maps that are not the current one.</p>
     *
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles results for downloads stored into a map that is not the current one, keyed by
         * the item URI. Broadcasts without a key are dropped.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cydevia.lagukangenband.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length()==0) return;
                String path = intent.getStringExtra(EXTRA_PATH);

                if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                    PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (pi != null) {
                        try {
                            pi.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                // The downloaded broadcast is sent either way. Only a pending key also ends a
                // counted download.
                if (isPending(key)) {
                    removePendingUrl(key);

                    broadcastDownloaded(key, path);

                    onDownloadFinished();
                } else {
                    broadcastDownloaded(key, path);
                }
            }
            else if ("com.cydevia.lagukangenband.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length()==0) return;
                if (isPending(key)) {
                    removePendingUrl(key);
                    onDownloadFinished();
                }
            }
            else if ("com.cydevia.lagukangenband.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length()==0) return;
                if (isPending(key)) {
                    removePendingUrl(key);
                    onDownloadFinished();
                }
            }
        }
    }
}
