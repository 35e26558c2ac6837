/*
 * Fetches a tapped track's tag with a TrackMetadataLoader and shows it in the track_file_info
 * layout. The loader's listener stores error messages on this activity and passes the loaded tag
 * to handleTrackInfoResult. showOutcome then gets the info callback, the show-info task and the
 * error task. Those callbacks fill the info fields, which infoValues returns in the same order as
 * infoFields.
 */
package com.RalvaLix.dirchihaja;

import android.os.AsyncTask;
import android.text.format.DateUtils;

/**
 * Lists the tracks of AudioplayerPlaylistManager's current playlist; a tap shows the path and
 * duration of the track's file with the title, artist and album of its tag.
 */
public class Audioplayer_1591516392_abaa36ff69 extends TrackListActivity {
    String infoPath;
    String infoTitle;
    String infoAuthor;
    String infoAlbum;
    String infoComment;
    long infoDuration;
    boolean infoDialogShown;
    // Set by the request's listener when the request fails.
    String errorMessage;

    @Override
    AsyncTask<?, ?, ?> startTrackInfoRequest(AudioItem item) {
        // Cleared before every request, so an error from an earlier track cannot mark this one as
        // failed.
        errorMessage = null;
        return new TrackMetadataLoader(item, new Audioplayer_1591516392_abaa36ff69_Listener(this, item))
                .execute();
    }

    /**
     * Handles the request's result: a null tag is a failure when the listener got an error.
     */
    void handleTrackInfoResult(AudioItem item, TrackInfo metadata) {
        showOutcome(metadata, errorMessage != null,
                new Audioplayer_1591516392_abaa36ff69_InfoCallback(this, item),
                new Audioplayer_1591516392_abaa36ff69_ShowInfoTask(this, item),
                new Audioplayer_1591516392_abaa36ff69_ErrorTask(this));
    }

    @Override
    int infoLayout() {
        return R.layout.track_file_info;
    }

    @Override
    int[] infoFields() {
        return new int[] {R.id.info_path, R.id.info_title, R.id.info_author, R.id.info_album,
                R.id.info_comment, R.id.info_duration};
    }

    @Override
    CharSequence[] infoValues() {
        // Duration is held in milliseconds and formatElapsedTime takes seconds. For example,
        // 125999 ms divides down to 125 s and shows as 2:05.
        return new CharSequence[] {infoPath, infoTitle, infoAuthor, infoAlbum, infoComment,
                DateUtils.formatElapsedTime(infoDuration / 1000)};
    }
}
