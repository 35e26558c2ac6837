/*
 * The success branch for Audioplayer_1591516392_abaa36ff69. It stops the pending request, copies
 * the tag and the tapped item's path and duration into the activity's info fields, refreshes them
 * and opens dialog 2. The item is the one kept from when the request started.
 */
package com.RalvaLix.dirchihaja;

final class Audioplayer_1591516392_abaa36ff69_InfoCallback implements TrackInfoListener {
    final Audioplayer_1591516392_abaa36ff69 audioplayer;
    final AudioItem item;

    Audioplayer_1591516392_abaa36ff69_InfoCallback(Audioplayer_1591516392_abaa36ff69 audioplayer, AudioItem audioitem) {
        this.audioplayer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
       // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
       audioplayer.removeDialog(3);
       audioplayer.cancelTrackInfoRequest();
       audioplayer.infoPath = item.path;
        // A null info leaves title, author and album as empty strings rather than null. Path and
        // duration still come from the item.
        if (info != null) {
           audioplayer.infoTitle = info.title;
           audioplayer.infoAuthor = info.artist;
           audioplayer.infoAlbum = info.album;
        } else {
           audioplayer.infoTitle = "";
           audioplayer.infoAuthor = "";
           audioplayer.infoAlbum = "";
        }
       // The comment is never taken from the tag, so it is blank after every call.
       audioplayer.infoComment = "";
       // Read from the volatile field at this moment, so it is 0 if the track's file has not been
       // read yet.
       audioplayer.infoDuration = item.duration;
       audioplayer.updateTrackInfo();
       // This flag is set before showDialog(2) is called.
       audioplayer.infoDialogShown = true;
       audioplayer.resetInfoDialog();
       audioplayer.showDialog(2);
    }
}
