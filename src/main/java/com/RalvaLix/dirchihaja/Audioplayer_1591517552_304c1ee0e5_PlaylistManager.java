/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. The latest playlist lives in a static field, so
 * it outlives the service instance: EXPAND needs an earlier LOAD or setLoadedPlaylist, and SAVE
 * writes whatever that field holds. Each step records a status in SharedPreferences, which the
 * static query methods read back. CANCEL takes effect in onStartCommand on the main thread, and
 * onDestroy cancels any unfinished file read or builder work.
 */
package com.RalvaLix.dirchihaja;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.RalvaLix.dirchihaja.Playlist.PlaylistBuilder;
import com.RalvaLix.dirchihaja.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591517552_304c1ee0e5_PlaylistManager extends IntentService
{
	/**
	 * Action and broadcast names use this prefix, but extra keys use a separate fixed prefix, so
	 * receivers must match both strings exactly.
	 */
	private static final String ACTION_PREFIX = "com.example.musicplayer.Audioplayer_1591517552_304c1ee0e5.PlaylistManager.";
	
	/**
	 * Static so the playlist survives the service stopping itself once its queue is empty; a later
	 * EXPAND or SAVE on a new instance still finds it.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * The STATUS extra is read from the field, so callers set the status before calling this. Null
	 * arguments are left out of the intent rather than sent as null values.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.musicplayer.PlaylistManager.extra.STATUS", status.name());
		if(fileName != null)
			intent.putExtra("com.example.musicplayer.PlaylistManager.extra.FILENAME", fileName);
		if(playlistId != null)
			intent.putExtra("com.example.musicplayer.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.musicplayer.PlaylistManager.extra.FILENAME", fileName);

		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Assigned in onCreate, which the service lifecycle runs before any intent is handled, so the
	 * broadcast helpers can use it without a null check.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish so the file is not cut off mid-write. Otherwise a
		// file that is still reading or writing is marked cancelled, and a builder that is still
		// working is cancelled.
		if(status != PlaylistStatus.SAVING)
			if(playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting()))
				playlistFile.mode = PlaylistFile.FileMode.CANCELLED;

		if(playlistExpander != null && (playlistExpander.isAddingTracks() || playlistExpander.isBuilding()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	public Audioplayer_1591517552_304c1ee0e5_PlaylistManager()
	{
		super("Audioplayer_1591517552_304c1ee0e5_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if((ACTION_PREFIX + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.example.musicplayer.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent; createLoadIntent sends 0, which
				// turns the age check off in loadPlaylist.
				long maxAge = intent.getLongExtra("com.example.musicplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", MAX_DOWNLOADED_PLAYLIST_AGE);
				if(fileName != null && !("".equals(fileName)))
				{
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation is tested before the null check, so a cancelled load sends an
					// ERROR broadcast with CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
					if((cancelled)
					|| ((playlistFile != null) && playlistFile.isCancelled())
					|| ((playlistExpander != null) && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					if(playlist != null)
					{
						if(playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The static field is replaced before the broadcast, so a receiver
							// calling getLoadedPlaylist sees the new playlist.
							loadedPlaylist = playlist;
							
							broadcastIntent.putExtra("com.example.musicplayer.PlaylistManager.extra.FILENAME", fileName);
							broadcastIntent.putExtra("com.example.musicplayer.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status carries the reason set by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING when the read reported failure without
						// throwing.
						broadcastIntent.putExtra("com.example.musicplayer.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.example.musicplayer.PlaylistManager.extra.FILENAME", fileName);
						
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if((ACTION_PREFIX + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so the rest of this branch works on one playlist
				// even if the field is replaced meanwhile.
				Playlist references = loadedPlaylist;
				if(references != null)
				{
					String referencesPlaylistId = references.id;
					Playlist playlist = null;
	
					// Missing IDs default to 0, and getStringArray throws for an ID that names no
					// resource, so callers must supply all four array IDs.
					int resIdFiles = intent.getIntExtra("com.example.musicplayer.PlaylistManager.extra.FILES_RES_ID", 0);
					int resIdTitles = intent.getIntExtra("com.example.musicplayer.PlaylistManager.extra.TITLES_RES_ID", 0);
					int resIdDescriptions = intent.getIntExtra("com.example.musicplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int resIdTypes = intent.getIntExtra("com.example.musicplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.example.musicplayer.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a name other than empty. A null name still passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					boolean afterExpandingSave = !("".equals(fileName))
												&& intent.getBooleanExtra("com.example.musicplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, references.id);
						playlist = null;
						return;
					}
					else if((references != null))
					{
						Resources res = getResources();
						if(res != null)
						{
							// The builder starts from the referenced playlist's id, name and track
							// arrays, and the four resource arrays are then handed to addTracks.
							playlistExpander = new PlaylistBuilder(references.id, references.name);
							if(playlistExpander != null)
							{
								playlistExpander.files = references.files;
								playlistExpander.descriptions = references.descriptions;
								playlistExpander.titles = references.titles;
								playlistExpander.trackTypes = references.trackTypes;
								playlist = playlistExpander.addTracks(
												res.getStringArray(resIdFiles),
												res.getStringArray(resIdTitles),
												res.getStringArray(resIdDescriptions),
												res.getStringArray(resIdTypes)
											).build();
							}
						}
					}
					// The builder can be cancelled during addTracks or build by onStartCommand or
					// onDestroy on the main thread.
					if(playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, referencesPlaylistId);
					}
					else if(playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
	
						// Receives the expanded playlist; loadedPlaylist is replaced only below.
						AudioService.onPlaylistExpanded(playlist);
						if(playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							loadedPlaylist = playlist;
							broadcastIntent.putExtra("com.example.musicplayer.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if(afterExpandingSave)
							savePlaylist(playlist, fileName);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, referencesPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if((ACTION_PREFIX + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra("com.example.musicplayer.PlaylistManager.extra.FILENAME");
				// If nothing has been loaded, a null playlist reaches savePlaylist and produces
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, fileName);
			}
			else if((ACTION_PREFIX + "action.CANCEL").equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, which fits in int arithmetic before being
	 * widened.
	 */
	private static final long MAX_DOWNLOADED_PLAYLIST_AGE = (24 * 60 * 60 * 1000);
	
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		Playlist playlist = null;

		playlistFile = new PlaylistFile();
		if(playlistFile != null)
		{
			try
			{
				// Taken before the read, so the time spent reading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				playlistFile.read(this, fileName);
				if(!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					long age = (now - playlistFile.timestamp);
					// With maxAge 86,400,000 and a timestamp 90,000,000 ms old, the age exceeds
					// maxAge, so the status becomes STALE and null is returned. A timestamp in the
					// future gives a negative age and is also stale. A maxAge of 0 or less skips
					// the check.
					if(maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName)
	{
		if(playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so onDestroy can see the write; because the status is SAVING,
			// onDestroy leaves the write running.
			playlistFile = new PlaylistFile(playlist);
			if(playlistFile == null)
				return;
			
			try
			{
				playlistFile.write(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			} 
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * Reads preferences instead of the instance field, so other components can query the status
	 * with any context. Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.example.musicplayer.Audioplayer_1591517552_304c1ee0e5.PlaylistManager", Context.MODE_PRIVATE);
		if(settings != null)
		{
			if(settings.contains("STATUS"))
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced on each load or save, and reached from the main thread by onStartCommand and
	 * onDestroy, hence volatile.
	 */
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		Audioplayer_1591517552_304c1ee0e5_PlaylistManager.loadedPlaylist = playlist;
	}

	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, 
				context, Audioplayer_1591517552_304c1ee0e5_PlaylistManager.class);
		intent.putExtra("com.example.musicplayer.PlaylistManager.extra.FILENAME", playlistFileName);
		// Zero turns off the staleness check, so a stored file loads whatever its timestamp.
		intent.putExtra("com.example.musicplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// commit writes synchronously, so a readStatus call right afterwards sees the new value.
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences("com.example.musicplayer.Audioplayer_1591517552_304c1ee0e5.PlaylistManager", Context.MODE_PRIVATE);
		if(settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents, so a CANCEL handled in onHandleIntent would run only after
		// the current work ends; handling it here acts at once. The intent is still passed to
		// super and queued, where it does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if((ACTION_PREFIX + "action.CANCEL").equals(action))
			{
				cancelled = true;
				if(playlistFile != null)
					playlistFile.mode = PlaylistFile.FileMode.CANCELLED;
				if(playlistExpander != null)
					playlistExpander.cancel();
				// Stopping the service leads to onDestroy, which repeats the cancellation for any
				// file or builder still active.
				stopSelf();
			}
				
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, since an expand request can end with a save.
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
}
