/*
 * Drives the song-list activity through Robolectric and checks what it shows and stores. Each test
 * first builds the activity, then has the shared AppHost deliver the intents it started, and only
 * then reads rows, files or status. The playlist file in the activity's private storage carries
 * over from one activity to the next within a test. The manager's status is read after delivering
 * only up to a chosen action, so a test can observe a middle state before letting the rest run.
 */
package com.cydevia.lagukangenband;

import android.content.ComponentName;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screen, its toolbar and menu, and the playlist it lists through the playlist manager. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Name of the saved playlist JSON, which the tests locate with getFileStreamPath and rewrite.
     */
    private static final String PLAYLIST_FILE = "Audio499886_playlist.json";
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    /**
     * Builds and sets up a fresh activity, then delivers what it started, so rows exist once this
     * returns.
     */
    private Audio499886 start() throws Exception {
        Audio499886 activity = Robolectric.buildActivity(Audio499886.class).setup().get();
        host.deliverStartedIntents();
        return activity;
    }

    /**
     * Reads the title text of the row at an adapter position, through the host's row lookup.
     */
    private static String rowTitle(Audio499886 activity, int position) {
        return ((TextView) AppHost.row(activity, position).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void screenOpensWithTitledToolbarTintedControlsAndMenu() throws Exception {
        Audio499886 activity = start();
        ActionBar actionBar = activity.getSupportActionBar();
        assertEquals("Songs", actionBar.getTitle().toString());
        // Masking the display options with DISPLAY_HOME_AS_UP gives 0 only when no Up arrow is
        // shown.
        assertEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // Active controls carry a white SRC_IN filter. Play and next must match it, and the
        // shuffle indicator must not.
        PorterDuffColorFilter active = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        assertEquals(active, ((ImageButton) activity.findViewById(R.id.play)).getColorFilter());
        assertEquals(active, ((ImageButton) activity.findViewById(R.id.next)).getColorFilter());
        assertNotEquals(active, ((ImageButton) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.settings));
        assertNotNull(menu.findItem(R.id.share));
        assertNotNull(menu.findItem(R.id.refresh));
        // The parent resolver must report the "material" parent as unreachable from this screen.
        assertFalse(new AndromoActivity.ParentResolver().isReachable(activity, "material"));
    }

    @Test
    public void managerBuildsSavesThenLoadsFreshAndRebuildsStale() throws Exception {
        Audio499886 activity = start();
        String[] titles = activity.getResources().getStringArray(R.array.Audio499886_track_titles);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], rowTitle(activity, i));
        }
        File file = activity.getFileStreamPath(PLAYLIST_FILE);
        assertTrue(file.exists());

        // A second activity over the saved file: stopping at ACTION_LOAD exposes a FRESH status
        // before delivery finishes.
        Robolectric.buildActivity(Audio499886.class).setup();
        host.deliverUntil(Audio499886_PlaylistManager.ACTION_LOAD);
        assertEquals(PlaylistStatus.FRESH, Audio499886_PlaylistManager.getStatus(activity));
        host.deliverStartedIntents();

        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // A timestamp two days back is older than ONE_DAY_IN_MILLISECS, so the next load must
        // judge the file STALE.
        long old = System.currentTimeMillis() - 2 * Audio499886_PlaylistManager.ONE_DAY_IN_MILLISECS;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.put("timestamp", old).toString().getBytes("UTF-8"));
        }
        Audio499886 third = Robolectric.buildActivity(Audio499886.class).setup().get();
        host.deliverUntil(Audio499886_PlaylistManager.ACTION_LOAD);
        // The status is read through the first activity; the rebuild that follows must write a
        // newer timestamp and keep the track order.
        assertEquals(PlaylistStatus.STALE, Audio499886_PlaylistManager.getStatus(activity));
        host.deliverStartedIntents();
        json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertTrue(json.getLong("timestamp") > old);
        assertEquals(titles[0], rowTitle(third, 0));
    }

    @Test
    public void refreshRebuildsThePlaylistWhileSpinning() throws Exception {
        Audio499886 activity = start();
        // Choosing refresh swaps the menu item's action view for a ProgressBar. Once the rebuild
        // reaches SAVED by ACTION_EXPAND, the action view is cleared.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        host.deliverUntil(Audio499886_PlaylistManager.ACTION_EXPAND);
        assertEquals(PlaylistStatus.SAVED, Audio499886_PlaylistManager.getStatus(activity));
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).getActionView());
    }

    @Test
    public void goToCurrentTrackBringsThePlayingRowIntoViewOrToasts() throws Exception {
        Audio499886 activity = start();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // Every data source reports a 65000 ms duration, so clicked tracks have a length to play.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        // Thirty rows push row 24 off screen, which the null view holder at row 24 confirms before
        // the menu action.
        AudioItem[] items = new AudioItem[30];
        for (int i = 0; i < items.length; i++) {
            items[i] = AppHost.item("track1.wav", "Track " + (i + 1), AudioItem.Type.ASSET);
        }
        AppHost.savePlaylist(items);
        activity = start();
        // Positions count from 0 and titles from 1, so position 24 is "Track 25".
        activity.onTrackClick(24);
        host.deliverStartedIntents();
        RecyclerView recycler = (RecyclerView) AppHost.row(activity, 0).getParent();
        assertNull(recycler.findViewHolderForAdapterPosition(24));
        // The toast count is saved so the second menu action can be shown to scroll without
        // toasting.
        int toasts = ShadowToast.shownToastCount();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("Track 25", rowTitle(activity, 24));
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void pauseKeepsListPositionAndCurrentTrack() throws Exception {
        ActivityController<Audio499886> controller = Robolectric.buildActivity(Audio499886.class).setup();
        host.deliverStartedIntents();
        controller.get().onTrackClick(2);
        controller.pause();
        // The -1 defaults tell an absent preference from a stored 0; the list stays at index 0 and
        // track 2 is remembered.
        assertEquals(2, controller.get().getPreferences(0).getInt("currentTrack", -1));
        assertEquals(0, controller.get().getPreferences(0).getInt("listIndex", -1));
    }

    @Test
    public void nextAndPrevMoveTheSelectionWithoutAPlayingService() throws Exception {
        // With the audio service unbindable, the next and prev buttons must still move the
        // playlist's selection. The first next gives index 0, and a next followed by a prev
        // returns there.
        shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, AudioService.class));
        Audio499886 activity = start();
        Playlist playlist = Audio499886_PlaylistManager.getCurrentPlaylist();
        activity.findViewById(R.id.next).performClick();
        assertEquals(0, playlist.getCurrentIndex());
        activity.findViewById(R.id.next).performClick();
        activity.findViewById(R.id.prev).performClick();
        assertEquals(0, playlist.getCurrentIndex());
    }
}
