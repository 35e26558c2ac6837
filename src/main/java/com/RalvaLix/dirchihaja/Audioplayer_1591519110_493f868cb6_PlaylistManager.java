/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService and reports each outcome as a local broadcast. onHandleIntent dispatches on the
 * intent action. Loading reads a file through Playlist.PlaylistFile and checks its age. Expanding
 * rebuilds the current playlist with tracks from string-array resources through
 * Playlist.PlaylistBuilder and can then save it, while saving writes the current playlist to a
 * file. The static currentPlaylist hands results between these steps, and each status change is
 * written to shared preferences so the static query methods can report progress from other
 * components.
 */
package com.RalvaLix.dirchihaja;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Load, expand, cancel loading/expanding of, and save a playlist in a background thread.
 */
public class Audioplayer_1591519110_493f868cb6_PlaylistManager extends IntentService {
	private final static String TAG = Audioplayer_1591519110_493f868cb6_PlaylistManager.class.getSimpleName();
	
	// shared preferences file and key under which the status is persisted
	private final static String PREFS_NAME = "com.RalvaLix.dirchihaja.Audioplayer_1591519110_493f868cb6.PlaylistManager";
	/**
	 * Only this one key is ever written to the preferences file; setStatus overwrites it on each
	 * status change.
	 */
	private final static String PREF_STATUS = "STATUS";
	
	// actions
	public final static String ACTION_LOAD = "com.RalvaLix.dirchihaja.Audioplayer_1591519110_493f868cb6.PlaylistManager.action.LOAD";
	public final static String ACTION_EXPAND = "com.RalvaLix.dirchihaja.Audioplayer_1591519110_493f868cb6.PlaylistManager.action.EXPAND";
	public final static String ACTION_SAVE = "com.RalvaLix.dirchihaja.Audioplayer_1591519110_493f868cb6.PlaylistManager.action.SAVE";
	/**
	 * A cancel intent still reaches onHandleIntent, because IntentService queues every started
	 * intent, but all of its work is done earlier in onStartCommand.
	 */
	public final static String ACTION_CANCEL = "com.RalvaLix.dirchihaja.Audioplayer_1591519110_493f868cb6.PlaylistManager.action.CANCEL";

	// status broadcasts
	public final static String BROADCAST_PLAYLIST_LOADED = "com.RalvaLix.dirchihaja.Audioplayer_1591519110_493f868cb6.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.RalvaLix.dirchihaja.Audioplayer_1591519110_493f868cb6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = "com.RalvaLix.dirchihaja.Audioplayer_1591519110_493f868cb6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = "com.RalvaLix.dirchihaja.Audioplayer_1591519110_493f868cb6.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Sent for load, expand and save failures and for cancellations; receivers tell these apart by
	 * the EXTRA_STATUS value.
	 */
	public final static String BROADCAST_ERROR = "com.RalvaLix.dirchihaja.Audioplayer_1591519110_493f868cb6.PlaylistManager.broadcast.ERROR";
	
	// extras
	public final static String EXTRA_STATUS = "com.RalvaLix.dirchihaja.PlaylistManager.extra.STATUS";
	public final static String EXTRA_PLAYLIST_ID = "com.RalvaLix.dirchihaja.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_FILENAME = "com.RalvaLix.dirchihaja.PlaylistManager.extra.FILENAME";
	
	/**
	 * Read as a long. Zero or a negative value turns off the staleness check in loadPlaylist, and
	 * a missing extra falls back to one day.
	 */
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.RalvaLix.dirchihaja.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID = "com.RalvaLix.dirchihaja.PlaylistManager.extra.FILES_RES_ID"; // resource ID of tracks (files)
	public final static String EXTRA_TITLES_RES_ID = "com.RalvaLix.dirchihaja.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.RalvaLix.dirchihaja.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.RalvaLix.dirchihaja.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when the FILENAME extra is the empty string.
	 */
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.RalvaLix.dirchihaja.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 * Nothing resets it, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the last value passed to setStatus. onDestroy and broadcastError read this field
	 * rather than the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced by each load or save, so onDestroy and a cancel only reach the file operation that
	 * was started most recently.
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so it outlives a single service instance and is shared with the static setters and
	 * getters; a successful load or expansion sets it, and expansion and saving read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Default constructor. Required by the Android system.
	 */
	public Audioplayer_1591519110_493f868cb6_PlaylistManager() {
		// IntentService uses this string to name its worker thread.
		super(TAG);
	}

