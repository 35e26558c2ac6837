/*
 * Passes the outcome of a TrackTagRequest to a Callback as the TrackInfoResponse itself.
 */
package com.RalvaLix.dirchihaja;

/**
 * Audioplayer_1591519110_493f868cb6's track-info request.
 */
final class TrackInfoRequest extends TrackTagRequest {
    interface Callback {
        void onResponse(TrackInfoResponse response);

        void onError(String message, int status);
    }

    private final Callback callback;

    TrackInfoRequest(AudioItem item, Callback callback) {
        super(item);
        this.callback = callback;
    }

    @Override
    void deliver(TrackInfoResponse response) {
        // A failure calls onError with its message and status, then onResponse with the same
        // response; a success calls only onResponse.
        if (response.status != 0) {
            callback.onError(response.message, response.status);
        }
        callback.onResponse(response);
    }
}
