/*
 * A plain mutable record that AudioCacheMap stores and shares. A new item has an empty path, size
 * 0, is not downloaded and has status READY.
 */
package com.RalvaLix.dirchihaja;

/**
 An audio item in the cache: its key (URL), local path, size, downloaded flag and download status.
 */
public class CacheItem
{
	/**
	 Download status of an item.
	 */
	public enum Status
	{
		/**
		 * AudioCacheMap writes these names to cache files and parses them back with valueOf, so
		 * renaming a constant makes older files fail to load.
		 */
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	public final String key;
	public String path = "";
	public int size;
	public boolean downloaded;
	public Status status = Status.READY;

	/**
	 Constructor.
	 @param key Key (URL) identifying the item.
	 */
	public CacheItem(String key)
	{
		this.key = key;
	}

	/**
	 Return an item with no key, path or download.
	 @return a new empty item.
	 */
	public static CacheItem empty()
	{
		return new CacheItem("");
	}
}
