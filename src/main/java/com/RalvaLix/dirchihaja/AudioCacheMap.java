/*
 * Keeps cache items in a LinkedHashMap in access order: get and put move an entry to the end, so
 * the front is always the least recently used one. Adding a key beyond maxItems evicts the front
 * item, deletes its file and tells the eviction listener. The public methods lock this object.
 * Getters never add items and return a new empty item for unknown keys, while setters create the
 * item on first use. read and write round-trip the map through a tab-separated private file, and
 * merge copies in another map's items.
 */
package com.RalvaLix.dirchihaja;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 The audio cache items by key. It holds at most a given number of items: past that, the least recently
 used item is evicted and its file deleted.
 */
public class AudioCacheMap
{
	/**
	 Told about the files of evicted items.
	 */
	public interface EvictionListener
	{
		/**
		 Called after the file of an evicted item has been deleted.
		 @param key Key of the evicted item.
		 @param path Path of the item's file.
		 @param success true if the file is gone.
		 */
		void onItemDeleted(String key, String path, boolean success);
	}

	/**
	 A map that holds no items.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Both listeners are public and may be null; evict and setStatus check for null before
	 * calling. Both are called while this map is locked, because they run inside synchronized
	 * methods.
	 */
	public EvictionListener evictionListener;
	public StatusListener statusListener;

	/**
	 * Read and changed only under this object's lock, with one exception: read fills a map that is
	 * not yet shared. The private helpers item and hasPath rely on their callers holding the lock.
	 */
	private final Map<String, CacheItem> items;

