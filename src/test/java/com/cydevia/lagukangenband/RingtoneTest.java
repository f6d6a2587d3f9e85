/*
 * Tests the row menu entries that set a track as ringtone, notification or alarm sound, and
 * sharing. setUp allows the WRITE_SETTINGS app-op and grants WRITE_EXTERNAL_STORAGE before
 * building the activity. The first test checks that each sound type gets its own media store entry
 * filled with the bundled track's bytes. The second walks the refusals in turn: a live stream, no
 * phone, no storage, a denied permission, a refused settings dialog and a file that can't be
 * fetched. The third checks the share texts.
 */
package com.cydevia.lagukangenband;

import android.Manifest;
import android.support.v7.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Setting a track as ringtone, notification or alarm sound, and sharing it. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private AppHost host;
    private Audio499886 activity;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(Audio499886.class).setup().get();
        host.deliverStartedIntents();
    }

    /**
     * Sets this app's WRITE_SETTINGS app-op mode for its own uid and package.
     */
    private void setWriteSettings(int mode) {
        shadowOf((AppOpsManager) host.app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    private void setAs(int position, int labelResId) throws Exception {
        AppHost.chooseFromRowMenu(activity, position, labelResId);
        host.deliverStartedIntents();
    }

    /**
     * A menu item whose item id is the position, for calling onContextItemSelected without opening
     * a menu.
     */
    private static RoboMenuItem menuItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    @Test
    public void aBundledTrackBecomesTheDefaultSoundOfEachType() throws Exception {
        byte[] track;
        // The bundled track's bytes, compared with what the app writes into each new entry.
        try (InputStream in = host.app.getAssets().open("Audio499886/playlist_937181_804629_499886/track1.wav")) {
            track = new byte[in.available()];
            in.read(track);
        }
        // Each row pairs a menu label with the RingtoneManager type it must set.
        int[][] cases = {{R.string.audio_context_menu_ringtone, RingtoneManager.TYPE_RINGTONE},
                {R.string.audio_context_menu_notification_sound, RingtoneManager.TYPE_NOTIFICATION},
                {R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM}};
        for (int i = 0; i < cases.length; i++) {
            ByteArrayOutputStream written = new ByteArrayOutputStream();
            // The host numbers new media store entries from 1.
            Uri entry = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + (1 + i));
            // Captures whatever the app writes to that entry.
            shadowOf(host.app.getContentResolver()).registerOutputStream(entry, written);
            setAs(0, cases[i][0]);
            assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(host.app, cases[i][1]));
            assertArrayEquals(track, written.toByteArray());
        }
    }

    @Test
    public void refusalsShowTheirToastsAndDeniedPermissionsDropTheRequest() throws Exception {
        // Row 3 is a live stream, and the toast names the sound type.
        setAs(3, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

        // With no phone, the context item in group 1 at position 0 is expected to give the wifi
        // toast.
        shadowOf((TelephonyManager) host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        activity.onContextItemSelected(menuItem(1, 0));
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        setAs(0, R.string.audio_context_menu_notification_sound);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppHost.chooseFromRowMenu(activity, 0, R.string.audio_context_menu_alarm_sound);
        // -1 is PERMISSION_DENIED, so the pending request with code 3 is dropped and no alarm is
        // set.
        activity.onRequestPermissionsResult(3, new String[0], new int[]{-1});
        host.deliverStartedIntents();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));

        setWriteSettings(AppOpsManager.MODE_ERRORED);
        AppHost.chooseFromRowMenu(activity, 0, R.string.audio_context_menu_alarm_sound);
        // The storage permission is granted again so only the cancelled settings dialog blocks the
        // request. Result code 0 is RESULT_CANCELED.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        activity.onActivityResult(50, 0, null);
        host.deliverStartedIntents();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));

        // A track that can't be fetched leaves no entry behind in the media store.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The server only knows /other.mp3, so /gone.mp3 gets a 404.
        try (LocalServer server = new LocalServer("/other.mp3", "audio/mpeg", new byte[0])) {
            AppHost.savePlaylist(AppHost.item(server.url("/gone.mp3"), "Gone", AudioItem.Type.REMOTE_FILE));
            activity = Robolectric.buildActivity(Audio499886.class).setup().get();
            host.deliverStartedIntents();
            setAs(0, R.string.audio_context_menu_alarm_sound);
        }
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        // Across all the refusals only this last case inserted an entry, and that entry, number 1,
        // was deleted again.
        assertEquals(1, shadowOf(host.app.getContentResolver()).getInsertStatements().size());
        assertEquals(Collections.singletonList(Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1")),
                shadowOf(host.app.getContentResolver()).getDeletedUris());
    }

    @Test
    public void sharingDescribesTheTrackOrFallsBackToTheAppName() throws Exception {
        // The URL is the bundled asset's name, and the tags fill the share text.
        AudioItem.Builder tagged = new AudioItem.Builder();
        tagged.url = "track1.wav";
        tagged.title = "Song";
        tagged.artist = "Artist";
        tagged.album = "Album";
        AppHost.savePlaylist(tagged.build());
        Audio499886 shared = Robolectric.buildActivity(Audio499886.class).setup().get();
        host.deliverStartedIntents();
        AppHost.chooseFromRowMenu(shared, 0, R.string.audio_context_menu_share);
        Intent send = shadowOf(shared).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Title, then artist and album in parentheses.
        assertEquals("Listening to Song (Artist, Album)", send.getStringExtra(Intent.EXTRA_TEXT));

        // The options-menu share names no track and falls back to the app's name.
        shared.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Lagu Kangen Band", shadowOf(shared).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
