/*
 * Holds the four tag texts that TrackTagRequest reads from a file's ID3 tag, fixed at
 * construction.
 */
package com.RalvaLix.dirchihaja;

/**
 * A track's tag: its title, artist, album and genre.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String title, String artist, String album, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
