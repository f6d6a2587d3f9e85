/*
 * Unit tests of Playlist and TimeFormatter. They cover next and previous under each repeat mode, a
 * shuffle pass that visits every track, and the Builder refusing track arrays of unequal length.
 * They also check a FileStore save and load round trip, the failures on bad or missing files, and
 * the time label formats.
 */
package com.cydevia.lagukangenband;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the playlist jobs rest on: play order, building and the playlist file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Uses the same names for url, title and the third array, with type ASSET for every track.
     */
    private static Playlist playlist(int size) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".wav";
            types[i] = "ASSET";
        }
        return new Playlist.Builder("id", "folder").addTracks(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousFollowRepeatModes() {
        Playlist playlist = playlist(3);
        playlist.setCurrentIndex(2);
        // At the last index with repeat off, a manual next returns -1 and leaves the index at 2.
        assertEquals(-1, playlist.next(Playlist.Advance.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Repeat-one only holds for automatic advances; a manual next still ends at -1.
        assertEquals(2, playlist.next(Playlist.Advance.AUTOMATIC));
        assertEquals(-1, playlist.next(Playlist.Advance.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // All-tracks wraps forward from 2 to 0 and back from 0 to 2.
        assertEquals(0, playlist.next(Playlist.Advance.MANUAL));
        assertEquals(2, playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        assertEquals(-1, playlist.previous());
    }

    @Test
    public void shuffleVisitsEveryTrackOnce() {
        Playlist playlist = playlist(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        boolean[] seen = new boolean[5];
        // Collects every index that next returns until it gives a negative value; each of the 5
        // must appear exactly once.
        for (int index = playlist.next(Playlist.Advance.MANUAL); index >= 0; index = playlist.next(Playlist.Advance.MANUAL)) {
            assertEquals(false, seen[index]);
            seen[index] = true;
        }
        assertTrue(Arrays.equals(new boolean[]{true, true, true, true, true}, seen));
        // The pass must end on the last entry of shuffleOrder.
        assertEquals(playlist.shuffleOrder.get(4), Integer.valueOf(playlist.getCurrentIndex()));
    }

    @Test
    public void trackListsOfDifferentLengthsFailTheBuild() {
        // The third array has length 1 against 2, so build returns null.
        assertNull(new Playlist.Builder("id", "name").addTracks(new String[2], new String[2], new String[1], new String[2]).build());
    }

    @Test
    public void playlistFileRoundTripsAndRejectsOtherContent() throws Exception {
        Playlist playlist = playlist(2);
        playlist.setCurrentIndex(1);
        // Saves through a FileStore wrapping the playlist, then loads into a fresh store and
        // rebuilds a Playlist from it.
        new Playlist.FileStore(playlist).save(RuntimeEnvironment.getApplication(), "p.json");
        Playlist.FileStore store = new Playlist.FileStore();
        store.load(RuntimeEnvironment.getApplication(), "p.json");
        Playlist loaded = new Playlist(store, RuntimeEnvironment.getApplication());
        assertEquals(playlist.items, loaded.items);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(playlist.timestamp, store.timestamp);
        assertTrue(loaded.isSameAs(playlist));

        // Content that is not JSON makes load finish with state FAILED rather than throw.
        try (FileOutputStream out = new FileOutputStream(RuntimeEnvironment.getApplication().getFileStreamPath("p.json"))) {
            out.write("not json".getBytes());
        }
        store.load(RuntimeEnvironment.getApplication(), "p.json");
        assertEquals(Playlist.Task.State.FAILED, store.state);
        try {
            new Playlist.FileStore().load(RuntimeEnvironment.getApplication(), "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
            // The manager reports NOT_FOUND.
        }
    }

    @Test
    public void timeLabelsUseMinutesAndHours() {
        // Negative input gives 0:00. 65999 ms truncates to 1:05. 3661000 ms is 1 h 1 min 1 s,
        // shown with an hours field.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("1:01:01", TimeFormatter.format(3661000));
    }
}
