package com.RalvaLix.dirchihaja;

/**
 * Callback that keeps the activity and the item the track info was requested for.
 */
final class Audioplayer_1591519110_493f868cb6$16 implements TrackInfoRequest.Callback
{
    final Audioplayer_1591519110_493f868cb6 this$0;
    final AudioItem val$item;
    
    Audioplayer_1591519110_493f868cb6$16(final Audioplayer_1591519110_493f868cb6 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only error codes -3 and -1 keep the message; every other code is dropped.
        if (n != -3 && n != -1) {
            return;
        }
        this.this$0.errorMessage = s;
    }
    
    @Override
    public final void onResponse(final TrackInfoResponse response) {
        Audioplayer_1591519110_493f868cb6.access$3300(this.this$0, this.val$item, response);
    }
}
