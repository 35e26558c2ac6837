/*
 * Each tapped item goes, with this activity, into the listener of a new ShowInfoRequest.
 * handleShowInfoResult hands showOutcome the result's info, a failure flag, an info callback, a
 * show-info task and an error task.
 */
package com.RalvaLix.dirchihaja;

import android.os.AsyncTask;

/**
 * Lists the tracks of AudioplayerPlaylistManager's current playlist; a tap shows the track's
 * title and description with the artist, album and genre of its tag.
 */
public class AudioplayerActivity extends TrackListActivity {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean infoReady;
    String infoErrorMessage;

    @Override
    AsyncTask<?, ?, ?> startTrackInfoRequest(AudioItem item) {
        return new ShowInfoRequest(item, new AudioplayerActivityListener(this, item)).execute();
    }

    void handleShowInfoResult(AudioItem item, ShowInfoResult result) {
        // Any status other than 0 counts as failure, whatever info the result holds.
        showOutcome(result.info, result.status != 0, new AudioplayerActivityInfoCallback(this, item),
                new AudioplayerActivityShowInfoTask(this, item), new AudioplayerActivityErrorTask(this));
    }

    @Override
    CharSequence[] infoValues() {
        return new CharSequence[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment,
                infoDescription};
    }
}
