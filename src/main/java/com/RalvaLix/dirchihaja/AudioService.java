/*
 * Both callbacks overwrite one volatile static field, so the playlist that arrives last is kept
 * and every thread sees it.
 */
package com.RalvaLix.dirchihaja;

/**
 * Told by the playlist managers of each playlist they load or expand; keeps the last one.
 */
public class AudioService {
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loadedPlaylist) {
		playlist = loadedPlaylist;
	}

	static void onPlaylistExpanded(Playlist expandedPlaylist) {
		playlist = expandedPlaylist;
	}
}
