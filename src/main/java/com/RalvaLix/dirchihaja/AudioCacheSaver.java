/*
 * Saves a registered cache map from a foreground IntentService. onCreate puts the service in the
 * foreground before any request is handled. Each request then looks up the map in
 * AudioCacheService by file name and writes it to the private file of the same name. The result
 * goes out as a local broadcast whose action ends in SAVED or ERROR and carries FILENAME back.
 * AudioCacheUpdater reuses enterForeground for the same notification setup.
 */
package com.RalvaLix.dirchihaja;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 Writes the audio cache map registered under FILENAME to the app private file of that name, and answers
 with a SAVED or ERROR broadcast.
 */
public class AudioCacheSaver extends IntentService
{
	/**
	 Constructor.
	 */
	public AudioCacheSaver()
	{
		// This name is only used for the worker thread.
		super("AudioCacheSaver");
	}

	/**
	 Called by the system when the service is first created. Do not call this method directly.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Runs on every creation of the service, before the first request reaches onHandleIntent.
		enterForeground(this);
	}

	/**
	 Put a service started with startForegroundService in the foreground, as Android requires.
	 @param service The service.
	 */
	static void enterForeground(Service service)
	{
		// The channel is created by AudioCacheService, which starts this service. The id differs from
		// the download notification's, so ending this service leaves that notification.
		service.startForeground(1, new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.app_name))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build());
	}

	/**
	 Save the map registered under the request's FILENAME.
	 @param intent The save request.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.sampledev.dirchihaja.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
		// Starts as ERROR, so both a missing map and a failed write answer ERROR; only a completed
		// write turns the result into SAVED.
		String result = "ERROR";
		if (cacheMap != null)
		{
			try
			{
				// write holds the map's lock, so setters called from other threads wait until the
				// whole file is written.
				cacheMap.write(this, fileName);
				result = "SAVED";
			}
			catch (IOException e)
			{
			}
		}

		Intent replyIntent = new Intent("com.sampledev.dirchihaja.AudioCacheSaver.broadcast." + result);
		replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		replyIntent.putExtra("com.sampledev.dirchihaja.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
	}
}
