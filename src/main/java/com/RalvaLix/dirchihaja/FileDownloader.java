/*
 * Downloads one URL per queued intent into the file the intent names, and reports each step
 * through local broadcasts. onStartCommand runs on the main thread and records cancel times in
 * cancelTimes before it hands every intent to the IntentService queue. onHandleIntent then runs
 * each download on the single worker thread. Both onHandleIntent and download() ask isCancelled()
 * whether a cancel arrived at or after the request's timestamp. Every broadcast is built by
 * reply(), which copies all of the request's extras, so a receiver can tell which request a
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR broadcast belongs to.
 */
package com.RalvaLix.dirchihaja;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 Downloads a URI to a local file over HTTP, one request at a time on the IntentService worker thread,
 and reports each step as a local broadcast that carries the request's extras back.
 */
public class FileDownloader extends IntentService
{
	// Time of the latest cancel request for each URI. Downloads requested up to that time are cancelled.
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	// Used for sending broadcasts to any interested clients.
	private LocalBroadcastManager broadcaster;

	/**
	 Constructor.
	 */
	public FileDownloader()
	{
		// This name is only used for the worker thread.
		super("FileDownloader");
	}

	/**
	 Called by the system when the service is first created. Do not call this method directly.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set once here, before any intent is handled, because onHandleIntent and download() send
		// every broadcast through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 Handle a cancel request at once and queue every request for onHandleIntent.
	 @param intent The Intent supplied to startService(Intent).
	 @param flags Additional data about this start request.
	 @param startId A unique integer representing this specific request to start.
	 @return the value of IntentService.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A cancel intent is handled here rather than in onHandleIntent(), so that it can stop a
		// download that is still running.
		if (intent != null && "com.sampledev.dirchihaja.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			String uri = intent.getStringExtra("com.sampledev.dirchihaja.extra.FROM_URI");
			if (uri != null)
			{
				// Without a TIMESTAMP extra, the cancel takes the current time, so it stops every
				// request for that URI made up to now. A later cancel replaces the earlier time,
				// and entries are never removed. Example: a download stamped 1000 and a cancel
				// stamped 1500 give 1500 >= 1000, so the download is cancelled, while a new
				// request stamped 2000 is not.
				cancelTimes.put(uri, intent.getLongExtra("com.sampledev.dirchihaja.extra.TIMESTAMP",
						System.currentTimeMillis()));
			}
		}
		// The cancel intent is still queued for onHandleIntent(), where it does nothing. The service is
		// not stopped, so the other queued downloads still run and report.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 Download the request's FROM_URI to its TO_PATH.
	 @param intent The download request.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A cancel intent reaches this method too, after onStartCommand has recorded it, and it is
		// dropped without a reply.
		if (intent == null || "com.sampledev.dirchihaja.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			return;
		}

		String uri = intent.getStringExtra("com.sampledev.dirchihaja.extra.FROM_URI");
		// TO_PATH must be present, because new File(null) throws NullPointerException.
		File file = new File(intent.getStringExtra("com.sampledev.dirchihaja.extra.TO_PATH"));
		// A request without TIMESTAMP counts as 0, so any cancel ever recorded for its URI stops
		// it.
		long timestamp = intent.getLongExtra("com.sampledev.dirchihaja.extra.TIMESTAMP", 0);
		// Stays CANCELLED when the request was cancelled before it started or when download()
		// returned false.
		String result = "CANCELLED";
		String message = null;
		// A request cancelled while it waited in the queue sends no DOWNLOADING broadcast and
		// opens no connection.
		if (!isCancelled(uri, timestamp))
		{
			broadcaster.sendBroadcast(reply("DOWNLOADING", intent));
			try
			{
				if (download(intent, uri, file, timestamp))
				{
					result = "DOWNLOADED";
				}
			}
			catch (IOException e)
			{
				// Only IOException becomes ERROR, and its message, for example one starting "HTTP
				// 404", goes out as ERROR_MESSAGE.
				result = "ERROR";
				message = e.getMessage();
			}
		}

		// The delete is also tried when nothing was written, and its result is ignored.
		if (!"DOWNLOADED".equals(result))
		{
			// A cancelled or failed download leaves no partial file.
			file.delete();
		}
		// Exactly one final broadcast is sent per download request, whether the result is
		// DOWNLOADED, CANCELLED or ERROR.
		Intent replyIntent = reply(result, intent);
		if (message != null)
		{
			replyIntent.putExtra("com.sampledev.dirchihaja.extra.ERROR_MESSAGE", message);
		}
		broadcaster.sendBroadcast(replyIntent);
	}

	/**
	 Copy the content of a URI to a file, sending progress broadcasts.
	 @param request The download request.
	 @param uri URI to download.
	 @param file File that gets the content.
	 @param timestamp Time of the request.
	 @return true if the download is complete and false if it was cancelled.
	 @throws IOException if the server gives an error or a type in UNACCEPTABLE_MIME_TYPES, or the
	 transfer fails.
	 */
	private boolean download(Intent request, String uri, File file, long timestamp) throws IOException
	{
		// A malformed URI throws MalformedURLException, which is an IOException, so it ends as
		// ERROR.
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		try
		{
			String accept = request.getStringExtra("com.sampledev.dirchihaja.extra.ACCEPT_HEADER");
			if (accept != null)
			{
				// Must be set before getResponseCode(), because that call sends the request.
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Only 200 counts as success. Any other code, 204 and 206 included, ends as ERROR,
			// with the code and the URI in the message.
			if (code != HttpURLConnection.HTTP_OK)
			{
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
			}
			// The type without its parameters, e.g. "text/html" from "text/html; charset=utf-8".
			String type = connection.getContentType();
			ArrayList<String> unacceptable =
					request.getStringArrayListExtra("com.sampledev.dirchihaja.extra.UNACCEPTABLE_MIME_TYPES");
			// List entries match only if they are lower case and have no parameters. Example:
			// "Text/HTML; charset=utf-8" splits to "Text/HTML", then trims and lowers to
			// "text/html", which matches an entry "text/html". The check runs before the file is
			// opened, so a refused type writes nothing.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
			{
				throw new IOException("Unacceptable type " + type + ": " + uri);
			}

			// getContentLength() returns -1 when the length is unknown or larger than an int, so
			// TOTAL_BYTES can be -1.
			long total = connection.getContentLength();
			long progress = 0;
			// Starting at 0 makes the first chunk always send a progress broadcast.
			long lastProgressTime = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try
			{
				// Reads up to 64 KiB at a time, so a 200000-byte body takes at least four reads,
				// since 3 × 65536 = 196608.
				byte[] buffer = new byte[65536];
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					// Checked after each read and before the write, so a cancel stops the copy
					// within one chunk. Returning false still runs both finally blocks, and
					// onHandleIntent then deletes the partial file.
					if (isCancelled(uri, timestamp))
					{
						return false;
					}
					out.write(buffer, 0, count);
					// Progress is the running byte count, for example 65536 and then 131072 after
					// two full reads.
					progress += count;
					// At most two progress broadcasts a second.
					if (System.currentTimeMillis() - lastProgressTime >= 500)
					{
						lastProgressTime = System.currentTimeMillis();
						broadcaster.sendBroadcast(reply("PROGRESS", request)
								.putExtra("com.sampledev.dirchihaja.extra.PROGRESS_BYTES", progress)
								.putExtra("com.sampledev.dirchihaja.extra.TOTAL_BYTES", total));
					}
				}
			}
			finally
			{
				out.close();
				in.close();
			}
			return true;
		}
		finally
		{
			// Runs on every path, errors and cancels included, after the streams are closed.
			connection.disconnect();
		}
	}

	/**
	 Has a download been cancelled since it was requested.
	 @param uri URI being downloaded.
	 @param timestamp Time of the download request.
	 @return true if a cancel for the URI came at or after that time.
	 */
	private boolean isCancelled(String uri, long timestamp)
	{
		Long cancelTime = cancelTimes.get(uri);
		return (cancelTime != null && cancelTime >= timestamp);
	}

	/**
	 Create a broadcast that carries the request's extras back.
	 @param name Last part of the broadcast action, e.g. DOWNLOADED.
	 @param request The download request.
	 @return the broadcast intent.
	 */
	private static Intent reply(String name, Intent request)
	{
		// The action is the fixed prefix plus the name. Every category an intent carries must be
		// in a receiver's filter, so receivers must list CATEGORY_DEFAULT.
		Intent intent = new Intent("com.sampledev.dirchihaja.FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every extra of the request, FROM_URI, TO_PATH and TIMESTAMP included. The caller
		// adds PROGRESS_BYTES, TOTAL_BYTES or ERROR_MESSAGE on top.
		intent.putExtras(request);
		return intent;
	}
}
