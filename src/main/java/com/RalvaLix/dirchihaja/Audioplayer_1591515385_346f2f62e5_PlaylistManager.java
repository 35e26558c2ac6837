/*
 * Runs playlist jobs (load from file, expand from resource arrays, save to file) one at a time on
 * the IntentService worker thread, chosen by the intent action in onHandleIntent. Each step
 * records its progress through setStatus, which writes it to shared preferences so other
 * components can poll it with the static readStatus helpers, and each job ends with a local
 * broadcast of success or error. A successful load or expand replaces the static currentPlaylist,
 * which a later expand or save then reads. Cancel requests are acted on in onStartCommand on the
 * main thread, setting flags and handler modes that the worker checks after each step.
 */
package com.RalvaLix.dirchihaja;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1591515385_346f2f62e5_PlaylistManager extends IntentService {

	/**
	 * Kept in step with the preferences copy by setStatus; broadcastError and
	 * notifyPlaylistNotLoaded send its name as EXTRA_STATUS. Volatile because the worker writes it
	 * while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand on the main thread; read by the load and expand branches on the
	 * worker.
	 */
	private volatile boolean cancelled;
	/**
	 * Handler of the latest read or write, kept so onStartCommand and onDestroy can switch its
	 * mode to CANCELLED while it runs.
	 */
	private volatile Playlist.PlaylistFile fileHandler;
	private volatile Playlist.PlaylistBuilder expander;
	private static Playlist currentPlaylist;

	// This is for broadcasting current playlist to all activities in the application
	private LocalBroadcastManager broadcastManager;

	/**
	 * Actions pick the branch in onHandleIntent, PREFS_NAME names the preferences file holding
	 * "STATUS", and the broadcast actions are what local receivers filter on.
	 */
	private static final String
	ACTION_LOAD   = "com.examplevendor.dirchihaja.Audioplayer_1591515385_346f2f62e5.PlaylistManager.action.LOAD",
	ACTION_EXPAND = "com.examplevendor.dirchihaja.Audioplayer_1591515385_346f2f62e5.PlaylistManager.action.EXPAND",
	ACTION_SAVE   = "com.examplevendor.dirchihaja.Audioplayer_1591515385_346f2f62e5.PlaylistManager.action.SAVE",
	ACTION_CANCEL = "com.examplevendor.dirchihaja.Audioplayer_1591515385_346f2f62e5.PlaylistManager.action.CANCEL",
	PREFS_NAME                         = "com.examplevendor.dirchihaja.Audioplayer_1591515385_346f2f62e5.PlaylistManager",
	EXTRA_PREFIX                       = "com.examplevendor.dirchihaja.PlaylistManager.extra.",
	EXTRA_FILENAME                     = EXTRA_PREFIX + "FILENAME",
	EXTRA_FILES_RES_ID                 = EXTRA_PREFIX + "FILES_RES_ID",
	EXTRA_TITLES_RES_ID                = EXTRA_PREFIX + "TITLES_RES_ID",
	EXTRA_DESCRIPTIONS_RES_ID          = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
	EXTRA_TRACK_TYPES_RES_ID           = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
	EXTRA_MAX_AGE_MILLISECS            = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
	EXTRA_STATUS                       = EXTRA_PREFIX + "STATUS",
	EXTRA_PLAYLIST_ID                  = EXTRA_PREFIX + "PLAYLIST_ID",
	EXTRA_SAVE_AFTER_EXPANDING         = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
	BROADCAST_PREFIX                   = "com.examplevendor.dirchihaja.Audioplayer_1591515385_346f2f62e5.PlaylistManager.broadcast.",
	BROADCAST_PLAYLIST_LOADED          = BROADCAST_PREFIX + "PLAYLIST_LOADED",
	BROADCAST_PLAYLIST_NOT_LOADED      = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
	BROADCAST_PLAYLIST_EXPANDED        = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
	BROADCAST_PLAYLIST_SAVED           = BROADCAST_PREFIX + "PLAYLIST_SAVED",
	BROADCAST_ERROR                    = BROADCAST_PREFIX + "ERROR";

	/**
	 * A max age of 0 makes loadPlaylist skip its staleness test, because that test needs
	 * maxAgeMillisecs > 0; an intent without this extra would instead get a one-day limit in
	 * onHandleIntent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591515385_346f2f62e5_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// The age specified of 0 means 'Don't check for staleness'
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	public static String getKeyPrefix() {
		return "com.examplevendor.dirchihaja.Audioplayer_1591515385_346f2f62e5.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist =  playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as both loading and saving in these helpers.
	 */
	static boolean isLoading(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Static so callers without a service instance can poll progress; a missing key gives UNKNOWN,
	 * and valueOf throws IllegalArgumentException for a stored name that is not a PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;

		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(final String filename, final String playlistID) {
		final Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this instance, so none of them can run before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running read or write is cancelled unless the status is SAVING, so a save in progress
		// is left to finish.
		if (status != PlaylistStatus.SAVING && fileHandler != null && (fileHandler.isReading() || fileHandler.isWriting())) {
			fileHandler.mode = Playlist.PlaylistFile.FileMode.CANCELLED;
		}
		if (expander != null && (expander.isAddingTracks() || expander.isBuilding())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	public Audioplayer_1591515385_346f2f62e5_PlaylistManager() {
		super("Audioplayer_1591515385_346f2f62e5_PlaylistManager");
	}

	/**
	 * Returns null when there is no current playlist. The builder copies id, name and the loop,
	 * track and shuffle flags from the current playlist. A missing resource id extra defaults to
	 * 0, which getStringArray rejects with Resources.NotFoundException.
	 */
	private Playlist expand(final int filesResId, final int titlesResId,
			final int descriptionsResId, final int trackTypesResId) {
		Playlist playlist = null;
		
		if (currentPlaylist != null) {
			final Resources res = getResources();

			if (res != null) {
				// Stored in the field before any tracks are added, so a cancel arriving during the
				// build can reach it.
				expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
				if (expander != null) {
					final String[] files, titles, descriptions, trackTypes;

					// Each array is fetched before any flags are copied; a bad id throws here and
					// leaves the builder with no tracks.
					files = res.getStringArray(filesResId);
					titles = res.getStringArray(titlesResId);
					descriptions = res.getStringArray(descriptionsResId);
					trackTypes = res.getStringArray(trackTypesResId);
					expander.loopAll = currentPlaylist.loopAll;
					expander.trackPlay = currentPlaylist.trackPlay;
					expander.trackFiles = currentPlaylist.trackFiles;
					expander.shuffle = currentPlaylist.shuffle;
					playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
				}				
			}
		}
		return playlist; 
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents arrive here one at a time on the worker thread, in the order they were queued.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Example with the default: a file whose timestamp is 90,000,000 ms old exceeds
				// DAY_IN_MILLIS (86,400,000), so loadPlaylist sets STALE and returns null, and a
				// not-loaded broadcast carrying STALE follows.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is seen through the flag, the file handler or a builder left
					// over from an earlier expand; any of them turns the result into
					// CANCELLED_LOADING.
					if (!cancelled
							&& (fileHandler == null || !fileHandler.isCancelled())
							&& (expander == null || !expander.isCancelled())
							) {
						if (playlist != null) {
							notifyPlaylistLoaded(filename, playlist);
						} else {
							notifyPlaylistNotLoaded(filename);
						}
					} else { // The playlist was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// Reached for a null or empty filename, before any file is touched.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
						titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
						descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
						trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Captured before expanding so every error broadcast below can name the playlist,
				// or omit the id when there is none.
				final boolean playlistLost = currentPlaylist == null;
				final String playlistID = playlistLost ? null : currentPlaylist.id;
				// A null filename still passes the empty check, so saving can be requested with no
				// name; savePlaylist then reports ERROR_SAVING.
				final boolean savePlaylist = !"".equals(filename) && (intent
						.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				// A cancel that arrived before this intent started stops it before any resources
				// are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				} else if (!playlistLost) {
					playlist = expand(filesResId, titlesResId, descriptionsResId, trackTypesResId);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
				// Checked before the null test so a build cut short reports CANCELLED_EXPANDING,
				// not ERROR_EXPANDING.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;					
				}
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
				
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist; notifyPlaylistExpanded then makes it
				// the current one.
				AudioService.onPlaylistExpanded(playlist);
				// Saving runs after this broadcast, so its SAVING, SAVED or ERROR_SAVING status
				// overwrites EXPANDED.
				notifyPlaylistExpanded(playlist);
				if (savePlaylist) {
					savePlaylist(playlist, filename);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds now; if none has been loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// Rejects a null playlist or a null or empty filename before any handler is created.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Assigned before writing so a cancel or onDestroy during the write can reach it.
		fileHandler = new Playlist.PlaylistFile(playlist);
		if (fileHandler != null) {
			try {
				fileHandler.write(this, filename);
				// Reached only when write returns without throwing; an IOException falls through
				// to ERROR_SAVING below.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		// Replaces any earlier handler, so a cancel now targets this read.
		fileHandler = new Playlist.PlaylistFile();
		if (fileHandler != null) {
			try {
				long timeOfLastFileModification;
				// Taken before the read, so the age is measured from when loading began.
				long currentTime = System.currentTimeMillis();
				
				fileHandler.read(this, filename);
				// If the read was cancelled or failed, the method returns null with status still
				// LOADING; onHandleIntent then reports either CANCELLED_LOADING or a not-loaded
				// broadcast carrying LOADING.
				if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
					timeOfLastFileModification = fileHandler.timestamp;
					final long age = currentTime - timeOfLastFileModification;
					// A negative age means a timestamp later than now, which is also treated as
					// stale. Example: limit 86,400,000 and age 1,000 loads; age -5 gives STALE.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						// Data is too old
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					Playlist playlist = fileHandler.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told of the playlist here, before the loaded broadcast is
					// sent.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			} catch (FileNotFoundException e) {
				// onHandleIntent then sends a not-loaded broadcast whose status is NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	private void notifyPlaylistNotLoaded(final String filename) {
		// Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
		final String statusMessage = status.name();
		final Intent intent = new Intent();
		
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, statusMessage);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Should only be called if the playlist is set
	 */
	private void notifyPlaylistLoaded(final String filename, final Playlist playlist) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending so receivers calling getCurrentPlaylist get this playlist.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void notifyPlaylistExpanded(final Playlist playlist) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// A later ACTION_SAVE will write this expanded playlist, since it is now current.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Runs on the main thread as soon as the intent arrives, so a cancel takes effect while
		// the worker is still busy with an earlier job; the cancel intent is still queued by the
		// super call, and onHandleIntent ignores it.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileHandler != null) {
					fileHandler.mode = Playlist.PlaylistFile.FileMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
}
