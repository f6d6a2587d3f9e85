/*
 * Tests playback through the activity's views and AudioService, with every MediaPlayer source
 * reported as 65000 ms long. Each test taps a row through onTrackClick and delivers the started
 * intents to the host's services. It then presses controls, moves the seek bar or fires the
 * player's completion listener. The asserts check labels, visibility, service state and the repeat
 * and shuffle choices stored in preferences. In the default playlist rows 0 to 2 are First Tone,
 * Second Tone and Remote Tone, and row 3 is the last.
 */
package com.cydevia.lagukangenband;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playing tracks from the screen's controls through AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private AppHost host;
    private Audio499886 activity;

    @Before
    public void setUp() throws Exception {
        // 65000 ms shows as 1:05 and becomes the seek bar's maximum.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        host = new AppHost();
        activity = Robolectric.buildActivity(Audio499886.class).setup().get();
        host.deliverStartedIntents();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Delivers the started intents after the click so the service has acted before the caller
     * asserts.
     */
    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.deliverStartedIntents();
    }

    /**
     * Reads AudioService's private player field by reflection, so renaming that field breaks this
     * helper.
     */
    private MediaPlayer player() throws Exception {
        Field field = AudioService.class.getDeclaredField("player");
        field.setAccessible(true);
        return (MediaPlayer) field.get(host.audioService);
    }

    /**
     * Firing the completion listener stands for the track reaching its end.
     */
    private void endTrack() throws Exception {
        shadowOf(player()).invokeCompletionListener();
        host.deliverStartedIntents();
    }

    @Test
    public void tappingARowPlaysItAndTheLabelsCount() throws Exception {
        activity.onTrackClick(0);
        host.deliverStartedIntents();
        assertEquals("First Tone", text(R.id.track_title));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(65000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("1:05", text(R.id.time_total));
        // 2100 ms of main-looper time truncates to 2 whole seconds, shown as 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pausePlayStopPrevAndNextActOnTheService() throws Exception {
        activity.onTrackClick(1);
        host.deliverStartedIntents();
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, host.audioService.getState());
        // 600 ms into the pause the current-time label is expected to be hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.State.Playing, host.audioService.getState());
        // Play after pause must resume the same row, index 1.
        assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
        click(R.id.next);
        assertEquals("Remote Tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Second Tone", text(R.id.track_title));
        click(R.id.stop);
        assertEquals(AudioService.State.Stopped, host.audioService.getState());
        activity.onTrackClick(0);
        host.deliverStartedIntents();
        // The stop action also works as an options item built directly, without the menu.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.deliverStartedIntents();
        assertEquals(AudioService.State.Stopped, host.audioService.getState());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        activity.onTrackClick(0);
        host.deliverStartedIntents();
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Reported as a user change of 30000 ms, so the service seeks to 30 s and the label shows
        // 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        AppHost.idle();
        assertEquals(30, host.audioService.getCurrentPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void repeatModesAreKeptAndFollowedAtATracksEnd() throws Exception {
        activity.onTrackClick(3);
        host.deliverStartedIntents();
        endTrack();
        // With the default repeat mode, ending the last row stops playback.
        assertEquals(AudioService.State.Stopped, host.audioService.getState());

        activity.onTrackClick(3);
        host.deliverStartedIntents();
        // The first repeat tap repeats the current song, so its end replays row 3.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        endTrack();
        assertEquals(3, host.audioService.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, host.audioService.getState());

        // The second tap repeats all: it stores ALL_TRACKS under REPEAT_MODE, and the last row's
        // end wraps to row 0.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", activity.getSharedPreferences("com.cydevia.lagukangenband.AudioActivity", 0).getString("REPEAT_MODE", null));
        endTrack();
        assertEquals("First Tone", text(R.id.track_title));
    }

    @Test
    public void shuffleIsKeptAndFollowedAtATracksEnd() throws Exception {
        activity.onTrackClick(0);
        host.deliverStartedIntents();
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", activity.getSharedPreferences("com.cydevia.lagukangenband.AudioActivity", 0).getString("PLAYLIST_MODE", null));
        Playlist playlist = host.audioService.getPlaylist();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The next index is the entry after 0 in shuffleOrder, wrapping by size. For example,
        // order [2, 0, 3, 1] gives indexOf(0) = 1 and expects 3. ALL_TRACKS makes the wrap
        // possible when 0 is last.
        int expected = playlist.shuffleOrder.get((playlist.shuffleOrder.indexOf(0) + 1) % playlist.size());
        endTrack();
        assertEquals(expected, playlist.getCurrentIndex());
    }

    @Test
    public void aTrackThatCantBePlayedReportsInTheTitleLine() throws Exception {
        // Makes MediaPlayer throw IOException for the URL row 2 is expected to use.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/remote.wav"), new IOException("refused"));
        activity.onTrackClick(2);
        host.deliverStartedIntents();
        assertEquals(activity.getString(R.string.error_unable_to_play, "Remote Tone"), text(R.id.track_title));
        assertTrue(host.audioService.isStopped());
    }
}
