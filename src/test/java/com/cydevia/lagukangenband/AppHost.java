package com.cydevia.lagukangenband;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import hotchemi.android.rate.AppRate;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part for the app's services, which the test host leaves out: binds go to
 * running AudioService and AudioCacheService instances, and started intents are handed to their
 * services, an IntentService's on the calling thread.
 */
final class AppHost {
    final Application app = newProcess();
    final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();

    /** The host lists binds among the started services; these are binds alone. */
    private final Intent[] bindIntents = {
            new Intent(AudioService.ACTION_START, null, app, AudioService.class), new Intent(app, AudioCacheService.class)};

    /**
     * Static state lives as long as the app's process, the host's across tests: clears the app's,
     * the broadcast manager's and the rating library's, as a new process would have them.
     */
    private static Application newProcess() {
        try {
            for (Field instance : new Field[]{LocalBroadcastManager.class.getDeclaredField("mInstance"),
                    AppRate.class.getDeclaredField("singleton")}) {
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        AudioCacheService.registerCacheMap(AudioService.CACHE_FILENAME, null);
        AudioCacheService.registerCacheMap("Audio499886_cache.dat", null);
        Audio499886_PlaylistManager.setCurrentPlaylist(null);
        return RuntimeEnvironment.getApplication();
    }

    AppHost() {
        // Like a device, the host has its external storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowApplication shadow = shadowOf(app);
        for (Intent intent : new Intent[]{bindIntents[0], new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)}) {
            shadow.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, AudioService.class), audioService.onBind(null));
        }
        shadow.setComponentNameAndServiceForBindServiceForIntent(bindIntents[1],
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /** Hands every started intent to its service, and what those start in turn, until none is left. */
    void deliverStartedIntents() throws Exception {
        ShadowApplication shadow = shadowOf(app);
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; idle()) {
            deliver(intent);
        }
        idle();
    }

    /** Delivers started intents up to and including the first with the given action. */
    void deliverUntil(String action) throws Exception {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            deliver(intent);
            idle();
            if (action.equals(intent.getAction())) {
                return;
            }
        }
        throw new AssertionError("No " + action + " was started");
    }

    void deliver(Intent intent) throws Exception {
        if (bindIntents[0].filterEquals(intent) || bindIntents[1].filterEquals(intent)) {
            return;
        }
        Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
        if (serviceClass == AudioService.class) {
            audioService.onStartCommand(intent, 0, 1);
        } else if (serviceClass == AudioCacheService.class) {
            cacheService.onStartCommand(intent, 0, 1);
        } else {
            Service service = Robolectric.buildService(serviceClass.asSubclass(Service.class), intent).create().get();
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
            service.onDestroy();
        }
    }

    /** Writes the screen's playlist file, fresh, with the given tracks. */
    static void savePlaylist(AudioItem... items) throws Exception {
        Playlist.Builder builder = new Playlist.Builder(Audio499886.class.getName(), "Audio499886/playlist_937181_804629_499886");
        builder.items = java.util.Arrays.asList(items);
        builder.timestamp = System.currentTimeMillis();
        new Playlist.FileStore(builder.build()).save(RuntimeEnvironment.getApplication(), "Audio499886_playlist.json");
    }

    static AudioItem item(String url, String title, AudioItem.Type type) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.url = url;
        builder.title = title;
        builder.description = "About " + title;
        builder.type = type;
        return builder.build();
    }

    /** The view of a row of the screen's list, laid out as it is now. */
    static View row(Audio499886 activity, int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row and picks the context menu entry with the given label. */
    static void chooseFromRowMenu(Audio499886 activity, int position, int labelResId) {
        row(activity, position).performLongClick();
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = menu.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (((MenuItem) list.getItemAtPosition(i)).getTitle().toString().equals(activity.getString(labelResId))) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("No " + activity.getString(labelResId) + " in the menu of row " + position);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
