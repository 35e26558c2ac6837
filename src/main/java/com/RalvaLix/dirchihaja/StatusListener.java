package com.RalvaLix.dirchihaja;

/**
 Told about every change of the download status of a cache item.
 */
public interface StatusListener
{
	/**
	 Called when the status of an item changes.
	 @param key Key (URL) of the item.
	 @param status New status of the item.
	 */
	void onStatusChanged(String key, CacheItem.Status status);
}
