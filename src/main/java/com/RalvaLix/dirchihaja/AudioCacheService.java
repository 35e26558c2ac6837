package com.RalvaLix.dirchihaja;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheServiceApi
{
	/**
	 Constructor.
	 */
	public AudioCacheService()
	{
		super();
	}

	/**
	 Process the results received from the AudioCacheSaver service.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		/**
		 Process the results received from the AudioCacheSaver service.
		 @param context the context the receiver is running in.
		 @param intent Intent with details about the save status.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.sampledev.dirchihaja.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				// Saving is complete.
				String fileName = intent.getStringExtra("com.sampledev.dirchihaja.extra.FILENAME");
				// Results for any file other than the one this service last started saving are
				// ignored. Only one saving name is tracked, so starting a save of another file
				// makes the earlier file's result ignored.
				if (fileName != null && fileName.equals(savingFileName))
				{
					// Stamping the time the save started makes hasUnsavedChanges false until the
					// next status change, including one made while the save was running.
					lastSaveTime = saveStartTime;
					broadcastSaved(fileName);
					// Cleared so startSaver will accept a new save of the same file name.
					savingFileName = "";

					// Is another cache load queued?
					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						// A queued load waits until the running save reports back. startLoading
						// clears queuedFileName itself when the names match.
						startLoading(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.sampledev.dirchihaja.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				// Saving was cancelled.
				String fileName = intent.getStringExtra("com.sampledev.dirchihaja.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					broadcastCancelled(fileName);
					savingFileName = "";

					// Is another cache load queued?
					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						startLoading(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.sampledev.dirchihaja.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				// An error occurred saving the cache.
				String fileName = intent.getStringExtra("com.sampledev.dirchihaja.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					broadcastError();
					savingFileName = "";

					// Is another cache load queued?
					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						startLoading(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 Process the results received from the AudioCacheLoader service.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		/**
		 Process the results received from the AudioCacheLoader service.
		 @param context the context the receiver is running in.
		 @param intent Intent with details about the load status.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.sampledev.dirchihaja.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				// Loading is complete.
				String fileName = intent.getStringExtra("com.sampledev.dirchihaja.extra.FILENAME");
				if (fileName != null && fileName.length() > 0)
				{
					// Merge loads never set loadingFileName, so that field is left alone here.
					// Success stamps lastChangeTime so the merged map counts as unsaved.
					if (intent.getBooleanExtra("com.sampledev.dirchihaja.extra.MERGE_AND_DELETE", false))
					{
						if (mergeCache(fileName))
						{
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					}
					else if (fileName.equals(currentFileName))
					{
						// switchCache finds the map under this name with getCache and merges the
						// current items into it. loadingFileName is cleared only afterwards. If no
						// map is registered, switchCache calls startLoading for the same name, and
						// that call is skipped because the name still matches loadingFileName.
						switchCache(fileName, true);

						if (fileName.equals(queuedFileName))
						{
							queuedFileName = "";
						}

						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFileName = "";
					}
				}
			}
			else if ("com.sampledev.dirchihaja.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				// Loading was cancelled.
				String fileName = intent.getStringExtra("com.sampledev.dirchihaja.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName))
				{
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}
			else if ("com.sampledev.dirchihaja.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String fileName = intent.getStringExtra("com.sampledev.dirchihaja.extra.FILENAME");
				if (intent.getBooleanExtra("com.sampledev.dirchihaja.extra.MERGE_AND_DELETE", false))
				{
					// Remember that this file couldn't be found so it isn't tried again.
					AudioCacheService.markNotFound(AudioCacheService.this, fileName);
				}
				else
				{
					if (fileName != null && fileName.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
			else if ("com.sampledev.dirchihaja.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				// An error occurred loading the cache.
				String fileName = intent.getStringExtra("com.sampledev.dirchihaja.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.sampledev.dirchihaja.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are dropped without any broadcast.
				if (!merge && fileName != null && fileName.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 Process the results received from the FileDownloader service.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 Process the results received from the FileDownloader service.
		 @param context the context the receiver is running in.
		 @param intent Intent with details about the download status.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String audioCacheFileName = intent.getStringExtra("com.sampledev.dirchihaja.extra.AUDIO_CACHE_FILENAME");
			// Downloads tagged with the current cache file are handled even when the URL is not,
			// or no longer, in the current map.
			boolean fileNameFromCurrent = (audioCacheFileName != null &&
					audioCacheFileName.equals(AudioCacheService.this.currentFileName));

			if ("com.sampledev.dirchihaja.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String url = intent.getStringExtra("com.sampledev.dirchihaja.extra.FROM_URI");
				String path = intent.getStringExtra("com.sampledev.dirchihaja.extra.TO_PATH");
				if (url != null && url.length() > 0)
				{
					if (fileNameFromCurrent || cacheMap.containsItem(url))
					{
						// The download has started.
						cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);

						// Update the list of downloads in progress.
						addPendingUrl(url);

						// Update the status.
						broadcastDownloading(url, path);
					}
				}
			}

			if ("com.sampledev.dirchihaja.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String url = intent.getStringExtra("com.sampledev.dirchihaja.extra.FROM_URI");

				if (url != null && url.length() > 0)
				{
					if (fileNameFromCurrent || cacheMap.containsItem(url))
					{
						// The file has been successfully downloaded.
						String path = intent.getStringExtra("com.sampledev.dirchihaja.extra.TO_PATH");
						cacheMap.setDownloaded(url, true /*downloaded*/);
						cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.sampledev.dirchihaja.extra.AUTOPLAY", false);
						if (autoplay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.sampledev.dirchihaja.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
								{
									// If the sender has already cancelled the PendingIntent,
									// autoplay is skipped without an error.
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
								}
							}
						}

						// Update the list of downloads in progress.
						boolean removeForeground = fileNameFromCurrent || isPendingDownload(url);
						if (pendingUrls != null)
						{
							pendingUrls.remove(url);
							if (pendingUrls.isEmpty())
							{
								pendingUrls = null;
							}
						}

						broadcastDownloaded(url, path);

						// If this item has been downloaded, remove the foreground notification.
						if (removeForeground)
						{
							// One decrement per finished download. With two downloads the count
							// goes 2 to 1 and the notification stays; on the second it reaches 0,
							// the cache is saved and the notification is removed. The count is
							// clamped at 0 so extra broadcasts cannot drive it negative.
							foregroundCount--;
							if (foregroundCount <= 0)
							{
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true /*removeNotification*/);
							}
						}
					}

					// Update the file cache.
					if (!fileNameFromCurrent)
					{
						String path = intent.getStringExtra("com.sampledev.dirchihaja.extra.TO_PATH");
						if (audioCacheFileName != null && !audioCacheFileName.isEmpty() &&
								url != null && !url.isEmpty() && path != null && !path.isEmpty())
						{
							Intent updaterIntent = new Intent("com.sampledev.dirchihaja.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
							{
								// All incoming extras are copied first, so autoplay extras travel
								// along. The puts below come after, so their values replace any
								// copied ones with the same keys.
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.sampledev.dirchihaja.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
							updaterIntent.putExtra("com.sampledev.dirchihaja.extra.KEY", url);
							updaterIntent.putExtra("com.sampledev.dirchihaja.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if ("com.sampledev.dirchihaja.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String url = intent.getStringExtra("com.sampledev.dirchihaja.extra.FROM_URI");

				if (url != null && url.length() > 0)
				{
					if (fileNameFromCurrent || cacheMap.containsItem(url))
					{
						// The file is downloading.
						long progress = intent.getLongExtra("com.sampledev.dirchihaja.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.sampledev.dirchihaja.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra("com.sampledev.dirchihaja.extra.TO_PATH");
						// Keeps the part after the last '/' or, failing that, '\\'. Example:
						// "/x/cache/a.mp3" becomes "a.mp3". A null path gives empty text.
						String fileName = "";
						if (path != null)
						{
							fileName = path;
							int ix = fileName.lastIndexOf('/');
							if (ix < 0)
							{
								ix = fileName.lastIndexOf('\\');
							}
							if (ix >= 0)
							{
								fileName = fileName.substring(ix + 1);
							}
						}

						// The shared builder is changed here, so the text and progress set now
						// remain on later notifications built from it. Byte counts are cast to
						// int, so values at or above 2^31 do not fit.
						Notification notification = getNotificationBuilder()
								.setContentText(fileName)
								.setProgress((int) total, (int) progress, false).build();
						// The same id as the foreground notification, so progress replaces that
						// notification instead of adding another.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.sampledev.dirchihaja.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String url = intent.getStringExtra("com.sampledev.dirchihaja.extra.FROM_URI");

				if (url != null && url.length() > 0)
				{
					if (fileNameFromCurrent || cacheMap.containsItem(url))
					{
						// The download was cancelled.
						cacheMap.setStatus(url, CacheItem.Status.CANCELLED);

						// Update the list of downloads in progress.
						boolean removeForeground = fileNameFromCurrent || isPendingDownload(url);
						if (removeForeground)
						{
							if (pendingUrls != null)
							{
								pendingUrls.remove(url);
								if (pendingUrls.isEmpty())
								{
									pendingUrls = null;
								}
							}

							foregroundCount--;
							if (foregroundCount <= 0)
							{
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true /*removeNotification*/);
							}
						}
					}
				}
			}
			else if ("com.sampledev.dirchihaja.FileDownloader.broadcast.ERROR".equals(action))
			{
				String url = intent.getStringExtra("com.sampledev.dirchihaja.extra.FROM_URI");

				if (url != null && url.length() > 0)
				{
					if (fileNameFromCurrent || cacheMap.containsItem(url))
					{
						// An error occurred downloading the file.
						cacheMap.setStatus(url, CacheItem.Status.ERROR);

						String message = intent.getStringExtra("com.sampledev.dirchihaja.extra.ERROR_MESSAGE");
						// A message from the downloader is sent with the item's key. Without one,
						// the plain error broadcast is sent.
						if (message != null && message.length() > 0)
						{
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.sampledev.dirchihaja.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.sampledev.dirchihaja.extra.ERROR_MESSAGE", message);
							errorIntent.putExtra("com.sampledev.dirchihaja.extra.FILE", url);
							localBroadcastManager.sendBroadcast(errorIntent);
						}
						else
						{
							broadcastError();
						}

						// Update the list of downloads in progress.
						boolean removeForeground = fileNameFromCurrent || isPendingDownload(url);
						if (removeForeground)
						{
							if (pendingUrls != null)
							{
								pendingUrls.remove(url);
								if (pendingUrls.isEmpty())
								{
									pendingUrls = null;
								}
							}

							foregroundCount--;
							if (foregroundCount <= 0)
							{
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true /*removeNotification*/);
							}
						}
					}
				}
			}
		}
	}

	/**
	 Process the results received from the AudioCacheUpdater service.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		/**
		 Process the results received from the AudioCacheUpdater service.
		 @param context the context the receiver is running in.
		 @param intent Intent with details about the update status.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.sampledev.dirchihaja.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.sampledev.dirchihaja.extra.KEY");
				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.sampledev.dirchihaja.extra.PATH");

					boolean autoplay = intent.getBooleanExtra("com.sampledev.dirchihaja.extra.AUTOPLAY", false);
					if (autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.sampledev.dirchihaja.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}

					// Update the list of downloads in progress.
					boolean removePending = isPendingDownload(key);
					if (removePending)
					{
						// isPendingDownload returned true, so pendingUrls is non-null here.
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty())
						{
							pendingUrls = null;
						}

						broadcastDownloaded(key, path);

						// If this item has been downloaded, remove the foreground notification.
						foregroundCount--;
						if (foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true /*removeNotification*/);
						}
					}
					else
					{
						// A save for a key this instance is not tracking is still reported as
						// downloaded, but it does not touch foregroundCount.
						broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.sampledev.dirchihaja.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.sampledev.dirchihaja.extra.KEY");
				if (key != null && key.length() > 0)
				{
					// Update the list of downloads in progress.
					boolean removePending = isPendingDownload(key);
					if (removePending)
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty())
							{
								pendingUrls = null;
							}
						}

						foregroundCount--;
						if (foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true /*removeNotification*/);
						}
					}
				}
			}
			else if ("com.sampledev.dirchihaja.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.sampledev.dirchihaja.extra.KEY");
				if (key != null && key.length() > 0)
				{
					// Update the list of downloads in progress.
					boolean removePending = isPendingDownload(key);
					if (removePending)
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty())
							{
								pendingUrls = null;
							}
						}

						foregroundCount--;
						if (foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true /*removeNotification*/);
						}
					}
				}
			}
		}
	}

	/**
	 Called by the system when the service is first created. Do not call this method directly.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// From Android O a notification needs an existing channel. The id here must match the one
		// used in getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			final NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Create the cache map if necessary.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
		{
			cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(),
					deleteListener);
		}
		// Status changes stamp lastChangeTime and go out as broadcasts only once this listener is
		// attached.
		cacheMap.statusListener = cacheStatusListener;

		// Register the file downloader broadcast receiver.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.sampledev.dirchihaja.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.sampledev.dirchihaja.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.sampledev.dirchihaja.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.sampledev.dirchihaja.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.sampledev.dirchihaja.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		// Register the save cache broadcast receiver.
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.sampledev.dirchihaja.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.sampledev.dirchihaja.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.sampledev.dirchihaja.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// savingFileName and loadingFileName start out null. Setting them to empty here
				// makes "nothing in progress" read as "".
				savingFileName = "";
			}
		}

		// Register the load cache broadcast receiver.
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.sampledev.dirchihaja.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.sampledev.dirchihaja.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.sampledev.dirchihaja.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.sampledev.dirchihaja.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}

		// Register the cache updater broadcast receiver.
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.sampledev.dirchihaja.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.sampledev.dirchihaja.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.sampledev.dirchihaja.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 Called when the service is no longer used and is being destroyed. Do not call this method directly.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Save the cache if any changes are made.
		saveIfChanged();

		if (cacheMap != null)
		{
			// The listeners are cleared so a map that outlives the service cannot call back into
			// it.
			cacheMap.statusListener = null;
			cacheMap.evictionListener = null;
		}
		// Every API method checks for a null map, so calls after destroy return empty results.
		cacheMap = null;

		super.onDestroy();
	}

	/**
	 Called by the system every time a client starts the service with startService().
	 @param intent The Intent supplied to startService(Intent).
	 @param flags Additional data about this start request.
	 @param startId A unique integer representing this specific request to start.
	 @return The return value indicates what semantics the system should use for the service's current started
	 state.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();

		if (action.equals("com.sampledev.dirchihaja.AudioCache.action.START"))
		{
			// Nothing to do.
		}
		else if (action.equals("com.sampledev.dirchihaja.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra("com.sampledev.dirchihaja.extra.FILENAME");
			// An empty name falls back to the current cache file.
			if ((fileName == null || fileName.length() == 0) && currentFileName != null &&
					currentFileName.length() > 0)
			{
				fileName = currentFileName;
			}
			// With ONLY_IF_CHANGED set, the save runs only if a status changed after the last
			// confirmed save.
			if (!intent.getBooleanExtra("com.sampledev.dirchihaja.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
			{
				saveCache(fileName);
			}
		}
		else if (action.equals("com.sampledev.dirchihaja.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.sampledev.dirchihaja.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null &&
					currentFileName.length() > 0)
			{
				fileName = currentFileName;
			}
			startLoading(fileName);
		}
		else if (action.equals("com.sampledev.dirchihaja.AudioCache.action.SET_ITEM"))
		{
			// Nothing to do.
		}
		else if (action.equals("com.sampledev.dirchihaja.AudioCache.action.DOWNLOAD"))
		{
			String url = intent.getStringExtra("com.sampledev.dirchihaja.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.sampledev.dirchihaja.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.sampledev.dirchihaja.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent =
					intent.getParcelableExtra("com.sampledev.dirchihaja.extra.AUTOPLAY_INTENT");
			downloadItem(url, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.sampledev.dirchihaja.AudioCache.action.DELETE"))
		{
			String url = intent.getStringExtra("com.sampledev.dirchihaja.extra.FROM_URI");
			deleteItem(url);
		}

		// The service is not recreated after its process is killed. It starts again only on a new
		// request.
		return START_NOT_STICKY;
	}

	/**
	 Called if the service is running and the user removes a task that came from the service's
	 application. Do not call this method directly.
	 @param rootIntent The original root Intent that was used to launch the task that is being removed.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 The system calls this method on the service when the current client disconnects from the service
	 interface. Do not call this method directly.
	 @return Return true if you would like to have the service's onRebind(Intent) method later called
	 when new clients bind to the service. */
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

	/**
	 Called by the system when memory is low and one or more background processes need to be terminated
	 to free memory. Do not call this method directly.
	 */
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 Create the local binder.
	 @param intent Intent that was used to bind the service to the activity.
	 @return IBinder that can be used to interact with the service.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder<AudioCacheServiceApi>(this);
	}

	/**
	 Return the default number of items an audio cache holds.
	 @return the default cache size.
	 */
	static int getDefaultCacheSize()
	{
		// Counted in items, not bytes.
		return 1024;
	}

	/**
	 Return the in memory audio cache registered for a file name.
	 @param filename Name of the file for this cache.
	 @return the registered cache or null if there isn't one.
	 */
	public static AudioCacheMap getCache(String filename)
	{
		AudioCacheMap result = null;

		if (filename != null && filename.length() > 0 && audioCaches != null)
		{
			result = audioCaches.get(filename);
		}

		return result;
	}

	/**
	 Link an in memory audio cache to the service.
	 @param filename Name of the file for this cache.
	 @param cacheMap Cache to register or null to remove the registered cache.
	 */
	public static void registerCache(String filename, AudioCacheMap cacheMap)
	{
		// Empty names are ignored, and getCache returns null for them, so an unnamed map is never
		// shared.
		if (filename == null || filename.length() <= 0)
		{
			return;
		}

		if (audioCaches == null)
		{
			audioCaches = new ConcurrentHashMap<>();
		}
		if (audioCaches != null)
		{
			if (cacheMap != null)
			{
				// ConcurrentHashMap rejects null values, so a null map means remove.
				audioCaches.put(filename, cacheMap);
			}
			else
			{
				audioCaches.remove(filename);
			}
		}
	}

	/**
	 Mark an audio cache as not found. This is used when attempting to merge cache items so that the
	 same file isn't tried again.
	 @param context Context to save preferences in.
	 @param fileName Name of the file that couldn't be found.
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if (fileName != null && fileName.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences(
					"AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 Merge the current cache into a cache loaded for merging, make it the current cache and delete its file.
	 @param fileName Name of the loaded cache file.
	 @return true if the loaded cache was found in memory and merged and false if not.
	 */
	private boolean mergeCache(String fileName)
	{
		// Only a file other than the current one can be merged, so the current file is never
		// deleted here.
		if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName))
		{
			AudioCacheMap loadedCache = getCache(fileName);
			if (loadedCache != null)
			{
				if (loadedCache != null)
				{
					loadedCache.evictionListener = deleteListener;
					loadedCache.statusListener = cacheStatusListener;
					if (loadedCache != cacheMap && cacheMap != null)
					{
						loadedCache.merge(cacheMap);
					}
					cacheMap = loadedCache;
					// The loaded map replaces the current one but is registered under the current
					// file name. The next save therefore writes the merged items to the current
					// file. registerCache ignores an empty currentFileName.
					AudioCacheService.registerCache(currentFileName, cacheMap);
				}

				// Delete the old cache file.
				File cacheFile = getFileStreamPath(fileName);
				String cachePath = cacheFile.getAbsolutePath();
				if (cacheFile.exists())
				{
					new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
					{
						@Override
						public void onComplete(boolean success)
						{
						}
					}).execute(cachePath);
				}

				// Don't try to merge this file again.
				AudioCacheService.markNotFound(this, fileName);
				if (fileName != null && fileName.length() > 0 && audioCaches != null)
				{
					audioCaches.remove(fileName);
				}
				return true;
			}
		}

		return false;
	}

	/**
	 Load another cache file in the background so its items can be merged into the current cache and
	 the file deleted.
	 @param fileName Name of the file to load and merge.
	 */
	public void mergeAndDeleteCache(String fileName)
	{
		// fileName must not be null. Files already marked not found, and the current file, are
		// never loaded for merging.
		if (fileName.length() > 0)
		{
			boolean notFound = false;
			if (fileName.length() > 0)
			{
				SharedPreferences prefs = getSharedPreferences(
						"AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null)
				{
					notFound = prefs.getBoolean("notfound_" + fileName, false);
				}
			}

			if (!notFound && !fileName.equals(currentFileName))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.sampledev.dirchihaja.extra.FILENAME", fileName);
				intent.putExtra("com.sampledev.dirchihaja.extra.MERGE_AND_DELETE", true /*mergeAndDelete*/);
				// The MERGE_AND_DELETE extra makes the loader receivers route the result to
				// mergeCache and markNotFound.
				startService(intent);
			}
		}
	}

	/**
	 Return the local cache directory.
	 @return absolute path to the currently used cache directory or an empty string if there isn't one.
	 */
	@Override
	public String getCacheDirectory()
	{
		String result = "";

		if (cacheMap != null)
		{
			result = cacheMap.getDirectory();
		}

		return result;
	}

	/**
	 Is there an item with the specified key in the media cache.
	 @param key Key identifying the item.
	 @return true if the item is in the cache.
	 */
	@Override
	public boolean containsItem(String key)
	{
		boolean result = false;

		if (cacheMap != null)
		{
			result = cacheMap.containsItem(key);
		}

		return result;
	}

	/**
	 Is an item in the media cache downloaded to local storage.
	 @param key Key identifying the item.
	 @return true if the item is downloaded.
	 */
	@Override
	public boolean isItemCached(String key)
	{
		boolean result = false;

		if (cacheMap != null)
		{
			result = cacheMap.isDownloaded(key);
		}

		return result;
	}

	/**
	 Fetch an item from the media cache with the specified key.
	 @param key Key identifying the item to retrieve.
	 @return the cache item or an empty item if there is no cache.
	 */
	@Override
	public CacheItem getItem(String key)
	{
		CacheItem result;

		if (cacheMap != null)
		{
			result = cacheMap.getItem(key);
		}
		else
		{
			result = CacheItem.empty();
		}

		return result;
	}

	/**
	 Get the local path of the item with the specified key.
	 @param key Key identifying the item to retrieve.
	 @return the local path or an empty string if there is no cache.
	 */
	@Override
	public String getItemPath(String key)
	{
		String result = "";

		if (cacheMap != null)
		{
			result = cacheMap.getPath(key);
		}

		return result;
	}

	/**
	 Get the local file name of the item with the specified key.
	 @param key Key identifying the item to retrieve.
	 @return the local file name or an empty string if there is no cache.
	 */
	@Override
	public String getItemFileName(String key)
	{
		String result = "";

		if (cacheMap != null)
		{
			result = cacheMap.getFileName(key);
		}

		return result;
	}

	/**
	 Set the size of an item in the media cache.
	 @param key Key identifying the item to set attributes for.
	 @param bytes Number of bytes for this item.
	 */
	@Override
	public void setItemSize(String key, int bytes)
	{
		if (cacheMap != null)
		{
			cacheMap.setSize(key, bytes);
		}
	}

	/**
	 Set the size and download status of an item in the media cache.
	 @param key Key identifying the item to set attributes for.
	 @param bytes Number of bytes for this item.
	 @param status Download status to store for this key.
	 */
	@Override
	public void setItemSizeAndStatus(String key, int bytes, CacheItem.Status status)
	{
		if (cacheMap != null)
		{
			cacheMap.setSizeAndStatus(key, bytes, status);
		}
	}

	/**
	 Set whether an item in the media cache is downloaded.
	 @param key Key identifying the item to set attributes for.
	 @param downloaded true if this item has been downloaded to local storage.
	 */
	@Override
	public void setItemFlag(String key, boolean downloaded)
	{
		if (cacheMap != null)
		{
			cacheMap.setDownloaded(key, downloaded);
		}
	}

	/**
	 Set the download status of an item in the media cache.
	 @param key Key identifying the item to set attributes for.
	 @param status Download status to store for this key.
	 */
	@Override
	public void setItemStatus(String key, CacheItem.Status status)
	{
		if (cacheMap != null)
		{
			cacheMap.setStatus(key, status);
		}
	}

	/**
	 Start downloading the audio item to local storage.
	 @param key Key identifying the item to download.
	 @return true if downloading started or is already in progress and false if it is not possible.
	 */
	@Override
	public boolean download(String key)
	{
		return downloadItem(key, false, false, null);
	}

	/**
	 Is there currently a download in progress?
	 @param key Key identifying the item to download.
	 @return true if there is a download in progress and false if not.
	 */
	final boolean isPendingDownload(String key)
	{
		// Handles a null set, which means no downloads are pending.
		return (pendingUrls != null && key != null && pendingUrls.contains(key));
	}

	/**
	 Start downloading the audio item to local storage.
	 @param key Key identifying the item to download.
	 @param overwrite Should the file be downloaded again if it already exists.
	 @param autoplay Should the file automatically play when it is downloaded.
	 @param autoplayIntent Intent to fire after the file downloads.
	 @return true if downloading started, is already in progress or the file already exists and false if
	 downloading is not possible.
	 */
	public boolean downloadItem(String key, boolean overwrite, boolean autoplay,
			PendingIntent autoplayIntent)
	{
		// If the file is already downloading do nothing.
		if (isPendingDownload(key))
		{
			// Returns before startDownloadForeground, so a repeated request for the same key does
			// not raise foregroundCount again.
			return true;
		}

		boolean result = false;

		if (cacheMap != null && key != null && key.length() > 0)
		{
			// If we don't want to overwrite, check if the file exists and return if it does.
			if (!overwrite && cacheMap.isDownloaded(key))
			{
				String path = cacheMap.getPath(key);
				File file = new File(path);
				if (file.exists())
				{
					cacheMap.setStatus(key, CacheItem.Status.READY);
					broadcastAlreadyInCache(key, path);
					result = true;
				}
			}

			if (!result)
			{
				// Is the media disk access currently allowed?
				if (MediaAccess.isAllowed())
				{
					// This file is starting to download.
					startDownloadForeground(getNotificationBuilder().setContentText("").build());
					cacheMap.setStatus(key, CacheItem.Status.QUEUED);

					// Create a unique local filename.
					File file = new File(cacheMap.getDirectory());
					// The cache directory may not exist yet, so it is created before a unique path
					// is picked inside it.
					file.mkdirs();

					// The path is stored in the map before the downloader starts, and TO_PATH
					// reads it back from there.
					String path = cacheMap.createUniquePath(key);
					cacheMap.setPath(key, path);

					// Download the file in a background service.
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.sampledev.dirchihaja.extra.FROM_URI", key);
					intent.putExtra("com.sampledev.dirchihaja.extra.TO_PATH", cacheMap.getPath(key));
					intent.putExtra("com.sampledev.dirchihaja.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.sampledev.dirchihaja.extra.AUTOPLAY", autoplay);
					// The current cache file name tags the download. The receivers compare it with
					// currentFileName to decide which cache gets the result.
					intent.putExtra("com.sampledev.dirchihaja.extra.AUDIO_CACHE_FILENAME", currentFileName);
					intent.putExtra("com.sampledev.dirchihaja.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null)
					{
						intent.putExtra("com.sampledev.dirchihaja.extra.AUTOPLAY_INTENT", autoplayIntent);
					}
					intent.putExtra("com.sampledev.dirchihaja.extra.OVERWRITE", false /*overwrite*/);

					ArrayList<String> unacceptable = new ArrayList<>();
					unacceptable.add("text/html");
					intent.putStringArrayListExtra("com.sampledev.dirchihaja.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

					this.startService(intent);

					// Added on the DOWNLOADING broadcast as well. The set ignores the duplicate.
					addPendingUrl(key);
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 Cancel downloading of an audio file to local storage if it is queued or downloading.
	 @param key Key identifying the item to cancel the download for.
	 */
	@Override
	public void cancelDownload(String key)
	{
		if (cacheMap != null && key != null && key.length() > 0)
		{
			CacheItem.Status status = cacheMap.getStatus(key);
			// Only queued or running downloads are cancelled. Completion arrives as the
			// downloader's CANCELLED broadcast, which releases the foreground count.
			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
			{
				Intent intent = new Intent("com.sampledev.dirchihaja.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.sampledev.dirchihaja.extra.FROM_URI", key);
				intent.putExtra("com.sampledev.dirchihaja.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.sampledev.dirchihaja.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	/**
	 Delete the local version of the item with the specified key.
	 @param key Key identifying the item to delete.
	 @return true if the item is downloaded and deletion was handled and false if not.
	 */
	@Override
	public boolean deleteItem(final String key)
	{
		boolean result = false;

		if (cacheMap != null && key != null && key.length() > 0)
		{
			// Is the media disk access currently allowed?
			if (MediaAccess.isAllowed())
			{
				if (cacheMap.isDownloaded(key))
				{
					// true means deletion was handled, not that it succeeded. The real outcome
					// arrives later as a DELETED or ERROR broadcast from the delete task.
					result = true;

					final String path = cacheMap.getPath(key);
					// An item flagged as downloaded but with an empty path returns true and is
					// left unchanged.
					if (path != null && path.length() > 0)
					{
						// Delete the file.
						File file = new File(path);
						if (file.exists())
						{
							// The map is kept, as onDestroy clears cacheMap before a late result.
							final AudioCacheMap deleteMap = cacheMap;
							FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
							{
								@Override
								public void onComplete(boolean success)
								{
									if (success)
									{
										deleteMap.setDownloaded(key, false /*downloaded*/);
										deleteMap.setStatus(key, CacheItem.Status.READY);

										broadcastDeleted(key, path);
									}
									else
									{
										// The delete failed, so the item stays flagged as
										// downloaded.
										broadcastErrorMessage(key, getString(
												R.string.unable_to_delete_file, path));
									}
								}
							});
							deleteTask.execute(path);
						}
						else
						{
							cacheMap.setDownloaded(key, false /*downloaded*/);
							cacheMap.setStatus(key, CacheItem.Status.READY);
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 Change the current cache map to another one.
	 @param fileName Name of the cache map to switch to.
	 */
	public void switchToCache(String fileName)
	{
		// fileName must not be null.
		if (fileName.length() > 0)
		{
			// Does the current cache exist and is the new cache different to the current one?
			if (cacheMap != null)
			{
				// Switching to the current file does nothing.
				if (fileName.equals(currentFileName))
				{
					// No difference.
					return;
				}
				else if (currentFileName == null || currentFileName.length() <= 0)
				{
					// There is no current cache file so merge the current items into the new cache.
					switchCache(fileName, true);
					return;
				}

				// The outgoing map stays registered and is saved under its old name before the
				// switch, so it can be reused from memory later.
				AudioCacheService.registerCache(currentFileName, cacheMap);
				saveCache(currentFileName);
			}

			switchCache(fileName, false);
		}
	}

	/**
	 Manually save the current cache to disk.
	 @param fileName Name of the file to save the current cache to.
	 */
	private void saveCache(String fileName)
	{
		startSaver(fileName, cacheMap);
	}

	/**
	 Save a cache to disk.
	 @param fileName Filename of the file to save.
	 @param cacheMap Cache map to save.
	 */
	private void startSaver(String fileName, AudioCacheMap cacheMap)
	{
		// A second save of the file already being saved is skipped, and so is an empty name or a
		// null map.
		if (fileName != null && fileName.length() > 0 && cacheMap != null &&
				!fileName.equals(savingFileName))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The map is registered under its name before the saver is started.
			AudioCacheService.registerCache(fileName, cacheMap);

			intent.putExtra("com.sampledev.dirchihaja.extra.FILENAME", fileName);
			// savingFileName is set before the saver starts, so its result broadcast can be
			// matched.
			savingFileName = fileName;
			saveStartTime = System.currentTimeMillis();

			// Save the cache map to disk.
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 Change the current cache map to another one, loading it from disk if it isn't in memory.
	 @param fileName Name of the cache map to switch to.
	 @param merge Should the current cache be merged into the new cache if the new cache is in memory.
	 */
	private void switchCache(String fileName, boolean merge)
	{
		// Check for an in memory copy of the map.
		AudioCacheMap newCache = getCache(fileName);

		// The map is not in memory. An empty map is registered and becomes current straight away
		// while it loads, and the merge flag has no effect on this path.
		if (newCache == null)
		{
			cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(),
					deleteListener);
			cacheMap.statusListener = cacheStatusListener;
			AudioCacheService.registerCache(fileName, cacheMap);

			// Load the cache map from disk.
			startLoading(fileName);
		}
		else
		{
			newCache.evictionListener = deleteListener;
			newCache.statusListener = cacheStatusListener;

			// Merge the new and current cache maps and change cache
			if (merge)
			{
				if (cacheMap != null && newCache != cacheMap)
				{
					newCache.merge(cacheMap);
				}
			}

			cacheMap = newCache;
		}

		// Set on both paths, so later downloads are tagged with the new file name.
		this.currentFileName = fileName;
	}

	/**
	 Load a cache from disk.
	 @param fileName Filename of the file to load.
	 */
	final void startLoading(String fileName)
	{
		// A second load of the file already loading is skipped. Loads for other names replace
		// loadingFileName, so only the latest load's cancel and error results are reported.
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);

			// Load the cache map from disk.
			intent.putExtra("com.sampledev.dirchihaja.extra.FILENAME", fileName);
			loadingFileName = fileName;
			startService(intent);

			// If we were queued to load it, that is no longer necessary.
			if (fileName.equals(queuedFileName))
			{
				queuedFileName = "";
			}
		}
	}

	/**
	 Save the audio cache to local storage if it has changed.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			startSaver(currentFileName, cacheMap);
		}
	}

	/**
	 Should the audio cache be saved to disk.
	 */
	private boolean hasUnsavedChanges()
	{
		// Both times start at 0, so nothing counts as unsaved until a status change. Example: a
		// change at 1000 ms after a save at 900 ms means the cache is saved again.
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 Keep track of the URLs we're downloading.
	 @param url URL being downloaded.
	 */
	private void addPendingUrl(String url)
	{
		// Created lazily. The receivers set it back to null once it is empty.
		if (pendingUrls == null)
		{
			pendingUrls = new android.support.v4.util.ArraySet<String>();
		}
		pendingUrls.add(url);
	}

	/**
	 Notify listeners that an item is already downloaded.
	 @param key URL of the item.
	 @param path Local path of the item.
	 */
	private void broadcastAlreadyInCache(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.sampledev.dirchihaja.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampledev.dirchihaja.extra.FROM_URI", key);
		intent.putExtra("com.sampledev.dirchihaja.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 Notify listeners that an item in the cache has been deleted.
	 @param key URL of the item that was deleted.
	 @param path Path of the item that was deleted.
	 */
	void broadcastDeleted(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.sampledev.dirchihaja.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampledev.dirchihaja.extra.FROM_URI", key);
		intent.putExtra("com.sampledev.dirchihaja.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 Notify listeners that an error has occurred without a file or message.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.sampledev.dirchihaja.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// An empty FILE extra marks an error tied to no item.
		intent.putExtra("com.sampledev.dirchihaja.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 Notify listeners that an error has occurred for an item.
	 @param key Key of the item that encountered the error.
	 @param message Error message to send with the error.
	 */
	void broadcastErrorMessage(String key, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.sampledev.dirchihaja.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampledev.dirchihaja.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.sampledev.dirchihaja.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 Notify listeners that an item has been downloaded.
	 @param key Key of the item that was downloaded.
	 @param path Path of the item that was downloaded.
	 */
	final void broadcastDownloaded(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.sampledev.dirchihaja.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampledev.dirchihaja.extra.FROM_URI", key);
		intent.putExtra("com.sampledev.dirchihaja.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 Notify listeners that an item has started downloading.
	 @param key Key of the item that is downloading.
	 @param path Path the item is downloaded to.
	 */
	void broadcastDownloading(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.sampledev.dirchihaja.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampledev.dirchihaja.extra.FROM_URI", key);
		intent.putExtra("com.sampledev.dirchihaja.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 Notify listeners that a cache file has been saved.
	 @param fileName Name of the file that was saved.
	 */
	private void broadcastSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.sampledev.dirchihaja.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampledev.dirchihaja.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 Notify listeners that a cache file has been loaded.
	 @param fileName Name of the file that was loaded.
	 */
	final void broadcastLoaded(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.sampledev.dirchihaja.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampledev.dirchihaja.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 Notify listeners that loading or saving a cache file was cancelled.
	 @param fileName Name of the file whose load or save was cancelled.
	 */
	final void broadcastCancelled(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.sampledev.dirchihaja.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampledev.dirchihaja.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 Create a notification builder.
	 @return a notification builder.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			// The channel id must match the one created in onCreate. The builder is created once
			// and reused for every notification.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 Broadcast download status updates and pass them to the status listener.
	 */
	private StatusListener cacheStatusListener = new StatusListener()
	{
		@Override
		public void onStatusChanged(String fileName, CacheItem.Status status)
		{
			// Any status change counts as an unsaved change for saveIfChanged.
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.sampledev.dirchihaja.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.sampledev.dirchihaja.extra.STATUS", status.name());
			intent.putExtra("com.sampledev.dirchihaja.extra.FILE", fileName);
			localBroadcastManager.sendBroadcast(intent);
			if (statusListener != null)
			{
				statusListener.onStatusChanged(fileName, status);
			}
		}
	};

	/**
	 Reports the deletion of downloaded audio files.
	 */
	private AudioCacheMap.EvictionListener deleteListener = new AudioCacheMap.EvictionListener()
	{
		@Override
		public void onItemDeleted(String key, String path, boolean success)
		{
			// Called when the map evicts an item. A failed file delete is reported as an error
			// message carrying the path.
			if (success)
			{
				AudioCacheService.this.broadcastDeleted(key, path);
			}
			else
			{
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 Keep the service in the foreground while showing the download notification.
	 @param notification the notification to show.
	 */
	private void startDownloadForeground(Notification notification)
	{
		// One increment per started download, so the notification stays until the count drops back
		// to 0. Every call uses the same id, so only one notification is shown.
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	LocalBroadcastManager localBroadcastManager;
	private StatusListener statusListener;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private int foregroundCount;

	/**
	 * Field initializers run in textual order and deleteListener is declared above, so the initial
	 * map always gets the eviction listener. statusListener is attached only in onCreate.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
	/**
	 * Shared by every instance and kept across service restarts for as long as the process lives.
	 */
	private static Map<String, AudioCacheMap> audioCaches;
	private String currentFileName = "";
	private long lastSaveTime;
	private long saveStartTime;
	private long lastChangeTime;
	private String savingFileName;
	private String queuedFileName = "";
	private String loadingFileName;

	// List of files currently being downloaded.
	private Set<String> pendingUrls;
}
