/*
 * Tests the audio cache through the activity's row context menu, with real loopback HTTP servers
 * serving the tracks. setUp makes every MediaPlayer source report 5000 ms, runs AsyncTask work
 * inline and serves AUDIO as audio/wav at /remote.wav. It also records ALREADY_IN_CACHE
 * broadcasts. Each test saves a two-row playlist, opens Audio499886 and picks entries from row 0's
 * menu. It then checks files on disk, CacheItem status, the row's status label and AudioService
 * state. The last test checks that the cache map file outlives a fresh host and that a leftover
 * map file is merged and deleted only once.
 */
package com.cydevia.lagukangenband;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Downloading tracks into the cache from the screen, and the cache map kept across starts. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The download test compares the cached file byte for byte with this content.
     */
    private static final byte[] AUDIO = "RIFF and some audio".getBytes();
    private AppHost host;
    private LocalServer server;
    private String url;
    /**
     * Holds only the last action segment of ALREADY_IN_CACHE broadcasts, the only action the
     * receiver in setUp is registered for.
     */
    private final List<String> cacheEvents = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        IntentFilter alreadyCached = new IntentFilter(AudioCacheService.ACTION_ALREADY_IN_CACHE);
        // Every category an intent carries must be in the filter, so broadcasts sent with
        // CATEGORY_DEFAULT would not match a filter without it.
        alreadyCached.addCategory(Intent.CATEGORY_DEFAULT);
        // Duration 5000 ms with no preparation delay, for any data source.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Runs AsyncTask background work on the calling thread, so work started by delivered
        // intents has finished before the next assert.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = new AppHost();
        server = new LocalServer("/remote.wav", "audio/wav", AUDIO);
        url = server.url("/remote.wav");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last '.', so a dotted action name becomes just its
                // final part, as the assert on ALREADY_IN_CACHE expects.
                cacheEvents.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, alreadyCached);
    }

    @After
    public void tearDown() {
        // Frees the server's port after every test, even a failed one.
        server.close();
    }

    /**
     * The playlist is saved before the activity is built so the activity shows it. Row 0 is the
     * given remote URL and row 1 a bundled asset.
     */
    private Audio499886 start(String trackUrl) throws Exception {
        AppHost.savePlaylist(AppHost.item(trackUrl, "Remote", AudioItem.Type.REMOTE_FILE),
                AppHost.item("track1.wav", "Bundled", AudioItem.Type.ASSET));
        Audio499886 activity = Robolectric.buildActivity(Audio499886.class).setup().get();
        host.deliverStartedIntents();
        return activity;
    }

    /**
     * isShown also requires every ancestor to be visible. A hidden label returns "", so a hidden
     * label and empty text compare the same.
     */
    private static String rowState(Audio499886 activity) {
        TextView status = (TextView) AppHost.row(activity, 0).findViewById(R.id.row_status);
        return status.isShown() ? status.getText().toString() : "";
    }

    @Test
    public void downloadAndPlayCachesTheFileAndPlaysTheCopy() throws Exception {
        Audio499886 activity = start(url);
        AppHost.chooseFromRowMenu(activity, 0, R.string.audio_context_menu_download_and_play);
        host.deliverStartedIntents();
        String path = host.cacheService.getCachePathFor(url);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(host.cacheService.isCached(url));
        assertEquals(activity.getString(R.string.status_downloaded), rowState(activity));
        // Playing while not streaming shows the cached copy is playing, not the URL.
        assertTrue(host.audioService.isPlaying());
        assertFalse(host.audioService.isStreaming());
        assertEquals("Remote", host.audioService.getNowPlayingText());

        // Asking again for an already cached URL must only broadcast ALREADY_IN_CACHE and leave
        // the service stopped in the foreground sense.
        host.cacheService.download(url);
        AppHost.idle();
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), cacheEvents);
        assertTrue(shadowOf(host.cacheService).isForegroundStopped());
    }

    @Test
    public void aFinishedDownloadLoadsItsPlaylistBeforePlaying() throws Exception {
        Audio499886 activity = start(url);
        // Four empty arrays of equal length, so the build succeeds with an empty playlist under a
        // different id.
        Playlist other = new Playlist.Builder("other", "other").addTracks(new String[0], new String[0], new String[0], new String[0]).build();
        host.audioService.setPlaylist(other);
        AppHost.chooseFromRowMenu(activity, 0, R.string.audio_context_menu_download_and_play);
        host.deliverStartedIntents();
        // The finished download must replace that playlist with the screen's own, whose id is the
        // activity's class name.
        assertEquals(Audio499886.class.getName(), host.audioService.getPlaylist().id);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Remote", host.audioService.getCurrentItem().title);
    }

    @Test
    public void cancellingARunningDownloadLeavesNothingCached() throws Exception {
        // Port 0 lets the system pick a free loopback port.
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Declares 1 << 20 = 1048576 bytes but writes 200 × 4096 = 819200 bytes over at least
            // 200 × 50 ms = 10 s. The download therefore stays in progress long enough to cancel.
            exchange.sendResponseHeaders(200, 1 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 200; i++) {
                    out.write(new byte[4096]);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (Exception e) {
                // The client went away.
            }
        });
        slow.start();
        try {
            String slowUrl = "http://localhost:" + slow.getAddress().getPort() + "/slow.wav";
            Audio499886 activity = start(slowUrl);
            AppHost.chooseFromRowMenu(activity, 0, R.string.audio_context_menu_download);
            // The service is built here and handed the queued start intents by hand, with start
            // ids 1 and 2. The download and the cancel thus reach the same instance.
            FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
            downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
            // Polls up to 100 × 50 ms, about 5 s, for DOWNLOADING, idling between polls so status
            // updates are applied.
            for (int i = 0; i < 100 && host.cacheService.getItem(slowUrl).status != CacheItem.Status.DOWNLOADING; i++) {
                Thread.sleep(50);
                AppHost.idle();
            }
            assertEquals(activity.getString(R.string.status_downloading), rowState(activity));
            AppHost.chooseFromRowMenu(activity, 0, R.string.audio_context_menu_cancel_download);
            downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
            // Allows up to 200 × 50 ms, about 10 s, for the cancel to take effect.
            for (int i = 0; i < 200 && host.cacheService.getItem(slowUrl).status != CacheItem.Status.CANCELLED; i++) {
                Thread.sleep(50);
                AppHost.idle();
            }
            assertEquals(CacheItem.Status.CANCELLED, host.cacheService.getItem(slowUrl).status);
            assertFalse(host.cacheService.isCached(slowUrl));
            String path = host.cacheService.getCachePathFor(slowUrl);
            assertFalse(new File(path).exists());
            // Neither the finished file nor its ".part" file may remain.
            assertFalse(new File(path + ".part").exists());
        } finally {
            // Stops the slow server even when an assert fails.
            slow.stop(0);
        }
    }

    @Test
    public void anHtmlAnswerOrADeadServerIsAnError() throws Exception {
        List<Intent> errors = new ArrayList<>();
        // A second receiver keeps whole error intents so their extras can be read.
        IntentFilter error = new IntentFilter(AudioCacheService.ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent);
            }
        }, error);
        // The HTML content type must appear inside the error message text.
        try (LocalServer page = new LocalServer("/remote.wav", "text/html; charset=utf-8", "<html></html>".getBytes())) {
            Audio499886 activity = start(page.url("/remote.wav"));
            AppHost.chooseFromRowMenu(activity, 0, R.string.audio_context_menu_download);
            host.deliverStartedIntents();
            assertEquals(CacheItem.Status.ERROR, host.cacheService.getItem(page.url("/remote.wav")).status);
            assertEquals(activity.getString(R.string.status_download_failed), rowState(activity));
            // Only the latest error is checked; earlier ones are ignored.
            assertEquals(page.url("/remote.wav"), errors.get(errors.size() - 1).getStringExtra(AudioCacheService.EXTRA_FILE));
            assertEquals(activity.getString(R.string.error_not_audio, "text/html; charset=utf-8"),
                    errors.get(errors.size() - 1).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        }
        int port;
        // Binds and immediately closes a socket to get a loopback port with nothing listening on
        // it, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        String dead = "http://localhost:" + port + "/remote.wav";
        // Called on the service directly, with no row for this URL.
        host.cacheService.download(dead);
        host.deliverStartedIntents();
        assertEquals(CacheItem.Status.ERROR, host.cacheService.getItem(dead).status);
    }

    @Test
    public void deleteRemovesTheFileAndResetPositionClearsIt() throws Exception {
        Audio499886 activity = start(url);
        AppHost.chooseFromRowMenu(activity, 0, R.string.audio_context_menu_download);
        host.deliverStartedIntents();
        String path = host.cacheService.getCachePathFor(url);
        assertTrue(new File(path).exists());
        AppHost.chooseFromRowMenu(activity, 0, R.string.audio_context_menu_delete_download);
        host.deliverStartedIntents();
        assertFalse(new File(path).exists());
        assertFalse(host.cacheService.isCached(url));
        assertEquals("", rowState(activity));

        // A stored position of 4000 must drop to 0 after the reset menu entry.
        host.cacheService.setItemProgress(url, 4000);
        AppHost.chooseFromRowMenu(activity, 0, R.string.audio_context_menu_reset_position);
        assertEquals(0, host.cacheService.getItem(url).progress);
    }

    @Test
    public void theMapSurvivesARestartAndALeftoverMapIsMergedOnce() throws Exception {
        // A map file left under the old Audio499886_cache.dat name, holding one STOPPED entry.
        AudioCacheMap leftover = new AudioCacheMap(10, null);
        leftover.setStatus("http://localhost/old.mp3", CacheItem.Status.STOPPED);
        leftover.save(host.app, "Audio499886_cache.dat");
        Audio499886 activity = start(url);
        // Start-up must merge the leftover entry and delete the old file.
        assertTrue(host.cacheService.hasItem("http://localhost/old.mp3"));
        assertFalse(host.app.getFileStreamPath("Audio499886_cache.dat").exists());
        AppHost.chooseFromRowMenu(activity, 0, R.string.audio_context_menu_download);
        host.deliverStartedIntents();
        // After a download the map is written under AudioService.CACHE_FILENAME.
        assertTrue(host.app.getFileStreamPath(AudioService.CACHE_FILENAME).exists());

        // A new host stands for an app restart; the new activity is built only for its start-up
        // effects.
        host = new AppHost();
        Robolectric.buildActivity(Audio499886.class).setup();
        host.deliverStartedIntents();
        assertTrue(host.cacheService.isCached(url));
        assertTrue(host.cacheService.hasItem("http://localhost/old.mp3"));
        // Drains every queued service start and checks that none asks for merge-and-delete again.
        while (shadowOf(host.app).peekNextStartedService() != null) {
            Intent intent = shadowOf(host.app).getNextStartedService();
            assertFalse(intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        }
    }
}
