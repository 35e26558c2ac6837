/*
 * Checks AudioCacheService under Robolectric against a local HTTP server. Each test drives the
 * service through action intents or its bound AudioCacheServiceApi. It then runs, by hand and in
 * order, the helper services the service started, and checks the files on disk, the item status
 * and the AudioCache broadcasts collected in broadcasts. Started services never run by themselves
 * here: run() builds each one, calls onHandleIntent on the test thread and idles the main looper,
 * so that posted local broadcasts and main-thread results arrive. setUp starts the server and the
 * service before every test, and tearDown stops both.
 */
package com.RalvaLix.dirchihaja;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Runs AudioCacheService as Android does: intents and the bound API in; files, item status and broadcasts out. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String PREFIX = "com.sampledev.dirchihaja.";
    private static final String FROM_URI = PREFIX + "extra.FROM_URI";

    /**
     * Holds 200000 bytes, each i cast to a byte, repeating 0..127 and then -128..-1, so a missing
     * or reordered chunk changes the content. At 64 KiB a read, it takes at least four reads.
     */
    private final byte[] audio = new byte[200000];
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application app;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private AudioCacheServiceApi api;

    @Before
    public void setUp() throws Exception {
        // Mounted storage lets downloads start; boundApiAnswersAndSetsItems switches to
        // MEDIA_REMOVED to see a download refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) i;
        }
        // Serves audio, "missing" names as 404 and ".html" names as a web page.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath();
            // Every name that isn't .html gets the same audio body, so different names give
            // different keys with identical content.
            byte[] body = name.endsWith(".html") ? "<html></html>".getBytes() : audio;
            exchange.getResponseHeaders().set("Content-Type",
                    name.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A "missing" name still sends the audio body, but with status 404, which
            // FileDownloader turns into an ERROR.
            exchange.sendResponseHeaders(name.contains("missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Bound to port 0, so the system picks a free port, which url() reads back from
        // getAddress().
        server.start();
        IntentFilter filter = new IntentFilter();
        // Only AudioCache broadcasts are collected; FileDownloader's own broadcasts use other
        // actions, so they are not recorded.
        for (String action : asList("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "SAVED", "LOADED", "STATUS_CHANGE")) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        // Listed because every category of a broadcast has to be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        startService();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    /** Creates the service and binds to it, as Android does for a client. */
    @SuppressWarnings("unchecked")
    private void startService() {
        // Only onCreate runs here; each test starts its commands itself through controller.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // onBind hands back a LocalBinder, and its getService() is the API the tests call.
        api = ((LocalBinder<AudioCacheServiceApi>) service.onBind(new Intent(app, AudioCacheService.class)))
                .getService();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Starts the service with an AudioCache action intent. */
    private void command(String action, String extra, String value) {
        // Every call reuses startId 1 with flags 0.
        controller.withIntent(new Intent(PREFIX + "AudioCache.action." + action).putExtra(extra, value))
                .startCommand(0, 1);
    }

    /** Hands the started service intent on to its service, as Android would, and delivers the broadcasts. */
    private Service run(Intent intent) throws Exception {
        // The class comes from the intent's component, so the same helper runs FileDownloader,
        // AudioCacheSaver, AudioCacheLoader or any other started service.
        Service helper = Robolectric.buildService(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create().get();
        // onHandleIntent is protected, so it is called by reflection, synchronously on the test
        // thread rather than on an IntentService worker.
        ReflectionHelpers.callInstanceMethod(helper, "onHandleIntent", ClassParameter.from(Intent.class, intent));
        // LocalBroadcastManager delivers on the main looper, so broadcasts reach receiver only
        // once the looper is idled.
        ShadowLooper.idleMainLooper();
        return helper;
    }

    /** Runs every service the app has started, in order, including those started meanwhile. */
    private void runStarted() throws Exception {
        // getNextStartedService removes each intent it returns, and services that run() starts are
        // queued behind, so the loop ends only when none is left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            run(intent);
        }
    }

    /** Switches to a cache that has no file yet (saving the current one) and puts an item in it; returns its key. */
    private String switchWithItem(String name) throws Exception {
        // The switch starts a save of the current cache, which runStarted runs before the item is
        // added.
        service.switchToCache(name);
        runStarted();
        String key = url(name + ".mp3");
        // Setting a status is enough to put a new key into the current map.
        api.setItemStatus(key, CacheItem.Status.READY);
        return key;
    }

    /** Downloads an item through the bound API and returns its path. */
    private String downloaded(String key) throws Exception {
        // download() returns true when it queued a download; runStarted then runs the
        // FileDownloader and whatever it starts.
        assertTrue(api.download(key));
        runStarted();
        assertTrue(api.isItemCached(key));
        return api.getItemPath(key);
    }

    /** Waits for the background file deletes and runs their results on the main thread. */
    private static void finishDeletes() throws Exception {
        // SERIAL_EXECUTOR runs tasks one at a time in order, so once this marker has run, every
        // task queued before it has finished; get() blocks until then.
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get();
        // Then the deletes' main-thread results, such as DELETED broadcasts, are delivered.
        ShadowLooper.idleMainLooper();
    }

    /** The given extra of each AudioCache broadcast with the given action, in order. */
    private List<String> received(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + action)) {
                // A broadcast without the extra adds null, so the list's size still counts the
                // broadcasts.
                values.add(intent.getStringExtra(PREFIX + "extra." + extra));
            }
        }
        return values;
    }

    @Test
    public void downloadStoresFileWithForegroundNotificationAndAutoplays() throws Exception {
        String key = url("song.mp3");
        // The autoplay PendingIntent is a broadcast, so sending it shows up in
        // getBroadcastIntents().
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        controller.withIntent(new Intent(PREFIX + "AudioCache.action.DOWNLOAD").putExtra(FROM_URI, key)
                .putExtra(PREFIX + "extra.AUTOPLAY", true).putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay))
                .startCommand(0, 1);
        // The foreground notification is posted while the command is handled, before any download
        // runs.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertFalse(shadowOf(service).isForegroundStopped());

        runStarted();
        String path = api.getItemPath(key);
        assertTrue(path.startsWith(api.getCacheDirectory() + "/"));
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        // Each status change is broadcast once, in this order.
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), received("STATUS_CHANGE", "STATUS"));
        assertEquals(asList(key), received("DOWNLOADING", "FROM_URI"));
        assertEquals(asList(path), received("DOWNLOADED", "TO_PATH"));
        // Once the queue is empty, the service leaves the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // Downloading it again finds it on disk: no download and no notification.
        command("DOWNLOAD", FROM_URI, key);
        // The ALREADY_IN_CACHE broadcast arrives once the main looper idles, and no FileDownloader
        // is started.
        ShadowLooper.idleMainLooper();
        assertEquals(asList(path), received("ALREADY_IN_CACHE", "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        String key = url("long.mp3");
        assertTrue(api.download(key));
        String path = api.getItemPath(key);
        // The cancel intent is started right after the download intent, so the two come off the
        // started-service queue in that order.
        api.cancelDownload(key);
        Intent download = shadowOf(app).getNextStartedService();
        Intent cancel = shadowOf(app).getNextStartedService();

        // The downloader takes the cancel at once, while the download waits in its queue.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        downloader.onStartCommand(cancel, 0, 2);
        // The cancel time is already recorded, so the request is cancelled before any connection
        // is made, and the file at its path is deleted.
        downloader.onHandleIntent(download);
        ShadowLooper.idleMainLooper();
        assertEquals(CacheItem.Status.CANCELLED, api.getItem(key).status);
        assertFalse(api.isItemCached(key));
        assertFalse(new File(path).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        String key = url("old.mp3");
        String path = downloaded(key);
        // DELETE removes the file in a background task, so finishDeletes waits for it.
        command("DELETE", FROM_URI, key);
        finishDeletes();
        assertFalse(new File(path).exists());
        // Deleting keeps the item, back at READY and no longer cached.
        assertEquals(CacheItem.Status.READY, api.getItem(key).status);
        assertFalse(api.isItemCached(key));
        assertEquals(asList(key), received("DELETED", "FROM_URI"));

        // The service may be destroyed before the delete finishes.
        String other = url("other.mp3");
        String otherPath = downloaded(other);
        command("DELETE", FROM_URI, other);
        // Destroying the service before the background delete finishes must still delete the file
        // and send DELETED.
        controller.destroy();
        finishDeletes();
        assertFalse(new File(otherPath).exists());
        assertEquals(asList(key, other), received("DELETED", "FROM_URI"));
        // Starts a fresh service so that tearDown has one to destroy.
        startService();
    }

    @Test
    public void saveCacheWritesTheFileAndLoadCacheReadsIt() throws Exception {
        String key = url("kept.mp3");
        service.switchToCache("saved");
        runStarted();
        // Size 7 and DOWNLOADED are what the reload must bring back.
        api.setItemSizeAndStatus(key, 7, CacheItem.Status.DOWNLOADED);
        command("SAVE_CACHE", null, null);
        runStarted();
        assertEquals(asList("saved"), received("SAVED", "FILENAME"));
        assertTrue(app.getFileStreamPath("saved").exists());

        // A change made after the file is written, before the save is reported, is still unsaved.
        command("SAVE_CACHE", null, null);
        // The save runs by hand here, so that the next change falls between the write and its
        // report on the main looper.
        Intent save = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // Gives the change a later time than the file that was just written.
        Thread.sleep(2);
        api.setItemStatus(url("later.mp3"), CacheItem.Status.READY);
        ShadowLooper.idleMainLooper();
        // ONLY_IF_CHANGED must still save, because the change came after the file was written.
        controller.withIntent(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE")
                .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true)).startCommand(0, 2);
        runStarted();
        assertTrue(AudioCacheMap.read(app, "saved").containsItem(url("later.mp3")));

        // A new service process: LOAD_CACHE reads the file, and switching to it takes the map from memory.
        controller.destroy();
        // The name is registered with a null map, so the new service has no map for it until
        // LOAD_CACHE reads the file.
        AudioCacheService.registerCache("saved", null);
        startService();
        command("LOAD_CACHE", PREFIX + "extra.FILENAME", "saved");
        runStarted();
        service.switchToCache("saved");
        // Switching started no service, so the map that LOAD_CACHE read is the one in use.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(7, api.getItem(key).size);
        assertEquals(CacheItem.Status.DOWNLOADED, api.getItem(key).status);
    }

    @Test
    public void switchSavesTheCurrentCacheAndUsesTheOtherFromMemoryOrDisk() throws Exception {
        // Switching to "two" saved "one" to its file and left its item out of the current map.
        String first = switchWithItem("one");
        String second = switchWithItem("two");
        assertTrue(app.getFileStreamPath("one").exists());
        assertFalse(api.containsItem(first));

        // "one" is in memory: only "two" is saved, nothing is loaded.
        service.switchToCache("one");
        // Exactly one service, the save of "two", is started.
        Intent save = shadowOf(app).getNextStartedService();
        assertNull(shadowOf(app).getNextStartedService());
        run(save);
        assertTrue(app.getFileStreamPath("two").exists());
        assertTrue(api.containsItem(first));
        assertFalse(api.containsItem(second));

        // With a null map registered for "two", switching to it loads the file and sends LOADED.
        AudioCacheService.registerCache("two", null);
        service.switchToCache("two");
        runStarted();
        assertEquals(asList("two"), received("LOADED", "FILENAME"));
        assertTrue(api.containsItem(second));
        assertFalse(api.containsItem(first));
    }

    @Test
    public void mergeAndDeleteCacheAddsTheFileItemsAndDeletesTheFile() throws Exception {
        String oldKey = switchWithItem("old");
        String newKey = switchWithItem("new");

        // Merging loads "old", adds its items to the current cache and deletes its file in the
        // background.
        service.mergeAndDeleteCache("old");
        runStarted();
        finishDeletes();
        assertEquals(asList("old"), received("LOADED", "FILENAME"));
        assertTrue(api.containsItem(oldKey));
        assertTrue(api.containsItem(newKey));
        assertFalse(app.getFileStreamPath("old").exists());
        // With the file gone, a second merge of "old" starts nothing.
        service.mergeAndDeleteCache("old");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnEarlierCacheFileIsRecordedInThatFile() throws Exception {
        String key = url("late.mp3");
        service.switchToCache("earlier");
        runStarted();
        assertTrue(api.download(key));
        // The download is queued while "earlier" is current, and the cache switches before it
        // runs.
        Intent download = shadowOf(app).getNextStartedService();
        service.switchToCache("later");
        runStarted();

        run(download);
        // The finished download starts a further service, which records the item in the file of
        // "earlier" and runs in the foreground.
        Service updater = run(shadowOf(app).getNextStartedService());
        assertNotNull(shadowOf(updater).getLastForegroundNotification());
        assertEquals(asList(key), received("DOWNLOADED", "FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The item never enters "later", the current map.
        assertFalse(api.containsItem(key));

        AudioCacheService.registerCache("earlier", null);
        service.switchToCache("earlier");
        runStarted();
        // Loaded from disk, "earlier" now has the item as cached, with the full content.
        assertTrue(api.isItemCached(key));
        assertArrayEquals(audio, Files.readAllBytes(new File(api.getItemPath(key)).toPath()));
    }

    @Test
    public void boundApiAnswersAndSetsItems() throws Exception {
        String key = url("api.mp3");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, download() refuses at once: it returns false, starts no service
        // and posts no notification.
        assertFalse(api.download(key));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        assertFalse(api.containsItem(key));
        String path = downloaded(key);
        assertTrue(api.containsItem(key));
        // The file is named after the URL's last path segment, inside the cache directory.
        assertEquals(new File(api.getCacheDirectory(), "api.mp3").getPath(), path);
        assertEquals("api.mp3", api.getItemFileName(key));
        api.setItemSizeAndStatus(key, 5, CacheItem.Status.ERROR);
        assertEquals(5, api.getItem(key).size);
        api.setItemSize(key, 6);
        api.setItemStatus(key, CacheItem.Status.READY);
        assertEquals(6, api.getItem(key).size);
        assertEquals(CacheItem.Status.READY, api.getItem(key).status);

        // No longer flagged as on disk: a download fetches it again, to a new file.
        api.setItemFlag(key, false);
        // Clearing the flag makes the item uncached, and the next download gets a different path.
        assertFalse(api.isItemCached(key));
        assertTrue(api.download(key));
        assertEquals(key, shadowOf(app).getNextStartedService().getStringExtra(FROM_URI));
        assertFalse(path.equals(api.getItemPath(key)));
    }

    @Test
    public void failedDownloadsAreErrorsWithTheirMessage() throws Exception {
        String missing = url("missing.mp3");
        String page = url("page.html");
        // Queues one 404 and one refused text/html type, in that order.
        api.download(missing);
        api.download(page);
        runStarted();
        assertEquals(CacheItem.Status.ERROR, api.getItem(missing).status);
        assertEquals(CacheItem.Status.ERROR, api.getItem(page).status);
        // ERROR broadcasts carry the key in FILE and the downloader's text in ERROR_MESSAGE.
        assertEquals(asList(missing, page), received("ERROR", "FILE"));
        List<String> messages = received("ERROR", "ERROR_MESSAGE");
        assertEquals(2, messages.size());
        assertTrue(messages.get(0), messages.get(0).contains("404"));
        assertTrue(messages.get(1), messages.get(1).contains("text/html"));
        // The refused page leaves no file behind.
        assertFalse(new File(api.getItemPath(page)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void fullMapEvictsItsLeastRecentlyUsedItemsAndDeletesTheirFiles() throws Exception {
        String first = url("first.mp3");
        String second = url("second.mp3");
        String firstPath = downloaded(first);
        String secondPath = downloaded(second);
        // A folder with a file in it can't be deleted.
        assertTrue(new File(secondPath).delete());
        // A directory with a file inside now stands at the second item's path, so deleting it
        // fails.
        assertTrue(new File(secondPath, "inside").mkdirs());

        // getDefaultCacheSize() newer items push both downloaded items out of the full map.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            api.setItemStatus(url("item" + i), CacheItem.Status.READY);
        }
        ShadowLooper.idleMainLooper();
        assertFalse(api.containsItem(first));
        assertFalse(api.containsItem(second));
        assertFalse(new File(firstPath).exists());
        // Only the first delete succeeds; the second is reported as an ERROR with the
        // unable_to_delete_file text.
        assertEquals(asList(first), received("DELETED", "FROM_URI"));
        assertEquals(asList(app.getString(R.string.unable_to_delete_file, secondPath)),
                received("ERROR", "ERROR_MESSAGE"));
    }

    @Test
    public void mergeOfAMissingFileIsNotTriedAgain() throws Exception {
        // The first merge of a missing file starts an AudioCacheLoader, and after that load fails,
        // a second merge starts nothing.
        service.mergeAndDeleteCache("missing");
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
        run(load);
        service.mergeAndDeleteCache("missing");
        assertNull(shadowOf(app).getNextStartedService());
    }
}
