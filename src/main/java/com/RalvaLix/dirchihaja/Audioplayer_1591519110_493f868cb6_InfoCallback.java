/*
 * The success branch for Audioplayer_1591519110_493f868cb6, passed as a method reference in
 * handleTrackInfoResult. It removes dialog 3, stops the request, fills the info fields from the
 * tapped item and the tag, and opens dialog 2.
 */
package com.RalvaLix.dirchihaja;

final class Audioplayer_1591519110_493f868cb6_InfoCallback implements TrackMetadataListener
{
    final Audioplayer_1591519110_493f868cb6 player;
    final AudioItem item;
    
    Audioplayer_1591519110_493f868cb6_InfoCallback(final Audioplayer_1591519110_493f868cb6 player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(final TrackInfo metaData) {
        this.player.removeDialog(3);
        this.player.cancelTrackInfoRequest();
        this.player.infoTitle = this.item.title;
        // A null tag leaves artist, album and genre as empty strings rather than null.
        if (metaData != null) {
            this.player.infoArtist = metaData.artist;
            this.player.infoAlbum = metaData.album;
            this.player.infoGenre = metaData.genre;
        }
        else {
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoGenre = "";
        }
        // The comment is always cleared; the title and description always come from the item, not
        // the metadata.
        this.player.infoComment = "";
        this.player.infoDescription = this.item.description;
        this.player.updateTrackInfo();
        // Set before showDialog(2), as the show-info task also does.
        this.player.trackInfoShown = true;
        this.player.resetInfoDialog();
        this.player.showDialog(2);
    }
}
