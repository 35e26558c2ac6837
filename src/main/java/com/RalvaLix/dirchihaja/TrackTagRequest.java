/*
 * Runs the file read on AsyncTask's background thread and hands the result to deliver() on the
 * main thread; each subclass turns that into calls on its own callback. doInBackground never
 * throws, because every outcome, success or failure, becomes a TrackInfoResponse. So deliver()
 * always runs unless the task is cancelled, in which case AsyncTask calls onCancelled instead of
 * onPostExecute.
 */
package com.RalvaLix.dirchihaja;

import android.os.AsyncTask;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

import java.io.FileNotFoundException;

/**
 * Reads the tag of a track's file in the background, the ID3v2 tag before the ID3v1 one, and sets
 * the track's duration from the file: the one place where the three track-info requests
 * (ShowInfoRequest, TrackMetadataLoader, TrackInfoRequest) read a file. A request that is not
 * cancelled hands its outcome to deliver() on the main thread.
 */
abstract class TrackTagRequest extends AsyncTask<Void, Void, TrackInfoResponse> {
    final AudioItem item;

    TrackTagRequest(AudioItem item) {
        this.item = item;
    }

    @Override
    protected final TrackInfoResponse doInBackground(Void... none) {
        try {
            Mp3File file = new Mp3File(item.path);
            // The duration is written to the shared item from the background thread before the tag
            // is read, so it is set even when the file has no tag.
            item.duration = file.getLengthInMilliseconds();
            // In mp3agic the ID3v2 type extends ID3v1, so either tag fits this variable; the v2
            // tag is used when both exist.
            ID3v1 tag = file.hasId3v2Tag() ? file.getId3v2Tag() : file.getId3v1Tag();
            if (tag == null) {
                return new TrackInfoResponse(null, 0, null);
            }
            return new TrackInfoResponse(new TrackInfo(tag.getTitle(), tag.getArtist(),
                    tag.getAlbum(), tag.getGenreDescription()), 0, null);
        } catch (FileNotFoundException e) {
            // Caught before Exception, so that a missing file gets status -3 rather than -1.
            return new TrackInfoResponse(null, -3, e.getMessage());
        } catch (Exception e) {
            // mp3agic also throws unchecked exceptions for a file that is not MPEG audio.
            return new TrackInfoResponse(null, -1, String.valueOf(e));
        }
    }

    @Override
    protected final void onPostExecute(TrackInfoResponse response) {
        deliver(response);
    }

    /**
     * Reports the outcome to the request's callback: a failure's message and status first, then
     * the result.
     */
    abstract void deliver(TrackInfoResponse response);
}
