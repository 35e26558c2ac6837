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
        errorMessage = null;
        return new TrackMetadataLoader(item, new Audioplayer_1591516392_abaa36ff69$16(this, item))
                .execute();
    }

    /**
     * Handles the request's result: a null tag is a failure when the listener got an error.
     */
    static void access$3300(Audioplayer_1591516392_abaa36ff69 audioplayer, AudioItem item,
            TrackInfo metadata) {
        audioplayer.showOutcome(metadata, audioplayer.errorMessage != null,
                new Audioplayer_1591516392_abaa36ff69$17(audioplayer, item),
                new Audioplayer_1591516392_abaa36ff69$18(audioplayer, item),
                new Audioplayer_1591516392_abaa36ff69$19(audioplayer));
    }

    static void access$5100(Audioplayer_1591516392_abaa36ff69 audioplayer) {
        audioplayer.updateTrackInfo();
    }

    static void access$5300(Audioplayer_1591516392_abaa36ff69 audioplayer) {
        audioplayer.cancelTrackInfoRequest();
    }

    static void access$5500(Audioplayer_1591516392_abaa36ff69 audioplayer) {
        audioplayer.resetInfoDialog();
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
        return new CharSequence[] {infoPath, infoTitle, infoAuthor, infoAlbum, infoComment,
                DateUtils.formatElapsedTime(infoDuration / 1000)};
    }
}
