/*
 * Checks the track info dialog: the tags read from bundled files, the title of a remote file, and
 * the SHOUTcast status page of a live stream. AsyncTasks run inline on the calling thread unless a
 * test swaps the executor. After a row's menu picks track info, AppHost.idle lets the lookup
 * finish and the dialog appear. LocalServer stands up the stream's status page and counts how many
 * requests reach it.
 */
package com.cydevia.lagukangenband;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The track info dialog: tags of files, the SHOUTcast status of streams. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        // Running AsyncTasks at once makes each lookup complete within the idle call that follows
        // it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private ActivityController<Audio499886> start() throws Exception {
        ActivityController<Audio499886> controller = Robolectric.buildActivity(Audio499886.class).setup();
        host.deliverStartedIntents();
        return controller;
    }

    /**
     * Returns the view's text from the latest dialog, or null when the view is hidden. The id may
     * be a heading as well as a value.
     */
    private static String shown(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void assetTagsShowOnlyTheRowsTheyHaveAndSurviveRotation() throws Exception {
        // Maps a file descriptor to "asset@" plus its offset. Metadata stored under the bundled
        // asset's start offset then matches what the retriever is given.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ActivityController<Audio499886> controller = start();
        DataSource source;
        try (AssetFileDescriptor fd = controller.get().getAssets().openFd("Audio499886/playlist_937181_804629_499886/track1.wav")) {
            source = DataSource.toDataSource("asset@" + fd.getStartOffset());
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        AppHost.chooseFromRowMenu(controller.get(), 0, R.string.audio_context_menu_track_info);
        AppHost.idle();
        assertEquals("Tagged Tone", shown(R.id.title_text));
        assertEquals("The Band", shown(R.id.artist_text));
        // Rows with no tag stay hidden, so album and the year heading read as null.
        assertNull(shown(R.id.album_text));
        assertNull(shown(R.id.year_heading));
        assertEquals("A short bundled tone.", shown(R.id.description_text));

        // Recreating the activity must bring the dialog back with the same tag values.
        controller.recreate();
        AppHost.idle();
        assertEquals("Tagged Tone", shown(R.id.title_text));
    }

    @Test
    public void remoteFileWithoutTagsShowsItsTitle() throws Exception {
        Audio499886 activity = start().get();
        AppHost.chooseFromRowMenu(activity, 2, R.string.audio_context_menu_track_info);
        AppHost.idle();
        assertEquals("Remote Tone", shown(R.id.title_text));
        assertNull(shown(R.id.artist_text));
    }

    @Test
    public void liveStreamShowsTheServersStatusPage() throws Exception {
        try (LocalServer server = new LocalServer("/7.html", "text/html",
                "<html><body>3,1,7,100,5,128,Song, Title</body></html>".getBytes("UTF-8"))) {
            AppHost.savePlaylist(AppHost.item(server.url("/stream"), "Radio", AudioItem.Type.LIVE_STREAM));
            Audio499886 activity = start().get();
            AppHost.chooseFromRowMenu(activity, 0, R.string.audio_context_menu_track_info);
            AppHost.idle();
            String separator = System.getProperty("line.separator");
            // The stream's name and the song are joined by two platform line separators.
            assertEquals("Radio" + separator + separator + "Song, Title", shown(R.id.title_text));
            String status = shown(R.id.shoutcast_text);
            assertTrue(status, status.startsWith(activity.getString(R.string.metadata_status_online)));
            assertTrue(status, status.contains(activity.getString(R.string.metadata_current_listeners, 3, 5)));
            assertTrue(status, status.contains(activity.getString(R.string.metadata_bitrate, 128)));
        }
    }

    @Test
    public void unreadableStatusPageShowsTheTitleAloneAndIsNotAskedAgain() throws Exception {
        // The server answers only /other.html, so the status page lookup fails. Its count of 1
        // must not grow when the dialog is asked for again.
        try (LocalServer server = new LocalServer("/other.html", "text/html", new byte[0])) {
            AppHost.savePlaylist(AppHost.item(server.url("/stream"), "Radio", AudioItem.Type.LIVE_STREAM));
            Audio499886 activity = start().get();
            AppHost.chooseFromRowMenu(activity, 0, R.string.audio_context_menu_track_info);
            AppHost.idle();
            assertEquals("Radio", shown(R.id.title_text));
            assertNull(shown(R.id.shoutcast_text));
            assertEquals(1, server.requests.get());
            ShadowDialog.getLatestDialog().dismiss();
            AppHost.chooseFromRowMenu(activity, 0, R.string.audio_context_menu_track_info);
            AppHost.idle();
            assertEquals("Radio", shown(R.id.title_text));
            assertEquals(1, server.requests.get());
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        // The executor drops tasks, so the lookup never finishes and its progress dialog stays up
        // until cancelled.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        Audio499886 activity = start().get();
        AppHost.chooseFromRowMenu(activity, 2, R.string.audio_context_menu_track_info);
        TrackInfoTask task = activity.trackInfoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        AppHost.idle();
        assertTrue(task.isCancelled());
        // Cancelling must also clear the activity's task and pending-track fields.
        assertNull(activity.trackInfoTask);
        assertNull(activity.gettingTrackInfo);
    }

    @Test
    public void noTrackToLookUpToastsThatNoInfoCouldBeHad() throws Exception {
        Audio499886 activity = start().get();
        // Dialog 3 is opened with no track chosen, which must end in a toast and no dialog.
        activity.showDialog(3);
        AppHost.idle();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statusPageFieldsAreRead() {
        // Six fields give serverStatus 0 and uniqueListeners 4 from the second and fifth fields.
        // With no seventh field the title is an empty string.
        ShoutcastInfo info = ShoutcastInfo.parse("<html><body>1,0,2,3,4,64</body></html>");
        assertEquals(0, info.serverStatus);
        assertEquals(4, info.uniqueListeners);
        assertEquals("", info.getSongTitle());
        try {
            ShoutcastInfo.parse("<html>Not here</html>");
            throw new AssertionError("parsed");
        } catch (IllegalArgumentException expected) {
            // The task reports ERROR_NOT_A_STATUS_PAGE.
        }
    }
}
