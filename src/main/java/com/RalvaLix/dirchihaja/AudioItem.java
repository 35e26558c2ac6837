/*
 * Title, description and path are fixed at construction. duration is volatile, so a value set on
 * another thread is seen at once by the UI thread.
 */
package com.RalvaLix.dirchihaja;

/**
 * One track of a playlist: its title and description, the path of its file, and its duration in
 * milliseconds, which reading the file sets (0 until then).
 */
final class AudioItem {
    final String title;
    final String description;
    final String path;
    volatile long duration;

    AudioItem(String title, String description, String path) {
        this.title = title;
        this.description = description;
        this.path = path;
    }
}
