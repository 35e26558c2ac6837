/*
 * The fallback branch for Audioplayer_1591516392_abaa36ff69 when no tag is shown. It stops the
 * request and opens dialog 2 with only the tapped item's own data.
 */
package com.RalvaLix.dirchihaja;

final class Audioplayer_1591516392_abaa36ff69_ShowInfoTask implements Runnable {
    final Audioplayer_1591516392_abaa36ff69 audioplayer;
    final AudioItem item;

    Audioplayer_1591516392_abaa36ff69_ShowInfoTask(Audioplayer_1591516392_abaa36ff69 audioplayer, AudioItem audioitem) {
        this.audioplayer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run() {
       // Opens dialog 2 with only the item's path and duration. Title, author, album and comment
       // are blanked so no earlier track's values remain.
       audioplayer.removeDialog(3);
       audioplayer.cancelTrackInfoRequest();
       audioplayer.resetInfoDialog();
       audioplayer.infoPath = item.path;
       audioplayer.infoTitle = "";
       audioplayer.infoAuthor = "";
       audioplayer.infoAlbum = "";
       audioplayer.infoComment = "";
       // Read from the volatile field when run executes; it is 0 if the file's duration has not
       // been set yet.
       audioplayer.infoDuration = item.duration;
       audioplayer.updateTrackInfo();
       audioplayer.infoDialogShown = true;
       audioplayer.showDialog(2);
    }
}
