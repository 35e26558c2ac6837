package com.RalvaLix.dirchihaja;

/**
 The audio cache as clients see it through the LocalBinder of AudioCacheService.
 */
public interface AudioCacheServiceApi
{
	/**
	 Return the local cache directory.
	 @return absolute path to the currently used cache directory or an empty string if there isn't one.
	 */
	String getCacheDirectory();

	/**
	 Is there an item with the specified key in the media cache.
	 @param key Key identifying the item.
	 @return true if the item is in the cache.
	 */
	boolean containsItem(String key);

	/**
	 Is an item in the media cache downloaded to local storage.
	 @param key Key identifying the item.
	 @return true if the item is downloaded.
	 */
	boolean isItemCached(String key);

	/**
	 Fetch an item from the media cache with the specified key.
	 @param key Key identifying the item to retrieve.
	 @return the cache item or an empty item if there is none.
	 */
	CacheItem getItem(String key);

	/**
	 Get the local path of the item with the specified key.
	 @param key Key identifying the item to retrieve.
	 @return the local path or an empty string if there is none.
	 */
	String getItemPath(String key);

	/**
	 Get the local file name of the item with the specified key.
	 @param key Key identifying the item to retrieve.
	 @return the local file name or an empty string if there is none.
	 */
	String getItemFileName(String key);

	/**
	 Set the size of an item in the media cache.
	 @param key Key identifying the item to set attributes for.
	 @param bytes Number of bytes for this item.
	 */
	void setItemSize(String key, int bytes);

	/**
	 Set the size and download status of an item in the media cache.
	 @param key Key identifying the item to set attributes for.
	 @param bytes Number of bytes for this item.
	 @param status Download status to store for this key.
	 */
	void setItemSizeAndStatus(String key, int bytes, CacheItem.Status status);

	/**
	 Set whether an item in the media cache is downloaded.
	 @param key Key identifying the item to set attributes for.
	 @param downloaded true if this item has been downloaded to local storage.
	 */
	void setItemFlag(String key, boolean downloaded);

	/**
	 Set the download status of an item in the media cache.
	 @param key Key identifying the item to set attributes for.
	 @param status Download status to store for this key.
	 */
	void setItemStatus(String key, CacheItem.Status status);

	/**
	 Start downloading the audio item to local storage.
	 @param key Key identifying the item to download.
	 @return true if downloading started or is already in progress and false if it is not possible.
	 */
	boolean download(String key);

	/**
	 Cancel downloading of an audio file to local storage if it is queued or downloading.
	 @param key Key identifying the item to cancel the download for.
	 */
	void cancelDownload(String key);

	/**
	 Delete the local version of the item with the specified key.
	 @param key Key identifying the item to delete.
	 @return true if the item is downloaded and deletion was handled and false if not.
	 */
	boolean deleteItem(String key);
}
