/*
 * Holds a playlist as final fields copied from a PlaylistBuilder, with its tracks in four arrays
 * that share indexes. PlaylistBuilder gathers the id, the name, the tracks and the settings, and
 * it can be cancelled from another thread. PlaylistFile turns a playlist into one JSON object in
 * the app's private files and back, and it builds the playlist it reads through a PlaylistBuilder.
 * Both inner classes keep a volatile state that another thread may set to a cancelled value. Each
 * checks that state only at set points, so a cancel takes effect at the next check rather than at
 * once.
 */
package com.RalvaLix.dirchihaja;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A playlist: its id and name, its tracks as four parallel arrays (files, titles, descriptions and
 * track types) and the settings the playlist managers carry over when they expand it.
 */
public class Playlist {
	public final String id;
	public final String name;
	public final String[] files;
	public final String[] titles;
	public final String[] descriptions;
	public final String[] trackTypes;
	public final boolean autoPlay;
	public final boolean repeat;
	public final boolean shuffle;
	public final boolean continuous;
	public final boolean loopAll;
	public final boolean trackPlay;
	public final boolean trackFiles;
	public final String description;
	public final String artwork;
	public final String author;
	public final String category;

	/**
	 * Takes the builder's array references as they are, with no copy. addTracks on the builder
	 * later makes new arrays, so a built playlist does not see tracks added afterwards.
	 */
	Playlist(PlaylistBuilder builder) {
		id = builder.id;
		name = builder.name;
		files = builder.files;
		titles = builder.titles;
		descriptions = builder.descriptions;
		trackTypes = builder.trackTypes;
		autoPlay = builder.autoPlay;
		repeat = builder.repeat;
		shuffle = builder.shuffle;
		continuous = builder.continuous;
		loopAll = builder.loopAll;
		trackPlay = builder.trackPlay;
		trackFiles = builder.trackFiles;
		description = builder.description;
		artwork = builder.artwork;
		author = builder.author;
		category = builder.category;
	}

	/**
	 * Writes a playlist to, or reads one from, a file in the app's private files, as one JSON
	 * object. The timestamp is the time the file was last written. Setting mode to CANCELLED from
	 * another thread stops a read or write that is under way.
	 */
	public static class PlaylistFile {
		public enum FileMode { IDLE, READING, WRITING, CANCELLED, FAILED }

		/**
		 * Volatile, so that a CANCELLED set on another thread is seen by the reading or writing
		 * thread at its next check.
		 */
		public volatile FileMode mode = FileMode.IDLE;
		/**
		 * Set by read() from the file's last-modified time; write() does not change it.
		 */
		public long timestamp;
		private Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isReading() {
			return mode == FileMode.READING;
		}

		public boolean isWriting() {
			return mode == FileMode.WRITING;
		}

		public boolean isCancelled() {
			return mode == FileMode.CANCELLED;
		}

		public boolean hasFailed() {
			return mode == FileMode.FAILED;
		}

