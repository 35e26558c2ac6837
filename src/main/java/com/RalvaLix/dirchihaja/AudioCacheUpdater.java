/*
 * Updates one item in a cache file on the worker thread. It uses the map AudioCacheService still
 * holds under that file name, or else reads the file from disk. It then marks KEY as downloaded at
 * PATH and writes the file back. The reply repeats all of the request's extras under an action
 * ending in SAVED or ERROR. onCreate enters the foreground through
 * AudioCacheSaver.enterForeground.
 */
package com.RalvaLix.dirchihaja;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 Records a finished download in a cache file that is not the current one (SET_DOWNLOADED), and answers
 with a SAVED or ERROR broadcast that carries KEY, PATH and the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
	/**
	 Constructor.
	 */
	public AudioCacheUpdater()
	{
		// This name is only used for the worker thread.
		super("AudioCacheUpdater");
	}

	/**
	 Called by the system when the service is first created. Do not call this method directly.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		AudioCacheSaver.enterForeground(this);
	}

	/**
	 Mark the request's KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME.
	 @param intent The SET_DOWNLOADED request.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.sampledev.dirchihaja.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.sampledev.dirchihaja.extra.KEY");
		// Any IOException, whether from a missing or unreadable file or from the write, switches
		// the result to ERROR, and a map read from disk is then dropped unwritten.
		String result = "SAVED";
		try
		{
			// The map still in memory is updated too, so switching back to it keeps the download.
			AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
			if (cacheMap == null)
			{
				cacheMap = AudioCacheMap.read(this, fileName);
			}
			// These setters add the item if the map lacks it, which can evict the least recently
			// used item and delete its file. setStatus also tells the map's status listener, if it
			// has one.
			cacheMap.setPath(key, intent.getStringExtra("com.sampledev.dirchihaja.extra.PATH"));
			cacheMap.setDownloaded(key, true /*downloaded*/);
			cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
			cacheMap.write(this, fileName);
		}
		catch (IOException e)
		{
			result = "ERROR";
		}

		Intent replyIntent = new Intent("com.sampledev.dirchihaja.AudioCacheUpdater.broadcast." + result);
		replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// putExtras copies every extra of the request, so receivers get KEY, PATH and
		// AUDIO_CACHE_FILENAME back.
		replyIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
	}
}
