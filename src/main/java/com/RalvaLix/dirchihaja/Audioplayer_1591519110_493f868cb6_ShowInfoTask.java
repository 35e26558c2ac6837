/*
 * The fallback branch for Audioplayer_1591519110_493f868cb6. It drops dialog 3 and the request,
 * then opens dialog 2 with the tapped item's title and description and the tag fields left blank.
 */
package com.RalvaLix.dirchihaja;

final class Audioplayer_1591519110_493f868cb6_ShowInfoTask implements Runnable
{
    final Audioplayer_1591519110_493f868cb6 player;
    final AudioItem item;
    
    Audioplayer_1591519110_493f868cb6_ShowInfoTask(final Audioplayer_1591519110_493f868cb6 player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.cancelTrackInfoRequest();
        // resetInfoDialog runs here before the fields are filled, while the info callback calls it
        // after updateTrackInfo.
        this.player.resetInfoDialog();
        this.player.infoTitle = this.item.title;
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoGenre = "";
        this.player.infoComment = "";
        this.player.infoDescription = this.item.description;
        // trackInfoShown is set before showDialog(2), matching the metadata callback.
        this.player.updateTrackInfo();
        this.player.trackInfoShown = true;
        this.player.showDialog(2);
    }
}