	/**
	 * Prepares and returns an Intent that will cause the PlaylistManager service to load a playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591519110_493f868cb6_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero makes loadPlaylist accept the file whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must be set here, before any intent is handled, because every broadcast in this service
		// goes through it.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// stop a file operation that is still running, unless the playlist is being saved
		if (status != PlaylistStatus.SAVING && playlistStore != null) {
			// A store that is neither reading nor writing is left alone, since there is nothing to
			// stop.
			if (playlistStore.isReading() || playlistStore.isWriting()) {
				playlistStore.mode = Playlist.PlaylistFile.FileMode.CANCELLED;
			}
		}
		// The builder is cancelled even while saving; only the file store is spared so that a
		// write in progress can finish.
		if (playlistBuilder != null && (playlistBuilder.isAddingTracks() || playlistBuilder.isBuilding())) {
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted before any work starts, so isLoadingOrExpanding reports true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename fails at once with ERROR_LOADING and no file access.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of the three cancel flags wins over the load result, so a cancelled load
					// never sets currentPlaylist or sends LOADED.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist == null) {
							// let listeners know that the playlist could not be loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast so that a receiver calling
							// getCurrentPlaylist already sees the loaded playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so a later change to currentPlaylist does not affect
				// this expansion.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = playlistToExpand.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// The empty-string test is written with the literal first, so a null filename
					// does not throw here.
					final boolean shouldSaveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					if (cancelled) {
						// cancelled before expansion began
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						// Returns without building, so the builder from any earlier expansion is
						// left as it was.
						return;
					} else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new builder keeps the id and name of the playlist being
							// expanded, so EXPANDED and error broadcasts carry the same id as the
							// source.
							playlistBuilder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
							if (playlistBuilder != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypesStr = resources.getStringArray(trackTypesResId);
								
								// copy the remaining attributes of the playlist being expanded
								playlistBuilder.description = playlistToExpand.description;
								playlistBuilder.artwork = playlistToExpand.artwork;
								playlistBuilder.author = playlistToExpand.author;
								playlistBuilder.category = playlistToExpand.category;

								
								// The four arrays are passed in this order; addTracks returns the
								// builder so that build() follows in the same expression.
								expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypesStr).build();
							}
						}
					}
					
					// Cancellation is checked before the null result, so a cancelled build reports
					// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist before listeners get
						// the broadcast and before any save.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);

						// The save runs on the same worker thread after the broadcast, so
						// listeners hear EXPANDED first and then SAVED or ERROR.
						if (shouldSaveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds at this point; null or a missing filename
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Called when an Intent is passed to Context.startService(). 
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while the worker may still be busy with an earlier intent, which
		// is why the flags are set here rather than in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.mode = Playlist.PlaylistFile.FileMode.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			// Stopping the service also triggers onDestroy, which repeats these cancellations
			// unless the status is SAVING.
			stopSelf();
		}
		// The superclass still queues the intent, including a cancel intent, which onHandleIntent
		// then ignores.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Loads the given playlist, if it exists and, if maxAgeMillis is positive, it is not older than that
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		playlistStore = new Playlist.PlaylistFile();
		if (playlistStore != null) {
			try {
				// The time is taken before reading, so a slow read does not make the file look
				// older.
				long now = System.currentTimeMillis();
				playlistStore.read(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long diff = now - playlistStore.timestamp;
					// Example: with the one-day default and a timestamp two days old, diff is
					// 172800000, which exceeds 86400000, so the status is STALE and null is
					// returned. A timestamp in the future (diff below zero) is also treated as
					// STALE.
					if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Cancelled or failed reads skip this branch, so the method returns null
						// without setting a new status.
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// Caught before IOException because it is a subclass of it; a missing file reports
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Saves a playlist to the given file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if (playlist == null || filename == null || "".equals(filename)) {
			error = true;
		} else {
			// Set before the write so that onDestroy does not cancel the file operation while
			// saving.
			setStatus(PlaylistStatus.SAVING);
            try {
            	playlistStore = new Playlist.PlaylistFile(playlist);
            	if (playlistStore == null) {
            		return;
            	}

    			playlistStore.write(this, filename);
    			setStatus(PlaylistStatus.SAVED);
    			broadcastPlaylistSaved(filename);
            } catch (IOException ex) {
            	ex.printStackTrace();
            	error = true;
            }
		}
		// Both the invalid-argument case and a failed write end here, so each sends exactly one
		// ERROR broadcast.
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so a status read through getStatus right after this call
		// already sees the new value.
		persistStatus(PREF_STATUS, status);
	}
	
	/**
	 * Returns the PlaylistManager status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
			// The persisted value is whatever was last committed, so it can still read LOADING or
			// EXPANDING after the service has gone.
			status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so callers need no reference to
	 * the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean isLoadingOrExpanding = false;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			isLoadingOrExpanding = true;
		}
		return isLoadingOrExpanding;
	}
	
	/**
	 * Returns true if PlaylistManager has not yet finished expanding or saving the expanded version of the
	 * current Playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean isSavingOrExpanding = false;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			isSavingOrExpanding = true;
		}
		return isSavingOrExpanding;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		boolean isExpanding = false;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}
		return isExpanding;
	}
	
	/**
	 * Shared by the ACTION_ and BROADCAST_ names but not by the EXTRA_ names, which use a shorter
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "com.RalvaLix.dirchihaja.Audioplayer_1591519110_493f868cb6.PlaylistManager.";
	}
	
	private void persistStatus(String name, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}
	
	// Broadcasters
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String sourceFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before this call, so callers must call setStatus first for
		// the broadcast to describe the failure.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (sourceFilename != null) {
			intent.putExtra(EXTRA_FILENAME, sourceFilename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
