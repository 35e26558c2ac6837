/*
 * Drives four playlist manager IntentServices through one parameterized suite. The managers differ
 * in their action and extra prefixes and in the names of their static accessors. Manager holds
 * those differences as strings and method references, so each test speaks to any manager the same
 * way. setUp clears the static playlist state, registers a local receiver for the five broadcast
 * kinds, and creates the service. handle then calls onHandleIntent on the test thread and idles
 * the main looper, so the manager's local broadcasts are collected before the assertions. The
 * tests cover load, expand, save and cancel, the status queries, and each failure status.
 */
package com.RalvaLix.dirchihaja;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The four playlist managers as Android runs them: created, handed intents on their worker thread
 * (onHandleIntent) or at once (onStartCommand, for CANCEL); broadcasts, playlist and status out.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /** What a client of one manager uses: its strings and its static members. */
    private static final class Manager {
        Class<? extends IntentService> type;
        /**
         * Prefix that "action." or "broadcast." plus a name is appended to, both for intents sent
         * to the manager and for broadcasts it sends back.
         */
        String actions;
        /**
         * Prefix for extra keys such as FILENAME, STATUS and PLAYLIST_ID, written out here rather
         * than read from the manager class.
         */
        String extras;
        /**
         * Reads the manager's static current playlist; it shares state across tests, so setUp
         * resets it.
         */
        Supplier<Playlist> current;
        Consumer<Playlist> setCurrent;
        /**
         * Reads the stored PlaylistStatus through a context, so it can be checked apart from what
         * a broadcast carried.
         */
        Function<ContextWrapper, PlaylistStatus> status;
        Predicate<ContextWrapper> isLoading;
        Predicate<ContextWrapper> isSaving;
        Predicate<ContextWrapper> isExpanding;
        /**
         * Calls onHandleIntent directly, so the work runs synchronously on the test's thread.
         */
        BiConsumer<IntentService, Intent> handle;
        /**
         * The manager's own factory for load intents, which the age test shows skips the age
         * check.
         */
        BiFunction<Context, String, Intent> loadIntent;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each name picks a case in the constructor's switch and also labels the test run.
        return Arrays.asList(new Object[][] {{"AudioplayerPlaylistManager"}, {"1591515385"},
                {"1591517552"}, {"1591519110"}});
    }

    private final Manager manager = new Manager();
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled in delivery order by the receiver and cleared at the start of each handle call.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Created fresh for every test in setUp.
     */
    private IntentService service;

    public PlaylistManagersTest(String name) {
        Manager m = manager;
        // The default branch serves "1591519110" and any name not listed above.
        switch (name) {
            case "AudioplayerPlaylistManager":
                m.type = AudioplayerPlaylistManager.class;
                m.actions = AudioplayerPlaylistManager.getPrefix();
                m.extras = "com.examplepublisher.dirchihaja.PlaylistManager.extra.";
                m.current = AudioplayerPlaylistManager::getCurrentPlaylist;
                m.setCurrent = AudioplayerPlaylistManager::setCurrentPlaylist;
                m.status = AudioplayerPlaylistManager::readStatus;
                m.isLoading = AudioplayerPlaylistManager::isLoadingOrExpanding;
                m.isSaving = AudioplayerPlaylistManager::isSavingOrExpanding;
                m.isExpanding = AudioplayerPlaylistManager::isExpanding;
                m.handle = (s, i) -> ((AudioplayerPlaylistManager) s).onHandleIntent(i);
                m.loadIntent = AudioplayerPlaylistManager::createLoadIntent;
                break;
            case "1591515385":
                m.type = Audioplayer_1591515385_346f2f62e5_PlaylistManager.class;
                m.actions = Audioplayer_1591515385_346f2f62e5_PlaylistManager.getKeyPrefix();
                m.extras = "com.examplevendor.dirchihaja.PlaylistManager.extra.";
                m.current = Audioplayer_1591515385_346f2f62e5_PlaylistManager::getCurrentPlaylist;
                m.setCurrent = Audioplayer_1591515385_346f2f62e5_PlaylistManager::setCurrentPlaylist;
                m.status = Audioplayer_1591515385_346f2f62e5_PlaylistManager::readStatus;
                m.isLoading = Audioplayer_1591515385_346f2f62e5_PlaylistManager::isLoading;
                m.isSaving = Audioplayer_1591515385_346f2f62e5_PlaylistManager::isSaving;
                m.isExpanding = Audioplayer_1591515385_346f2f62e5_PlaylistManager::isExpanding;
                m.handle = (s, i) -> ((Audioplayer_1591515385_346f2f62e5_PlaylistManager) s).onHandleIntent(i);
                m.loadIntent = Audioplayer_1591515385_346f2f62e5_PlaylistManager::createLoadIntent;
                break;
            case "1591517552":
                m.type = Audioplayer_1591517552_304c1ee0e5_PlaylistManager.class;
                m.actions = Audioplayer_1591517552_304c1ee0e5_PlaylistManager.getActionPrefix();
                m.extras = "com.example.musicplayer.PlaylistManager.extra.";
                m.current = Audioplayer_1591517552_304c1ee0e5_PlaylistManager::getLoadedPlaylist;
                m.setCurrent = Audioplayer_1591517552_304c1ee0e5_PlaylistManager::setLoadedPlaylist;
                m.status = Audioplayer_1591517552_304c1ee0e5_PlaylistManager::readStatus;
                m.isLoading = Audioplayer_1591517552_304c1ee0e5_PlaylistManager::isLoading;
                m.isSaving = Audioplayer_1591517552_304c1ee0e5_PlaylistManager::isSaving;
                m.isExpanding = Audioplayer_1591517552_304c1ee0e5_PlaylistManager::isExpanding;
                m.handle = (s, i) -> ((Audioplayer_1591517552_304c1ee0e5_PlaylistManager) s).onHandleIntent(i);
                m.loadIntent = Audioplayer_1591517552_304c1ee0e5_PlaylistManager::createLoadIntent;
                break;
            default:
                m.type = Audioplayer_1591519110_493f868cb6_PlaylistManager.class;
                m.actions = Audioplayer_1591519110_493f868cb6_PlaylistManager.getActionPrefix();
                m.extras = "com.RalvaLix.dirchihaja.PlaylistManager.extra.";
                m.current = Audioplayer_1591519110_493f868cb6_PlaylistManager::getCurrentPlaylist;
                m.setCurrent = Audioplayer_1591519110_493f868cb6_PlaylistManager::setCurrentPlaylist;
                // Only this manager's status accessor is called getStatus; the others use
                // readStatus.
                m.status = Audioplayer_1591519110_493f868cb6_PlaylistManager::getStatus;
                m.isLoading = Audioplayer_1591519110_493f868cb6_PlaylistManager::isLoadingOrExpanding;
                m.isSaving = Audioplayer_1591519110_493f868cb6_PlaylistManager::isSavingOrExpanding;
                m.isExpanding = Audioplayer_1591519110_493f868cb6_PlaylistManager::isExpanding;
                m.handle = (s, i) -> ((Audioplayer_1591519110_493f868cb6_PlaylistManager) s).onHandleIntent(i);
                m.loadIntent = Audioplayer_1591519110_493f868cb6_PlaylistManager::createLoadIntent;
        }
    }

    @Before
    public void setUp() {
        // The current playlist and AudioService.playlist are static and would carry over from the
        // previous test. Clearing both makes the null and assertSame checks depend on this test
        // alone.
        manager.setCurrent.accept(null);
        AudioService.playlist = null;
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            // For example, SAVED registers the prefix followed by "broadcast.PLAYLIST_SAVED".
            filter.addAction(manager.actions + "broadcast." + name);
        }
        // An intent that carries categories matches only if the filter lists each of them. Adding
        // the default category lets such broadcasts through, and intents without categories match
        // either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // create() runs the service's onCreate before any intent is handed to it.
        service = Robolectric.buildService(manager.type).create().get();
    }

    @After
    public void tearDown() {
        // Removes the receiver from the shared LocalBroadcastManager so it does not collect
        // broadcasts from later tests.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * repeat is left unset, which the load test expects to read back as false.
     */
    private static Playlist playlist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id-7", "Morning");
        builder.autoPlay = true;
        builder.shuffle = true;
        builder.loopAll = true;
        builder.description = "Songs to wake up to";
        return builder.addTracks(new String[] {"intro.mp3"}, new String[] {"Intro"},
                new String[] {"The intro"}, new String[] {"file"}).build();
    }

    private Intent intent(String action, String fileName) {
        // An explicit intent for the manager class. For example, action "SAVE" becomes the prefix
        // followed by "action.SAVE".
        Intent intent = new Intent(manager.actions + "action." + action, null, context, manager.type);
        // A null name leaves the FILENAME extra out entirely, which the missing-name tests rely
        // on.
        return fileName == null ? intent : intent.putExtra(manager.extras + "FILENAME", fileName);
    }

    /** Runs the intent as the worker thread does; returns the broadcasts it sent, in order. */
    private List<Intent> handle(Intent intent) {
        // The same list is returned each time, so callers must read it before handling the next
        // intent.
        broadcasts.clear();
        manager.handle.accept(service, intent);
        // Local broadcasts are queued to the main looper, so idling it delivers them to the
        // receiver before returning.
        ShadowLooper.idleMainLooper();
        return broadcasts;
    }

    /**
     * A null status checks only the action. Otherwise both the STATUS extra, by enum name, and the
     * stored status must equal it.
     */
    private void assertBroadcast(Intent broadcast, String name, PlaylistStatus status) {
        assertEquals(manager.actions + "broadcast." + name, broadcast.getAction());
        if (status != null) {
            assertEquals(status.name(), broadcast.getStringExtra(manager.extras + "STATUS"));
            assertEquals(status, manager.status.apply(context));
        }
    }

    /**
     * Reads a saved file back through the same PlaylistFile path that the managers use.
     */
    private static Playlist readFile(Context context, String fileName) throws IOException {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(context, fileName);
        return file.toPlaylist(context);
    }

    @Test
    public void loadsPlaylistFileAsCurrentPlaylist() throws IOException {
        new Playlist.PlaylistFile(playlist()).write(context, "morning.json");

        // Goes through createLoadIntent, so the file's age plays no part.
        List<Intent> sent = handle(manager.loadIntent.apply(context, "morning.json"));

        assertEquals(1, sent.size());
        assertBroadcast(sent.get(0), "PLAYLIST_LOADED", null);
        assertEquals("id-7", sent.get(0).getStringExtra(manager.extras + "PLAYLIST_ID"));
        Playlist loaded = manager.current.get();
        assertEquals("Morning", loaded.name);
        assertArrayEquals(new String[] {"intro.mp3"}, loaded.files);
        assertTrue(loaded.autoPlay && loaded.shuffle && loaded.loopAll && !loaded.repeat);
        assertEquals("Songs to wake up to", loaded.description);
        // Loading also hands the same playlist object to AudioService.
        assertSame(loaded, AudioService.playlist);
        // A successful load leaves FRESH as the stored status.
        assertEquals(PlaylistStatus.FRESH, manager.status.apply(context));
    }

    @Test
    public void expandsCurrentPlaylistFromResourcesAndSavesIt() throws IOException {
        // EXPAND works on the current playlist, so one must be set first.
        manager.setCurrent.accept(playlist());
        Intent expand = intent("EXPAND", "expanded.json")
                .putExtra(manager.extras + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(manager.extras + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(manager.extras + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(manager.extras + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(manager.extras + "SAVE_AFTER_EXPANDING", true);

        List<Intent> sent = handle(expand);

        assertEquals(2, sent.size());
        assertEquals(manager.actions + "broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
        assertEquals("id-7", sent.get(0).getStringExtra(manager.extras + "PLAYLIST_ID"));
        assertBroadcast(sent.get(1), "PLAYLIST_SAVED", null);
        assertEquals(PlaylistStatus.SAVED, manager.status.apply(context));
        Playlist expanded = manager.current.get();
        assertEquals("Morning", expanded.name);
        List<String> files = Arrays.asList(expanded.files);
        // Only the last two entries are checked: the tracks from the resources are expected at the
        // end, after what the playlist already held.
        assertEquals(Arrays.asList("track1.mp3", "track2.mp3"), files.subList(files.size() - 2, files.size()));
        assertEquals("Track 2", expanded.titles[expanded.titles.length - 1]);
        assertEquals("The second track", expanded.descriptions[expanded.descriptions.length - 1]);
        // The saved file lists the same files as the expanded playlist.
        assertArrayEquals(expanded.files, readFile(context, "expanded.json").files);
        assertSame(expanded, AudioService.playlist);
    }

    @Test
    public void savesCurrentPlaylistToFile() throws IOException {
        manager.setCurrent.accept(playlist());

        List<Intent> sent = handle(intent("SAVE", "saved.json"));

        assertEquals(1, sent.size());
        assertBroadcast(sent.get(0), "PLAYLIST_SAVED", null);
        // The saved broadcast repeats the file name it wrote.
        assertEquals("saved.json", sent.get(0).getStringExtra(manager.extras + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, manager.status.apply(context));
        Playlist saved = readFile(context, "saved.json");
        assertEquals("id-7", saved.id);
        assertArrayEquals(new String[] {"The intro"}, saved.descriptions);
    }

    @Test
    public void cancelStopsLoadAndExpand() throws IOException {
        new Playlist.PlaylistFile(playlist()).write(context, "morning.json");
        // The cancel is given before the load, so the load meets a cancellation already set. The 0
        // is the flags and the 1 is the start id.
        service.onStartCommand(intent("CANCEL", null), 0, 1);

        List<Intent> sent = handle(manager.loadIntent.apply(context, "morning.json"));
        // The cancelled load reports CANCELLED_LOADING and sets no current playlist.
        assertBroadcast(sent.get(0), "ERROR", PlaylistStatus.CANCELLED_LOADING);
        assertNull(manager.current.get());

        manager.setCurrent.accept(playlist());
        // The cancel was not used up by the load, so this expand is stopped as well.
        sent = handle(intent("EXPAND", null));
        // The cancel alone is reported, and stays the stored status.
        assertEquals(1, sent.size());
        assertBroadcast(sent.get(0), "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        // The cancel error still names the playlist it stopped.
        assertEquals("id-7", sent.get(0).getStringExtra(manager.extras + "PLAYLIST_ID"));
    }

    @Test
    public void statusQueriesTellLastStoredStatus() throws IOException {
        // A file that is not a playlist fails without an exception, which leaves LOADING stored.
        try (FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        List<Intent> sent = handle(manager.loadIntent.apply(context, "broken.json"));
        // The failed load reports NOT_LOADED, yet the status it leaves stored is still LOADING.
        assertBroadcast(sent.get(0), "PLAYLIST_NOT_LOADED", PlaylistStatus.LOADING);
        // The loading query answers true from that stored LOADING alone.
        assertTrue(manager.isLoading.test(context));
        assertFalse(manager.isSaving.test(context));
        assertFalse(manager.isExpanding.test(context));

        manager.setCurrent.accept(playlist());
        handle(intent("SAVE", "saved.json"));
        // A later successful save replaces the stored status, so the loading query turns false.
        assertFalse(manager.isLoading.test(context));
        assertEquals(PlaylistStatus.SAVED, manager.status.apply(context));
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws IOException {
        new Playlist.PlaylistFile(playlist()).write(context, "old.json");
        File old = context.getFileStreamPath("old.json");
        // 25 hours old, one hour past the default one-day limit.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L));

        // Without the max-age extra one day applies.
        List<Intent> sent = handle(intent("LOAD", "old.json"));
        assertBroadcast(sent.get(0), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        assertNull(manager.current.get());
        // createLoadIntent turns the age check off.
        sent = handle(manager.loadIntent.apply(context, "old.json"));
        // The same stale file loads once the age check is off.
        assertEquals(manager.actions + "broadcast.PLAYLIST_LOADED", sent.get(0).getAction());

        sent = handle(intent("LOAD", "missing.json"));
        assertBroadcast(sent.get(0), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
        // A missing file is reported as NOT_FOUND, with the name it looked for.
        assertEquals("missing.json", sent.get(0).getStringExtra(manager.extras + "FILENAME"));

        sent = handle(intent("LOAD", ""));
        // An empty name is an ERROR, not a NOT_LOADED like the stale and missing cases.
        assertBroadcast(sent.get(0), "ERROR", PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void expandWithoutPlaylistAndSaveWithoutNameFail() {
        List<Intent> sent = handle(intent("EXPAND", "expanded.json"));
        // Expanding with no current playlist fails with ERROR_EXPANDING and leaves none behind.
        assertBroadcast(sent.get(0), "ERROR", PlaylistStatus.ERROR_EXPANDING);
        assertNull(manager.current.get());

        manager.setCurrent.accept(playlist());
        sent = handle(intent("SAVE", null));
        // Saving with no FILENAME extra fails with ERROR_SAVING.
        assertBroadcast(sent.get(0), "ERROR", PlaylistStatus.ERROR_SAVING);
        // The missing name was not turned into a file called "null".
        assertFalse(context.getFileStreamPath("null").exists());
    }
}
