/*
 * Runs one request at a time on the IntentService worker thread: it reads the named private file
 * into a new map, registers that map with AudioCacheService under the same file name, then sends
 * the outcome as a local broadcast. The reply action ends in the result word, and the reply
 * carries back FILENAME and the request's MERGE_AND_DELETE flag.
 */
package com.RalvaLix.dirchihaja;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 Reads the app private file FILENAME into an audio cache map, registers the map under that name, and
 answers with a LOADED, FILE_NOT_FOUND or ERROR broadcast.
 */
public class AudioCacheLoader extends IntentService
{
	/**
	 Constructor.
	 */
	public AudioCacheLoader()
	{
		// This name is only used for the worker thread.
		super("AudioCacheLoader");
	}

	/**
	 Load the file named by the request's FILENAME.
	 @param intent The load request.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.sampledev.dirchihaja.extra.FILENAME");
		// Stays LOADED only when both read and registerCache return without throwing; nothing is
		// registered on any failure.
		String result = "LOADED";
		try
		{
			AudioCacheService.registerCache(fileName, AudioCacheMap.read(this, fileName));
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			result = "ERROR";
		}

		Intent replyIntent = new Intent("com.sampledev.dirchihaja.AudioCacheLoader.broadcast." + result);
		replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		replyIntent.putExtra("com.sampledev.dirchihaja.extra.FILENAME", fileName);
		// A request without the flag is answered with false.
		replyIntent.putExtra("com.sampledev.dirchihaja.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.sampledev.dirchihaja.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
	}
}