	/**
	 Constructor.
	 @param maxItems Number of items the map holds at most.
	 @param evictionListener Listener told about the files of evicted items.
	 */
	public AudioCacheMap(final int maxItems, EvictionListener evictionListener)
	{
		this.evictionListener = evictionListener;
		// In access order, so the eldest entry is the least recently used one.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true /*accessOrder*/)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				// Runs after each put that adds a new key. With maxItems 2, adding a third key
				// makes size 3, so the least recently used item is evicted. With maxItems 0, as in
				// EMPTY, every added item is evicted at once.
				if (size() <= maxItems)
				{
					return false;
				}
				// LinkedHashMap removes the entry once this returns true; evict only handles the
				// file and the listener.
				evict(eldest.getValue());
				return true;
			}
		};
	}

	/**
	 Delete the file of an evicted item and tell the eviction listener.
	 @param item Item being evicted.
	 */
	private void evict(CacheItem item)
	{
		// An item that never got a path has nothing on disk, so neither the file nor the listener
		// is touched.
		if (item.path.length() > 0)
		{
			File file = new File(item.path);
			// A file that is already missing counts as deleted, and delete is tried only when the
			// file exists.
			boolean success = !file.exists() || file.delete();
			if (evictionListener != null)
			{
				evictionListener.onItemDeleted(item.key, item.path, success);
			}
		}
	}

	/**
	 Return the item for a key, adding a new one if there is none.
	 @param key Key identifying the item.
	 @return the item.
	 */
	private CacheItem item(String key)
	{
		// Both get and put mark the item as most recently used. A put of a new key may evict the
		// least recently used item. With maxItems 0 that is the new item itself, so the item
		// returned is not kept.
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem(key);
			items.put(key, item);
		}
		return item;
	}

	/**
	 Is there an item with the key.
	 @param key Key identifying the item.
	 @return true if the map holds the item.
	 */
	public synchronized boolean containsItem(String key)
	{
		// Unlike getItem, containsKey does not count as a use, so the item keeps its place in
		// eviction order.
		return items.containsKey(key);
	}

	/**
	 Fetch the item for a key.
	 @param key Key identifying the item.
	 @return the item or an empty item if there is none.
	 */
	public synchronized CacheItem getItem(String key)
	{
		// A get counts as a use and moves the item to the most recently used end, even for
		// read-only callers such as isDownloaded and getPath.
		CacheItem item = items.get(key);
		// The empty item is created anew on each call, so changes made to it are never stored in
		// the map.
		return (item != null ? item : CacheItem.empty());
	}

	/**
	 Is the item downloaded to local storage.
	 @param key Key identifying the item.
	 @return true if the item is downloaded.
	 */
	public synchronized boolean isDownloaded(String key)
	{
		return getItem(key).downloaded;
	}

	/**
	 Return the local path of an item.
	 @param key Key identifying the item.
	 @return the path or an empty string if the item has none.
	 */
	public synchronized String getPath(String key)
	{
		return getItem(key).path;
	}

	/**
	 Return the name of an item's file without its folder.
	 @param key Key identifying the item.
	 @return the file name or an empty string if the item has no path.
	 */
	public synchronized String getFileName(String key)
	{
		// getName keeps only the part after the last separator: for example, a path ending in
		// /audio/song.mp3 gives song.mp3.
		return new File(getPath(key)).getName();
	}

	/**
	 Return the download status of an item.
	 @param key Key identifying the item.
	 @return the status, READY if there is no such item.
	 */
	public synchronized CacheItem.Status getStatus(String key)
	{
		return getItem(key).status;
	}

	/**
	 Set the local path of an item, adding the item if there is none.
	 @param key Key identifying the item.
	 @param path Local path of the item.
	 */
	public synchronized void setPath(String key, String path)
	{
		// item creates the entry on first use, so setting anything for an unknown key adds an item
		// and can evict the least recently used one.
		item(key).path = path;
	}

	/**
	 Set the size of an item, adding the item if there is none.
	 @param key Key identifying the item.
	 @param bytes Number of bytes for this item.
	 */
	public synchronized void setSize(String key, int bytes)
	{
		item(key).size = bytes;
	}

	/**
	 Set whether an item is downloaded, adding the item if there is none.
	 @param key Key identifying the item.
	 @param downloaded true if the item is downloaded to local storage.
	 */
	public synchronized void setDownloaded(String key, boolean downloaded)
	{
		item(key).downloaded = downloaded;
	}

	/**
	 Set the status of an item, adding the item if there is none, and tell the status listener.
	 @param key Key identifying the item.
	 @param status New status of the item.
	 */
	public synchronized void setStatus(String key, CacheItem.Status status)
	{
		item(key).status = status;
		if (statusListener != null)
		{
			statusListener.onStatusChanged(key, status);
		}
	}

	/**
	 Set the size and status of an item and tell the status listener.
	 @param key Key identifying the item.
	 @param bytes Number of bytes for this item.
	 @param status New status of the item.
	 */
	public synchronized void setSizeAndStatus(String key, int bytes, CacheItem.Status status)
	{
		// The size is set before the status, so the status listener already sees the new size.
		// Both calls take this map's lock again, which is allowed because Java monitors are
		// reentrant.
		setSize(key, bytes);
		setStatus(key, status);
	}

	/**
	 Return the cache folder, the app's own folder on the external storage.
	 @return absolute path of the cache folder.
	 */
	public String getDirectory()
	{
		// Built on each call from the external storage root; nothing here creates the folder.
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.RalvaLix.dirchihaja/cache/audio").getAbsolutePath();
	}

	/**
	 Create a path in the cache folder that no file and no other item uses, named after the end of
	 the key.
	 @param key Key (URL) of the item.
	 @return the new path.
	 */
	public synchronized String createUniquePath(String key)
	{
		// Takes the text after the last slash and turns every character other than a letter,
		// digit, underscore, dot or hyphen into an underscore. For example, a key ending in /a
		// b.mp3 gives a_b.mp3, and a key ending in a slash gives an empty name.
		String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
		if (name.length() == 0)
		{
			name = "audio";
		}
		File file = new File(getDirectory(), name);
		// Tries numbered prefixes until a name matches neither an existing file nor another item's
		// path: song.mp3, then 1_song.mp3, then 2_song.mp3. Nothing is stored here, so the path
		// counts as used only once an item holds it.
		for (int i = 1; file.exists() || hasPath(file.getAbsolutePath()); i++)
		{
			file = new File(getDirectory(), i + "_" + name);
		}
		return file.getAbsolutePath();
	}

	/**
	 Is a path used by an item.
	 @param path Path to look for.
	 @return true if an item has that path.
	 */
	private boolean hasPath(String path)
	{
		// Scans every item in turn; iterating over values does not change access order.
		for (CacheItem item : items.values())
		{
			if (item.path.equals(path))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 Add the items of another map to this one, replacing items with the same keys.
	 @param other Map whose items are added.
	 */
	public synchronized void merge(AudioCacheMap other)
	{
		// The same CacheItem objects end up in both maps; they are not copied. Each put of a new
		// key may evict this map's least recently used item and delete its file. A put for a key
		// already present moves that entry to the most recently used end.
		synchronized (other)
		{
			for (CacheItem item : other.items.values())
			{
				items.put(item.key, item);
			}
		}
	}

	/**
	 Read a map from an app private file written by write.
	 @param context Context whose private files hold the file.
	 @param fileName Name of the file.
	 @return the map read, holding the default number of items at most.
	 @throws java.io.FileNotFoundException if there is no such file.
	 @throws IOException if the file can't be read.
	 */
	public static AudioCacheMap read(Context context, String fileName) throws IOException
	{
		// The map has no eviction listener, but evict still deletes files. If the file holds more
		// lines than the default size, items read early are evicted and their files are deleted
		// without notice.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
		try
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				// The limit of -1 keeps trailing empty fields, so an item with an empty path still
				// yields five fields, as in key, empty, 0, false, READY.
				String[] fields = line.split("\t", -1);
				// Lines were written least recently used first, so adding them in turn rebuilds
				// the same eviction order.
				CacheItem item = map.item(fields[0]);
				item.path = fields[1];
				// Too few fields, a bad number or an unknown status name throws a
				// RuntimeException, which is rethrown as an IOException below. parseBoolean never
				// throws: any text other than true, in any case, reads as false.
				item.size = Integer.parseInt(fields[2]);
				item.downloaded = Boolean.parseBoolean(fields[3]);
				item.status = CacheItem.Status.valueOf(fields[4]);
			}
		}
		catch (RuntimeException e)
		{
			throw new IOException("Bad cache file " + fileName, e);
		}
		finally
		{
			reader.close();
		}
		return map;
	}

	/**
	 Write the map to an app private file: a line an item, least recently used first, holding the key,
	 path, size, downloaded flag and status separated by tabs.
	 @param context Context whose private files hold the file.
	 @param fileName Name of the file.
	 @throws IOException if the file can't be written.
	 */
	public synchronized void write(Context context, String fileName) throws IOException
	{
		// MODE_PRIVATE replaces whatever the file held before.
		Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8");
		try
		{
			// values iterates in access order, so the least recently used item is written first;
			// iterating does not reorder the map.
			for (CacheItem item : items.values())
			{
				writer.write(item.key + "\t" + item.path + "\t" + item.size + "\t" + item.downloaded + "\t" +
						item.status.name() + "\n");
			}
		}
		finally
		{
			writer.close();
		}
	}
}
