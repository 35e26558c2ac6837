/*
 * A one-method callback that receives the tag read for a track.
 */
package com.RalvaLix.dirchihaja;

/**
 * Told on the main thread of the tag that a track-info request has read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
