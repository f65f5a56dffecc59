/*
 * Runs one manager class through seven commands in a fixed order. Each command gets a new start id
 * and is awaited by its broadcast before the next is sent, because later steps read the saved file
 * and the static current playlist that earlier ones left. The manager's static methods are called
 * by name through reflection, so any generated manager class can be passed in without a shared
 * interface.
 */
package net.ixrevio.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.lang.reflect.Method;

/**
 * The jobs every playlist manager does, each asked for by an intent as the screens ask: LOAD of a
 * missing file, EXPAND of the stand-in host's feed with saving (a running player without a
 * playlist takes the expanded one), LOAD of the saved file fresh and stale, LOAD of a file that
 * is no playlist, and CANCEL of an expansion; the status is read back through the manager's is*
 * checks.
 */
final class ManagerJobs {

    /**
     * Extra keys share this one prefix for every manager, while actions and broadcasts use the
     * manager's own prefix.
     */
    private static final String EXTRA = "net.ixrevio.quranmp3.PlaylistManager.extra.";

    static void check(Class<? extends Service> manager, String prefix, String file, int[] arrays)
            throws Exception {
        StandInHost.start();
        ContextWrapper app = RuntimeEnvironment.getApplication();
        Broadcasts broadcasts = new Broadcasts(prefix + "broadcast.PLAYLIST_LOADED",
                prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED",
                prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
        ServiceController<? extends Service> service = Robolectric.buildService(manager).create();

        // 86400000 ms is 24 h. No file exists yet, so the status is NOT_FOUND.
        service.withIntent(load(prefix, file, 86400000L)).startCommand(0, 1);
        assertEquals("NOT_FOUND", broadcasts.await(prefix + "broadcast.PLAYLIST_NOT_LOADED")
                .getStringExtra(EXTRA + "STATUS"));

        // Before EXPAND the manager holds an empty playlist whose id is the file name, and an
        // AudioService runs without a playlist.
        Playlist.Builder stub = new Playlist.Builder(app);
        stub.id = file;
        call(manager, "setCurrentPlaylist", stub.build());
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        service.withIntent(expand(prefix, file, arrays)).startCommand(0, 2);
        assertEquals(file, broadcasts.await(prefix + "broadcast.PLAYLIST_EXPANDED")
                .getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The player is read before it is destroyed. SAVE_AFTER_EXPANDING makes the manager save,
        // which PLAYLIST_SAVED and a readStatus of SAVED confirm.
        assertEquals(3, player.get().getPlaylist().size());
        player.destroy();
        broadcasts.await(prefix + "broadcast.PLAYLIST_SAVED");
        Playlist expanded = (Playlist) call(manager, "getCurrentPlaylist");
        assertEquals(3, expanded.size());
        assertEquals("http://localhost:8765/episode2.mp3", expanded.getUri(1));
        assertEquals(PlaylistStatus.SAVED, call(manager, "readStatus", app));
        assertFalse((Boolean) call(manager, "isSaving", app));

        service.withIntent(load(prefix, file, 86400000L)).startCommand(0, 3);
        broadcasts.await(prefix + "broadcast.PLAYLIST_LOADED");
        assertEquals(expanded.getUri(2), ((Playlist) call(manager, "getCurrentPlaylist")).getUri(2));
        assertFalse((Boolean) call(manager, "isLoading", app));

        // Sleeping 5 ms makes the saved file older than the 1 ms max age, so the next load reports
        // STALE.
        Thread.sleep(5);
        service.withIntent(load(prefix, file, 1L)).startCommand(0, 4);
        assertEquals("STALE", broadcasts.await(prefix + "broadcast.PLAYLIST_NOT_LOADED")
                .getStringExtra(EXTRA + "STATUS"));

        // Text that is no playlist replaces the saved file, so loading it fails with ERROR_LOADING
        // and must clear the loading flag.
        OutputStream out = app.openFileOutput(file, 0);
        out.write("no playlist".getBytes("UTF-8"));
        out.close();
        service.withIntent(load(prefix, file, 86400000L)).startCommand(0, 5);
        assertEquals("ERROR_LOADING", broadcasts.await(prefix + "broadcast.PLAYLIST_NOT_LOADED")
                .getStringExtra(EXTRA + "STATUS"));
        assertFalse((Boolean) call(manager, "isLoading", app));

        service.withIntent(expand(prefix, file, arrays)).startCommand(0, 6);
        // CANCEL follows EXPAND with no await between them. The manager reports
        // CANCELLED_EXPANDING on its ERROR broadcast and clears the expanding flag.
        service.withIntent(new Intent(prefix + "action.CANCEL")).startCommand(0, 7);
        assertEquals("CANCELLED_EXPANDING", broadcasts.await(prefix + "broadcast.ERROR")
                .getStringExtra(EXTRA + "STATUS"));
        assertFalse((Boolean) call(manager, "isExpanding", app));
    }

    private static Intent load(String prefix, String file, long maxAge) {
        return new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    static Intent expand(String prefix, String file, int[] arrays) {
        return new Intent(prefix + "action.EXPAND").putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "FILES_RES_ID", arrays[0]).putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2])
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3])
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * The first declared method with the name is invoked with a null receiver, so it must be
     * static. Parameter types are not compared, so an overloaded name would pick whichever method
     * getDeclaredMethods lists first.
     */
    private static Object call(Class<?> manager, String name, Object... args) throws Exception {
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
