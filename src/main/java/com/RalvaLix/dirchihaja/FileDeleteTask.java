/*
 * Deletes the given paths on the AsyncTask background thread. It reports one combined flag to the
 * listener on the main thread through onPostExecute.
 */
package com.RalvaLix.dirchihaja;

import android.os.AsyncTask;

import java.io.File;

/**
 Deletes files in the background and tells a listener whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	/**
	 Told the result of a FileDeleteTask.
	 */
	public interface DeleteResultListener
	{
		/**
		 Called on the main thread when the files have been deleted.
		 @param success true if every file was deleted.
		 */
		void onComplete(boolean success);
	}

	private final DeleteResultListener listener;

	/**
	 Constructor.
	 @param listener Listener to tell the result.
	 */
	public FileDeleteTask(DeleteResultListener listener)
	{
		this.listener = listener;
	}

	/**
	 Delete the files.
	 @param paths Paths of the files to delete.
	 @return true if every file was deleted.
	 */
	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean success = true;
		for (String path : paths)
		{
			// The non-short-circuit &= keeps deleting after a failure. For example, three paths
			// where only the second is missing give true, false, true and a result of false. With
			// no paths the result stays true.
			success &= new File(path).delete();
		}
		return success;
	}

	/**
	 Tell the listener the result.
	 @param success true if every file was deleted.
	 */
	@Override
	protected void onPostExecute(Boolean success)
	{
		listener.onComplete(success);
	}
}
