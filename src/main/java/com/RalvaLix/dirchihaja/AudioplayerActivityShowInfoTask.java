/*
 * Runnable that removes dialog 3, cancels the pending track info request and opens dialog 2 using
 * only the item's title and description.
 */
package com.RalvaLix.dirchihaja;

// Shows the info dialog without any track details.
final class AudioplayerActivityShowInfoTask implements Runnable {
    final AudioplayerActivity owner;
    final AudioItem item;

    AudioplayerActivityShowInfoTask(AudioplayerActivity owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.cancelTrackInfoRequest();
        // The dialog is reset before any field is filled, and infoReady is set only after
        // updateTrackInfo has used the fields.
        this.owner.resetInfoDialog();
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;
        this.owner.updateTrackInfo();
        this.owner.infoReady = true;
        this.owner.showDialog(2);
    }
}
