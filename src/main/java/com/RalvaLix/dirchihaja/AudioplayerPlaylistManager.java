package com.RalvaLix.dirchihaja;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * each outcome as a local broadcast. The status is also saved in shared preferences so other
 * components can query it through the static helpers.
 */
public class AudioplayerPlaylistManager extends IntentService {

    // Actions
    public static final String ACTION_LOAD =
            getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND =
            getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE =
            getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL =
            getPrefix() + "action.CANCEL";

    // Callback actions
    public static final String ACTION_PLAYLIST_LOADED =
            getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED =
            getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED =
            getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR =
            getPrefix() + "broadcast.ERROR";

    // Status (loading etc.)
    private static final String EXTRA_STATUS =
            "com.examplepublisher.dirchihaja.PlaylistManager.extra.STATUS";

    // Parameters
    private static final String EXTRA_FILENAME =
            "com.examplepublisher.dirchihaja.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.examplepublisher.dirchihaja.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
            "com.examplepublisher.dirchihaja.PlaylistManager.extra.PLAYLIST_ID";

    // Parameters for the expand action
    private static final String EXTRA_FILES_RES_ID =
            "com.examplepublisher.dirchihaja.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.examplepublisher.dirchihaja.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.examplepublisher.dirchihaja.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.examplepublisher.dirchihaja.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Parameter for the load action
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.examplepublisher.dirchihaja.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Used during loading and expanding to indicate that the action has been cancelled (by an
    // intent sent via the async route).
    private volatile boolean cancelled;

    // Used for sending broadcasts to any interested clients.
    private LocalBroadcastManager broadcaster;

    // The current playlist held in memory by the PlaylistManager; used when expanding a playlist.
    private static Playlist currentPlaylist;

    // Reads and writes playlist files (used for loading and saving).
    private volatile Playlist.PlaylistFile loader;

    // Expands the current playlist from resources.
    private volatile Playlist.PlaylistBuilder expander;

    // Only a single intent can be processed at a time, but the status of the (current) action
    // needs to be tested from elsewhere; to ensure the status value is available from other
    // threads it is declared as volatile.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public AudioplayerPlaylistManager() {
        // This name is only used for the worker thread.
        super("Audioplayer_1591516392_abaa36ff69_PlaylistManager");
    }

    /**
     * Static because the action constants are built from it during class initialisation. Receivers
     * filtering these broadcasts must use the same prefix.
     */
    public static String getPrefix() {
        return "com.examplepublisher.dirchihaja.Audioplayer_1591516392_abaa36ff69.PlaylistManager.";
    }