		/**
		 * Throws FileNotFoundException for a missing file. Content that is not a playlist leaves
		 * the file failed rather than throwing.
		 */
		public void read(Context context, String fileName) throws IOException {
			// Starting a read replaces any earlier CANCELLED or FAILED mode, so one PlaylistFile
			// can be read again.
			mode = FileMode.READING;
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(
					context.openFileInput(fileName), StandardCharsets.UTF_8))) {
				// Taken once the file is open, before the content is read.
				timestamp = context.getFileStreamPath(fileName).lastModified();
				StringBuilder text = new StringBuilder();
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					// Checked once per line. A cancelled read returns without changing playlist,
					// and end() leaves the mode at CANCELLED.
					if (isCancelled()) {
						return;
					}
					text.append(line).append('\n');
				}
				// A missing required key or a wrong type throws JSONException here, and playlist
				// keeps its old value.
				playlist = fromJson(new JSONObject(text.toString()));
			} catch (JSONException e) {
				// Sets FAILED, and the finally's end(IDLE) then leaves it, because end() only
				// changes READING or WRITING. An IOException instead passes to the caller, with
				// the mode back at IDLE.
				end(FileMode.FAILED);
			} finally {
				end(FileMode.IDLE);
			}
		}

		/**
		 * The context is not used. Returns null until a read succeeds, unless the playlist came
		 * through the constructor.
		 */
		public Playlist toPlaylist(Context context) {
			return playlist;
		}

		public void write(Context context, String fileName) throws IOException {
			mode = FileMode.WRITING;
			try {
				// The whole JSON text is built before the cancel check, so a cancel that arrives
				// after that check no longer stops the write.
				byte[] bytes = toJson(playlist).toString().getBytes(StandardCharsets.UTF_8);
				if (isCancelled()) {
					return;
				}
				// MODE_PRIVATE replaces any earlier content of the file.
				try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
					out.write(bytes);
				}
			} catch (JSONException e) {
				// A JSONException from toJson is passed on as an IOException, and the mode goes
				// back to IDLE.
				throw new IOException(e);
			} finally {
				end(FileMode.IDLE);
			}
		}

		/**
		 * Leaves a cancelled or failed mode as it is.
		 */
		private void end(FileMode next) {
			// Example: READING followed by end(IDLE) gives IDLE, while FAILED or CANCELLED
			// followed by end(IDLE) stays FAILED or CANCELLED.
			if (mode == FileMode.READING || mode == FileMode.WRITING) {
				mode = next;
			}
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			// In org.json, put with a null value removes the key. So a null id, name, description,
			// artwork, author or category is left out, and fromJson's optString reads it back as
			// null.
			return new JSONObject()
					.put("id", playlist.id)
					.put("name", playlist.name)
					.put("files", new JSONArray(Arrays.asList(playlist.files)))
					.put("titles", new JSONArray(Arrays.asList(playlist.titles)))
					.put("descriptions", new JSONArray(Arrays.asList(playlist.descriptions)))
					.put("trackTypes", new JSONArray(Arrays.asList(playlist.trackTypes)))
					.put("autoPlay", playlist.autoPlay)
					.put("repeat", playlist.repeat)
					.put("shuffle", playlist.shuffle)
					.put("continuous", playlist.continuous)
					.put("loopAll", playlist.loopAll)
					.put("trackPlay", playlist.trackPlay)
					.put("trackFiles", playlist.trackFiles)
					.put("description", playlist.description)
					.put("artwork", playlist.artwork)
					.put("author", playlist.author)
					.put("category", playlist.category);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null),
					json.optString("name", null));
			// The four track arrays and the seven booleans are required. getJSONArray and
			// getBoolean throw JSONException when a key is missing, which read() turns into
			// FAILED.
			builder.files = toArray(json.getJSONArray("files"));
			builder.titles = toArray(json.getJSONArray("titles"));
			builder.descriptions = toArray(json.getJSONArray("descriptions"));
			builder.trackTypes = toArray(json.getJSONArray("trackTypes"));
			builder.autoPlay = json.getBoolean("autoPlay");
			builder.repeat = json.getBoolean("repeat");
			builder.shuffle = json.getBoolean("shuffle");
			builder.continuous = json.getBoolean("continuous");
			builder.loopAll = json.getBoolean("loopAll");
			builder.trackPlay = json.getBoolean("trackPlay");
			builder.trackFiles = json.getBoolean("trackFiles");
			builder.description = json.optString("description", null);
			builder.artwork = json.optString("artwork", null);
			builder.author = json.optString("author", null);
			builder.category = json.optString("category", null);
			// A fresh builder is never cancelled, so build() returns a playlist here.
			return builder.build();
		}

		private static String[] toArray(JSONArray array) throws JSONException {
			String[] strings = new String[array.length()];
			for (int i = 0; i < strings.length; i++) {
				strings[i] = array.getString(i);
			}
			return strings;
		}
	}

	/**
	 * Makes a playlist from the given id and name, the tracks added to it and the settings set on
	 * it. cancel() from another thread stops it: a cancelled builder adds no tracks and builds no
	 * playlist.
	 */
	public static class PlaylistBuilder {
		private enum State { IDLE, ADDING_TRACKS, BUILDING, CANCELLED }

		/**
		 * Volatile for the unsynchronized getters; start(), end() and cancel() change it under the
		 * builder's lock.
		 */
		private volatile State state = State.IDLE;
		public final String id;
		public final String name;
		/**
		 * Empty rather than null, so that append() can add to them.
		 */
		public String[] files = new String[0];
		public String[] titles = new String[0];
		public String[] descriptions = new String[0];
		public String[] trackTypes = new String[0];
		public boolean autoPlay;
		public boolean repeat;
		public boolean shuffle;
		public boolean continuous;
		public boolean loopAll;
		public boolean trackPlay;
		public boolean trackFiles;
		public String description;
		public String artwork;
		public String author;
		public String category;

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Appends the tracks to those the builder already has.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			// Makes four separate appends. Callers must pass arrays of equal length to keep them
			// parallel, because nothing here checks it. A cancelled builder returns itself
			// unchanged, so chained calls still work.
			if (start(State.ADDING_TRACKS)) {
				this.files = append(this.files, files);
				this.titles = append(this.titles, titles);
				this.descriptions = append(this.descriptions, descriptions);
				this.trackTypes = append(this.trackTypes, trackTypes);
				end();
			}
			return this;
		}

		public Playlist build() {
			// A builder cancelled before this call returns null without making a playlist.
			if (!start(State.BUILDING)) {
				return null;
			}
			Playlist playlist = new Playlist(this);
			end();
			// A cancel that arrives while the playlist is being made still gives null, even though
			// the Playlist object was created.
			return isCancelled() ? null : playlist;
		}

		public synchronized void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isAddingTracks() {
			return state == State.ADDING_TRACKS;
		}

		public boolean isBuilding() {
			return state == State.BUILDING;
		}

		/**
		 * Synchronized with cancel(), so a cancel can't be lost between the check and the change
		 * of state.
		 */
		private synchronized boolean start(State next) {
			if (isCancelled()) {
				return false;
			}
			state = next;
			return true;
		}

		private synchronized void end() {
			if (!isCancelled()) {
				state = State.IDLE;
			}
		}

		private static String[] append(String[] first, String[] second) {
			// Example: a first array of length 2 and a second of length 3 give a length-5 copy of
			// the first, with the second copied into indexes 2 to 4. A null second array throws
			// NullPointerException.
			String[] all = Arrays.copyOf(first, first.length + second.length);
			System.arraycopy(second, 0, all, first.length, second.length);
			return all;
		}
	}
}
