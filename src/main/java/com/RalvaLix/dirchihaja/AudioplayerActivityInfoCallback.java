/*
 * Receives track info for one AudioItem, fills the owner's info fields and then opens dialog 2.
 * Title and description always come from the item, not the lookup, and a null result still opens
 * the dialog.
 */
package com.RalvaLix.dirchihaja;

final class AudioplayerActivityInfoCallback implements TrackInfoCallback {
    final AudioplayerActivity owner;
    final AudioItem item;

    AudioplayerActivityInfoCallback(AudioplayerActivity owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.cancelTrackInfoRequest();
        this.owner.infoTitle = this.item.title;
        // With a null result, artist, album and genre become empty strings rather than null.
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoGenre = trackInfo.genre;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
        }
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;
        this.owner.updateTrackInfo();
        this.owner.infoReady = true;
        // Unlike AudioplayerActivityShowInfoTask, which resets before filling fields, this resets
        // the dialog after infoReady is set.
        this.owner.resetInfoDialog();
        this.owner.showDialog(2);
    }
}
