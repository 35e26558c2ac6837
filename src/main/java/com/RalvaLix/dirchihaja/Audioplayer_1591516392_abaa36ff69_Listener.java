/*
 * Connects TrackMetadataLoader to the activity. onLoaded passes the tag, with the item kept here,
 * to handleTrackInfoResult. onError only records a message, which handleTrackInfoResult then reads
 * as its failure flag.
 */
package com.RalvaLix.dirchihaja;

final class Audioplayer_1591516392_abaa36ff69_Listener implements TrackMetadataLoader.Listener {
    final Audioplayer_1591516392_abaa36ff69 audioplayer;
    final AudioItem item;

    Audioplayer_1591516392_abaa36ff69_Listener(Audioplayer_1591516392_abaa36ff69 audioplayer, AudioItem audioitem) {
        this.audioplayer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackInfo metadata) {
        audioplayer.handleTrackInfoResult(item, metadata);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only error codes -3 and -1 store the message on the player. Any other code is dropped
        // here.
        if (errorCode == -3 || errorCode == -1) {
            audioplayer.errorMessage = message;
        }
    }
}
