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
        return new TrackInfoRequest(item, new Audioplayer_1591519110_493f868cb6$16(this, item))
                .execute();
    }

    /**
     * Handles the request's response.
     */
    static void access$3300(Audioplayer_1591519110_493f868cb6 player, AudioItem item,
            TrackInfoResponse response) {
        player.showOutcome(response.info, response.status != 0,
                new Audioplayer_1591519110_493f868cb6$17(player, item)::onMetadataLoaded,
                new Audioplayer_1591519110_493f868cb6$18(player, item),
                new Audioplayer_1591519110_493f868cb6$19(player));
    }

    static void access$5100(Audioplayer_1591519110_493f868cb6 player) {
        player.updateTrackInfo();
    }

    static void access$5300(Audioplayer_1591519110_493f868cb6 player) {
        player.cancelTrackInfoRequest();
    }

    static void access$5500(Audioplayer_1591519110_493f868cb6 player) {
        player.resetInfoDialog();
    }

    @Override
    CharSequence[] infoValues() {
        return new CharSequence[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment,
                infoDescription};
    }
}