    /**
     * Load intents built here always ignore file age. The one-day default in onHandleIntent()
     * applies only to load intents that lack the max-age extra.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, c, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Setting the max age to 0 or less means the age will not be taken into account.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reflects the last status written to preferences, which persists after the service has
     * stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus storedStatus = readStatus(c);
        return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus storedStatus = readStatus(c);
        return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        // The preference file name and the "STATUS" key must match putStatus(), or the result
        // stays UNKNOWN.
        SharedPreferences sharedPref = c.getSharedPreferences(
                "com.examplepublisher.dirchihaja.Audioplayer_1591516392_abaa36ff69.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains("STATUS")) {
                // A stored string that is not a PlaylistStatus constant name makes valueOf() throw
                // IllegalArgumentException.
                storedStatus = PlaylistStatus.valueOf(sharedPref.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return storedStatus;
    }

    // Returns the current in memory playlist.
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Updates both the volatile field, which onDestroy() and broadcastError() read, and the
     * persisted copy for readStatus(). commit() writes synchronously, so the status is stored
     * before the next step runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(
                "com.examplepublisher.dirchihaja.Audioplayer_1591516392_abaa36ff69.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Need to use the local broadcast manager to send an intent to other receivers in this app.
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(AudioplayerPlaylistManager.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status at the time of the error, e.g. CANCELLED_LOADING or ERROR_SAVING, so
        // receivers can tell failures apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Need to use the local broadcast manager to send an intent to other receivers in this app.
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while a save is in progress, so a write already under way runs
        // to completion when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isReading() || loader.isWriting()) {
                // Set the file mode to cancelled, but only if currently reading or writing.
                loader.mode = Playlist.PlaylistFile.FileMode.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isAddingTracks() || expander.isBuilding()) {
                // Set the expander status to cancelled, but only if currently reading or writing.
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before any work, so isLoadingOrExpanding() sees LOADING while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
                // Without the max-age extra, one day applies: 24 * 60 * 60 * 1000 = 86,400,000 ms.
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // If the max age is less than or equal to 0, freshness isn't taken into account.
                final long maxAgeMilliSecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                // A missing or empty name ends the request with ERROR_LOADING and no file access.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // Cancellation takes precedence over a result: even a fully read playlist is
                    // dropped, and currentPlaylist keeps its old value.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        // Notify any listeners of the loaded playlist.
                        Intent callbackIntent = new Intent();
                        callbackIntent.setAction(ACTION_PLAYLIST_LOADED);
                        callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting, so a receiver calling getCurrentPlaylist()
                        // gets this playlist.
                        currentPlaylist = playlist;
                        callbackIntent.putExtra(EXTRA_FILENAME, fileName);
                        callbackIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        // Need to use the local broadcast manager to send an intent to other
                        // receivers in this app.
                        broadcaster.sendBroadcast(callbackIntent);
                    } else {
                        Intent callbackIntent = new Intent();
                        callbackIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status set by loadPlaylist(), e.g. STALE or NOT_FOUND,
                        // saying why nothing was loaded.
                        callbackIntent.putExtra(EXTRA_STATUS, status.name());
                        callbackIntent.putExtra(EXTRA_FILENAME, fileName);
                        // Need to use the local broadcast manager to send an intent to other
                        // receivers in this app.
                        broadcaster.sendBroadcast(callbackIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the in-memory playlist, so a load or setCurrentPlaylist()
                // must come first. Otherwise ERROR_EXPANDING is broadcast with no ids.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // All four array ids come from the intent; 0 is used when an extra is absent.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name turns saving off. A null name leaves it on, and
                // savePlaylist() then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in a field so onStartCommand() and onDestroy() can cancel the build
                        // while addTracks() runs.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Carry the playlist's settings over to the expanded playlist.
                            expander.autoPlay = playlist.autoPlay;
                            expander.repeat = playlist.repeat;
                            expander.shuffle = playlist.shuffle;
                            expander.continuous = playlist.continuous;
                            expandedPlaylist = expander.addTracks(filenames, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }
                // Checked before the result, so a cancelled build is reported as
                // CANCELLED_EXPANDING even if a playlist came back.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Let the audio service know about the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent callbackIntent = new Intent();
                        callbackIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Override the currently held (unexpanded) playlist with the newly expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        callbackIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        // Need to use the local broadcast manager to send an intent to other receivers
                        // in this app.
                        broadcaster.sendBroadcast(callbackIntent);
                    }
                    // Saving follows the broadcast, so receivers get PLAYLIST_EXPANDED before
                    // PLAYLIST_SAVED or the save error.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is in memory; a null playlist ends in ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel intent is handled here rather than in onHandleIntent(), so that it can
        // interrupt a load or expand that is still running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Runs on the main thread while onHandleIntent() may still be busy on the worker
            // thread, which is why these fields are volatile. Once set, the flag stays set for the
            // rest of this instance's life.
            cancelled = true;
            if (loader != null) {
                // Set the file mode to cancelled.
                loader.mode = Playlist.PlaylistFile.FileMode.CANCELLED;
            }
            if (expander != null) {
                // Set the expander status to cancelled.
                expander.cancel();
            }
            // stopSelf() without a start id stops the service regardless of other pending start
            // requests.
            stopSelf();
        }
        // The cancel intent is still passed on and queued for onHandleIntent(), where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null unless the file was read completely and is fresh enough; the reason is left in
     * status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before reading, so the read's own duration does not count against the age.
                long loadTime = System.currentTimeMillis();
                loader.read(this, fileName);
                // A cancelled or failed read sets no new status here, so status stays LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: a timestamp 2 hours before loadTime gives 7,200,000 ms, which is
                    // fresh under the one-day limit. A timestamp later than loadTime gives a
                    // negative difference, which counts as STALE unless the max age is 0 or less.
                    long differenceMilliSecs = loadTime - loader.timestamp;
                    if (maxAgeMilliSecs <= 0L ||
                            (differenceMilliSecs >= 0L && differenceMilliSecs <= maxAgeMilliSecs)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Let the audio service know about the loaded playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ffe) {
                // FileNotFoundException is an IOException, so this branch must come first.
                // Otherwise the failure would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty name skips writing and goes straight to ERROR_SAVING.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from a load. While status is SAVING, onDestroy() leaves it
            // running.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                // Skips the error path below; an IOException falls through to it.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

} // class AudioplayerPlaylistManager
