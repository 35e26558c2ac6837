/*
 * Routes TrackInfoRequest callbacks to the activity. onResponse passes the response, with the item
 * kept here, to handleTrackInfoResult. onError may store a message in errorMessage.
 */
package com.RalvaLix.dirchihaja;

/**
 * Callback that keeps the activity and the item the track info was requested for.
 */
final class Audioplayer_1591519110_493f868cb6_Listener implements TrackInfoRequest.Callback
{
    final Audioplayer_1591519110_493f868cb6 player;
    final AudioItem item;
    
    Audioplayer_1591519110_493f868cb6_Listener(final Audioplayer_1591519110_493f868cb6 player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public final void onError(final String message, final int errorCode) {
        // Only error codes -3 and -1 keep the message; every other code is dropped.
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        this.player.errorMessage = message;
    }
    
    @Override
    public final void onResponse(final TrackInfoResponse response) {
        // The outcome is decided by the response's status in handleTrackInfoResult, not by any
        // stored errorMessage.
        this.player.handleTrackInfoResult(this.item, response);
    }
}
