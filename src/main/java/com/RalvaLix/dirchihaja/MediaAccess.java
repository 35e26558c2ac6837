/*
 * Reports whether external storage is mounted for reading and writing right now; a read-only mount
 * or any other state counts as not allowed.
 */
package com.RalvaLix.dirchihaja;

import android.os.Environment;

/**
 Access to the external storage that holds the audio cache folder.
 */
public class MediaAccess
{
	/**
	 Can the external storage be read and written now.
	 @return true if the external storage is mounted for reading and writing.
	 */
	public static boolean isAllowed()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
