/*
 * Overrides where the track list's playlist comes from: its own playlist manager supplies the
 * current playlist, the load intent for PLAYLIST_FILE and the loaded and expanded broadcast
 * actions. Track info is fetched with a TrackInfoRequest. Its callback keeps the tapped item,
 * stores error messages and hands the response to handleTrackInfoResult.
 */
package com.RalvaLix.dirchihaja;

import android.content.Intent;
import android.os.AsyncTask;

/**
 * Lists the tracks of its own playlist manager's current playlist; a tap shows the track's title
 * and description with the artist, album and genre of its tag.
 */
public class Audioplayer_1591519110_493f868cb6 extends TrackListActivity {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean trackInfoShown;
    String errorMessage;

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1591519110_493f868cb6_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1591519110_493f868cb6_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    @Override
    String[] playlistActions() {
        return new String[] {Audioplayer_1591519110_493f868cb6_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Audioplayer_1591519110_493f868cb6_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED};
    }

    @Override
    AsyncTask<?, ?, ?> startTrackInfoRequest(AudioItem item) {
        return new TrackInfoRequest(item, new Audioplayer_1591519110_493f868cb6_Listener(this, item))
                .execute();
    }

    /**
     * Handles the request's response.
     */
    void handleTrackInfoResult(AudioItem item, TrackInfoResponse response) {
        // Only a nonzero status counts as failure; the errorMessage stored by the callback is not
        // read here. The info callback is passed as a method reference to onMetadataLoaded.
        showOutcome(response.info, response.status != 0,
                new Audioplayer_1591519110_493f868cb6_InfoCallback(this, item)::onMetadataLoaded,
                new Audioplayer_1591519110_493f868cb6_ShowInfoTask(this, item),
                new Audioplayer_1591519110_493f868cb6_ErrorTask(this));
    }

    @Override
    CharSequence[] infoValues() {
        return new CharSequence[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment,
                infoDescription};
    }
}
