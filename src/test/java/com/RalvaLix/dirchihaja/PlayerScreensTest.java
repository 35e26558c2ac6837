/*
 * Runs three track list screens under Robolectric, each paired with the static setter of its
 * playlist manager and a way to run that manager synchronously. Every test puts a playlist into
 * the manager's static slot or into the playlist file, builds the screen, and then checks either
 * the list adapter or the dialogs and toast a tap produces. The constructor arguments say which
 * views each screen fills, so one set of tests covers all three layouts. The tests share the
 * manager's static playlist, so each test sets it before building a screen.
 */
package com.RalvaLix.dirchihaja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Consumer;

/**
 * The three player screens as Android runs them: the playlist they list and the track info a tap
 * shows.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreensTest {
    private final Class<? extends TrackListActivity> screen;
    /**
     * Writes the manager's static current playlist, which the screen reads when it is set up.
     */
    private final Consumer<Playlist> setCurrentPlaylist;
    /**
     * Runs a service intent to completion on the test thread instead of on an IntentService
     * worker.
     */
    private final Consumer<Intent> runManager;
    // The id of the view that shows the tag's artist, and whether the dialog shows the file's path.
    private final int artistField;
    private final boolean showsPath;
    /**
     * The tests write playlist files and mp3 files into this application's files directory.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    public PlayerScreensTest(String name, Class<? extends TrackListActivity> screen,
            Consumer<Playlist> setCurrentPlaylist, Consumer<Intent> runManager, int artistField,
            boolean showsPath) {
        this.screen = screen;
        this.setCurrentPlaylist = setCurrentPlaylist;
        this.runManager = runManager;
        this.artistField = artistField;
        this.showsPath = showsPath;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // The first two screens read the same manager; the third has a manager of its own.
        Consumer<Playlist> shared = AudioplayerPlaylistManager::setCurrentPlaylist;
        // create() runs the service's onCreate, and the direct onHandleIntent call then does the
        // work at once, so its results are ready when the lambda returns.
        Consumer<Intent> runShared = intent -> Robolectric.buildIntentService(
                AudioplayerPlaylistManager.class, intent).create().get().onHandleIntent(intent);
        return Arrays.asList(
                new Object[] {"AudioplayerActivity", AudioplayerActivity.class, shared, runShared,
                        R.id.info_artist, false},
                new Object[] {"1591516392", Audioplayer_1591516392_abaa36ff69.class, shared,
                        runShared, R.id.info_author, true},
                new Object[] {"1591519110", Audioplayer_1591519110_493f868cb6.class,
                        (Consumer<Playlist>) Audioplayer_1591519110_493f868cb6_PlaylistManager::setCurrentPlaylist,
                        (Consumer<Intent>) intent -> Robolectric.buildIntentService(
                                Audioplayer_1591519110_493f868cb6_PlaylistManager.class, intent)
                                .create().get().onHandleIntent(intent),
                        R.id.info_artist, false});
    }

    @Test
    public void listsThePlaylistItsManagerLoads() throws Exception {
        // The playlist is on disk, but the static slot is cleared on the next line, so the screen
        // has nothing to show until its manager loads the file.
        new Playlist.PlaylistFile(playlist("/music/a.mp3")).write(app, TrackListActivity.PLAYLIST_FILE);
        setCurrentPlaylist.accept(null);
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        ListView list = trackList(activity);
        // Nothing is listed before the manager has run.
        assertNull(list.getAdapter());

        // Setting up the activity started the load service, and this takes the intent it sent.
        Intent load = shadowOf(activity).getNextStartedService();
        runManager.accept(load);
        // Delivers what the manager posted back to the main thread, such as its broadcast, so the
        // screen can fill its list.
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getAdapter().getCount());
        // The list shows the track title, not its path.
        assertEquals("Track A", list.getAdapter().getItem(0));
    }

    @Test
    public void tapOnTaggedMp3ShowsItsTags() throws Exception {
        // Tags a copy: the tagged audio is saved under a new name and the untagged file stays as
        // it was.
        File untagged = mp3("untagged.mp3");
        Mp3File mp3 = new Mp3File(untagged.getPath());
        ID3v2 tag = new ID3v24Tag();
        tag.setTitle("Tag title");
        tag.setArtist("The Artist");
        tag.setAlbum("The Album");
        tag.setGenreDescription("Jazz");
        mp3.setId3v2Tag(tag);
        File tagged = new File(app.getFilesDir(), "tagged.mp3");
        mp3.save(tagged.getPath());

        Dialog info = tap(tagged.getPath());
        assertTrue(info.isShowing());
        assertEquals("The Artist", text(info, artistField));
        assertEquals("The Album", text(info, R.id.info_album));
        // A screen that shows the path has a title field filled from the tag; the others show the
        // genre instead.
        assertEquals(showsPath ? "Tag title" : "Jazz",
                text(info, showsPath ? R.id.info_title : R.id.info_genre));
    }

    @Test
    public void tapOnMp3WithoutTagShowsTheDialogWithoutDetails() throws Exception {
        String path = mp3("plain.mp3").getPath();
        Dialog info = tap(path);
        assertTrue(info.isShowing());
        // Without a tag the tag fields are shown empty rather than the dialog being skipped.
        assertEquals("", text(info, artistField));
        assertEquals("", text(info, R.id.info_album));
        // Without tag values, the other screens fall back to the playlist's own title and
        // description for the track.
        if (showsPath) {
            assertEquals(path, text(info, R.id.info_path));
        } else {
            assertEquals("Track A", text(info, R.id.info_title));
            assertEquals("About A", text(info, R.id.info_description));
        }
    }

    @Test
    public void tapOnMissingFileShowsTheToast() throws Exception {
        // A file that does not exist gives no info dialog, only the toast with this message.
        assertNull(tap(new File(app.getFilesDir(), "missing.mp3").getPath()));
        assertEquals(app.getString(R.string.unable_to_get_track_info),
                ShadowToast.getTextOfLatestToast());
    }

    /**
     * One track with title "Track A", description "About A" and track type "file".
     */
    private static Playlist playlist(String path) {
        return new Playlist.PlaylistBuilder("test", "Test").addTracks(new String[] {path},
                new String[] {"Track A"}, new String[] {"About A"}, new String[] {"file"}).build();
    }

    private static ListView trackList(Activity activity) {
        // The track list is the view the screen passed to setContentView, so it is the content
        // frame's first child.
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Taps the only track of a current playlist on a new screen and returns dialog 2 (null if it
     * is not there) once dialog 3 has been removed.
     */
    private Dialog tap(String path) throws InterruptedException {
        setCurrentPlaylist.accept(playlist(path));
        Activity screenActivity = Robolectric.buildActivity(screen).setup().get();
        // Clicks position 0 with a null view and id 0, which is enough for the screen's item click
        // handler.
        trackList(screenActivity).performItemClick(null, 0, 0);
        ShadowActivity activity = shadowOf(screenActivity);
        // Dialog 3 must be up right after the click, while the track info is still being gathered.
        assertTrue(activity.getDialogById(3).isShowing());
        // Polls up to 250 times at 20 ms, about 5 s, since the info arrives from another thread
        // and is only applied when the main looper is idled.
        for (int i = 0; i < 250 && activity.getDialogById(3) != null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Fails if dialog 3 is still up after the wait.
        assertNull(activity.getDialogById(3));
        // Null here means the screen never created dialog 2.
        return activity.getDialogById(2);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Writes three MPEG-1 Layer III frames (128 kbps, 44.1 kHz) of silence without a tag.
     */
    private File mp3(String name) throws Exception {
        // Each 417-byte block starts with a four-byte header and is zero after it. 417 is one
        // unpadded frame at these rates: 144 × 128000 / 44100 = 417.96, rounded down.
        byte[] frames = new byte[417 * 3];
        for (int i = 0; i < frames.length; i += 417) {
            frames[i] = (byte) 0xFF;
            frames[i + 1] = (byte) 0xFB;
            frames[i + 2] = (byte) 0x90;
            frames[i + 3] = 0x64;
        }
        File file = new File(app.getFilesDir(), name);
        // Creates the file or replaces one left by an earlier test.
        Files.write(file.toPath(), frames);
        return file;
    }
}
